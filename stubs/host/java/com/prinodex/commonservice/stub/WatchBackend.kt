package com.prinodex.commonservice.stub

import android.content.Context
import android.provider.Settings

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.prinodex.commonservice.model.http.sk.Person

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import okio.Buffer

/**
 * Stand-in for the watch's back end, on 127.0.0.1, state in memory:
 * - the SK API (/api/v2/...): hardware code exchanged for a ticket (same code, same ticket),
 *   binding of a ticket, contacts of the bound watch, position reports;
 * - its websocket gateway (/api/v2/gatewayctx/connect/websocket?id=...): an issued ticket or the
 *   bound user id is let in, a PING is answered with a PONG (msgType 1), the run pushes messages;
 * - the XP API (/v2/...): init credentials, chat messages stored under new msgIds and fetched back,
 *   file uploads kept under new fids, and the reports (battery, status, tracking, push result, log);
 * - the file host the download URLs point at (/media/<fid or name>).
 * Every answer is the BaseResponse shape (ckTid, ckError "S000001" or "E000001", ckMessage) plus
 * the fields of the reply. Each API request is recorded (path, headers, body) for the run to read.
 */
class WatchBackend {
    class Call(val path: String, val headers: Headers, val body: String) {
        val json: JsonObject get() = parse(body)
    }

    val calls = CopyOnWriteArrayList<Call>()
    /** ids the watch connected to the gateway with, and the websocket messages it sent. */
    val wsIds = CopyOnWriteArrayList<String>()
    val wsReceived = CopyOnWriteArrayList<String>()

    private val server = MockWebServer()
    private val gson = Gson()
    private val tickets = ConcurrentHashMap<String, JsonObject>()
    private val messages = LinkedHashMap<String, JsonObject>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val sockets = ConcurrentHashMap<WebSocket, String>()
    @Volatile private var bound = false
    @Volatile private var cid: String? = null
    @Volatile private var accessToken: String? = null
    @Volatile private var contacts: List<Person> = emptyList()
    /** The bound user's setting to block calls from unknown numbers. */
    @Volatile var blockUnknownCall = false

    /** port 0 picks a free one; a fixed port lets a later server take over the same addresses. */
    fun start(port: Int = 0): WatchBackend {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() {
        sockets.keys.forEach { it.close(1001, "server down") }
        server.shutdown()
    }

    val port: Int get() = server.port
    val skUrl: String get() = "http://127.0.0.1:$port/"
    val xpUrl: String get() = "http://127.0.0.1:$port/"
    val mediaUrl: String get() = "http://127.0.0.1:$port$MEDIA"
    val wsUrl: String get() = "ws://127.0.0.1:$port$WS"

    /** Points the app's server address settings at this server. */
    fun pointApp(context: Context) {
        val resolver = context.contentResolver
        Settings.Global.putString(resolver, "server_url_sk", skUrl)
        Settings.Global.putString(resolver, "server_url_ws", wsUrl)
        Settings.Global.putString(resolver, "server_url_media", mediaUrl)
        Settings.Global.putString(resolver, "server_url_xp", xpUrl)
    }

    /** The watch's binding: bound to user cid, accessToken handed out with it. */
    fun setBinding(bound: Boolean, cid: String?, accessToken: String?) {
        this.bound = bound
        this.cid = cid
        this.accessToken = accessToken
    }

    fun setContacts(persons: List<Person>) {
        contacts = ArrayList(persons)
    }

    /** The ticket issued for a hardware code, issuing one if none is. */
    fun ticketFor(hc: String): String = exchange(hc).get("ticket").asString

    /** Stores a message (keys as the server sends them: type, sender, text, fid, url...). */
    fun putMessage(fields: Map<String, Any?>): String =
        store(gson.toJsonTree(fields).asJsonObject)

    fun message(msgId: String): JsonObject? = synchronized(messages) { messages[msgId] }

    /** Puts a file on the file host; returns its download URL. */
    fun putFile(name: String, bytes: ByteArray): String {
        files[name] = bytes
        return mediaUrl + name
    }

    fun file(fid: String): ByteArray? = files[fid]

    fun calls(path: String): List<Call> = calls.filter { it.path == path }

    fun bodies(path: String): List<JsonObject> = calls(path).map { it.json }

    /** ids of the websockets open now. */
    fun openIds(): List<String> = sockets.values.toList()

    /** Sends a websocket message to every open connection; false when none is open. */
    fun push(json: String): Boolean {
        sockets.keys.forEach { it.send(json) }
        return sockets.isNotEmpty()
    }

    /** Sends a message of msgType with content to every open connection, addressed to its id. */
    fun push(msgType: Int, content: Any? = null): Boolean {
        sockets.forEach { (socket, id) -> socket.send(wsMessage(msgType, 0, id, gson.toJsonTree(content))) }
        return sockets.isNotEmpty()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path == WS) return connect(url.queryParameter("id"))
        if (request.method == "GET" && path.startsWith(MEDIA)) {
            val bytes = files[path.removePrefix(MEDIA)] ?: return MockResponse().setResponseCode(404)
            return MockResponse().setBody(Buffer().write(bytes))
        }
        if (path == UPLOAD) return json(upload(request))
        val body = request.body.readUtf8()
        calls.add(Call(path, request.headers, body))
        val req = parse(body)
        val answer = when (path) {
            "/api/v2/userctx/user/child/device/wristwatch/exchange" ->
                url.queryParameter("hc")?.takeIf { it.isNotBlank() }?.let { exchange(it).deepCopy() }
                    ?: fail("no hc")
            "/api/v2/userctx/user/child/device/wristwatch/binding" ->
                if (!issued(url.queryParameter("ticket"))) fail("unknown ticket").apply { addProperty("isBind", false) }
                else ok().apply {
                    addProperty("isBind", bound)
                    if (bound) {
                        addProperty("cid", cid)
                        addProperty("accessToken", accessToken)
                    }
                }
            "/api/v2/userctx/user/child/contacts/wristwatch/get" ->
                if (!bound || accessToken != null && request.getHeader("Authorization") != "Bearer $accessToken")
                    fail("not authorised")
                else ok().apply { add("persons", gson.toJsonTree(contacts)) }
            "/api/v2/userctx/user/child/block-unknown-call/get" ->
                if (bound && url.queryParameter("cid") == cid) ok().apply { addProperty("isEnable", blockUnknownCall) }
                else fail("unknown cid")
            "/api/v2/locatectx/location/iot" ->
                if (issued(req.str("ticket"))) ok() else fail("unknown ticket")
            "/v2/init" -> if (req.str("secret").isNullOrEmpty()) fail("no secret") else ok().apply {
                addProperty("apiKey", "k" + counter.incrementAndGet())
                addProperty("apiSecret", UUID.randomUUID().toString().replace("-", ""))
            }
            "/v2/chat/msg" -> message(req.str("msgId") ?: "")?.let { ok().apply { add("data", it) } }
                ?: fail("no such message")
            "/v2/chat/msg/list" -> ok().apply { add("list", after(req.str("lastMsgId"))) }
            "/v2/chat/text", "/v2/chat/emoji", "/v2/chat/voice", "/v2/chat/photo", "/v2/chat/video" ->
                send(path.substringAfterLast('/'), req)
            "/v2/watch/log/save" -> if (files.containsKey(req.str("fid") ?: "")) ok().apply {
                addProperty("id", "log" + counter.incrementAndGet())
            } else fail("unknown fid")
            "/v2/battery/percent", "/v2/watch/status/info", "/v2/location/tracking/status",
            "/v2/fcm/result" -> ok()
            else -> return MockResponse().setResponseCode(404)
        }
        answer.addProperty("ckTid", request.getHeader("X-Request-Id") ?: "t" + counter.incrementAndGet())
        return json(answer)
    }

    private fun exchange(hc: String): JsonObject = tickets.computeIfAbsent(hc) {
        ok().apply {
            addProperty("ticket", UUID.randomUUID().toString().replace("-", ""))
            addProperty("aseKey", UUID.randomUUID().toString().replace("-", "").substring(0, 16))
            addProperty("hc", hc)
            addProperty("activationTime", System.currentTimeMillis())
        }
    }

    private fun issued(ticket: String?) = tickets.values.any { it.get("ticket").asString == ticket }

    /** A message the watch sends: stored with the watch's user id as sender; fids must be uploaded. */
    private fun send(kind: String, req: JsonObject): JsonObject {
        val fids = when (kind) {
            "voice", "photo" -> listOf(req.str("fid"))
            "video" -> listOf(req.str("pic_fid"), req.str("video_fid"))
            else -> emptyList()
        }
        if (fids.any { it == null || !files.containsKey(it) }) return fail("unknown fid")
        val msg = JsonObject()
        msg.addProperty("type", TYPES.getValue(kind).toString())
        msg.addProperty("sender", cid)
        msg.addProperty("receiver", req.str("receiver_id"))
        req.str("text")?.let { msg.addProperty("text", it) }
        req.str("emoji_id")?.let { msg.addProperty("emoji_id", it) }
        req.str("dur")?.let { msg.addProperty("dur", it) }
        if (fids.isNotEmpty()) msg.addProperty("fid", fids.joinToString(","))
        return ok().apply { addProperty("msgId", store(msg)) }
    }

    private fun store(msg: JsonObject): String {
        val msgId = "m" + counter.incrementAndGet()
        msg.addProperty("msgId", msgId)
        if (!msg.has("time")) msg.addProperty("time", System.currentTimeMillis())
        synchronized(messages) { messages[msgId] = msg }
        return msgId
    }

    /** The messages stored after lastMsgId; all of them when it is null or unknown. */
    private fun after(lastMsgId: String?): JsonArray = synchronized(messages) {
        val ids = messages.keys.toList()
        val list = JsonArray()
        ids.drop(ids.indexOf(lastMsgId) + 1).forEach { list.add(messages[it]) }
        list
    }

    /** Keeps the multipart part "file" under a new fid; the recorded body tells what came. */
    private fun upload(request: RecordedRequest): JsonObject {
        val boundary = request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary")
        var name: String? = null
        var bytes: ByteArray? = null
        if (boundary != null) MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"] ?: ""
                if (disposition.contains("name=\"file\"")) {
                    name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    bytes = part.body.readByteArray()
                }
            }
        }
        val answer = bytes?.let {
            val fid = "f" + counter.incrementAndGet() + (name?.substringAfterLast('.', "")
                ?.takeIf { ext -> ext.isNotEmpty() }?.let { ext -> ".$ext" } ?: "")
            files[fid] = it
            ok().apply { addProperty("fid", fid) }
        } ?: fail("no file")
        val record = JsonObject().apply {
            addProperty("type", request.requestUrl!!.queryParameter("type"))
            addProperty("name", name)
            addProperty("size", bytes?.size)
            addProperty("fid", answer.str("fid"))
        }
        calls.add(Call(UPLOAD, request.headers, record.toString()))
        answer.addProperty("ckTid", "t" + counter.incrementAndGet())
        return answer
    }

    private fun connect(id: String?): MockResponse {
        wsIds.add(id ?: "")
        if (!issued(id) && !(bound && id != null && id == cid)) return MockResponse().setResponseCode(403)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets[webSocket] = id!!
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                wsReceived.add(text)
                val msg = parse(text)
                if (msg.get("msgType")?.asInt == 1 && msg.str("content") == "PING") {
                    webSocket.send(wsMessage(1, msg.get("msgId")?.asLong ?: 0, id!!, gson.toJsonTree("PONG")))
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                sockets.remove(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets.remove(webSocket)
            }
        })
    }

    private fun wsMessage(msgType: Int, ackId: Long, recvId: String, content: com.google.gson.JsonElement) =
        JsonObject().apply {
            addProperty("msgType", msgType)
            addProperty("ackId", ackId)
            addProperty("msgId", counter.incrementAndGet())
            addProperty("recvId", recvId)
            addProperty("sendId", "")
            addProperty("sendTime", System.currentTimeMillis())
            add("content", content)
        }.toString()

    private fun ok() = JsonObject().apply {
        addProperty("ckError", "S000001")
        addProperty("ckMessage", "Success")
    }

    private fun fail(why: String) = JsonObject().apply {
        addProperty("ckError", "E000001")
        addProperty("ckMessage", why)
    }

    private fun json(body: JsonObject) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    companion object {
        /** One count for every stand-in of the run, so msgIds and fids stay unique in the app's database. */
        private val counter = AtomicInteger()
        private const val WS = "/api/v2/gatewayctx/connect/websocket"
        private const val MEDIA = "/media/"
        private const val UPLOAD = "/v2/file/upload"
        private val TYPES = mapOf("text" to 20, "video" to 21, "voice" to 22, "emoji" to 23, "photo" to 24)

        private fun parse(text: String): JsonObject =
            runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()

        private fun JsonObject.str(key: String): String? =
            get(key)?.takeIf { it.isJsonPrimitive }?.asString
    }
}
