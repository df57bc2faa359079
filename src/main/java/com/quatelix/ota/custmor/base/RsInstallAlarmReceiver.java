/*
 * Handles two broadcast actions after a shared one-second throttle. The install alarm action
 * starts installation of the pending update package through RsInstallManger, but only when
 * RsOtaManager holds an update entity and RsTimeInstall says the install time has come. The test
 * action reads six typed extras and logs and toasts each one that differs from its sentinel
 * default.
 */
package com.quatelix.ota.custmor.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsInstallManger;
import com.quatelix.ota.main.RsOtaManager;
import com.quatelix.ota.util.RsLog;

public class RsInstallAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "RsAlarmReceiver";
    public static final String TEST_EXT_BROADCAST = "com.quatelix.test.action";

    /**
     * Time of the last accepted broadcast in milliseconds; static, so it is shared by every
     * receiver instance.
     */
    private static long oldTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        RsLog.d(TAG, "on receive action = " + action);
        // Broadcasts of any action arriving within one second of the last accepted one are dropped
        // here.
        if (!permit_in1s()) {
            RsLog.d(TAG, "more action.");
            return;
        }
        if (RsTimeInstall.INSTALL_ALARM.equals(action)) {
            //判断是否到了自动安装时间
            RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
            if (entity == null) {
                RsLog.d(TAG, "entity is null");
                return;
            }
            if (!RsTimeInstall.getInstance().isInstallTime(entity)) {
                RsLog.d(TAG, "Time false");
                return;
            }
            // The package is installed from the path where the entity says it was saved.
            RsInstallManger.getInstance().startInstall(entity.getFileSavePath());
        } else if (TEST_EXT_BROADCAST.equals(action)) {
            try {
                String ext_string = intent.getStringExtra("extString");
                // Each default is a sentinel: an extra equal to it, or absent, is not shown, and
                // extBoolean is shown only when true.
                boolean ext_boolean  = intent.getBooleanExtra("extBoolean",false);
                double ext_double = intent.getDoubleExtra("extDouble",-9.9);
                float ext_float = intent.getFloatExtra("extFloat",-99.0f);
                long ext_long =  intent.getLongExtra("extLong",-9l);
                int ext_int = intent.getIntExtra("extInt",-9);
                if (!TextUtils.isEmpty(ext_string)) {
                    RsLog.d(TAG, "get extString : " + ext_string);
                    Toast.makeText(context, ext_string, Toast.LENGTH_SHORT).show();
                }
                if (ext_boolean) {
                    RsLog.d(TAG, "get extBoolean : " + ext_boolean);
                    Toast.makeText(context, "extBoolean : " + ext_boolean, Toast.LENGTH_SHORT).show();
                }
                if (ext_double != -9.9) {
                    RsLog.d(TAG, "get extDouble : " + ext_double);
                    Toast.makeText(context, "extDouble : " + ext_double, Toast.LENGTH_SHORT).show();
                }
                if (ext_float != -99.0f) {
                    RsLog.d(TAG, "get extFloat : " + ext_float);
                    Toast.makeText(context, "extFloat : " + ext_float, Toast.LENGTH_SHORT).show();
                }
                if (ext_long != -9l) {
                    RsLog.d(TAG, "get extLong : " + ext_long);
                    Toast.makeText(context, "extLong : " + ext_long, Toast.LENGTH_SHORT).show();
                }
                if (ext_int != -9) {
                    RsLog.d(TAG, "get extInt : " + ext_int);
                    Toast.makeText(context, "extInt : " + ext_int, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                RsLog.d(TAG,e.toString());
            }
        }
    }

    private boolean permit_in1s() {
        // A rejected call resets oldTime to 0, so the next call passes: accepted at 5000, rejected
        // at 5400, accepted again at 5600 because 5600 - 0 is over 1000.
        if (System.currentTimeMillis() - oldTime < 1000) {
            oldTime = 0;
            return false;
        }
        oldTime = System.currentTimeMillis();
        return true;
    }
}
