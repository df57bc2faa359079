/*
 * Schedules periodic firmware update checks and runs single checks against the server. autoCheck
 * picks an interval in minutes, and startAlarm registers RsAlarmReceiver and sets a repeating
 * wake-up alarm whose broadcast calls back into checkImmediately. checkImmediately uses mbChecking
 * to stop overlapping requests, moves the shared UI stage and reports through the callback, which
 * must be set first. After each success or error, a changed server interval is stored and the
 * alarm is rebuilt from the current time, because cancelAlarm clears the stored last check time.
 */
package com.quatelix.ota.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quatelix.ota.callback.RsBaseCallback;
import com.quatelix.ota.callback.RsCheckRequestCallback;
import com.quatelix.ota.https.RsNetStateHelpers;
import com.quatelix.ota.https.RsOtaSession;
import com.quatelix.ota.util.OtaSessionJsonParse;
import com.quatelix.ota.util.PreferencesUtils;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.util.StringUtils;

public class RsCheckManager {

    public final static String FW_CHECK_ALARM_ACTION = "com.quatelix.action.ua.CHECK_REPEAT";
    private final static String TAG = "RsCheckManager";
    public final static String FW_CHECK_PREF_KEY_LAST_TIME = "ua_check_last_time";

    /**
     * Non-null only while this instance has the receiver registered; cancelAlarm treats it as the
     * sign that an alarm was started here and does nothing without it.
     */
    private RsAlarmReceiver mAlarmReceiver = null;

    private RsCheckRequestCallback mCheckCallback = null;

    /**
     * True from the start of a request until its success, its error or the offline exit; a second
     * checkImmediately call in that window only reports loading again.
     */
    private boolean mbChecking = false;

    /**
     * Set by cancelCheck and reset at the start of each new check, so onError can tell a user
     * cancel from a real failure.
     */
    private boolean mbCancelChecking = false;

    public RsCheckManager() {
    }

    public void setCheckRequestCallback(RsCheckRequestCallback callback) {
        mCheckCallback = callback;
    }

    /**
     * Interval values are minutes, since startAlarm multiplies them by 60,000; a server value
     * equal to the TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER constant is replaced by the client
     * setting.
     */
    public void autoCheck(Context context) {
        int nextInterval = RsOtaAgent.getInstance().getUpdateConfig().getNextCheckIntervalFromServer(context);

        if (RsUpdateConfig.TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER == nextInterval) {
            // 服务器未指定周期时，使用客户端周期
            nextInterval = RsOtaAgent.getInstance().getUpdateConfig().getCheckIntervalFromClient();
        }

        startAlarm(context, nextInterval);
    }

    public void cancelAutoCheck(Context context) {
        cancelAlarm(context);

    }

    /**
     * Starts one server check unless one is already running; every path past the callback test
     * calls onLoading, and the outcome is then reported through onSuccess, onFailure or
     * onCancelled.
     */
    public void checkImmediately(final Context context) {

        if (mCheckCallback == null) {
            RsLog.w(TAG, "checklistner is null");
            return;
        }

        // A duplicate call clears the last error to 0 and signals loading, but it sends no second
        // request; the running request still reports through the same callback.
        if (mbChecking) {
            RsLog.w(TAG, "last check has not finished!");
            RsUserData.getInstance().setLastError(0);
            if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_IDLE)
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK);
            mCheckCallback.onLoading();
            return;
        }
        mbChecking = true;
        mbCancelChecking = false;
        RsLog.d(TAG, "checkImmediately");
        if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_IDLE)
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK);
        mCheckCallback.onLoading();

        // Offline exit: the stage falls back from CHECK to IDLE, error 905 is recorded and
        // reported, and mbChecking is cleared so that the next call can proceed.
        if (!RsNetStateHelpers.getInstance().isNetworkAvailable(context)) {
            if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK) {
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            }
            RsUserData.getInstance().setLastError(905);
            mCheckCallback.onFailure(905);
            mbChecking = false;
            return;
        }

        // The callback runs later, and mbChecking stays true until it does.
        RsOtaSession.syncNewVersion(context, new RsBaseCallback<String>() {
            @Override
            public void onSuccessfully(String data) {
                // Cleared first, so a check started from inside onSuccess is not rejected as a
                // duplicate.
                mbChecking = false;

                RsFwUpdatePackage updatePackage = OtaSessionJsonParse.parseSyncResponse(context, data);

                if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK)
                    RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK_END);

                // The parsed package is handed to RsOtaManager before the callback, so listeners
                // see the manager already updated.
                RsOtaManager.getInstance().updateEntity(updatePackage);

                mCheckCallback.onSuccess(updatePackage);

                // Example: the stored last interval is 60 and the server now sends 120, so 120 is
                // saved and the alarm is rebuilt. Because cancelAlarm clears the last check time,
                // the next alarm fires 120 minutes from now, not 120 minutes after the previous
                // check.
                int lastInterval = RsOtaAgent.getInstance().getUpdateConfig().getLastCheckIntervalFromServer(
                        context);
                int nextInterval = RsOtaAgent.getInstance().getUpdateConfig()
                        .getNextCheckIntervalFromServer(context);

                if (nextInterval != lastInterval) {
                    RsOtaAgent.getInstance().getUpdateConfig().setLastCheckIntervalFromServer(context,
                            nextInterval);
                    cancelAutoCheck(context);
                    autoCheck(context);
                }
            }

            @Override
            public void onError(int errId) {
                // Both branches return the stage from CHECK to IDLE; only the reported outcome
                // differs.
                if (mbCancelChecking) {
                    if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK) {
                        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
                    }
                    mCheckCallback.onCancelled();
                } else {
                    if (RsUiStage.getInstance().getUIStage() == RsUiStage.RS_UI_STAGE_CHECK) {
                        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
                    }
                    // The network is tested again, so a connection lost during the request reports
                    // 905; any other error is reported as -1.
                    if (!RsNetStateHelpers.getInstance().isNetworkAvailable(context)) {
                        RsUserData.getInstance().setLastError(905);
                        mCheckCallback.onFailure(905);
                    } else {
                        RsUserData.getInstance().setLastError(-1);
                        mCheckCallback.onFailure(-1);
                    }
                }
                mbChecking = false;

                // Same interval refresh as on success, so a changed server interval also takes
                // effect after a failed check.
                int lastInterval = RsOtaAgent.getInstance().getUpdateConfig().getLastCheckIntervalFromServer(
                        context);
                int nextInterval = RsOtaAgent.getInstance().getUpdateConfig()
                        .getNextCheckIntervalFromServer(context);

                if (nextInterval != lastInterval) {
                    RsOtaAgent.getInstance().getUpdateConfig().setLastCheckIntervalFromServer(context,
                            nextInterval);
                    cancelAutoCheck(context);
                    autoCheck(context);
                }
            }
        });
    }

    /**
     * Does nothing when no check is running; otherwise the flag makes a later onError report
     * onCancelled instead of a failure.
     */
    public void cancelCheck(Context context) {
        if (mbChecking) {
            mbCancelChecking = true;
            RsOtaSession.cancelSyncNewVersion(context);
        }
    }

    private void startAlarm(Context context, int nextInterval) {
        if (context == null) {
            return;
        }

        RsLog.d(TAG, "start alarm interval = " + nextInterval);

        try {
            // The receiver is registered at run time once per instance; an exception from
            // registration is only logged, and the alarm is still scheduled.
            if (mAlarmReceiver == null) {
                IntentFilter alarmFilter = new IntentFilter();
                alarmFilter.addAction(FW_CHECK_ALARM_ACTION);

                mAlarmReceiver = new RsAlarmReceiver();

                context.registerReceiver(mAlarmReceiver, alarmFilter);
            }
        } catch (Exception e) {
            RsLog.d(TAG, "registerReceiver exception");
            e.printStackTrace();
        }

        // Converts minutes to milliseconds in long arithmetic, so 60 gives 3,600,000.
        long interval = nextInterval * 60L * 1000;
        long startTime = 0;

        String lastTime = PreferencesUtils.getString(context,
                FW_CHECK_PREF_KEY_LAST_TIME);

        // With no stored last check time, the first alarm is one full interval from now. With one,
        // it is the last time plus the interval, or now if that moment has passed. Example: last
        // check at T, interval 60 minutes, now T+90 minutes; T+60 is past, so the alarm fires at
        // once and then every 60 minutes.
        if (StringUtils.isEmpty(lastTime)) {
            RsLog.d(TAG, "last check time is null, get current system time");
            startTime = System.currentTimeMillis();
            startTime += interval;
        } else {
            RsLog.d(TAG, "last check time is " + lastTime);
            // RsAlarmReceiver stores the value as System.currentTimeMillis() text; Long.parseLong
            // throws on anything that is not a number.
            startTime = Long.parseLong(lastTime);

            long nextTime = startTime + interval;

            if (nextTime < System.currentTimeMillis()) {
                RsLog.d(TAG, "the check time is arrived, execute right now!");
                // 立即检查
                startTime = System.currentTimeMillis();
            } else {
                RsLog.d(TAG, "the check time is not arrived!");
                startTime = nextTime;
            }

        }

        // cancelAlarm rebuilds the same action, package, request code 0 and flag, so its
        // PendingIntent matches this one and can cancel it.
        Intent intent = new Intent(FW_CHECK_ALARM_ACTION);
        intent.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the wall-clock time, and setRepeating first cancels any
        // alarm set with a matching PendingIntent.
        am.setRepeating(AlarmManager.RTC_WAKEUP, startTime, interval, pi);

    }

    private void cancelAlarm(Context context) {
        if (context == null) {
            return;
        }

        if (mAlarmReceiver == null) {
            return;
        }

        RsLog.d(TAG, "cancel alarm");

        Intent intent = new Intent(FW_CHECK_ALARM_ACTION);
        intent.setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

        // Clearing the last check time makes the next startAlarm count a full interval from the
        // moment it runs.
        PreferencesUtils.putString(context,
                FW_CHECK_PREF_KEY_LAST_TIME, null);

        // Unregistering and nulling the field lets a later startAlarm register a new receiver.
        context.unregisterReceiver(mAlarmReceiver);
        mAlarmReceiver = null;

    }
}
