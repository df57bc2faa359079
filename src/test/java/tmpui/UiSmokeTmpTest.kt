package tmpui

import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Button
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.prinodex.commonservice.R
import com.prinodex.commonservice.ui.activity.*
import com.prinodex.commonservice.modules.service.diagnostic.DiagnosticService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UiSmokeTmpTest {
    @Test
    fun smoke() {
        val ctx = RuntimeEnvironment.getApplication()
        for (l in intArrayOf(R.layout.layout_notification, R.layout.layout_notification_diagnostic)) {
            val v = RemoteViews(ctx.packageName, l).apply(ctx, FrameLayout(ctx))
            println("remoteviews ok " + v)
        }
        for (d in intArrayOf(R.drawable.diag_on, R.drawable.ic_ringtone, R.drawable.ic_notify_missed_call)) println(ctx.getDrawable(d))
        println(String.format(ctx.getString(R.string.music_new), "Ann"))
        for (t in 1..4) {
            val a = Robolectric.buildActivity(EmptyActivity::class.java, Intent().putExtra("type", t).putExtra("entity", "{\"name\":\"Song\"}")).setup().get()
            println("empty $t: " + (a.findViewById<TextView>(R.id.text_message)).text)
        }
        val r = Robolectric.buildActivity(RoamingAlertActivity::class.java).setup().get()
        r.findViewById<Button>(R.id.btn_action).performClick(); println("roaming finished " + r.isFinishing)
        val o = Robolectric.buildActivity(OtaCheckActivity::class.java).setup().get()
        println("ota: " + o.findViewById<TextView>(R.id.text_version).text)
        java.io.File(ctx.filesDir, "diag").mkdirs(); java.io.File(ctx.filesDir, "diag/a.log").writeText("x")
        println("status " + DiagnosticService.checkLoggingStatus())
        val c = Robolectric.buildActivity(DiagnosticAttentionActivity::class.java).setup()
        val d = c.get()
        d.findViewById<Button>(R.id.btn_delete).performClick()
        println("text " + d.findViewById<TextView>(R.id.text_checking).text)
        d.findViewById<Button>(R.id.btn_ok).performClick()
        println("result " + shadowOf(d).resultCode + " status " + DiagnosticService.checkLoggingStatus())
    }
}
