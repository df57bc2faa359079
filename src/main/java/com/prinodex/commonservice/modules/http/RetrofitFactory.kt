package com.prinodex.commonservice.modules.http

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.model.http.xplora.InitRepo
import com.prinodex.commonservice.model.http.xplora.InitReq
import com.prinodex.commonservice.modules.http.converter.RespAdapterFactory
import com.prinodex.commonservice.modules.http.converter.RespConvertFactory
import com.prinodex.commonservice.utils.Logger

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Clients of the XP API. Every request is signed by XPHeaders: type 0 for init (with the IMEI
 * secret it sends), type 2 for file uploads, type 1 otherwise.
 */
object RetrofitFactory {
    private const val TAG = "RetrofitFactory"
    internal const val TYPE_INIT = 0
    private const val TYPE_NORMAL = 1
    internal const val TYPE_FILE = 2

    private var service: XPHttpService? = null
    private var serviceUrl = ""

    /**
     * The signing client, kept while the server address stays the same.
     */
    val retrofit = {
        val url = baseUrl()
        if (service == null || url != serviceUrl) {
            service = create(TYPE_NORMAL, null)
            serviceUrl = url
        }
        service!!
    }

    /**
     * A client for the init call, which signs with the init key and sends secret as the IMEI
     * secret.
     */
    val initRetrofit = { secret: String ->
        create(TYPE_INIT, secret)
    }

    /**
     * A client that signs the upload of the file at filePath.
     */
    internal val fileRetrofit = { filePath: String ->
        create(TYPE_FILE, filePath)
    }

    private fun baseUrl() = BaseApplication.serverInfo.url("server_url_xp", "https://xp-api.vendor.example/")

    private fun create(type: Int, filePath: String?): XPHttpService {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(signInterceptor(type, filePath))
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl())
            .addCallAdapterFactory(RespAdapterFactory())
            .addConverterFactory(RespConvertFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(XPHttpService::class.java)
    }

    /**
     * Signed calls need the API key and secret, so while none is held init runs first.
     */
    private fun signInterceptor(type: Int, filePath: String?) = Interceptor { chain ->
        val request = chain.request()
        if (type != TYPE_INIT && !init(request.header("H-Push-ID"))) {
            throw IOException("init failed, request not signed")
        }
        chain.proceed(request.newBuilder().headers(XPHeaders().getHeaders(type, request, filePath)).build())
    }

    /**
     * Sends init once while BaseApplication.serverInfo has no API key: the body carries a new IMEI
     * secret, and on success the reply's key and secret and that IMEI secret are kept in
     * serverInfo. Returns whether a key is held.
     */
    @Synchronized
    private fun init(pushId: String?): Boolean {
        val serverInfo = BaseApplication.serverInfo
        if (!serverInfo.apiKey.isNullOrEmpty()) return true
        val secret = UUID.randomUUID().toString().replace("-", "")
        val repo = RefreshToken.refresh(pushId, InitReq(secret)).mData as? InitRepo
        Logger.d(TAG, "init: ${repo?.ckError}")
        if (repo?.apiKey.isNullOrEmpty() || repo?.apiSecret.isNullOrEmpty()) return false
        serverInfo.apiKey = repo!!.apiKey
        serverInfo.apiSecret = repo.apiSecret
        serverInfo.imeiSecret = secret
        return true
    }
}
