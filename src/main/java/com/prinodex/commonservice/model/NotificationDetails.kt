package com.prinodex.commonservice.model

import android.app.PendingIntent

import androidx.core.graphics.drawable.IconCompat

/**
 * What one notification shows. channelId is rewritten when the channels are recreated.
 */
class NotificationDetails(
    val id: Int,
    var channelId: String?,
    val packageName: String?,
    val color: Int?,
    val notificationTitle: String? = null,
    val notificationText: String? = null,
    val icon: IconCompat?,
    val contentIntent: PendingIntent? = null
)
