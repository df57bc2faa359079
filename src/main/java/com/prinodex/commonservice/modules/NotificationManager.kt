/*
 * Builds, posts and cancels the device's status notifications from one object: battery low,
 * charging, chat, chat send failure, system update, missed call, new ringtone or watch face, music
 * downloads and the diagnostic tool. Each show method builds a NotificationDetails with a fixed id
 * from ids and a channel id, then passes it to notifyNotification, which draws a custom
 * RemoteViews layout, posts it and briefly wakes the screen. Each cancel method removes the
 * notification by the same id. Channels are shared state: createChannel builds them with the
 * current channelIDs suffix and then increments it, and whenever the "vibrate_when_ringing"
 * setting no longer matches shouldVibrate, a post deletes and recreates every channel so that
 * vibration follows the setting. Many show methods also write Settings.Global keys (new_message,
 * new_msg, new_call), show a toast, or start EmptyActivity, depending on which activity is in
 * front.
 */
package com.prinodex.commonservice.modules

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context.ACTIVITY_SERVICE
import android.content.Context.POWER_SERVICE
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.R
import com.prinodex.commonservice.model.MusicDownloadStatus
import com.prinodex.commonservice.model.NotificationDetails
import com.prinodex.commonservice.model.database.ChatDbDbEntity
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.service.diagnostic.DiagnosticNotificationStatus
import com.prinodex.commonservice.ui.activity.EmptyActivity
import com.prinodex.commonservice.ui.activity.OtaCheckActivity
import com.prinodex.commonservice.utils.Logger

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Property initializers and the init block run in the order they are written, on first access to
 * the object. The init block therefore runs after the channel fields are set but before ids is
 * assigned, so createChannel must not read ids.
 */
@SuppressLint("MissingPermission")
object NotificationManager {

    /**
     * Only the toString() names of these entries are used, as keys into ids.
     */
    private enum class NotificationTypes {
        CHAT,
        BATTERY_LOW,
        CHARGING,
        MISSED_CALL,
        OTA,
        NEW_RINGTONE,
        NEW_WATCHFACE,
        NEW_MUSIC,
        MUSIC_DOWNLOADING,
        DIAGNOSTIC
    }

    // Suffix of NotificationChannel IDs, bumped each time the channels are recreated
    private var channelIDs = 0

    var batteryNotifyLevel = -1
    /**
     * A snapshot of the setting, taken when the object is created: true only when the value is 1.
     * A missing setting reads as the default 0, which gives false. Every post compares the live
     * value against this snapshot to decide whether the channels must be rebuilt.
     */
    private var shouldVibrate =
        Settings.System.getInt(BaseApplication.getGlobalContext().contentResolver, "vibrate_when_ringing", 0) == 1

    /**
     * All notify, cancel and channel calls go through this application-context wrapper. Because
     * this object is itself named NotificationManager, the platform class is always written with
     * its full package name in this file.
     */
    private val notificationManager = NotificationManagerCompat.from(BaseApplication.getGlobalContext())

    /**
     * These initial values carry the suffix 0, and the init block at once rebuilds them with the
     * same suffix. After startup the ids are "chat0" and so on, and channelIDs is 1, so the live
     * suffix is always channelIDs - 1.
     */
    private var chatChannelId = "chat${channelIDs}"
    private var chatChannel = NotificationChannel(chatChannelId, "xplora chat notification", android.app.NotificationManager.IMPORTANCE_DEFAULT)

    private var systemChannelId = "system${channelIDs}"
    /**
     * High importance. Battery, charging, missed-call, ringtone and watch-face notifications all
     * share this channel.
     */
    private var systemChannel = NotificationChannel(systemChannelId, "system notification", android.app.NotificationManager.IMPORTANCE_HIGH)

    private var otaChannelId = "ota${channelIDs}"
    private var otaChannel = NotificationChannel(otaChannelId, "xplora ota notification", android.app.NotificationManager.IMPORTANCE_DEFAULT)

    private var musicChannelId = "music${channelIDs}"
    private var musicChannel = NotificationChannel(musicChannelId, "xplora music notification", android.app.NotificationManager.IMPORTANCE_DEFAULT)

    private var musicDownloadingChannelId = "music_downloading${channelIDs}"
    /**
     * Low importance. createChannel also gives this channel no sound and no vibration, whatever
     * the setting.
     */
    private var musicDownloadingChannel = NotificationChannel(musicDownloadingChannelId, "xplora music_downloading notification", android.app.NotificationManager.IMPORTANCE_LOW)

    private var diagnosticChannelId = "diagnostic${channelIDs}"
    /**
     * Maximum importance. Only notifyNotificationDiagnostic posts to this channel, and it does so
     * directly rather than through notifyNotification.
     */
    private var diagnosticChannel = NotificationChannel(diagnosticChannelId, "xplora diagnostic tool notification", android.app.NotificationManager.IMPORTANCE_MAX)

    init {
        // Registers every channel before the first post; without this the builder would name
        // channels that do not exist yet.
        createChannel()
    }

    // 26~255 is user defined Notification ID
    private val ids = mapOf(
        NotificationTypes.CHAT.toString() to 26,
        NotificationTypes.BATTERY_LOW.toString() to 27,
        NotificationTypes.CHARGING.toString() to 28,
        NotificationTypes.MISSED_CALL.toString() to 29,
        NotificationTypes.NEW_RINGTONE.toString() to 30,
        NotificationTypes.NEW_WATCHFACE.toString() to 31,
        NotificationTypes.NEW_MUSIC.toString() to 32,
        NotificationTypes.MUSIC_DOWNLOADING to 33,
        NotificationTypes.DIAGNOSTIC.toString() to 34,
        NotificationTypes.OTA.toString() to 255
    ) // 255 is ota notification id

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // =================================== Battery Low =================================== //
    fun showBatteryLowNotify() {
        // The battery-low notice goes on the system channel with id 27, and the same string serves
        // as both title and body.
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_notify_battery_low
        )
        val notificationDetails = NotificationDetails(
            ids[NotificationTypes.BATTERY_LOW.toString()]!!,
            systemChannelId,
            BaseApplication.getGlobalContext().getString(R.string.package_name_system),
            BaseApplication.getGlobalContext().getColor(R.color.notify_battery_low),
            BaseApplication.getGlobalContext().getString(R.string.battery_low),
            BaseApplication.getGlobalContext().getString(R.string.battery_low),
            icon
        )
        // Posting again with id 27 replaces any battery-low notice already shown, rather than
        // adding a second one.
        notifyNotification(notificationDetails)
    }

    /**
     * cancelNotification reads only the id, so the other fields are built but never used; keeping
     * them aligned with the show method does no harm.
     */
    fun cancelBatteryLowNotify() {
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_notify_battery_low
        )
        val notificationDetails = NotificationDetails(
            ids[NotificationTypes.BATTERY_LOW.toString()]!!,
            systemChannelId,
            BaseApplication.getGlobalContext().getString(R.string.package_name_system),
            BaseApplication.getGlobalContext().getColor(R.color.notify_battery_low),
            BaseApplication.getGlobalContext().getString(R.string.battery_low),
            BaseApplication.getGlobalContext().getString(R.string.battery_low),
            icon
        )
        cancelNotification(notificationDetails)
    }

    // =================================== Battery Low END =================================== //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // =================================== Charging =================================== //
    fun showChargingNotify() {
        // The charging notice uses id 28 on the system channel, with its own icon and color.
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_notify_charging
        )
        val notificationDetails = NotificationDetails(
            ids[NotificationTypes.CHARGING.toString()]!!,
            systemChannelId,
            BaseApplication.getGlobalContext().getString(R.string.package_name_system),
            BaseApplication.getGlobalContext().getColor(R.color.notify_charging),
            BaseApplication.getGlobalContext().getString(R.string.charging),
            BaseApplication.getGlobalContext().getString(R.string.charging),
            icon
        )
        notifyNotification(notificationDetails)
        // Clearing battery-low right after posting means the two notices are never shown together
        // once charging starts.
        cancelBatteryLowNotify()
    }

    fun cancelChargingNotify() {
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_notify_charging
        )
        val notificationDetails = NotificationDetails(
            ids[NotificationTypes.CHARGING.toString()]!!,
            systemChannelId,
            BaseApplication.getGlobalContext().getString(R.string.package_name_system),
            BaseApplication.getGlobalContext().getColor(R.color.notify_charging),
            BaseApplication.getGlobalContext().getString(R.string.charging),
            BaseApplication.getGlobalContext().getString(R.string.charging),
            icon
        )
        // Removes id 28 only. A battery-low notice cleared by showChargingNotify is not restored
        // here.
        cancelNotification(notificationDetails)
    }

    // =================================== Charging END =================================== //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // =================================== Chat =================================== //
    fun showChatNotification(chatDbEntity: ChatDbDbEntity) {
        // Nothing is posted, shown as a toast or flagged while the chat app's package owns the top
        // task, because the user is already looking at chats.
        if (isChat()) return
        // findLast picks the last contact with a matching userId. With no match, chatWith is null
        // and the title falls back to an empty name.
        val chatWith =
            DatabaseManager.queryContact()
                .findLast { it.userId == chatDbEntity.senderUserId }
        // Only type "20" shows the message body. The !! throws if such a message has a null text;
        // every other type shows the generic new-message string.
        val contentDisplay =
            when (chatDbEntity.type) {
                "20" -> chatDbEntity.text!!
                else -> BaseApplication.getGlobalContext().getString(R.string.new_msg)
            }
        // The !! throws if the matched contact's name is null. The name is a var because an unread
        // count may be appended to it below.
        var usrName = chatWith?.let { it.name!! } ?: ""
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_notify_chat
        )
        // The explicit component sends the broadcast only to NotificationReceiver in this package.
        // The action string tells the receiver which notification was tapped.
        val i = Intent("com.xplora.notification.Chat")
        i.setComponent(
            ComponentName(
                "com.prinodex.commonservice",
                "com.prinodex.commonservice.modules.callbacks.NotificationReceiver"
            )
        )
        // Every PendingIntent in this file uses request code 0. Intents with different actions
        // still stay separate, because the action is part of intent matching. With the same
        // action, FLAG_UPDATE_CURRENT reuses the existing PendingIntent and replaces its extras.
        val intent = PendingIntent.getBroadcast(
            BaseApplication.getGlobalContext(),
            0,
            i,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The total covers unread counts across all contacts, not just the sender. Each unRead
        // must be non-null and numeric, or toInt and !! throw.
        val count = DatabaseManager.queryContact().sumOf { it.unRead!!.toInt() }
        // For example, sender "Dad" with unread counts of 2 and 1 spread over contacts gives a
        // total of 3 and the title "Dad(3)". A total of 0 or 1 leaves the name unchanged.
        if (count >= 2) {
            usrName = "$usrName($count)"
        }

        // Id 26 is shared with showChatFailNotification, so a new message and a send failure
        // replace each other in one slot.
        val notifDetails = NotificationDetails(
            ids[NotificationTypes.CHAT.toString()]!!,
            chatChannelId,
            BaseApplication.getGlobalContext().getString(R.string.package_chat),
            BaseApplication.getGlobalContext().getColor(R.color.notify_chat),
            usrName,
            contentDisplay,
            icon,
            intent
        )
        notifyNotification(notifDetails)
        // postToast returns early on the launcher home screen, so the toast appears only
        // elsewhere.
        postToast(BaseApplication.getGlobalContext().getString(R.string.new_msg))
        // Writes the new-message text to Settings.Global "new_message", then sets the "new_msg"
        // flag to 1. Nothing in this file resets that flag.
        notifyWatchHome(BaseApplication.getGlobalContext().getString(R.string.new_msg))
        notifyWatchHomeNewMsg()
    }

    /**
     * Cancelling id 26 also removes a chat send-failure notice, because both use that id.
     */
    fun cancelChatNotification() {
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_notify_chat
        )
        // Title and text come from the named-argument defaults, which is enough because only the
        // id is read on cancel.
        val notificationDetails = NotificationDetails(
            ids[NotificationTypes.CHAT.toString()]!!,
            chatChannelId,
            BaseApplication.getGlobalContext().getString(R.string.package_chat),
            BaseApplication.getGlobalContext().getColor(R.color.notify_chat),
            icon = icon
        )
        cancelNotification(notificationDetails)
    }

    /**
     * The contact is looked up by receiverId, since this chat is one the watch sent. No unread
     * count, toast or home-screen flag is used.
     */
    fun showChatFailNotification(chatDbEntity: ChatDbDbEntity) {
        if (isChat()) return
        val chatWith =
            DatabaseManager.queryContact()
                .findLast { it.userId == chatDbEntity.receiverId }
        // notifyNotification checks for this exact string and, when it matches, shows the failed
        // label in red in the time slot instead of the clock.
        val contentDisplay = BaseApplication.getGlobalContext().getString(R.string.chat_send_fail)
        // With no matching contact the title is an empty string. A matched contact with a null
        // name makes !! throw.
        val usrName = chatWith?.let { it.name!! } ?: ""
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_notify_chat
        )
        // A separate action, so tapping a failure is routed apart from a normal chat tap and gets
        // its own PendingIntent.
        val i = Intent("com.xplora.notification.ChatFail")
        i.setComponent(
            ComponentName(
                "com.prinodex.commonservice",
                "com.prinodex.commonservice.modules.callbacks.NotificationReceiver"
            )
        )
        val intent = PendingIntent.getBroadcast(
            BaseApplication.getGlobalContext(),
            0,
            i,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Using id 26 here overwrites any new-message notice still showing.
        val notifDetails = NotificationDetails(
            ids[NotificationTypes.CHAT.toString()]!!,
            chatChannelId,
            BaseApplication.getGlobalContext().getString(R.string.package_chat),
            BaseApplication.getGlobalContext().getColor(R.color.notify_chat),
            usrName,
            contentDisplay,
            icon,
            intent
        )
        notifyNotification(notifDetails)
    }

    /**
     * Same id as cancelChatNotification, so either method clears whichever chat notice is showing.
     */
    fun cancelChatFailNotification() {
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_notify_chat
        )
        val notificationDetails = NotificationDetails(
            ids[NotificationTypes.CHAT.toString()]!!,
            chatChannelId,
            BaseApplication.getGlobalContext().getString(R.string.package_chat),
            BaseApplication.getGlobalContext().getColor(R.color.notify_chat),
            icon = icon
        )
        cancelNotification(notificationDetails)
    }

    // =================================== Chat END =================================== //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // =================================== OTA =================================== //
    fun showOtaNotification() {
        // Skipped while any of the three update screens checked by isOtaActivity is on top, since
        // the user is already on an update screen.
        if (isOtaActivity()) return
        val title = BaseApplication.getGlobalContext().getString(R.string.ota_title)
        val content = BaseApplication.getGlobalContext().getString(R.string.new_available)
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_notify_ota
        )
        // An explicit-component activity intent is used here, unlike the broadcasts elsewhere, so
        // a tap opens OtaCheckActivity directly.
        val i = Intent()
        i.setComponent(
            ComponentName(
                BaseApplication.getGlobalContext().packageName,
                OtaCheckActivity::class.java.name
            )
        )
        // getActivity rather than getBroadcast, because the target is an activity.
        val intent = PendingIntent.getActivity(
            BaseApplication.getGlobalContext(),
            0,
            i,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Id 255, on its own update channel.
        val notifDetails = NotificationDetails(
            ids[NotificationTypes.OTA.toString()]!!,
            otaChannelId,
            BaseApplication.getGlobalContext().getString(R.string.package_name_ota),
            BaseApplication.getGlobalContext().getColor(R.color.notify_ota),
            title,
            content,
            icon,
            intent
        )
        notifyNotification(notifDetails)
        postToast(BaseApplication.getGlobalContext().getString(R.string.new_available))
        // Writes the update text to "new_message". No separate flag key is set, unlike chat and
        // missed call.
        notifyWatchHome(BaseApplication.getGlobalContext().getString(R.string.new_available))
    }

    /**
     * Removes id 255 only; it does not touch the "new_message" value written by
     * showOtaNotification.
     */
    fun cancelOtaNotification() {
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_notify_ota
        )
        val notificationDetails = NotificationDetails(
            ids[NotificationTypes.OTA.toString()]!!,
            otaChannelId,
            BaseApplication.getGlobalContext().getString(R.string.package_name_ota),
            BaseApplication.getGlobalContext().getColor(R.color.notify_ota),
            icon = icon
        )
        cancelNotification(notificationDetails)
    }

    // ==================================== OTA END ====================================== //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // =================================== MISSED CALL =================================== //

    fun showMissedCallNotification(number: String) {
        // Match by user id, full number, or the last 5 digits of the number
        val missedCalledFrom = DatabaseManager.queryContact()
            .find { it.userId == number || it.phoneNumber == number || (it.phoneNumber!!.length >= 5 && it.phoneNumber!!.takeLast(5) == number.takeLast(5)) }

        // find returns the first contact that matches. For example, the call "+44 7000 12345"
        // matches a contact saved as "012345", because both end in "12345". A number shorter than
        // five characters can only match by userId or the exact full number. A contact whose
        // phoneNumber is null makes !! throw once the first two tests fail. With no match the
        // title becomes "UNKNOWN".
        val title = missedCalledFrom?.let { it.name!! } ?: "UNKNOWN"
        val content = BaseApplication.getGlobalContext().getString(R.string.missed_call)
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_notify_missed_call
        )
        val i = Intent("com.xplora.notification.Missed_call")
        // The caller's number travels as an extra. Since this action always maps to the same
        // PendingIntent, FLAG_UPDATE_CURRENT makes a tap carry the most recent missed number.
        i.putExtra("number", number)
        i.setComponent(
            ComponentName(
                "com.prinodex.commonservice",
                "com.prinodex.commonservice.modules.callbacks.NotificationReceiver"
            )
        )
        val intent = PendingIntent.getBroadcast(
            BaseApplication.getGlobalContext(), 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The missed-call string serves as both the header label and the body text here.
        val notifDetails = NotificationDetails(
            ids[NotificationTypes.MISSED_CALL.toString()]!!,
            systemChannelId,
            BaseApplication.getGlobalContext().getString(R.string.missed_call),
            BaseApplication.getGlobalContext().getColor(R.color.notify_missed_call),
            title,
            content,
            icon,
            intent
        )
        notifyNotification(notifDetails)
        postToast(BaseApplication.getGlobalContext().getString(R.string.missed_call))
        notifyWatchHome(BaseApplication.getGlobalContext().getString(R.string.missed_call))
        // Sets the "new_call" flag to 1 after updating "new_message"; nothing in this file clears
        // it.
        notifyWatchHomeNewCall()
    }

    fun cancelMissedCallNotification() {
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_notify_missed_call
        )
        // The header label differs from the show method, but that has no effect because cancel
        // reads only the id.
        val notificationDetails = NotificationDetails(
            ids[NotificationTypes.MISSED_CALL.toString()]!!,
            systemChannelId,
            BaseApplication.getGlobalContext().getString(R.string.missed_call_title),
            BaseApplication.getGlobalContext().getColor(R.color.notify_missed_call),
            icon = icon
        )
        cancelNotification(notificationDetails)
    }

    // =================================== MISSED CALL END =================================== //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // =================================== GOPLAY CONTENT =================================== //
    fun showGoplayContentNotification(name: String, type: String) {
        // These vals are declared without values so that each branch of the when must assign every
        // one exactly once before they are used below.
        val id: Int
        val packageName: String
        val packageColor: Int
        val title: String
        val icon: IconCompat
        val i: Intent
        val notifyString: String
        // The type must be exactly "Ringtone" or "Watchface" (case-sensitive).
        when (type) {
            "Ringtone" -> {
                id = ids[NotificationTypes.NEW_RINGTONE.toString()]!!
                packageName = BaseApplication.getGlobalContext().getString(R.string.new_ringtone)
                packageColor = BaseApplication.getGlobalContext().getColor(R.color.notify_ringtone)
                title = BaseApplication.getGlobalContext().getString(R.string.new_ringtone)
                icon = IconCompat.createWithResource(
                    BaseApplication.getGlobalContext(),
                    R.drawable.ic_ringtone
                )
                i = Intent("com.xplora.notification.Ringtone")
                // No toast while the ringtone settings screen is on top. postToast also skips the
                // launcher home screen itself.
                if (!isInRingtone()) postToast(BaseApplication.getGlobalContext().getString(R.string.new_ringtone))
                notifyString = BaseApplication.getGlobalContext().getString(R.string.new_ringtone)
            }
            "Watchface" -> {
                id = ids[NotificationTypes.NEW_WATCHFACE.toString()]!!
                packageName = BaseApplication.getGlobalContext().getString(R.string.new_watchface)
                packageColor = BaseApplication.getGlobalContext().getColor(R.color.notify_watchface)
                title = BaseApplication.getGlobalContext().getString(R.string.new_watchface)
                icon = IconCompat.createWithResource(
                    BaseApplication.getGlobalContext(),
                    R.drawable.ic_watchface
                )
                i = Intent("com.xplora.notification.Watchface")
                // No toast while the watch-face picker is on top, mirroring the ringtone branch.
                if (!isInWatchface()) postToast(BaseApplication.getGlobalContext().getString(R.string.new_watchface))
                notifyString = BaseApplication.getGlobalContext().getString(R.string.new_watchface)
            }
            else -> {
                // Any other type returns before anything is posted or written to settings.
                return
            }
        }


        // The receiver component is set after the when, because both branches need it and only the
        // action differs.
        i.setComponent(
            ComponentName(
                "com.prinodex.commonservice",
                "com.prinodex.commonservice.modules.callbacks.NotificationReceiver"
            )
        )
        val intent = PendingIntent.getBroadcast(
            BaseApplication.getGlobalContext(), 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The caller's name becomes the body text, and the title is the generic new-ringtone or
        // new-watch-face string.
        val notifDetails = NotificationDetails(
            id,
            systemChannelId,
            packageName,
            packageColor,
            title,
            name,
            icon,
            intent
        )
        notifyNotification(notifDetails)
        // notifyString is the same string as the title, written to "new_message".
        notifyWatchHome(notifyString)
        // On the launcher home screen or the ringtone screen, EmptyActivity starts with "type" set
        // to 2. The watch-face case below uses 3, with the picker screen instead.
        if (type == "Ringtone" && (isLauncher() || isInRingtone())) {
            val ii = Intent(BaseApplication.getGlobalContext(), EmptyActivity::class.java)
            ii.putExtra("type", 2)
            BaseApplication.getGlobalContext().startActivity(ii)
        }
        if (type == "Watchface" && (isLauncher() || isInWatchface())) {
            val ii = Intent(BaseApplication.getGlobalContext(), EmptyActivity::class.java)
            ii.putExtra("type", 3)
            BaseApplication.getGlobalContext().startActivity(ii)
        }
    }

    /**
     * Removes id 30, the slot used only by the ringtone branch of showGoplayContentNotification.
     */
    fun cancelRingtoneNotification() {
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_ringtone
        )
        val notificationDetails = NotificationDetails(
            ids[NotificationTypes.NEW_RINGTONE.toString()]!!,
            systemChannelId,
            BaseApplication.getGlobalContext().getString(R.string.new_ringtone),
            BaseApplication.getGlobalContext().getColor(R.color.notify_ringtone),
            icon = icon
        )
        cancelNotification(notificationDetails)
    }

    /**
     * Removes id 31, the slot used only by the watch-face branch.
     */
    fun cancelWatchfaceNotification() {
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_watchface
        )
        val notificationDetails = NotificationDetails(
            ids[NotificationTypes.NEW_WATCHFACE.toString()]!!,
            systemChannelId,
            BaseApplication.getGlobalContext().getString(R.string.new_watchface),
            BaseApplication.getGlobalContext().getColor(R.color.notify_watchface),
            icon = icon
        )
        cancelNotification(notificationDetails)
    }

    // =================================== GOPLAY CONTENT END =================================== //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // =================================== NEW MUSIC =================================== //
    fun showMusicNotification(
        entityJson: String?,
        status: MusicDownloadStatus,
        title: String
    ) {
        // Id 32 is also reused by showMusicDownloadingNotification, so download progress and this
        // notice replace each other.
        val id = ids[NotificationTypes.NEW_MUSIC.toString()]!!
        val packageName = BaseApplication.getGlobalContext().getString(R.string.new_music)
        val packageColor = BaseApplication.getGlobalContext().getColor(R.color.notify_music)
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_music
        )
        val notifyString = BaseApplication.getGlobalContext().getString(R.string.new_music)
        // The click intent stays null for DOWNLOADING and Failed, so those notices have no tap
        // action. content stays empty for NEW and DOWNLOADING.
        var intent: PendingIntent? = null
        var content = ""
        when (status) {
            // Only NEW shows a toast. It sends entityJson to the receiver as the "entity" extra,
            // so a tap can act on that track.
            MusicDownloadStatus.NEW -> {
                postToast(BaseApplication.getGlobalContext().getString(R.string.new_music))
                val i = Intent("com.xplora.notification.Music_Downloading")
                i.setComponent(
                    ComponentName(
                        "com.prinodex.commonservice",
                        "com.prinodex.commonservice.modules.callbacks.NotificationReceiver"
                    )
                )
                i.putExtra("entity", entityJson)
                intent = PendingIntent.getBroadcast(
                    BaseApplication.getGlobalContext(), 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            MusicDownloadStatus.DOWNLOADING -> {
                // An empty string clears "new_message" in place of the new-music text.
                notifyWatchHome("")
            }
            MusicDownloadStatus.Failed -> {
                notifyWatchHome("")
                // notifyNotification colors this exact failed string red in the body.
                content = BaseApplication.getGlobalContext().getString(R.string.failed)
            }
            MusicDownloadStatus.DONE -> {
                notifyWatchHome("")
                // notifyNotification colors this exact done string green in the body.
                content = BaseApplication.getGlobalContext().getString(R.string.done)
                val i = Intent("com.xplora.notification.Music_Downloaded")
                i.setComponent(
                    ComponentName(
                        "com.prinodex.commonservice",
                        "com.prinodex.commonservice.modules.callbacks.NotificationReceiver"
                    )
                )
                intent = PendingIntent.getBroadcast(
                    BaseApplication.getGlobalContext(), 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                Logger.d("NotificationManager", "MusicDownloadStatus.DONE")

            }
        }
        // The title is the caller's; the body is empty, failed or done, depending on the status.
        val notifDetails = NotificationDetails(
            id,
            musicChannelId,
            packageName,
            packageColor,
            title,
            content,
            icon,
            intent
        )
        notifyNotification(notifDetails)
        // With non-empty JSON, the new-music text is written after the empty string written by
        // DOWNLOADING, Failed or DONE, so it overrides that clearing. On the launcher home screen,
        // EmptyActivity also starts with "type" 4 and the same JSON.
        if (!entityJson.isNullOrEmpty()) {
            notifyWatchHome(notifyString)
            if (isLauncher()) {
                val ii = Intent(BaseApplication.getGlobalContext(), EmptyActivity::class.java)
                ii.putExtra("type", 4)
                ii.putExtra("entity", entityJson)
                BaseApplication.getGlobalContext().startActivity(ii)
            }
        }
    }

    /**
     * Cancelling id 32 also removes a download-progress notice, which shares that id.
     */
    fun cancelNewMusicNotification() {
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_music
        )
        val notificationDetails = NotificationDetails(
            ids[NotificationTypes.NEW_MUSIC.toString()]!!,
            musicChannelId,
            BaseApplication.getGlobalContext().getString(R.string.new_music),
            BaseApplication.getGlobalContext().getColor(R.color.notify_music),
            icon = icon
        )
        cancelNotification(notificationDetails)
    }

// =================================== NEW MUSIC END =================================== //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // =================================== MUSIC_DOWNLOADING =================================== //

    fun showMusicDownloadingNotification(percent: Int) {
        // Uses the NEW_MUSIC id 32, so each progress update replaces the previous one and also
        // replaces a new-music notice in the same slot.
        val id = ids[NotificationTypes.NEW_MUSIC.toString()]!!
        val packageName = BaseApplication.getGlobalContext().getString(R.string.new_music)
        val packageColor = BaseApplication.getGlobalContext().getColor(R.color.notify_music)
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_music
        )
        // Clears "new_message" on every progress update.
        notifyWatchHome("")
        // Goes on the silent, low-importance channel with no tap action. A percent of 42 gives the
        // body "42%". The value is not clamped, so whatever the caller passes is shown.
        val notifDetails = NotificationDetails(
            id,
            musicDownloadingChannelId,
            packageName,
            packageColor,
            BaseApplication.getGlobalContext().getString(R.string.downloading_notify),
            "$percent%",
            icon,
            null
        )
        notifyNotification(notifDetails)
    }

    /**
     * Builds details for id 32 on the downloading channel; only the id is used, so this clears any
     * music notice in that slot.
     */
    fun cancelMusicDownloadingNotification() {
        val icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.ic_music
        )
        val notificationDetails = NotificationDetails(
            ids[NotificationTypes.NEW_MUSIC.toString()]!!,
            musicDownloadingChannelId,
            BaseApplication.getGlobalContext().getString(R.string.new_music),
            BaseApplication.getGlobalContext().getColor(R.color.notify_music),
            icon = icon
        )
        cancelNotification(notificationDetails)
    }

// =================================== MUSIC_DOWNLOADING END =================================== //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // =================================== DIAGNOSTIC =================================== //

    fun showDiagnosticRunning() {
        // RUNNING and PENDING differ only in the status passed on; both write the share-log text
        // to "new_message".
        notifyNotificationDiagnostic(DiagnosticNotificationStatus.RUNNING)
        notifyWatchHome(BaseApplication.getGlobalContext().getString(R.string.notify_share_log))
    }

    fun showDiagnosticPending() {
        notifyNotificationDiagnostic(DiagnosticNotificationStatus.PENDING)
        notifyWatchHome(BaseApplication.getGlobalContext().getString(R.string.notify_share_log))
    }

    /**
     * Builds the diagnostic notice without notifyNotification. It has its own layout and ongoing
     * flags, but repeats the vibration check and the screen wake.
     */
    private fun notifyNotificationDiagnostic(
        status: DiagnosticNotificationStatus
    ) {
        // A local copy lets the id be re-derived after the channels are rebuilt below.
        var thisChannelId = diagnosticChannelId
        val id = ids[NotificationTypes.DIAGNOSTIC.toString()]!!
        val title = BaseApplication.getGlobalContext().getString(R.string.diagnostic_tool)
        var text: String = ""
        var statusText = ""
        var icon = IconCompat.createWithResource(
            BaseApplication.getGlobalContext(),
            R.drawable.diag_on
        )
        var color = BaseApplication.getGlobalContext().getColor(R.color.progressColor)
        val extras = Bundle()
        // "android.substName" is the key of Notification.EXTRA_SUBSTITUTE_APP_NAME, which lets the
        // title replace the app name in the header.
        extras.apply { putString("android.substName", title) }

        val currentSV =
            Settings.System.getInt(
                BaseApplication.getGlobalContext().contentResolver,
                "vibrate_when_ringing",
                0
            ) == 1
        // Rebuilds the channels if the vibrate setting changed. createChannel has already
        // incremented channelIDs, so the new id is channelIDs - 1. For example, with channelIDs at
        // 1, createChannel builds "diagnostic1" and sets 2, and this line produces "diagnostic1".
        if (currentSV != shouldVibrate) {
            shouldVibrate = currentSV
            deleteChannel()
            createChannel()
            thisChannelId = "diagnostic${channelIDs - 1}"
        }

        // Any status other than these two leaves text and statusText empty, with the diag_on icon
        // and progressColor set above.
        when (status) {
            DiagnosticNotificationStatus.RUNNING -> {
                text = BaseApplication.getGlobalContext().getString(R.string.running)
                icon = IconCompat.createWithResource(
                    BaseApplication.getGlobalContext(),
                    R.drawable.diag_on
                )
                color = BaseApplication.getGlobalContext().getColor(R.color.progressColor)
                statusText = BaseApplication.getGlobalContext().getString(R.string.uploading)
            }

            DiagnosticNotificationStatus.PENDING -> {
                text = BaseApplication.getGlobalContext().getString(R.string.pending)
                icon = IconCompat.createWithResource(
                    BaseApplication.getGlobalContext(),
                    R.drawable.diag_pending
                )
                color = BaseApplication.getGlobalContext().getColor(R.color.diag_red)
                statusText = BaseApplication.getGlobalContext().getString(R.string.need_upload_summary)
            }

            else -> {}
        }

        // The status line, its color, the icon and the summary go into the custom layout; the
        // builder's title and text are set as well.
        val view = RemoteViews(
            BaseApplication.getGlobalContext().packageName,
            R.layout.layout_notification_diagnostic
        ).apply {
            setTextViewText(R.id.status, text)
            setTextColor(R.id.status, color)
            setImageViewIcon(R.id.icon, icon.toIcon(BaseApplication.getGlobalContext()))
            setTextViewText(R.id.summary, statusText)
        }

        val i = Intent("com.xplora.notification.Diagnostic")
        i.setComponent(
            ComponentName(
                "com.prinodex.commonservice",
                "com.prinodex.commonservice.modules.callbacks.NotificationReceiver"
            )
        )
        val intent = PendingIntent.getBroadcast(
            BaseApplication.getGlobalContext(), 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        // A tap on the layout's root view sends the diagnostic broadcast to NotificationReceiver.
        view.setOnClickPendingIntent(R.id.notification, intent)
        val notification =
            NotificationCompat.Builder(BaseApplication.getGlobalContext(), thisChannelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon)
                .addExtras(extras)
                .setContent(view)
                .setGroupSummary(false)
                .setGroup("group")
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .build()
        // Assigning to flags replaces every flag the builder set. Afterwards the notification
        // carries only FLAG_ONGOING_EVENT and FLAG_ONLY_ALERT_ONCE, so it stays until
        // cancelNotificationDiagnostic removes it and a repost does not alert again.
        notification.flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_ONLY_ALERT_ONCE
        // Id 34 is used only by this method and cancelNotificationDiagnostic, so each repost
        // replaces the previous one.
        notificationManager.notify(id, notification)
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. The 1 ms timeout
        // releases the lock automatically, so no release call follows.
        val mPm = BaseApplication.getGlobalContext().getSystemService(POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val wl = mPm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                    PowerManager.FULL_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "CommonService:Notification"
        )
        wl.acquire(1)
    }

    /**
     * Cancels id 34 directly; ongoing notices are not removed by swiping, so this method is what
     * clears it.
     */
    fun cancelNotificationDiagnostic() {
        val id = ids[NotificationTypes.DIAGNOSTIC.toString()]!!
        notificationManager.cancel(id)
        // Clears the share-log text from "new_message".
        notifyWatchHome("")
    }

// =================================== DIAGNOSTIC END =================================== //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // =================================== Notify =================================== //

    private fun notifyNotification(
        notifiDetails: NotificationDetails
    ) {
        // Read on every post, so a change in the ringing-vibration setting takes effect on the
        // next notification.
        val currentSV =
            Settings.System.getInt(
                BaseApplication.getGlobalContext().contentResolver,
                "vibrate_when_ringing",
                0
            ) == 1
        // A value above 1 makes the post silent below; 0 or 1, or a missing key, leaves sound on.
        val notificationStatus =
            Settings.Global.getInt(BaseApplication.getGlobalContext().contentResolver, "disable_status", 0)
        if (currentSV != shouldVibrate) {
            shouldVibrate = currentSV
            deleteChannel()
            createChannel()
            // The details were built with an id from before the recreation, and that channel has
            // just been deleted. An id that is one of these prefixes plus a number is rewritten to
            // the prefix plus the new suffix. For example, "system1" becomes "system2" when
            // channelIDs is now 3.
            val channelName = arrayListOf("chat", "system", "ota", "music", "music_downloading")
            // Comparison is by equality after trailing digits are trimmed. "music_downloading3"
            // becomes "music_downloading" and matches only that prefix, not "music". The
            // diagnostic prefix is not in the list.
            channelName.forEach {
                if (notifiDetails.channelId!!.trimEnd { c -> c.isDigit() } == it)
                    notifiDetails.channelId = "$it${channelIDs - 1}"
            }
        }
        // it.channelId!! and it.icon!! throw if the details lack a channel or an icon. Every show
        // method in this file sets both.
        val notification = notifiDetails.let {
            NotificationCompat.Builder(
                BaseApplication.getGlobalContext(),
                it.channelId!!
            )
                .setContentTitle(it.notificationTitle)
                .setContentText(it.notificationText)
                .setAutoCancel(true)
                .apply { setSmallIcon(it.icon!!) }
        }

        val extras = Bundle()
        extras.apply { putString("android.substName", notifiDetails.packageName) }
        // Puts the details' label in the header in place of the app name, as in the diagnostic
        // path.
        notification.addExtras(extras)
        if (notificationStatus > 1) notification.setSilent(true)
        // Zero delay, then 500 ms, the same pattern createChannel gives to vibrating channels.
        notification.setVibrate(longArrayOf(0, 500))

        val view = RemoteViews(
            BaseApplication.getGlobalContext().packageName,
            R.layout.layout_notification
        ).apply {
            // A tap action is attached only when one was supplied. Download progress and
            // DOWNLOADING or Failed music notices pass null.
            notifiDetails.contentIntent?.let {
                setOnClickPendingIntent(R.id.notification, it)
            }
            setImageViewIcon(
                R.id.icon,
                notifiDetails.icon
                    ?.toIcon(BaseApplication.getGlobalContext())
            )
            setTextViewText(R.id.name, notifiDetails.packageName)
            // The color must be present; every builder in this file passes one.
            setTextColor(R.id.name, notifiDetails.color!!)
            // The chat send-failure body is matched by its exact text. Such a notice shows the
            // failed label in red where the time would be.
            if (notifiDetails.notificationText == BaseApplication.getGlobalContext().getString(R.string.chat_send_fail)) {
                setTextViewText(R.id.time, BaseApplication.getGlobalContext().getString(R.string.failed))
                setTextColor(R.id.time, BaseApplication.getGlobalContext().getColor(R.color.download_failed))
            } else {
                // A "time_12_24" value of "24" gives "HH:mm". Any other value, including null,
                // gives "hh:mm a", so 14:05 shows as "02:05 PM" in the default locale.
                val timeFormat =
                    SimpleDateFormat(
                        when (Settings.System.getString(BaseApplication.getGlobalContext().contentResolver, "time_12_24")) {
                            "24" -> "HH:mm"
                            else -> "hh:mm a"
                        }
                    )
                setTextViewText(R.id.time, timeFormat.format(Date()))
            }
            setTextViewText(R.id.title, notifiDetails.notificationTitle)
            val notifiText = notifiDetails.notificationText
            setTextViewText(R.id.text, notifiText)
            // The done text is shown green and the failed text red; any other body keeps the
            // layout's own color.
            if (notifiText == BaseApplication.getGlobalContext().getString(R.string.done))
                setTextColor(R.id.text, BaseApplication.getGlobalContext().getColor(R.color.download_done))
            else if (notifiText == BaseApplication.getGlobalContext().getString(R.string.failed))
                setTextColor(R.id.text, BaseApplication.getGlobalContext().getColor(R.color.download_failed))
        }
        notification.setContent(view)
        notification.setGroupSummary(false)
        // Every notice in this file is put in the same group "group", with no group summary.
        notification.setGroup("group")
        notification.setOnlyAlertOnce(true)
        val notificationBuild = notification.build()
        // Assigning to flags replaces every flag the builder set. Only FLAG_AUTO_CANCEL and
        // FLAG_ONLY_ALERT_ONCE remain.
        notificationBuild.flags = Notification.FLAG_AUTO_CANCEL or Notification.FLAG_ONLY_ALERT_ONCE

        // Posting again with an id already on screen replaces that notification instead of adding
        // one.
        notificationManager.notify(notifiDetails.id, notificationBuild)
        // Same brief wake as in the diagnostic path: the screen turns on and the 1 ms lock
        // releases itself.
        val mPm = BaseApplication.getGlobalContext().getSystemService(POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val wl = mPm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                    PowerManager.FULL_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "CommonService:Notification"
        )
        wl.acquire(1)
    }

    /**
     * Only the id is used; the channel and other fields of the details are ignored.
     */
    private fun cancelNotification(notifiDetails: NotificationDetails) {
        notificationManager.cancel(notifiDetails.id)
    }

    /**
     * Builds every channel with the current suffix, registers it, and increments channelIDs last.
     * On the first call it builds "chat0" through "diagnostic0" and leaves channelIDs at 1; the
     * next rebuild uses suffix 1.
     */
    private fun createChannel() {
        chatChannelId = "chat${channelIDs}"
        chatChannel = NotificationChannel(chatChannelId, "xplora chat notification", android.app.NotificationManager.IMPORTANCE_DEFAULT)
        systemChannelId = "system${channelIDs}"
        systemChannel = NotificationChannel(systemChannelId, "system notification", android.app.NotificationManager.IMPORTANCE_HIGH)
        otaChannelId = "ota${channelIDs}"
        otaChannel = NotificationChannel(otaChannelId, "xplora ota notification", android.app.NotificationManager.IMPORTANCE_DEFAULT)
        musicChannelId = "music${channelIDs}"
        musicChannel = NotificationChannel(musicChannelId, "xplora music notification", android.app.NotificationManager.IMPORTANCE_DEFAULT)
        musicDownloadingChannelId = "music_downloading${channelIDs}"
        musicDownloadingChannel = NotificationChannel(musicDownloadingChannelId, "xplora music_downloading notification", android.app.NotificationManager.IMPORTANCE_LOW)
        diagnosticChannelId = "diagnostic${channelIDs}"
        diagnosticChannel = NotificationChannel(diagnosticChannelId, "xplora diagnostic tool notification", android.app.NotificationManager.IMPORTANCE_MAX)

        // The chosen vibration is applied to five channels. The music-downloading channel is set
        // up separately below and never vibrates.
        if (!shouldVibrate) {
            chatChannel.vibrationPattern = longArrayOf(0)
            chatChannel.enableVibration(false)

            otaChannel.vibrationPattern = longArrayOf(0)
            otaChannel.enableVibration(false)

            systemChannel.vibrationPattern = longArrayOf(0)
            systemChannel.enableVibration(false)

            musicChannel.vibrationPattern = longArrayOf(0)
            musicChannel.enableVibration(false)

            diagnosticChannel.vibrationPattern = longArrayOf(0)
            diagnosticChannel.enableVibration(false)

        } else {
            chatChannel.vibrationPattern = longArrayOf(0, 500)
            chatChannel.enableVibration(true)

            otaChannel.vibrationPattern = longArrayOf(0, 500)
            otaChannel.enableVibration(true)

            systemChannel.vibrationPattern = longArrayOf(0, 500)
            systemChannel.enableVibration(true)

            musicChannel.vibrationPattern = longArrayOf(0, 500)
            musicChannel.enableVibration(true)

            diagnosticChannel.vibrationPattern = longArrayOf(0, 500)
            diagnosticChannel.enableVibration(true)
        }
        // Channel settings can no longer be changed after registration, which is why a changed
        // vibrate setting needs fresh ids instead of editing these channels.
        notificationManager.run {
            createNotificationChannel(chatChannel)
            createNotificationChannel(systemChannel)
            createNotificationChannel(otaChannel)
            createNotificationChannel(musicChannel)
            createNotificationChannel(diagnosticChannel)
        }

        musicDownloadingChannel.vibrationPattern = longArrayOf(0)
        musicDownloadingChannel.enableVibration(false)
        // No sound, so frequent progress updates stay quiet.
        musicDownloadingChannel.setSound(null, null)
        notificationManager.createNotificationChannel(musicDownloadingChannel)

        // Incremented after the ids above are built, so callers that need the live suffix use
        // channelIDs - 1.
        channelIDs++
    }

    /**
     * Deletes the channels by the ids they hold now, so it must run before createChannel replaces
     * these objects with new ones.
     */
    private fun deleteChannel() {
        notificationManager.run {
            deleteNotificationChannel(chatChannel.id)
            deleteNotificationChannel(systemChannel.id)
            deleteNotificationChannel(otaChannel.id)
            deleteNotificationChannel(musicChannel.id)
            deleteNotificationChannel(musicDownloadingChannel.id)
            deleteNotificationChannel(diagnosticChannel.id)
        }
    }

    private fun notifyWatchHome(content: String) {
        // Other components read this global string. Callers pass an empty string to clear it.
        Settings.Global.putString(BaseApplication.getGlobalContext().contentResolver, "new_message", content)
    }

    private fun notifyWatchHomeNewMsg() {
        // Set to 1 when a chat notice is shown; nothing in this file sets it back.
        Settings.Global.putInt(BaseApplication.getGlobalContext().contentResolver, "new_msg", 1)
    }

    private fun notifyWatchHomeNewCall() {
        // Set to 1 when a missed call is shown; nothing in this file sets it back.
        Settings.Global.putInt(BaseApplication.getGlobalContext().contentResolver, "new_call", 1)
    }

    private fun postToast(text: String) {
        // No toast on the launcher home screen, which is also where several show methods start
        // EmptyActivity instead.
        if (isLauncher()) return
        val mPm = BaseApplication.getGlobalContext().getSystemService(POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val wl = mPm.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                    PowerManager.FULL_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "NotificationManager:postNotification"
        )
        // Keeps the screen on for 1000 ms so the toast can be seen; the lock releases itself after
        // that.
        wl.acquire(1000)
        val handler = Handler(Looper.getMainLooper())
        // Posting to the main looper lets callers on any thread show a toast, since Toast needs a
        // thread with a Looper.
        handler.post {
            Toast.makeText(BaseApplication.getGlobalContext(), text, Toast.LENGTH_SHORT).show()
        }
    }

    private fun isOtaActivity(): Boolean {
        val am = BaseApplication.getGlobalContext().getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Reads the top activity of the first running task; [0] throws if no task is returned.
        val thisActivityName = am.getRunningTasks(1)[0].topActivity?.className
        // Returns true only when the top activity is one of the three update-related activities of
        // this package.
        if (thisActivityName != "com.prinodex.commonservice.ui.activity.ForceUpdateActivity" &&
            thisActivityName != "com.prinodex.commonservice.ui.activity.OtaCheckActivity" &&
            thisActivityName != "com.prinodex.commonservice.ui.activity.OtaInstallOverNightActivity"
        ) return false
        return true
    }

    private fun isChat(): Boolean {
        val am = BaseApplication.getGlobalContext().getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Compares the package rather than the class, so any screen of the chat app counts.
        val topPackageName = am.getRunningTasks(1)[0].topActivity?.packageName
        return topPackageName == "com.xplora.xpchat"
    }

    private fun isLauncher(): Boolean {
        val am = BaseApplication.getGlobalContext().getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val thisActivityName = am.getRunningTasks(1)[0].topActivity?.className
        // Both conditions are required: the launcher's main activity must be on top and the global
        // "launcher_home" must equal 1. Either one failing, or a missing key, gives false.
        if (thisActivityName != "com.xplora.xplauncher.activity.MainActivity" ||
            Settings.Global.getInt(BaseApplication.getGlobalContext().contentResolver, "launcher_home", 0) != 1
        ) return false
        return true
    }

    private fun isInRingtone(): Boolean {
        val am = BaseApplication.getGlobalContext().getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val thisActivityName = am.getRunningTasks(1)[0].topActivity?.className
        // True only when the settings app's ringtone screen is the top activity.
        return thisActivityName == "com.xplora.xpsettings.Activity.RingToneActivity"
    }

    private fun isInWatchface(): Boolean {
        val am = BaseApplication.getGlobalContext().getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val thisActivityName = am.getRunningTasks(1)[0].topActivity?.className
        // True only when the launcher's watch-face picker is the top activity.
        return thisActivityName == "com.xplora.xplauncher.activity.FaceSelectActivity"
    }

    // =================================== Notify END =================================== //
}
