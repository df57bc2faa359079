/*
 * Answers the OTA engine's configuration queries through the IConfigCallback interface by reading
 * shared singletons: user settings from RsUserData, build settings from RsConfiguration, device
 * checks from RsResourceManager and system properties from RsSystemProperties. The class keeps no
 * state of its own, so each call reflects the current values of those singletons. The two server
 * URL methods follow the same order: a non-empty system property wins, otherwise the https and
 * test flags pick one of four configured URLs.
 */
package com.quatelix.ota.callback;

import android.text.TextUtils;

import com.quatelix.ota.custmor.base.RsResourceManager;
import com.quatelix.ota.main.RsConfiguration;
import com.quatelix.ota.main.RsUserData;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.util.RsSystemProperties;

public class RsConfigListener implements IConfigCallback {
    private final String TAG = "RsConfigListener";

    @Override
    public boolean isAutoDownloadUPOnlyWifi() {
        //true for only download in wifi , false for download in any net
        boolean isAutoDownloadInWifi = RsUserData.getInstance().getAutoDownload();
        RsLog.d(TAG, "isAutoDownloadInWifi: " + isAutoDownloadInWifi);
        return isAutoDownloadInWifi;
    }

    @Override
    public String getUPDownloadPath() {
        // In auto adapter mode the download path comes from getAutoUPDownloadPath, otherwise from
        // the fixed UP storage path.
        if (RsConfiguration.getInstance().isAutoAdapterMode()) {
            return RsResourceManager.getInstance().getAutoUPDownloadPath();
        } else {
            return RsResourceManager.getInstance().getUPStoragePath();
        }
    }

    @Override
    public boolean isUPDownloadPathStorageAvailable() {
        //return true for storage is free
        return RsResourceManager.getInstance().checkFreeSpace();
    }

    @Override
    public boolean isDevMemoryAvailable() {
        //return true for free memory space enough for download
        return RsResourceManager.getInstance().checkFreeMemorySize();
    }

    @Override
    public boolean isDevBatteryAvailable() {
        //return true for battery capacity enough for check and download
        return RsResourceManager.getInstance().checkBattery();
    }

    @Override
    public int getCheckInterval() {
        //auto check cycle: negative values are hours, others are days; result in minutes
        int cycleDay = RsUserData.getInstance().getAutoCycle();
        // Worked values: a stored cycle of -6 returns 6 * 60 = 360 minutes, while 7 returns 7 * 24
        // * 60 = 10080 minutes; a stored 0 returns 0.
        if (cycleDay < 0) {
            RsLog.d(TAG, "autoCheckCycle: " + cycleDay + "hour");
            return Math.abs(cycleDay) * 60;
        }
        RsLog.d(TAG, "autoCheckCycle: " + cycleDay + "day(s)");
        return cycleDay * 24 * 60;
    }

    /**
     * Default passed to RsSystemProperties.get, so a result equal to it means the property was not
     * set.
     */
    private static String UNKNOWN = "unkown";

    @Override
    public String getOTAServerUrl() {
        //a system property overrides the configured check url
        String server_url_pro = "ro.fota.pullurl";
        String server_url = RsSystemProperties.get(server_url_pro, UNKNOWN);
        // Both an empty value and the default sentinel fall through to the configured URLs.
        if (!TextUtils.isEmpty(server_url) && !server_url.equals(UNKNOWN)) return server_url;
        boolean is_https = RsConfiguration.getInstance().is_Https();
        boolean is_test = RsConfiguration.getInstance().is_Test();
        // Flag combinations map as follows: https and test gives the test https URL, https alone
        // the https URL, test alone the plain test URL, neither the plain check URL.
        if (is_https) {
            if (is_test)
                server_url = RsConfiguration.getInstance().getTestHttpsCheckUrl();
            else
                server_url = RsConfiguration.getInstance().getHttpsCheckUrl();
        } else {
            if (is_test)
                server_url = RsConfiguration.getInstance().getTestCheckUrl();
            else
                server_url = RsConfiguration.getInstance().getCheckUrl();
        }
        return server_url;
    }

    @Override
    public String getOTAReportServerUrl() {
        //a system property overrides the configured report url
        String report_server_url_pro = "ro.fota.posturl";
        String report_server_url = RsSystemProperties.get(report_server_url_pro, UNKNOWN);
        if (!TextUtils.isEmpty(report_server_url) && !report_server_url.equals(UNKNOWN))
            return report_server_url;
        // Same four-way choice as getOTAServerUrl, applied to the report URLs.
        boolean is_https = RsConfiguration.getInstance().is_Https();
        boolean is_test = RsConfiguration.getInstance().is_Test();
        if (is_https) {
            if (is_test)
                report_server_url = RsConfiguration.getInstance().getTestHttpsReportUrl();
            else
                report_server_url = RsConfiguration.getInstance().getHttpsReportUrl();
        } else {
            if (is_test)
                report_server_url = RsConfiguration.getInstance().getTestReportUrl();
            else
                report_server_url = RsConfiguration.getInstance().getReportUrl();
        }
        return report_server_url;
    }
}
