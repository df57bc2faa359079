package com.prinodex.commonservice.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateTimeUtil {
    /**
     * The current time as an RFC 1123 date in GMT, e.g. "Tue, 03 Jun 2025 11:05:30 GMT", as sent
     * in the H-Date header and signed with the request.
     */
    fun getDateTime(): String {
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("GMT")
        return format.format(Date())
    }
}
