/*
 * Builds the extra headers that sign an outgoing OkHttp request. getHeaders chooses a key and
 * secret by request type: TYPE_INIT uses the fixed Config values, and other types use
 * BaseApplication.serverInfo. It signs method, date and encoded path, plus either the file name
 * for TYPE_FILE or the body text. It then adds locale, date, time zone, model and IMEI headers and
 * an "Open key:signature" authorization header.
 */
package com.prinodex.commonservice.modules.http

import android.content.res.Resources

import androidx.core.os.ConfigurationCompat

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.model.Config
import com.prinodex.commonservice.utils.DateTimeUtil
import com.prinodex.commonservice.utils.Logger

import java.io.File
import java.util.HashMap
import java.util.TimeZone

import okhttp3.Headers
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request

import okio.Buffer

class XPHeaders {
    /**
     * Requires a request body, and throws on a body-less request. filePath must be non-null for
     * TYPE_FILE, where it is a file path, and for TYPE_INIT, where its value is used as the IMEI
     * secret instead.
     */
    fun getHeaders(type: Int, request: Request, filePath: String?): Headers {
        val resultHeaderMap = HashMap<String, String>()
        // The same date string goes into both the signature and H-Date, so the two always match.
        val date = DateTimeUtil.getDateTime()
        //将body从request中读取出来
        val buffer = Buffer()
        request.body!!.writeTo(buffer)
        val apiKey = if (type == RetrofitFactory.TYPE_INIT) Config.INIT_KEY else BaseApplication.serverInfo.apiKey
        val apiSecret = if (type == RetrofitFactory.TYPE_INIT) Config.INIT_SECRET else BaseApplication.serverInfo.apiSecret
        // Falls back to JSON UTF-8 when the body has no media type, and this value is also what
        // gets signed.
        val contentType: String = request.body?.contentType()?.toString() ?: "application/json; charset=utf-8"
        when (type) {
            RetrofitFactory.TYPE_FILE -> {
                resultHeaderMap["Accept"] = "application/json; charset=utf-8"
                resultHeaderMap["H-File-Key"] = File(filePath!!).nameWithoutExtension
            }
            else -> {
                // File uploads skip this branch, so they get no explicit Content-Type header here.
                resultHeaderMap["Accept"] = contentType
                resultHeaderMap["Content-Type"] = contentType
            }
        }
        val newSignature =
            when (type) {
                RetrofitFactory.TYPE_FILE -> EncryptManager.encryptMultiMediaSignature(
                    apiSecret,
                    request.method,
                    date,
                    File(filePath!!).nameWithoutExtension,
                    request.url.encodedPath
                )
                else -> {
                    EncryptManager.encryptSignature(
                        apiSecret,
                        contentType,
                        request.method,
                        date,
                        if (buffer.size != 0L) buffer.readUtf8() else null,
                        request.url.encodedPath
                    )
                }
            }
        Logger.d("EncryptManager", "signature:$newSignature")
        val language =
            ConfigurationCompat.getLocales(Resources.getSystem().configuration).toLanguageTags()
        resultHeaderMap["Accept-Language"] = language
        resultHeaderMap["H-Date"] = date
        resultHeaderMap["H-Vendor"] = "prinodex"
        resultHeaderMap["H-Model"] = Config.MODEL
        resultHeaderMap["H-TZ"] = TimeZone.getDefault().id

        resultHeaderMap["H-Type"] = "1"
        val imeiSecret = if (type == RetrofitFactory.TYPE_INIT) filePath!! else BaseApplication.serverInfo.getImeiSecret(false)
        resultHeaderMap["H-IMEI"] = EncryptManager.encryptImei(Config.IMEI, imeiSecret)
        resultHeaderMap["H-Authorization"] = "Open $apiKey:$newSignature"
        // addAll appends rather than replaces, so a header name already on the request ends up
        // listed twice.
        return request.headers.newBuilder().addAll(resultHeaderMap.toHeaders()).build()
    }
}
