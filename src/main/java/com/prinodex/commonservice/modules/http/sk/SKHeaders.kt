/*
 * Builds the headers for an outgoing request: content type, OS and device details, a fresh
 * timestamp and request id, a bearer token when one is set, and battery, signal and step figures
 * while the watch is activated.
 */
package com.prinodex.commonservice.modules.http.sk

import android.os.Build

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.modules.WatchStateChangeImpl
import com.prinodex.commonservice.modules.database.DatabaseManager

import java.util.TimeZone
import java.util.UUID

import okhttp3.Headers
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request

/**
 * SK请求头
 */
class SKHeaders {
    /**
     * 获取请求头
     */
    fun getHeaders(type: Int, request: Request, data: String?): Headers {
        val resultHeaderMap = HashMap<String, String>()
        // Falls back to JSON when the request has no body or its body declares no type.
        val contentType = request.body?.contentType()?.toString()?:"application/json; charset=utf-8"
        resultHeaderMap["Content-Type"] = contentType
        resultHeaderMap["X-System"] = "Android";
        resultHeaderMap["X-System-Version"] = Build.VERSION.RELEASE
        resultHeaderMap["X-Software-Version"] = Build.ID
        resultHeaderMap["X-Manufacturer"] = Build.MANUFACTURER
        resultHeaderMap["X-Time-Zone"] = TimeZone.getDefault().id
        resultHeaderMap["X-Timestamp"] = System.currentTimeMillis().toString()
        // Timestamp and id are regenerated per call, so no two requests share them.
        resultHeaderMap["X-Request-Id"] = UUID.randomUUID().toString()
        resultHeaderMap["x-device-model"] = "W112A1"
        // A blank token sends no Authorization header.
        if (BaseApplication.token.isNotBlank()) {
            resultHeaderMap["Authorization"] =
                "Bearer ${BaseApplication.token}"
        }


        if (WatchStateChangeImpl.watchBaseInfo.activated) {
            resultHeaderMap["X-Status-Battery"] = WatchStateChangeImpl.watchBaseInfo.battery.toString()
            resultHeaderMap["X-Status-Signal"] = "5"
            resultHeaderMap["X-Status-Signal-Max"] = "5"
            resultHeaderMap["X-Step"] = DatabaseManager.queryCurrentStep().toString()
        }
        // Headers.Builder.addAll appends rather than replaces, so a name the request already
        // carries appears twice.
        return request.headers.newBuilder().addAll(resultHeaderMap.toHeaders()).build()
    }
}
