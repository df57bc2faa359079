package com.prinodex.commonservice.data2

import com.prinodex.commonservice.modules.NotificationManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Posts::class])
class ProbeTest {
    @Test fun a() {
        val b = Data2Host.backend()
        NotificationManager.showMissedCallNotification("5550123")
        println("PROBE posts=${Posts.list.map { it.first to it.second.channelId }}")
        val n = Data2Host.active(29)!!
        println("PROBE texts=${Data2Host.texts(n, com.prinodex.commonservice.R.id.name, com.prinodex.commonservice.R.id.title, com.prinodex.commonservice.R.id.text)}")
        Data2Host.tap(n)
        println("PROBE after tap=${Data2Host.active(29)} bc=${shadowOf(Data2Host.context as android.app.Application).broadcastIntents.map { it.action }}")
        b.shutdown()
    }
}
