/*
 * Reads the package the OTA manager kept from its last check. It shows that package's version,
 * size and description, or a no-update message with the button hidden. A tap disables the button,
 * then either resumes installing a package that is already downloaded, or registers
 * downloadCallback and starts the download. The callback then drives the button's label and
 * enabled state and, on success, starts the install.
 */
package com.prinodex.commonservice.ui.activity

import android.app.Activity
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.view.View.GONE
import android.widget.Button
import android.widget.TextView

import com.prinodex.commonservice.R
import com.prinodex.commonservice.utils.Logger
import com.quatelix.ota.callback.RsDownloadRequestCallback
import com.quatelix.ota.main.RsFwUpdatePackage
import com.quatelix.ota.main.RsOtaAgent
import com.quatelix.ota.main.RsOtaManager

/**
 * Opened from the OTA notification: shows the update the last check found. The button downloads
 * it and installs it once downloaded (at once when it is already downloaded).
 */
class OtaCheckActivity : Activity() {

    /**
     * Kept as a nullable field because the download callback updates it after onCreate has
     * returned.
     */
    private var btnInstall: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ota_check)

        val textVersion = findViewById<View>(R.id.text_version) as TextView
        val textSize = findViewById<View>(R.id.text_size) as TextView
        val textDescription = findViewById<View>(R.id.text_description) as TextView
        btnInstall = findViewById<View>(R.id.btn_install) as Button

        val entity = RsOtaManager.getInstance().updateEntity
        if (entity == null) {
            textVersion.text = getString(R.string.ota_none)
            btnInstall?.visibility = GONE
            // Returning here leaves the size and description views empty and sets no click
            // listener.
            return
        }
        textVersion.text = getString(R.string.ota_version, entity.version)
        // formatFileSize turns the byte count into a localized size text.
        textSize.text = getString(R.string.ota_size, Formatter.formatFileSize(this, entity.size))
        textDescription.text = entity.description
        btnInstall?.setOnClickListener {
            // Disabled at once so a second tap cannot start another download or install; cancel,
            // pause and failure enable it again.
            it.isEnabled = false
            if (entity.state == RsFwUpdatePackage.DP_STATE_SUCCEED) {
                RsOtaManager.getInstance().resumeInstall()
            } else {
                // The callback is registered before the download starts, so onStart and the first
                // progress values reach this screen.
                RsOtaManager.getInstance().setDownloadRequestCallback(downloadCallback)
                RsOtaAgent.getInstance().download(this, entity)
            }
        }
    }

    /**
     * Download callbacks arrive on the download thread; the button shows the progress. The
     * callback is dropped once the download ends, so later background downloads install nothing.
     */
    private val downloadCallback = object : RsDownloadRequestCallback {
        override fun onStart() {
            Logger.d(TAG, "download start")
        }

        override fun onCancelled() {
            RsOtaManager.getInstance().setDownloadRequestCallback(null)
            runOnUiThread { btnInstall?.isEnabled = true }
        }

        override fun onLoading(progress: Int) {
            // The label becomes the downloading text followed by the percentage, e.g. 40%.
            runOnUiThread { btnInstall?.text = "${getString(R.string.downloading_notify)} $progress%" }
        }

        override fun onSuccess() {
            Logger.d(TAG, "download success, install")
            RsOtaManager.getInstance().setDownloadRequestCallback(null)
            RsOtaManager.getInstance().resumeInstall()
        }

        override fun onFailure(errorCode: Int) {
            Logger.d(TAG, "download failed $errorCode")
            RsOtaManager.getInstance().setDownloadRequestCallback(null)
            runOnUiThread {
                // The button is enabled again with the failed label, so the next tap retries the
                // download unless the package's state is now succeeded.
                btnInstall?.text = getString(R.string.failed)
                btnInstall?.isEnabled = true
            }
        }

        // A paused download keeps the callback registered; only the button is enabled again, so a
        // tap can start the download anew.
        override fun onPause() {
            runOnUiThread { btnInstall?.isEnabled = true }
        }

        override fun onResume() {
        }
    }

    companion object {
        private const val TAG = "OtaCheckActivity"
    }
}
