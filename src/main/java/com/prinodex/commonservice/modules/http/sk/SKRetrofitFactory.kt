/*
 * Builds Retrofit services and OkHttp clients for the SK API, a media download service and
 * caller-supplied callback URLs, and manages one shared WebSocket. SK requests pass through an
 * interceptor that replaces their headers with ones from SKHeaders, chosen by client type, then
 * through a body-logging interceptor, on dispatchers that share one five-thread pool.
 * openWebSocket does not assign ws itself; websocket(init) only waits for ws to be set through its
 * internal setter, and closeWebsocket clears it.
 */
package com.prinodex.commonservice.modules.http.sk

import android.provider.Settings
import android.util.Log

import com.google.gson.Gson
import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.model.ws.BaseWSMessage
import com.prinodex.commonservice.model.ws.WSConst
import com.prinodex.commonservice.modules.WatchStateChangeImpl
import com.prinodex.commonservice.modules.callbacks.ProgressListener
import com.prinodex.commonservice.modules.http.XPHttpService
import com.prinodex.commonservice.modules.http.converter.RespAdapterFactory
import com.prinodex.commonservice.modules.http.converter.RespConvertFactory
import com.prinodex.commonservice.modules.http.download.ProgressResponseBody
import com.prinodex.commonservice.modules.ws.MyWebSocketListener
import com.prinodex.commonservice.utils.Logger

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay

import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object SKRetrofitFactory {
    const val TAG = "SKRetrofitFactory"
    private const val TAG_AUTHORIZATION = "AuthorizationInterceptor"

    const val TYPE_NORMAL = 1
    const val TYPE_MULTIMEDIA = 2
    const val TYPE_CALLBACK = 3

    /**
     * Indexed directly by the TYPE_ constants, so slot 0 stays unused and slots 1 to 3 hold one
     * Retrofit per type.
     */
    private val retrofits = arrayOfNulls<Retrofit>(4)

    /**
     * Each call goes through factory, so the normal Retrofit is reused, but create() still builds
     * a new service proxy every time.
     */
    val retrofit = {
        factory(TYPE_NORMAL, null).create(SKHttpService::class.java)
    }
    /**
     * Each call builds a new client and Retrofit, because factory never reuses TYPE_MULTIMEDIA;
     * savePath reaches SKHeaders.
     */
    val multiMediaRetrofit = { savePath: String ->
        factory(TYPE_MULTIMEDIA, savePath).create(SKHttpService::class.java)
    }
    /**
     * Never cached and built on its own client, so each download gets its own progress listener
     * but none of the SK headers, timeouts or shared dispatcher.
     */
    val downloadRetrofit = { listener: ProgressListener ->
        Retrofit.Builder()
            .baseUrl(BaseApplication.serverInfo.url("server_url_media", "https://media-bucket.example/"))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(getDownloadClient(listener))
            .build()
            .create(XPHttpService::class.java)
    }

    /**
     * Reuses the init flag from the previous websocket(init) call, which is false before any call.
     */
    suspend fun websocket() {
        Log.e("ws", "ws -- websocket() " + lastWsStatus)
        websocket(lastWsStatus)
    }

    private var isConnecting = false
    private var lastWsStatus = false
    internal var ws: WebSocket? = null

    /**
     * Returns ws at once when set; otherwise it starts at most one open while isConnecting is
     * true, then waits and returns null if ws is still unset.
     */
    suspend fun websocket(init: Boolean): WebSocket? {
        lastWsStatus = init
        if (ws != null) {
            isConnecting = false
            return ws
        }
        if (!isConnecting) {
            openWebSocket(init)
            // newWebSocket only starts the connection, so the flag keeps later callers from
            // opening a second socket while this one connects.
            isConnecting = true
        }
        // Polls every 500 ms until the socket has been set or the attempts run out
        var i = 0
        // With i running from 0 to 20, the loop checks 21 times, so it waits about 10.5 seconds
        // before giving up.
        while (ws == null && i <= 20) {
            delay(500)
            i++
        }
        // Cleared even on timeout, so the next call can try to open again.
        isConnecting = false
        return ws
    }

    fun closeWebsocket() {
        // Code 1000 is a normal closure; clearing ws and isConnecting lets the next
        // websocket(init) open a fresh connection.
        ws?.close(1000, "on stop")
        ws = null
        isConnecting = false
        Logger.e("ws", "ws closeWebsocket")
    }

    private fun openWebSocket(init: Boolean) {
        val request = Request.Builder().url(BaseApplication.serverInfo.url("server_url_ws", "wss://api.vendor.example/api/v2/gatewayctx/connect/websocket")).build()
        // On init, the id sent is the value of this global setting; otherwise it is the user id
        // from watchBaseInfo.
        val ticket = Settings.Global.getString(BaseApplication.globalContext.contentResolver, "sk_tk")
        val newRequest =
            request.newBuilder().url(
                request.url.newBuilder()
                    .addQueryParameter("id",
                        if (init) ticket else WatchStateChangeImpl.watchBaseInfo.userId)
                    .build())
                .build()
        // Type 0 matches no TYPE_ constant, so SKHeaders receives 0 and savePath null for the
        // socket handshake.
        okHttpClient(0, null).newWebSocket(
            newRequest,
            MyWebSocketListener.getInstance())
    }

    fun sendWsHeartbeat() {
        // Does nothing while ws is null, so heartbeats sent before connecting or after closing are
        // dropped.
        ws?.send(
            Gson().toJson(
                BaseWSMessage(WSConst.PING_PONG, 0, 0, "", "", 0, "PING")
            )
        )
        Logger.e("ws", "ws -- sendWsHeartbeat")
    }

    internal fun factory(type: Int, savePath: String?): Retrofit {
        // Only TYPE_NORMAL is cached, while its address setting stays the same. TYPE_CALLBACK and
        // TYPE_MULTIMEDIA are rebuilt on every call because savePath feeds the base URL or the
        // headers. For TYPE_CALLBACK, savePath must be non-null or the !! throws.
        val url = if (type == TYPE_CALLBACK) savePath!! else BaseApplication.serverInfo.url("server_url_sk", "https://api.vendor.example")
        // Example: if the server_url_sk setting changes, the cached base URL no longer equals
        // url.toHttpUrl(), so a new Retrofit is built for TYPE_NORMAL.
        if (retrofits[type] == null || type == TYPE_CALLBACK || type == TYPE_MULTIMEDIA || retrofits[type]!!.baseUrl() != url.toHttpUrl()) {
            retrofits[type] = initRetrofit(okHttpClient(type, savePath), url)
        }
        return retrofits[type]!!
    }

    /**
     * Each call makes a new client with its own pool of up to 3 idle connections kept 30 seconds.
     */
    private val okHttpClient = { type: Int, savePath: String? ->
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(5, TimeUnit.SECONDS)
        builder.readTimeout(10, TimeUnit.SECONDS)
        builder.addInterceptor(requestInterceptor(type, savePath))
        builder.addInterceptor(loggingInterceptor())
        builder.connectionPool(ConnectionPool(3, 30, TimeUnit.SECONDS))
        builder.dispatcher(dispatcher())
        builder.build()
    }

    internal val requestInterceptor = { type: Int, savePath: String? ->
        Interceptor { chain ->
            val originalRequest = chain.request()
            // headers() replaces every original header, so only what SKHeaders builds from
            // originalRequest is sent.
            val headers = SKHeaders().getHeaders(type, originalRequest, savePath)
            val request = originalRequest.newBuilder()
                .headers(headers)
                .build()
            chain.proceed(request)
        }
    }

    internal val loggingInterceptor = {
        val httpLoggingInterceptor = HttpLoggingInterceptor { Logger.d(TAG, it) }
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        httpLoggingInterceptor
    }

    private fun initRetrofit(okHttpClient: OkHttpClient, url: String): Retrofit {
        val builder = Retrofit.Builder()
        builder.baseUrl(url)
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        // Retrofit tries adapter and converter factories in the order added, so RxJava2 types and
        // RespConvertFactory get the first chance before Gson.
        builder.addCallAdapterFactory(RespAdapterFactory())
        builder.addConverterFactory(RespConvertFactory())
        builder.addConverterFactory(GsonConverterFactory.create())
        builder.client(okHttpClient)
        return builder.build()
    }

    /**
     * One pool serves every client's dispatcher, so a client built per call starts no new threads.
     */
    private val executorService = Executors.newFixedThreadPool(5)

    /**
     * The limits of 3 requests in total and per host apply per dispatcher, and each client gets a
     * new one, so they do not add up across clients.
     */
    internal val dispatcher = {
        val dispatcher = Dispatcher(executorService)
        dispatcher.maxRequests = 3
        dispatcher.maxRequestsPerHost = 3
        dispatcher
    }

    internal fun getDownloadClient(listener: ProgressListener): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor()
        // Headers only: logging the body would read the whole file before it is saved.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.HEADERS
        // Longer timeouts of 30 and 60 seconds than SK clients, to suit large downloads.
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .addInterceptor(ProgressInterceptor(listener))
            .build()
    }

    class ProgressInterceptor(private val listener: ProgressListener) : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalResponse = chain.proceed(chain.request())
            // Wrapping the body makes progress reports happen as the caller reads it, not when the
            // response arrives.
            return originalResponse.newBuilder()
                .body(ProgressResponseBody(originalResponse.body!!, listener))
                .build()
        }
    }

    fun getCbRetrofit(url: String): Retrofit {
        // The url serves both as the base URL and as the savePath given to SKHeaders, and a new
        // Retrofit is built every call.
        return factory(TYPE_CALLBACK, url)
    }
}
