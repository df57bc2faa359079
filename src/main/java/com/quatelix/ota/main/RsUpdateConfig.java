/*
 * Wraps an optional IConfigCallback strategy and supplies defaults when none is set. The defaults
 * are null URLs and download path, true for the Wi-Fi-only and availability checks, and 8 * 60
 * minutes for the client check interval. Check intervals from the server are kept in preferences
 * under a last key and a next key. TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER is the fallback when a
 * key is missing or the Context is null. RsReportManager compares the two values after a report
 * and copies next into last when they differ.
 */
package com.quatelix.ota.main;

import android.content.Context;

import com.quatelix.ota.callback.IConfigCallback;
import com.quatelix.ota.util.PreferencesUtils;

/**
 * 处理客户端与服务端参数配置,也供其他模块获取配置信息
 *
 */
public class RsUpdateConfig {
    private static final String PREF_KEY_LAST_CHECK_CYCLE_FROM_SERVER = "server_last_check_cycle";
    private static final String PREF_KEY_NEXT_CHECK_CYCLE_FROM_SERVER = "server_next_check_cycle";

    public static final  String TAG = "RsUpdateConfig";

    //策略信息回调
    private IConfigCallback mConfigCallback = null;

    // 检测更新时间间隔，单位分钟
    public static int TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER = 0;
    /**
     * 8 * 60 = 480 minutes, used only while no strategy callback is set.
     */
    private static int TIME_REPEAT_INTERVAL_CHECK_FROM_CLIENT = 8 * 60;

    /**
     * 设置升级策略回调
     */
    public void setConfigStrategy(IConfigCallback callback) {
        mConfigCallback = callback;
    }


    /**
     * 获取检测升级查询URL
     */
    public String getQueryServerUrl() {
        if (mConfigCallback == null) {
            return null;
        }
        return mConfigCallback.getOTAServerUrl();
    }

    /**
     * 获取上报URL
     */
    public String getReportServerUrl() {
        if (mConfigCallback == null) {
            return null;
        }
        return mConfigCallback.getOTAReportServerUrl();
    }

    //返回单位分钟
    public int getCheckIntervalFromClient(){
        // Once a callback is set, its interval replaces the 480-minute default entirely.
        if (mConfigCallback == null) {
            return TIME_REPEAT_INTERVAL_CHECK_FROM_CLIENT;
        }
        return mConfigCallback.getCheckInterval();
    }

    /**
     * 用于获取上一次检测升级定时器时间
     */
    public int getLastCheckIntervalFromServer(Context c) {
        // With a null Context the public static default is returned without reading preferences.
        int rst = TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER;
        if (c != null) {
            rst = PreferencesUtils.getInt(c, PREF_KEY_LAST_CHECK_CYCLE_FROM_SERVER, TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER);
        }
        return rst;
    }

    /**
     * 设置上一次检测升级定时器时间
     */
    public void setLastCheckIntervalFromServer(Context c,int cycle) {
        // A null Context skips the write silently, so the stored value stays unchanged.
        if (c != null) {
            PreferencesUtils.putInt(c, PREF_KEY_LAST_CHECK_CYCLE_FROM_SERVER, cycle);
        }
    }

    public int getNextCheckIntervalFromServer(Context c) {
        int rst = TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER;
        if (c != null) {
            rst = PreferencesUtils.getInt(c, PREF_KEY_NEXT_CHECK_CYCLE_FROM_SERVER, TIME_REPEAT_INTERVAL_CHECK_FROM_SERVER);
        }
        return rst;
    }

    /**
     * Stores the value that getNextCheckIntervalFromServer returns; a null Context skips the
     * write.
     */
    public void setNextCheckIntervalFromServer(Context c,int cycle) {
        if (c != null) {
            PreferencesUtils.putInt(c, PREF_KEY_NEXT_CHECK_CYCLE_FROM_SERVER, cycle);
        }
    }

    public boolean isAutoDownloadUPOnlyWifi() {
        if (mConfigCallback == null) {
            // Without a strategy, automatic download defaults to Wi-Fi only.
            return true;
        }
        return mConfigCallback.isAutoDownloadUPOnlyWifi();
    }

    /**
     * 版本包文件保存路径
     */
    public String getUPDownloadPath(){
        if (mConfigCallback == null) {
            return null;
        }
        return mConfigCallback.getUPDownloadPath();
    }



    /**
     * 判断当前下载路径可用空间是否满足需求,上层如果没有设置策略默认为满足需求
     */
    public boolean isUPDownloadPathStorageAvailable(){
        // The resource checks here and below default to true, so a missing strategy never blocks a
        // download or an install.
        if (mConfigCallback == null) {
            return true;
        }
        return mConfigCallback.isUPDownloadPathStorageAvailable();
    }



    /**
     * 获取设备剩余内存是否满足需求,上层如果没有设置策略默认为满足需求
     *
     */
    public boolean isDevMemoryAvailable(){
        if (mConfigCallback == null) {
            return true;
        }
        return mConfigCallback.isDevMemoryAvailable();
    }



    /**
     * 获取设备电量是否满足需求,上层如果没有设置策略默认为满足要求
     *
     */
    public boolean isDevBatteryAvailable(){
        if (mConfigCallback == null) {
            return true;
        }
        return mConfigCallback.isDevBatteryAvailable();
    }


}
