package com.prinodex.commonservice.modules.ws

import com.prinodex.commonservice.modules.http.sk.SKRetrofitFactory
import com.prinodex.commonservice.utils.Logger

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Keeps SKRetrofitFactory.ws in step with the gateway socket: set on open with a PING every
 * HEARTBEAT_MS while it stays the open socket, messages to WSMessageParser, and a reconnect, retried
 * until a socket opens, when the open socket closes or fails (a socket closed by closeWebsocket is
 * already cleared and is not reopened).
 */
@OptIn(DelicateCoroutinesApi::class)
class MyWebSocketListener private constructor() : WebSocketListener() {
    companion object {
        private const val TAG = "ws"
        private const val HEARTBEAT_MS = 30_000L
        private const val RECONNECT_DELAY_MS = 5_000L
        private val instance = MyWebSocketListener()

        fun getInstance() = instance
    }

    private var heartbeat: Job? = null

    override fun onOpen(webSocket: WebSocket, response: Response) {
        Logger.d(TAG, "ws onOpen")
        SKRetrofitFactory.ws = webSocket
        heartbeat?.cancel()
        heartbeat = GlobalScope.launch {
            while (true) {
                delay(HEARTBEAT_MS)
                if (SKRetrofitFactory.ws !== webSocket) break
                SKRetrofitFactory.sendWsHeartbeat()
            }
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        Logger.d(TAG, "ws onMessage: $text")
        WSMessageParser.parser(text)
    }

    /**
     * Answers the server's close so that onClosed follows.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        Logger.d(TAG, "ws onClosed: $code $reason")
        reconnect(webSocket)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Logger.w(TAG, "ws onFailure: ${t.message}")
        reconnect(webSocket)
    }

    private fun reconnect(webSocket: WebSocket) {
        if (SKRetrofitFactory.ws !== webSocket) return
        SKRetrofitFactory.ws = null
        heartbeat?.cancel()
        GlobalScope.launch {
            // Tried again while no socket opened in websocket()'s wait (e.g. the server still down).
            do {
                delay(RECONNECT_DELAY_MS)
                SKRetrofitFactory.websocket()
            } while (SKRetrofitFactory.ws == null)
        }
    }
}
