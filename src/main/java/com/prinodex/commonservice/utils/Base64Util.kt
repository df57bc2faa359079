/*
 * encode and decode are inverses: decode(encode(s)) gives back s, because both use UTF-8 and the
 * same flag.
 */
package com.prinodex.commonservice.utils

import android.util.Base64

/**
 * Base64 of UTF-8 text, without line breaks.
 */
object Base64Util {
    fun encode(text: String): String {
        return Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    fun decode(text: String): String {
        return String(Base64.decode(text, Base64.NO_WRAP), Charsets.UTF_8)
    }
}
