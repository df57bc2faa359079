/*
 * Runs the HTTP layer against the backend. XP requests through XPHttpServiceExecutor and
 * FileUploader trigger one /v2/init and carry signed headers. SK requests through
 * SKHttpServiceExecutor gain token and status headers once a token is set and the watch is
 * activated, and SKEncryptManager signs an MD5 of Base64 JSON. Multimedia clients share one
 * dispatcher pool. The executors return a NormalResponse when offline and raise
 * xp_weak_signal_flag after repeated failures. Downloads report progress while FileCallBack saves
 * them. setUp puts the host on Wi-Fi, and assertSigned recomputes the checks from each recorded
 * call.
 */
package com.prinodex.commonservice.http

import android.net.ConnectivityManager
import android.provider.Settings

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.TestHost
import com.prinodex.commonservice.TestHost.backend
import com.prinodex.commonservice.model.Config
import com.prinodex.commonservice.model.http.NormalResponse
import com.prinodex.commonservice.model.http.sk.GetBlockUnknownCallRepo
import com.prinodex.commonservice.model.http.xplora.InitReq
import com.prinodex.commonservice.model.http.xplora.status.StatusInfoReq
import com.prinodex.commonservice.modules.WatchStateChangeImpl
import com.prinodex.commonservice.modules.callbacks.ProgressListener
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.http.EncryptManager
import com.prinodex.commonservice.modules.http.FileUploader
import com.prinodex.commonservice.modules.http.FlowableFactory
import com.prinodex.commonservice.modules.http.RefreshToken
import com.prinodex.commonservice.modules.http.XPHttpServiceExecutor
import com.prinodex.commonservice.modules.http.download.FileCallBack
import com.prinodex.commonservice.modules.http.sk.SKEncryptManager
import com.prinodex.commonservice.modules.http.sk.SKHttpServiceExecutor
import com.prinodex.commonservice.modules.http.sk.SKRetrofitFactory
import com.prinodex.commonservice.stub.WatchBackend

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Base64
import java.util.TimeZone

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.runBlocking

import okhttp3.OkHttpClient

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signed requests, the executors' network and weak-signal handling, XP init. */
@RunWith(RobolectricTestRunner::class)
class RequestsTest {
    private val resolver get() = TestHost.app.contentResolver

    @Before
    fun setUp() = TestHost.network(ConnectivityManager.TYPE_WIFI)

    /** What the server checks: the signature over the request as sent, and the IMEI it can read. */
    private fun assertSigned(call: WatchBackend.Call, key: String, secret: String, imeiSecret: String) {
        val h = call.headers
        // Recomputes the signature from the call as the backend recorded it: Content-Type, H-Date,
        // body and path.
        val signature = EncryptManager.encryptSignature(secret, h["Content-Type"]!!, "POST", h["H-Date"]!!, call.body, call.path)
        assertEquals("Open $key:$signature", h["H-Authorization"])
        assertEquals(listOf("prinodex", Config.MODEL, TimeZone.getDefault().id, "1"),
            listOf(h["H-Vendor"], h["H-Model"], h["H-TZ"], h["H-Type"]))
        // H-IMEI is Base64 of a 16-byte IV followed by AES-CBC ciphertext. The key is the first 16
        // bytes of SHA-256 over imeiSecret.
        val imei = Base64.getDecoder().decode(h["H-IMEI"])
        val aesKey = MessageDigest.getInstance("SHA-256").digest(imeiSecret.toByteArray()).copyOf(16)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), IvParameterSpec(imei.copyOf(16)))
        assertEquals(Config.IMEI, String(cipher.doFinal(imei.copyOfRange(16, imei.size))))
    }

    @Test
    fun xpRequestsInitOnceAndAreSigned() = runBlocking {
        Config.IMEI = ""
        // While Config.IMEI is empty, refresh answers E000001 without calling /v2/init.
        assertEquals("E000001", RefreshToken.refresh(null, InitReq("s1")).ckError)
        assertTrue(backend.calls("/v2/init").isEmpty())
        // A path with no known request gives a null flowable.
        assertNull(FlowableFactory.getFlowable("/v2/no/such/path", null, null))

        Config.IMEI = TestHost.IMEI
        val req = StatusInfoReq(true)
        // The first signed request makes the init call first, then sends its own call with the
        // push id.
        val reply = XPHttpServiceExecutor.execute("push-9", req, FlowableFactory.getFlowable("/v2/watch/status/info", req, "push-9"))
        assertEquals("S000001", reply.ckError)
        val init = backend.calls("/v2/init").single()
        // The secret sent in the init body is the key source for H-IMEI on init and on every later
        // call.
        val imeiSecret = init.json.get("secret").asString
        // Init is signed with the fixed INIT key. Later calls are signed with the apiKey and
        // apiSecret that init stored in serverInfo.
        assertSigned(init, Config.INIT_KEY, Config.INIT_SECRET, imeiSecret)
        val info = BaseApplication.serverInfo
        val call = backend.calls("/v2/watch/status/info").single()
        assertEquals("push-9", call.headers["H-Push-ID"])
        assertEquals(true, call.json.get("status").asBoolean)
        assertSigned(call, info.apiKey, info.apiSecret, imeiSecret)

        val file = File(TestHost.app.cacheDir, "clip.amr").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        FileUploader.execute("amr", file.path)
        val upload = backend.calls("/v2/file/upload").single().headers
        assertEquals("clip", upload["H-File-Key"])
        // An upload's signature covers H-File-Key, the file name without its extension, instead of
        // a body.
        val signature = EncryptManager.encryptMultiMediaSignature(info.apiSecret, "POST", upload["H-Date"]!!, "clip", "/v2/file/upload")
        assertEquals("Open ${info.apiKey}:$signature", upload["H-Authorization"])
        // Two requests after init still produced only one init call.
        assertEquals(1, backend.calls("/v2/init").size)
    }

    @Test
    fun skHeadersFollowTokenAndActivation() = runBlocking {
        // Builds a fresh request on each use, so the two calls below are separate.
        val exchange = { SKRetrofitFactory.retrofit().exchangeTicket(Config.HC).flowable }
        SKHttpServiceExecutor.execute(exchange())
        BaseApplication.token = "tok"
        WatchStateChangeImpl.watchBaseInfo.activated = true
        WatchStateChangeImpl.watchBaseInfo.battery = 57
        SKHttpServiceExecutor.execute(exchange())
        val (before, after) = backend.calls(EXCHANGE).map { it.headers }
        // Before a token is set and the watch is activated, no auth, battery or step header is
        // sent.
        assertEquals(listOf(null, null, null), listOf(before["Authorization"], before["X-Status-Battery"], before["X-Step"]))
        assertEquals("Bearer tok", after["Authorization"])
        // After both, the headers carry the Bearer token, battery 57, signal 5 of 5 and the
        // current step count.
        assertEquals(listOf("57", "5", "5", DatabaseManager.queryCurrentStep().toString()),
            listOf(after["X-Status-Battery"], after["X-Status-Signal"], after["X-Status-Signal-Max"], after["X-Step"]))

        // MD5 (hex) of Base64 of the JSON map; multimedia leaves data out.
        val md5OfBase64 = { json: String ->
            MessageDigest.getInstance("MD5").digest(Base64.getEncoder().encode(json.toByteArray()))
                .joinToString("") { "%02x".format(it) }
        }
        assertEquals(md5OfBase64("""{"noncestr":"n1","timestamp":"17","token":"tok","data":"d"}"""),
            SKEncryptManager.encryptSignature("n1", "17", "tok", "d", false))
        // With the multimedia flag true, the data field is left out of the signed JSON.
        assertEquals(md5OfBase64("""{"noncestr":"n1","timestamp":"17","token":"tok"}"""),
            SKEncryptManager.encryptSignature("n1", "17", "tok", "d", true))
    }

    @Test
    fun blockUnknownCallSettingIsFetchedForTheChild() = runBlocking {
        // The account is bound to child c7 with block-unknown-call turned on, so the request for
        // c7 returns that setting.
        backend.setBinding(true, "c7", null)
        backend.blockUnknownCall = true
        val repo = SKHttpServiceExecutor.execute(SKRetrofitFactory.retrofit().getBlockUnknownCall("c7").flowable)
        assertTrue((repo as GetBlockUnknownCallRepo).isEnable)
    }

    @Test
    fun clientsBuiltPerCallShareOneThreadPool() {
        // Each call builds a new client through factory, yet both clients expose the same
        // executor.
        val pool = { (SKRetrofitFactory.factory(SKRetrofitFactory.TYPE_MULTIMEDIA, "p").callFactory() as OkHttpClient).dispatcher.executorService }
        assertSame(pool(), pool())
    }

    @Test
    fun executorsSkipWithoutNetworkAndCountFailures() = runBlocking {
        // These counters are zeroed so that failures from earlier tests do not count here.
        SKHttpServiceExecutor.netExceptionTimes = 0
        SKHttpServiceExecutor.lastNetExceptionTime = 0
        SKHttpServiceExecutor.firstNetExceptionTime = 0
        TestHost.network(null)
        val req = StatusInfoReq(false)
        val offline = XPHttpServiceExecutor.execute(null, req, FlowableFactory.getFlowable("/v2/watch/status/info", req, null))
        assertTrue(offline is NormalResponse)
        // Offline, the executor returns a NormalResponse and makes no /v2/ call at all.
        assertTrue(backend.calls.none { it.path.startsWith("/v2/") })

        TestHost.network(ConnectivityManager.TYPE_WIFI)
        // The stand-in has no alarm list: each call fails.
        val flags = (1..3).map {
            assertTrue(SKHttpServiceExecutor.execute(SKRetrofitFactory.retrofit().getAlarm().flowable) is NormalResponse)
            Settings.Global.getInt(resolver, WEAK, -1)
        }
        // The flag stays 0 after the first two failures and turns 1 on the third.
        assertEquals(listOf(0, 0, 1), flags)
        repeat(3) { SKHttpServiceExecutor.execute(SKRetrofitFactory.retrofit().exchangeTicket(Config.HC).flowable) }
        // After three exchange calls, the flag is back at 0.
        assertEquals(0, Settings.Global.getInt(resolver, WEAK, -1))
    }

    @Test
    fun downloadsAreWrittenWithProgress() {
        // Bytes cycling modulo 251 make any misplaced chunk show up in the comparison.
        val bytes = ByteArray(200_000) { (it % 251).toByte() }
        val url = backend.putFile("song.mp3", bytes)
        val seen = ArrayList<Int>()
        val body = SKRetrofitFactory.downloadRetrofit(object : ProgressListener {
            override fun onProgress(progress: Int) {
                seen.add(progress)
            }
        }).download(url).execute().body()!!
        // Progress is reported only while the body is read during saving, not when the call
        // returns.
        assertTrue(seen.isEmpty()) // the body is read as it is saved, not before
        val results = ArrayList<Any>()
        // Each FileCallBack adds either the saved file or the error to results, so their order
        // shows which call produced which result.
        val save = { dir: File -> object : FileCallBack<File>(dir.path, "song.mp3") {
            override fun onSuccess(file: File) { results.add(file) }
            override fun onError(e: Throwable) { results.add(e) }
        } }
        save(File(TestHost.app.filesDir, "music")).saveFile(body)
        assertArrayEquals(bytes, (results.single() as File).readBytes())
        // Progress reaches more than one value, never decreases, and ends at 100.
        assertTrue(seen.size > 1 && seen == seen.sorted() && seen.last() == 100)

        // A destination folder that cannot be made: onError.
        val notDir = File(TestHost.app.filesDir, "taken").apply { writeText("x") }
        save(notDir).saveFile(body)
        // The second save adds an IOException as its result.
        assertTrue(results.size == 2 && results[1] is IOException)
    }

    private companion object {
        const val EXCHANGE = "/api/v2/userctx/user/child/device/wristwatch/exchange"
        const val WEAK = "xp_weak_signal_flag"
    }
}
