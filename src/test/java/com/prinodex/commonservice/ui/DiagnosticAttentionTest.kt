/*
 * Robolectric tests open DiagnosticAttentionActivity, either from the tap on the diagnostic
 * notification posted after a boot broadcast or directly, and press its buttons by performClick
 * followed by TestHost.idle. The screen and the tests share a DiagnosticViewModel obtained under
 * the key "diagnostic", whose upload status the tests poll to see whether an upload finished or
 * was given up. Logs are plain files under filesDir/diag: a test writes one, then checks whether
 * upload or delete removed it and what the fake backend stored. The last test checks that
 * status-bar expansion is disabled and the back key swallowed only while the activity is resumed.
 */
package com.prinodex.commonservice.ui

import android.app.Activity
import android.app.StatusBarManager
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.prinodex.commonservice.R
import com.prinodex.commonservice.TestHost
import com.prinodex.commonservice.TestHost.backend
import com.prinodex.commonservice.TestHost.idle
import com.prinodex.commonservice.model.NetworkType
import com.prinodex.commonservice.model.vm.DiagnosticUploadStatus
import com.prinodex.commonservice.model.vm.DiagnosticViewModel
import com.prinodex.commonservice.model.vm.shareViewModels
import com.prinodex.commonservice.modules.service.diagnostic.DiagnosticService
import com.prinodex.commonservice.ui.activity.DiagnosticAttentionActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowStatusBarManager

@RunWith(RobolectricTestRunner::class)
class DiagnosticAttentionTest {
    private val app = TestHost.app
    /**
     * Log directory read by the screen; every test writes its log as d1.log here.
     */
    private val logs = File(app.filesDir, "diag")

    /**
     * Creates the directory first, then overwrites the same file name each time.
     */
    private fun writeLog(text: String) = File(logs, "d1.log").apply { logs.mkdirs(); writeText(text) }

    /**
     * setup() takes the activity through create, start and resume; passing the tapped intent opens
     * it the way the notification would.
     */
    private fun open(intent: Intent? = null) =
        Robolectric.buildActivity(DiagnosticAttentionActivity::class.java, intent).setup().get()

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.text() = findViewById<TextView>(R.id.text_checking).text.toString()
    /**
     * Idles after the click so posted work and view-model updates land before the assertions.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    @Test
    fun pendingLogNotificationTapOpensScreenAndUploadSavesLogs() {
        writeLog("log line")
        // A boot with a log present is expected to post exactly one diagnostic notification;
        // single fails on none or several.
        TestHost.send(Intent(Intent.ACTION_BOOT_COMPLETED))
        val nm = app.getSystemService(android.app.NotificationManager::class.java)
        TestHost.tap(shadowOf(nm).allNotifications.single { it.channelId.startsWith("diagnostic") })
        val started = shadowOf(app).nextStartedActivity
        assertEquals(DiagnosticAttentionActivity::class.java.name, started.component?.className)

        // Wi-Fi is set before the screen opens, since the upload in this test is expected to
        // succeed.
        TestHost.info.networkType = NetworkType.NETWORK_WIFI
        val screen = open(started)
        // Delegated lookup of the view model the screen shares under "diagnostic", so its status
        // reflects the screen's upload.
        val vm by screen.shareViewModels<DiagnosticViewModel>("diagnostic")
        assertEquals(app.getString(R.string.attention_24h), screen.text())
        assertTrue(screen.shown(R.id.btn_delete) && screen.shown(R.id.btn_upload))
        screen.click(R.id.btn_upload)
        // Upload finishes the screen with RESULT_OK at once; the upload itself completes later,
        // hence the wait below.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
        TestHost.waitFor("upload done") { vm.status.value?.diagnosticUploadStatus == DiagnosticUploadStatus.UPLOADED }
        // list() gives null when the directory is gone, so both a missing and an empty directory
        // pass.
        assertTrue(logs.list().isNullOrEmpty())
        // The save call names the uploaded file id, and the backend must hold the log's exact text
        // under it.
        val fid = backend.bodies("/v2/watch/log/save").single().get("fid").asString
        assertEquals("log line", String(backend.file(fid)!!))
    }

    @Test
    fun deleteAsksToConfirmCancelRestoresOkDeletesAndResets() {
        writeLog("x")
        // Logging is switched on so that the reset to "IDLE" after deleting is observable.
        DiagnosticService.setLogging(true)
        val screen = open()
        // Delete swaps in the confirm text and the cancel and OK buttons, hiding delete and
        // upload.
        screen.click(R.id.btn_delete)
        assertEquals(app.getString(R.string.attention_delete), screen.text())
        assertTrue(screen.shown(R.id.btn_cancel) && screen.shown(R.id.btn_ok))
        assertFalse(screen.shown(R.id.btn_delete) || screen.shown(R.id.btn_upload))

        // Cancel restores the first state without finishing and without touching the log.
        screen.click(R.id.btn_cancel)
        assertEquals(app.getString(R.string.attention_24h), screen.text())
        assertTrue(screen.shown(R.id.btn_delete) && screen.shown(R.id.btn_upload))
        assertFalse(screen.shown(R.id.btn_cancel) || screen.shown(R.id.btn_ok) || screen.isFinishing)
        assertTrue(logs.list()!!.isNotEmpty())

        screen.click(R.id.btn_delete)
        // OK confirms: the logs go, logging returns to IDLE and the screen finishes with
        // RESULT_OK.
        screen.click(R.id.btn_ok)
        assertTrue(logs.list().isNullOrEmpty())
        assertEquals("IDLE", DiagnosticService.checkLoggingStatus())
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun failedUploadLeavesOnlyOkWhichCancels() {
        writeLog("kept")
        val first = open()
        val vm by first.shareViewModels<DiagnosticViewModel>("diagnostic")
        // This upload is expected to be given up, leaving status ATTENTION_LATER and logging
        // PENDING.
        first.click(R.id.btn_upload)
        TestHost.waitFor("upload given up") { vm.status.value?.diagnosticUploadStatus == DiagnosticUploadStatus.ATTENTION_LATER }
        assertEquals("PENDING", DiagnosticService.checkLoggingStatus())

        // A screen opened after a given-up upload offers only OK.
        val screen = open()
        assertFalse(screen.shown(R.id.btn_delete) || screen.shown(R.id.btn_upload) || screen.shown(R.id.btn_cancel))
        assertTrue(screen.shown(R.id.btn_ok))
        screen.click(R.id.btn_ok)
        assertTrue(screen.isFinishing)
        // OK here finishes with RESULT_CANCELED, clears the shared upload status to null and keeps
        // the log.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertEquals(null, vm.status.value?.diagnosticUploadStatus)
        assertTrue(logs.list()!!.isNotEmpty())
        // The kept log is removed so it cannot leak into other tests using the same directory.
        logs.deleteRecursively()
    }

    @Test
    fun keysAndStatusBarLockedOnlyWhileResumed() {
        val controller = Robolectric.buildActivity(DiagnosticAttentionActivity::class.java).setup()
        val screen = controller.get()
        val statusBar = Shadow.extract<ShadowStatusBarManager>(app.getSystemService(StatusBarManager::class.java))
        val up = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        // While resumed, the screen holds the status bar at DISABLE_EXPAND.
        assertEquals(StatusBarManager.DISABLE_EXPAND, statusBar.disableFlags)
        // Back is consumed and the screen stays open.
        assertTrue(screen.onKeyUp(KeyEvent.KEYCODE_BACK, up))
        assertFalse(screen.isFinishing)
        // A held key is tracked, and its long press is taken (and held back while locked).
        val down = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER, 0)
        screen.dispatchKeyEvent(down)
        // Repeat count 1 with FLAG_LONG_PRESS stands for the key held 600 ms after the down event.
        val held = KeyEvent.changeTimeRepeat(down, 600, 1, KeyEvent.FLAG_LONG_PRESS)
        screen.dispatchKeyEvent(held)
        val released = KeyEvent.changeAction(held, KeyEvent.ACTION_UP)
        screen.dispatchKeyEvent(released)
        // isTracking shows the down was tracked; FLAG_CANCELED_LONG_PRESS on the up means a long
        // press was handled for it.
        assertTrue(released.isTracking && released.flags and KeyEvent.FLAG_CANCELED_LONG_PRESS != 0)
        assertFalse(screen.isFinishing)

        // Pausing restores DISABLE_NONE, after which back is no longer swallowed and finishes the
        // screen.
        controller.pause()
        assertEquals(StatusBarManager.DISABLE_NONE, statusBar.disableFlags)
        screen.onKeyUp(KeyEvent.KEYCODE_BACK, up)
        assertTrue(screen.isFinishing)
    }
}
