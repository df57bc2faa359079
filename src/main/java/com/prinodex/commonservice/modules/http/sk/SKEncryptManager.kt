/*
 * Signs a request: nonce, timestamp, token and, unless multimedia, data become JSON, then Base64,
 * then an MD5 hash.
 */
package com.prinodex.commonservice.modules.http.sk

import com.google.gson.Gson
import com.prinodex.commonservice.utils.Base64Util
import com.prinodex.commonservice.utils.Md5Util

object SKEncryptManager {

    /**
     * SK加密
     */
    fun encryptSignature(
        noncestr: String,
        timestamp: String,
        token: String,
        data: String,
        isMultimedia: Boolean
    ): String {
        // mutableMapOf keeps insertion order, so JSON key order, and the hash, follow these lines.
        val keyMap = mutableMapOf<String, String>()
        keyMap["noncestr"] = noncestr
        keyMap["timestamp"] = timestamp
        keyMap["token"] = token
        if (!isMultimedia) {
            keyMap["data"] = data
        }

        var sign = Gson().toJson(keyMap)

        sign = Base64Util.encode(sign)

        return Md5Util.md5(sign)
    }
}
