package com.prinodex.commonservice.net

import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.model.Config
import com.prinodex.commonservice.model.http.sk.Person
import com.prinodex.commonservice.modules.WatchStateChangeImpl
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.http.sk.SKRetrofitFactory
import com.prinodex.commonservice.stub.WatchBackend

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** Jobs 3 and 15: activation and binding from boot and network, then the websocket's messages. */
@RunWith(RobolectricTestRunner::class)
class NetActivationTest {
    private lateinit var backend: WatchBackend
    private val resolver get() = NetHost.context.contentResolver

    @Before
    fun setUp() {
        backend = NetHost.backend()
        NetHost.freshWatch()
        NetHost.device(listOf(NetHost.lte(4711, 21, -90, true)))
    }

    @After
    fun tearDown() {
        SKRetrofitFactory.closeWebsocket()
        backend.shutdown()
    }

    private fun boot() {
        NetHost.context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
    }

    private fun person(n: Int, name: String) = Person(n, "user$n", 1, "5550$n", "+45", "", name, 1)

    @Test
    fun bootAndNetworkActivateAndTheWebsocketCarriesTheChanges() {
        boot()
        NetHost.network(ConnectivityManager.TYPE_WIFI)
        NetHost.timeSet()
        val ticket = backend.ticketFor(Config.HC)
        NetHost.await("websocket opened with the ticket") {
            backend.openIds() == listOf(ticket) && SKRetrofitFactory.ws != null
        }
        assertEquals(ticket, Settings.Global.getString(resolver, "sk_tk"))
        assertEquals(1, Settings.Global.getInt(resolver, "sim_type", 0))
        assertEquals(0, Settings.Global.getInt(resolver, "active_status", 0))
        assertTrue(WatchStateChangeImpl.watchBaseInfo.inited)

        SKRetrofitFactory.sendWsHeartbeat()
        NetHost.await("PING") { backend.wsReceived.any { it.contains("\"PING\"") } }
        NetHost.await("PONG parsed") { ShadowLog.getLogsForTag("ws").any { it.msg == "ws -- receive PONG" } }

        // 33 before activation is dropped; 30 after the parent binds reads the binding again.
        backend.setContacts(listOf(person(1, "Mum")))
        backend.push(33)
        backend.setBinding(true, "parent1", "token1")
        backend.push(30)
        NetHost.await("websocket reopened with the user id") { backend.openIds() == listOf("parent1") }
        assertEquals("token1", BaseApplication.token)
        assertEquals(1, Settings.Global.getInt(resolver, "active_status", 0))
        assertEquals("parent1", Settings.Global.getString(resolver, "user_id"))
        NetHost.await("contacts stored") { DatabaseManager.queryContact().map { it.name } == listOf("Mum") }
        assertEquals(1, backend.calls(CONTACTS).size)
        assertEquals(1, NetHost.alarms("com.prinodex.commonservice.action.POSITION_TIMER").size)

        backend.setContacts(listOf(person(1, "Mum"), person(2, "Dad")))
        backend.push(33)
        NetHost.await("contacts reloaded") { DatabaseManager.queryContact().map { it.name } == listOf("Mum", "Dad") }

        backend.push(50)
        NetHost.await("position report") { backend.calls(IOT).isNotEmpty() }
        assertEquals(ticket, backend.bodies(IOT)[0].get("ticket").asString)

        // Handed to another parent: status info false and a factory reset.
        backend.setBinding(true, "parent2", "token2")
        backend.push(30)
        NetHost.await("status info") { backend.calls("/v2/watch/status/info").isNotEmpty() }
        assertFalse(backend.bodies("/v2/watch/status/info")[0].get("status").asBoolean)
        NetHost.await("factory reset") {
            shadowOf(BaseApplication.globalContext as android.app.Application).broadcastIntents
                .any { it.action == "android.intent.action.FACTORY_RESET" }
        }
        NetHost.await("websocket with the new user id") { backend.openIds() == listOf("parent2") }

        // The gateway goes down and comes back: the watch reconnects as before.
        backend.shutdown()
        backend = NetHost.backend()
        backend.setBinding(true, "parent2", "token2")
        NetHost.await("reconnected", 40_000) { backend.openIds() == listOf("parent2") }
    }

    /** (Each test's app start reads the code again.) */
    @Test
    fun aShortHardwareCodeIsNotExchanged() {
        Config.HC = "H".repeat(27)
        boot()
        NetHost.network(ConnectivityManager.TYPE_MOBILE)
        NetHost.timeSet()
        NetHost.settle()
        assertTrue(backend.calls(EXCHANGE).isEmpty())
        assertEquals(null, Settings.Global.getString(resolver, "sk_tk"))
    }

    private companion object {
        const val EXCHANGE = "/api/v2/userctx/user/child/device/wristwatch/exchange"
        const val CONTACTS = "/api/v2/userctx/user/child/contacts/wristwatch/get"
        const val IOT = "/api/v2/locatectx/location/iot"
    }
}
