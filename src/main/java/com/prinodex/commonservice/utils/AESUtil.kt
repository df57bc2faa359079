package com.prinodex.commonservice.utils

/**
 * RC4 for the APN configuration SMS. The cipher text arrives as hex digits (either case), two per
 * byte; the plain text is UTF-8.
 */
object AESUtil {
    private const val RC4_KEY = "prinodex-apn-rc4"

    fun rc4decrypt(hex: String): String {
        val data = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        return String(rc4(RC4_KEY.toByteArray(Charsets.UTF_8), data), Charsets.UTF_8)
    }

    /**
     * RC4 is symmetric: the same key stream XORed over the data encrypts and decrypts.
     */
    private fun rc4(key: ByteArray, data: ByteArray): ByteArray {
        val s = IntArray(256) { it }
        var j = 0
        for (i in 0 until 256) {
            j = (j + s[i] + (key[i % key.size].toInt() and 0xff)) and 0xff
            val t = s[i]; s[i] = s[j]; s[j] = t
        }
        var i = 0
        j = 0
        return ByteArray(data.size) { n ->
            i = (i + 1) and 0xff
            j = (j + s[i]) and 0xff
            val t = s[i]; s[i] = s[j]; s[j] = t
            (data[n].toInt() xor s[(s[i] + s[j]) and 0xff]).toByte()
        }
    }
}
