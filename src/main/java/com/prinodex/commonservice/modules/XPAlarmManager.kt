package com.prinodex.commonservice.modules

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.service.position.Position
import com.prinodex.commonservice.utils.Logger

import java.util.Calendar

/**
 * Alarms for the daily step reset, the periodic position report and the live-tracking rounds. They
 * fire broadcasts aimed at this package, which the receiver below, registered when this object is
 * first used, turns into the work.
 */
object XPAlarmManager {
    private const val TAG = "XPAlarmManager"

    private const val ACTION_RESET_STEP = "com.prinodex.commonservice.action.RESET_STEP"
    private const val ACTION_POSITION = "com.prinodex.commonservice.action.POSITION_TIMER"
    private const val ACTION_LIVE_TRACKING = "com.prinodex.commonservice.action.LIVE_TRACKING"
    private const val EXTRA_KEY = "key"

    /**
     * A tracking round gives up after 24 s (Position), so the next round starts after the previous
     * one has parked at WAIT_TRACKING.
     */
    private const val LIVE_TRACKING_INTERVAL = 30_000L

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Logger.d(TAG, "onReceive ${intent.action}")
            when (intent.action) {
                ACTION_RESET_STEP -> {
                    DatabaseManager.resetStep()
                    setResetStepAlarm()
                }
                ACTION_POSITION -> Position().executePosition(null, Position.MODE_ONCE)
                // The key is "tracking_<pushId>", which Position takes as the next round of that
                // tracking session.
                ACTION_LIVE_TRACKING -> Position().executePosition(intent.getStringExtra(EXTRA_KEY), Position.MODE_START_TRACKING)
            }
        }
    }

    init {
        val filter = IntentFilter(ACTION_RESET_STEP)
        filter.addAction(ACTION_POSITION)
        filter.addAction(ACTION_LIVE_TRACKING)
        BaseApplication.getGlobalContext().registerReceiver(receiver, filter)
    }

    private val alarmManager: AlarmManager
        get() = BaseApplication.getGlobalContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun pendingIntent(action: String, requestCode: Int, key: String? = null): PendingIntent {
        val context = BaseApplication.getGlobalContext()
        val intent = Intent(action).setPackage(context.packageName)
        key?.let { intent.putExtra(EXTRA_KEY, it) }
        return PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Fires at the next midnight; the firing resets the day's steps and sets the following one.
     */
    fun setResetStepAlarm() {
        val midnight = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_MONTH, 1)
        }
        Logger.d(TAG, "setResetStepAlarm at ${midnight.time}")
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, midnight.timeInMillis, pendingIntent(ACTION_RESET_STEP, 0))
    }

    /**
     * A position report every hour at the given minute, the first one the next time hour:minute
     * plus whole hours comes round. A new call replaces the previous timer.
     */
    fun setPositionTimer(hour: Int, minute: Int) {
        val now = System.currentTimeMillis()
        val first = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        while (first.timeInMillis <= now) first.add(Calendar.HOUR_OF_DAY, 1)
        Logger.d(TAG, "setPositionTimer first at ${first.time}")
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP, first.timeInMillis, AlarmManager.INTERVAL_HOUR,
            pendingIntent(ACTION_POSITION, 0)
        )
    }

    fun setLiveTrackingTimer(key: String) {
        Logger.d(TAG, "setLiveTrackingTimer $key")
        alarmManager.setExact(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + LIVE_TRACKING_INTERVAL,
            pendingIntent(ACTION_LIVE_TRACKING, key.hashCode(), key)
        )
    }

    fun cancelLiveTrackingTimer(key: String) {
        Logger.d(TAG, "cancelLiveTrackingTimer $key")
        alarmManager.cancel(pendingIntent(ACTION_LIVE_TRACKING, key.hashCode(), key))
    }
}
