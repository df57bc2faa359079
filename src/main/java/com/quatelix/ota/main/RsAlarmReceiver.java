/*
 * Handles the repeating check alarm broadcast. On the check action it saves the current time as
 * the last check time, which startAlarm reads when it reschedules, and then starts an immediate
 * check through the agent's check manager.
 */
package com.quatelix.ota.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatelix.ota.util.PreferencesUtils;
import com.quatelix.ota.util.RsLog;

public class RsAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "RsAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        RsLog.d(TAG, "on receive action = " + action);

        if (action.equals(RsCheckManager.FW_CHECK_ALARM_ACTION)) {
            PreferencesUtils.putString(context,
                    RsCheckManager.FW_CHECK_PREF_KEY_LAST_TIME,
                    String.valueOf(System.currentTimeMillis()));
            RsOtaAgent.getInstance().getCheckManager().checkImmediately(context);
        }
    }

}
