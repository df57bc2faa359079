package com.prinodex.commonservice.ui

import android.app.ActivityManager
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.prinodex.commonservice.R
import com.prinodex.commonservice.modules.NotificationManager
import com.prinodex.commonservice.modules.WatchStateChangeImpl
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Ui2ScratchTest {
    @Test fun a() {
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        println("NET ${cm.activeNetworkInfo} type ${WatchStateChangeImpl.watchBaseInfo.networkType}")
        File(app.filesDir, "diag").mkdirs(); File(app.filesDir, "diag/a.log").writeText("hello")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val nm = app.getSystemService(android.app.NotificationManager::class.java)
        val ns = shadowOf(nm).allNotifications
        println("NOTIFS ${ns.size}")
        val n = ns.last()
        val v = n.contentView.apply(app, FrameLayout(app))
        println("click " + v.findViewById<View>(R.id.notification).performClick())
        shadowOf(Looper.getMainLooper()).idle()
        println("bcasts " + shadowOf(app).broadcastIntents.map { it.action })
        var s = shadowOf(app).nextStartedActivity
        while (s != null) { println("STARTED $s"); s = shadowOf(app).nextStartedActivity }
        val am = app.getSystemService(ActivityManager::class.java)
        println("tasks " + am.getRunningTasks(1))
        println("sb " + app.getSystemService("statusbar"))
    }
}
