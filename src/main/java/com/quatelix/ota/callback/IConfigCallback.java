package com.quatelix.ota.callback;

/**
 * Update strategy supplied by the host: download rules, storage, resource checks, the check
 * interval and the server addresses.
 */
public interface IConfigCallback {

    /**
     * true: download only over wifi, false: download over any network.
     */
    boolean isAutoDownloadUPOnlyWifi();

    /**
     * Directory the update package is saved in.
     */
    String getUPDownloadPath();

    boolean isUPDownloadPathStorageAvailable();

    boolean isDevMemoryAvailable();

    boolean isDevBatteryAvailable();

    /**
     * Auto check interval in minutes.
     */
    int getCheckInterval();

    String getOTAServerUrl();

    String getOTAReportServerUrl();
}
