/*
 * Drives activation end to end against WatchBackend. Boot, Wi-Fi and a time change lead to the
 * hardware-code exchange, a ticket in Settings.Global "sk_tk", and a websocket opened with that
 * ticket. Push codes sent over the socket (33, 30, 50) are then checked by their effects: binding
 * read, contacts fetched, position reported, handover to another parent with a factory reset, and
 * reconnection after the backend is replaced. Each step uses TestHost.waitFor because the app
 * works on its looper and on background threads. The second test changes only the hardware code's
 * length and checks that no exchange happens.
 */
package com.prinodex.commonservice.activation

import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.TestHost
import com.prinodex.commonservice.TestHost.backend
import com.prinodex.commonservice.TestHost.person
import com.prinodex.commonservice.model.Config
import com.prinodex.commonservice.modules.WatchStateChangeImpl
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.http.sk.SKRetrofitFactory

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Activation and binding from boot and network, then the websocket's messages. */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    /**
     * This is a getter because the application is recreated for each test.
     */
    private val resolver get() = TestHost.app.contentResolver

    /**
     * Every test starts with one registered LTE cell (ci 4711, tac 21, -90 dBm) and GPS turned
     * off.
     */
    @Before
    fun setUp() = TestHost.cells(listOf(TestHost.lte(4711, 21, -90, true)))

    private fun boot() = TestHost.send(Intent(Intent.ACTION_BOOT_COMPLETED))

    @Test
    fun bootAndNetworkActivateAndTheWebsocketCarriesTheChanges() {
        boot()
        TestHost.network(ConnectivityManager.TYPE_WIFI)
        // timeSet moves the clock to now and broadcasts ACTION_TIME_CHANGED, the third event
        // before the exchange.
        TestHost.timeSet()
        // The ticket the backend issues for this hardware code, so the expected socket id is known
        // in advance.
        val ticket = backend.ticketFor(Config.HC)
        TestHost.waitFor("websocket opened with the ticket") {
            // This requires exactly one open socket, identified by the ticket, and the app's ws
            // field set.
            backend.openIds() == listOf(ticket) && SKRetrofitFactory.ws != null
        }
        assertEquals(ticket, Settings.Global.getString(resolver, "sk_tk"))
        assertEquals(1, Settings.Global.getInt(resolver, "sim_type", 0))
        // The device is exchanged but not yet bound, so active_status stays 0 until the parent
        // binding below.
        assertEquals(0, Settings.Global.getInt(resolver, "active_status", 0))
        assertTrue(WatchStateChangeImpl.watchBaseInfo.inited)

        // The first wait sees the PING reach the backend, and the second sees the app log the PONG
        // it parsed, under the tag "ws".
        SKRetrofitFactory.sendWsHeartbeat()
        TestHost.waitFor("PING") { backend.wsReceived.any { it.contains("\"PING\"") } }
        TestHost.waitFor("PONG parsed") { ShadowLog.getLogsForTag("ws").any { it.msg == "ws -- receive PONG" } }

        // 33 before activation is dropped; 30 after the parent binds reads the binding again.
        backend.setContacts(listOf(person(1, "Mum")))
        backend.push(33)
        backend.setBinding(true, "parent1", "token1")
        backend.push(30)
        // A list holding only "parent1" shows that the ticket socket was closed and a new one
        // opened with the user id.
        TestHost.waitFor("websocket reopened with the user id") { backend.openIds() == listOf("parent1") }
        assertEquals("token1", BaseApplication.token)
        assertEquals(1, Settings.Global.getInt(resolver, "active_status", 0))
        assertEquals("parent1", Settings.Global.getString(resolver, "user_id"))
        TestHost.waitFor("contacts stored") { DatabaseManager.queryContact().map { it.name } == listOf("Mum") }
        // There is a single contacts call because the 33 pushed before activation fetched nothing.
        assertEquals(1, backend.calls(CONTACTS).size)
        assertEquals(1, TestHost.alarms("com.prinodex.commonservice.action.POSITION_TIMER").size)

        backend.setContacts(listOf(person(1, "Mum"), person(2, "Dad")))
        backend.push(33)
        // After activation, a 33 fetches the list again, and the new order is stored.
        TestHost.waitFor("contacts reloaded") { DatabaseManager.queryContact().map { it.name } == listOf("Mum", "Dad") }

        backend.push(50)
        TestHost.waitFor("position report") { backend.calls(IOT).isNotEmpty() }
        // The position report identifies the watch by the ticket, not by the parent's user id.
        assertEquals(ticket, backend.bodies(IOT)[0].get("ticket").asString)

        // Handed to another parent: status info false and a factory reset.
        backend.setBinding(true, "parent2", "token2")
        backend.push(30)
        TestHost.waitFor("status info") { backend.calls("/v2/watch/status/info").isNotEmpty() }
        // Status info is sent with status false because the binding now names parent2 instead of
        // parent1.
        assertFalse(backend.bodies("/v2/watch/status/info")[0].get("status").asBoolean)
        TestHost.waitFor("factory reset") {
            shadowOf(TestHost.app).broadcastIntents
                .any { it.action == "android.intent.action.FACTORY_RESET" }
        }
        TestHost.waitFor("websocket with the new user id") { backend.openIds() == listOf("parent2") }

        // The gateway goes down (once the app's connect call, polling every 500 ms, has returned)
        // and comes back: the watch reconnects as before.
        val connecting = SKRetrofitFactory::class.java.getDeclaredField("isConnecting").apply { isAccessible = true }
        // Replacing the backend while a connect call is still running would disturb that call, so
        // the test waits for isConnecting to clear, read by reflection.
        TestHost.waitFor("connect call returned") { !connecting.getBoolean(null) }
        // standIns shuts the old backend down, starts a new one and repoints the app at it.
        TestHost.standIns()
        // The new backend starts with no binding, so the same parent is set again so that the
        // reconnect opens with "parent2".
        backend.setBinding(true, "parent2", "token2")
        // A longer timeout is used because reconnecting waits on the app's own retry timing.
        TestHost.waitFor("reconnected", 40_000) { backend.openIds() == listOf("parent2") }
    }

    /** (Each test's app start reads the code again.) */
    @Test
    fun aShortHardwareCodeIsNotExchanged() {
        // The code is set after app start, so this run's exchange sees a 27-character code.
        Config.HC = "H".repeat(27)
        boot()
        TestHost.network(ConnectivityManager.TYPE_MOBILE)
        TestHost.timeSet()
        // settle gives the app 1 s to start an exchange anyway, which must not happen.
        TestHost.settle()
        assertTrue(backend.calls(EXCHANGE).isEmpty())
        // A null ticket means nothing was stored in sk_tk.
        assertEquals(null, Settings.Global.getString(resolver, "sk_tk"))
    }

    /**
     * These paths match the paths recorded in backend.calls.
     */
    private companion object {
        const val EXCHANGE = "/api/v2/userctx/user/child/device/wristwatch/exchange"
        const val CONTACTS = "/api/v2/userctx/user/child/contacts/wristwatch/get"
        const val IOT = "/api/v2/locatectx/location/iot"
    }
}
