/*
 * Sets up process-wide state when the app process starts. It stores the Application as a static
 * context, reads the test-environment flag from Settings.Global, and fills Config with the
 * device's Udid, model and IMEI. It then registers three receivers: one for time, battery and SIM
 * changes, one for phone state, and one for boot and connectivity, which turns the active network
 * into WatchStateChangeImpl calls. OtaManager is initialised last. ServerInfo and PositionInfo are
 * static holders that other modules read and write.
 */
package com.prinodex.commonservice;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.globe.udid.Udid;
import com.prinodex.commonservice.model.Config;
import com.prinodex.commonservice.model.NetworkType;
import com.prinodex.commonservice.modules.OtaManager;
import com.prinodex.commonservice.modules.WatchStateChangeImpl;
import com.prinodex.commonservice.modules.callbacks.SosStateReceiver;
import com.prinodex.commonservice.modules.callbacks.SystemInfoReceiver;

/**
 * The app's start: holds the process-wide context and values the modules read, and sets the
 * receivers and the OTA SDK going.
 */
public class BaseApplication extends Application {
    public static Context globalContext;
    public static String token = "";
    public static boolean isTest = false;
    public static ServerInfo serverInfo = new ServerInfo();
    public static PositionInfo positionInfo = new PositionInfo();

    public static Context getGlobalContext() {
        return globalContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else because ServerInfo.url reads globalContext; calling url before
        // onCreate has run would find it null.
        globalContext = this;
        // True only when the global setting xp_test_env is exactly 1; an absent setting reads as
        // 0.
        isTest = Settings.Global.getInt(getContentResolver(), "xp_test_env", 0) == 1;
        Config.INSTANCE.setHC(Udid.getUdid(this));
        Config.INSTANCE.setMODEL(Build.MODEL);
        // getImei may throw when the phone-state permission is missing or the device has no
        // telephony. Both failures and a null result leave IMEI as "", so Config never holds null
        // here.
        try {
            String imei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getImei();
            Config.INSTANCE.setIMEI(imei == null ? "" : imei);
        } catch (SecurityException | UnsupportedOperationException e) {
            Config.INSTANCE.setIMEI("");
        }

        IntentFilter systemInfo = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        // ACTION_BATTERY_CHANGED reaches only receivers registered at runtime, so this filter
        // cannot move to the manifest.
        systemInfo.addAction(Intent.ACTION_BATTERY_CHANGED);
        systemInfo.addAction(Intent.ACTION_SIM_STATE_CHANGED);
        registerReceiver(new SystemInfoReceiver(), systemInfo);
        registerReceiver(new SosStateReceiver(), new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        IntentFilter watchState = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
        // On newer Android releases, CONNECTIVITY_ACTION reaches only receivers registered at
        // runtime like this one.
        watchState.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Boot is handled on its own and returns early, so it never runs the network
                // checks below.
                if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                    WatchStateChangeImpl.INSTANCE.onBootCompleted();
                    return;
                }
                // The intent's extras are not read; the current active network is queried instead.
                // For example, if Wi-Fi drops while mobile data is up, the active network is
                // mobile and onNetConnected(NETWORK_MOBILE) is called.
                NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                // No active network and a network that is not connected both count as
                // disconnected; NETWORK_NO is never passed from here.
                if (info == null || !info.isConnected()) {
                    WatchStateChangeImpl.INSTANCE.onNetDisconnected();
                } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    WatchStateChangeImpl.INSTANCE.onNetConnected(NetworkType.NETWORK_WIFI);
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    WatchStateChangeImpl.INSTANCE.onNetConnected(NetworkType.NETWORK_MOBILE);
                } else {
                    // Any other transport, such as Ethernet, reports NETWORK_UNKNOWN.
                    WatchStateChangeImpl.INSTANCE.onNetConnected(NetworkType.NETWORK_UNKNOWN);
                }
            }
        }, watchState);

        // Runs last, after Config already holds the Udid, model and IMEI.
        OtaManager.INSTANCE.init(this);
    }

    /**
     * The XP server's address and the credentials its requests are signed with. Each address is a
     * Settings.Global string, the given address its default.
     */
    public static class ServerInfo {
        public String apiKey = "";
        public String apiSecret = "";
        public String imeiSecret = "";

        public String getImeiSecret(boolean refresh) {
            return imeiSecret;
        }

        /**
         * Returns the Settings.Global value under key, falling back to def when the key is unset
         * or set to an empty string. It needs globalContext, so it works only after onCreate.
         */
        public String url(String key, String def) {
            String value = Settings.Global.getString(globalContext.getContentResolver(), key);
            return value == null || value.isEmpty() ? def : value;
        }
    }

    /** What the last position report sent. */
    public static class PositionInfo {
        /**
         * Each of these reads 0 until a position report writes it.
         */
        public int lastCID;
        public int lastStep;
        public long lastReportTime;
    }
}
