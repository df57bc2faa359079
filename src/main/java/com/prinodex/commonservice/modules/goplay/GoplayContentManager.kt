package com.prinodex.commonservice.modules.goplay

object GoplayContentManager {
    /**
     * Kinds of Goplay content; the ordinal is the type code kept in the database, and value is the
     * content type text the content rows carry.
     */
    enum class ContentType(val value: String) {
        TYPE_RINGTONE("Ringtone"),
        TYPE_WATCHFACE("Watchface"),
        TYPE_WATCHFACE_LOCAL("WatchFaceLocal")
    }
}
