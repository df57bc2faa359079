/*
 * Music download states, in ordinal order from NEW (0) to DONE (3).
 */
package com.prinodex.commonservice.model

enum class MusicDownloadStatus {
    NEW, DOWNLOADING, Failed, DONE
}
