/*
 * Reassembles SMS that arrive in numbered parts, collecting them per message id in a map kept in
 * memory between calls. When an id has as many parts as its declared total, the parts are joined,
 * RC4-decrypted and split into ApnData, which is then written through DatabaseManager. Call
 * handleApnSms once per received part; an id's parts are dropped only after a successful decrypt.
 */
package com.prinodex.commonservice.modules

import com.google.gson.Gson
import com.prinodex.commonservice.model.ApnData
import com.prinodex.commonservice.model.ApnIds
import com.prinodex.commonservice.model.ApnSms
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.utils.AESUtil
import com.prinodex.commonservice.utils.Base64Util
import com.prinodex.commonservice.utils.Logger

object ApnManager {

    private const val TAG = "ApnManager"

    private val apns = mutableMapOf<String, MutableMap<Int, String>>()

    fun handleApnSms(sms: String, format: String) {
        var json: String = sms
        if (format == "base64") {
            // With no '#', indexOf gives -1, so start is 0. The substring ends before index
            // lastIndex-1, dropping the last two characters: "AP#abcd!!" gives "abcd".
            val start = sms.indexOf("#") + 1
            val end = sms.lastIndex - 1
            json = sms.substring(start, end)
            json = Base64Util.decode(json)
        }
        Logger.d(TAG, "handleApnSms : $sms\n$json")

        val apn = Gson().fromJson<ApnSms>(json, ApnSms::class.java)
        // A pkg of "2/3" gives part 2 of 3; non-numeric sides fall back to 0.
        var group = apn.pkg.split("/")
        val current = group.first().toIntOrNull() ?: 0
        val total = group.last().toIntOrNull() ?: 0
        val data = if (apns.containsKey(apn.id)) apns[apn.id] else mutableMapOf()
        // A repeated part number overwrites its entry, so the size counts distinct parts.
        data?.set(current, apn.data)
        data?.let { apns[apn.id] = data }
        // Decrypt once every part of the message has arrived
        if (apns[apn.id]?.size == total) {
            val apnData = decryptAPN(apn.id)
            apnData?.let {
                Logger.d(TAG, "handle ApnData decrypted : $it")
                val apnId = DatabaseManager.insertSysApn(it)
                DatabaseManager.insertAPN(ApnIds(apnId))
                // This runs only when decryption yields data; otherwise the parts stay in the map.
                apns.remove(apn.id)
            }
        }
    }

    private fun decryptAPN(id: String): ApnData? {
        var rc4EncryptStr: String = ""
        apns[id]?.let {
            val total = it.keys.size
            // Parts are joined in ascending key order from 1 to the count of parts held.
            for ( i in 1..total) {
                if (i == total) {
                    rc4EncryptStr += it[i]
                } else {
                    rc4EncryptStr += (it[i] + "")
                }
            }
            // The decrypted text is split on '|' and the fields are passed to toApnData.
            val splits = AESUtil.rc4decrypt(rc4EncryptStr).split("|")
            return ApnData().toApnData(splits)
        }
        return null
    }

}
