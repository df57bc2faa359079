/*
 * Tests ApnManager.handleApnSms, which turns APN configuration SMS parts into rows of the
 * telephony carriers table. The test builds the parts itself. encrypt() applies RC4 with the key
 * read from AESUtil's private RC4_KEY field and outputs hex. parts() cuts that hex into equal
 * pieces, wrapping each in JSON with an id and a 1-based "n/total". The base64 case additionally
 * frames each part as "APN#...##". Rows land in CarriersProvider and are read back by carriers(),
 * while keptIds() reads the carrier ids the app records in its own apn table.
 */
package com.prinodex.commonservice.apn

import android.provider.Telephony
import android.util.Base64

import com.google.gson.Gson
import com.prinodex.commonservice.TestHost
import com.prinodex.commonservice.modules.ApnManager
import com.prinodex.commonservice.stub.CarriersProvider
import com.prinodex.commonservice.utils.AESUtil

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** APN configuration SMS (JSON parts of the RC4 hex text) into the carriers table. */
@RunWith(RobolectricTestRunner::class)
class ApnSmsTest {
    @Before
    fun setUp() {
        // The provider is registered under authority "telephony" before each test so that
        // Telephony.Carriers.CONTENT_URI resolves to it.
        Robolectric.setupContentProvider(CarriersProvider::class.java, "telephony")
    }

    /** RC4 as the sender applies it, with the app's key; hex out. */
    private fun encrypt(text: String): String {
        // The key is read by reflection so that the cipher text matches what the app decrypts.
        val key = AESUtil::class.java.getDeclaredField("RC4_KEY").apply { isAccessible = true }.get(null) as String
        // This is the RC4 key schedule: s starts as the identity permutation, and j mixes in key
        // bytes cyclically; the also-swap exchanges s[i] and s[j].
        val s = IntArray(256) { it }
        var j = 0
        for (i in 0 until 256) {
            j = (j + s[i] + key[i % key.length].code) and 0xff
            s[i] = s[j].also { s[j] = s[i] }
        }
        var i = 0
        j = 0
        // This is the keystream phase: each text byte is XORed with the next keystream byte and
        // written as two lowercase hex digits, so the hex is twice as long as the byte count.
        return text.toByteArray().joinToString("") { b ->
            i = (i + 1) and 0xff
            j = (j + s[i]) and 0xff
            s[i] = s[j].also { s[j] = s[i] }
            "%02x".format((b.toInt() xor s[(s[i] + s[j]) and 0xff]) and 0xff)
        }
    }

    /** The SMS parts of one APN: the cipher text cut into total pieces. */
    private fun parts(id: String, total: Int, apn: String): List<String> {
        val hex = encrypt(apn)
        // The bytes are split per part, rounded up, and converted to hex characters, so no byte is
        // split. For example, 23 bytes in 3 parts gives (23+2)/3 = 8, so size 16 and chunks of 16,
        // 16 and 14.
        val size = (hex.length / 2 + total - 1) / total * 2
        return hex.chunked(size).mapIndexed { n, data -> Gson().toJson(mapOf("id" to id, "pkg" to "${n + 1}/$total", "data" to data)) }
    }

    /**
     * Each carrier row is returned as a column-to-string map; the query is assumed to return a
     * cursor.
     */
    private fun carriers(): List<Map<String, String?>> =
        TestHost.app.contentResolver.query(Telephony.Carriers.CONTENT_URI, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndex(it)) } else null }.toList()
        }

    /** The carrier row ids the app kept, newest last. */
    private fun keptIds(): List<Long> =
        TestHost.db.rawQuery("SELECT apnId FROM apn ORDER BY _id", null).use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }

    @Test
    fun base64PartsInAnyOrderAreJoinedDecryptedAndInsertedOnce() {
        // The apn table lives in a database kept for the whole JVM, so comparisons are made
        // against what earlier tests left in it.
        val kept = keptIds()
        val sms = parts("a1", 2, "Kids APN|web.example|262|07|default,supl|kid|secret|10.0.0.1|8080|http://mms.example|10.0.0.2|8081|1|IPV4V6")
            .map { "APN#" + Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) + "##" }
        // The second part arriving alone must insert nothing and record no id.
        ApnManager.handleApnSms(sms[1], "base64")
        assertEquals(0, carriers().size)
        assertEquals(kept, keptIds())

        ApnManager.handleApnSms(sms[0], "base64")
        // With both parts present, the message is inserted exactly once, and numeric is built from
        // mcc and mnc ("262" + "07" gives "26207").
        val row = carriers().single()
        assertEquals(
            listOf("Kids APN", "web.example", "262", "07", "26207", "default,supl", "kid", "secret", "10.0.0.1", "8080", "http://mms.example", "10.0.0.2", "8081", "1", "IPV4V6"),
            listOf("name", "apn", "mcc", "mnc", "numeric", "type", "user", "password", "proxy", "port", "mmsc", "mmsproxy", "mmsport", "authtype", "protocol").map { row[it] }
        )
        // The new carrier's _id is appended after the ids that were already kept.
        assertEquals(kept + row["_id"]!!.toLong(), keptIds())
    }

    @Test
    fun plainMessagesAreKeptApartByIdAndASinglePartGoesInAtOnce() {
        val kept = keptIds()
        val a = parts("p1", 3, "Plan A|a.example|240|01")
        val b = parts("p2", 1, "Plan B|b.example|240|02|mms")
        ApnManager.handleApnSms(a[2], "plain")
        ApnManager.handleApnSms(a[0], "plain")
        // p2 has a single part, so it goes in immediately while p1 still waits for its second
        // part.
        ApnManager.handleApnSms(b[0], "plain")
        assertEquals(listOf("Plan B" to "mms"), carriers().map { it["name"] to it["type"] })
        ApnManager.handleApnSms(a[1], "plain")
        assertEquals(listOf("Plan B", "Plan A"), carriers().map { it["name"] })
        // The four-field message still gets numeric from mcc and mnc: "240" + "01" gives "24001".
        assertEquals(listOf("24002", "24001"), carriers().map { it["numeric"] })
        assertEquals(kept + carriers().map { it["_id"]!!.toLong() }, keptIds())
    }
}
