package com.prinodex.commonservice.data2

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.R
import com.prinodex.commonservice.model.Config
import com.prinodex.commonservice.model.NetworkType
import com.prinodex.commonservice.model.http.sk.GetWristwatchContactPersonRepo
import com.prinodex.commonservice.model.http.sk.Person
import com.prinodex.commonservice.modules.WatchStateChangeImpl
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.stub.WatchBackend

import java.util.concurrent.CopyOnWriteArrayList

import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNotificationManager

/** What the data2 tests share: the stand-in, the watch state they start from, posts and waits. */
object Data2Host {
    val context: Context get() = BaseApplication.globalContext

    /** The stand-in the app is pointed at; the watch on the mobile network with an IMEI. */
    fun backend(): WatchBackend {
        val backend = WatchBackend().start()
        backend.pointApp(context)
        WatchStateChangeImpl.watchBaseInfo.networkType = NetworkType.NETWORK_MOBILE
        if (Config.IMEI.isEmpty()) Config.IMEI = "860000000000025"
        Posts.list.clear()
        top("com.example.home", "com.example.home.Main")
        return backend
    }

    /** Stops the stand-in; the watch back off the network, as the next test expects to find it. */
    fun release(backend: WatchBackend) {
        backend.shutdown()
        WatchStateChangeImpl.watchBaseInfo.networkType = NetworkType.NETWORK_NO
    }

    /** The activity the system reports on top. */
    fun top(pkg: String, cls: String) {
        shadowOf(context.getSystemService(ActivityManager::class.java))
            .setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(pkg, cls) }))
    }

    fun active(id: Int): Notification? = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(id)

    /** The notification's custom layout as it is shown. */
    fun view(n: Notification): View = n.contentView.apply(context, FrameLayout(context))

    fun texts(n: Notification, vararg ids: Int): List<String> = view(n).let { v -> ids.map { v.findViewById<TextView>(it).text.toString() } }

    /** A tap on the notification's custom layout. */
    fun tap(n: Notification) {
        view(n).findViewById<View>(R.id.notification).performClick()
        ShadowLooper.idleMainLooper()
    }

    fun str(id: Int): String = context.getString(id)

    /** The contact list as a fetch leaves it: user<n> named name, nothing unread. */
    fun contacts(vararg names: Pair<Int, String>) {
        DatabaseManager.updateContact(GetWristwatchContactPersonRepo(ArrayList(names.map { (n, name) -> Person(n, "user$n", 1, "5550$n", "+45", "", name, 1) })))
    }

    fun unread(n: Int): String? = DatabaseManager.queryContact().find { it.userId == "user$n" }?.unRead

    /** Runs the main looper until done() holds. */
    fun await(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}

/** Every notification posted, in order (the system keeps only the latest per id). */
@Implements(NotificationManager::class)
class Posts : ShadowNotificationManager() {
    @Implementation
    public override fun notify(tag: String?, id: Int, notification: Notification) {
        list.add(id to notification)
        super.notify(tag, id, notification)
    }

    companion object {
        val list = CopyOnWriteArrayList<Pair<Int, Notification>>()
    }
}
