/*
 * Holds shared constants for the OTA client: a connection timeout of 50 * 1000 = 50000, a
 * download-overtime message code, a limit of 24 * 60 * 7 = 10080 and a broadcast action, four
 * negative install status codes from -13 to -16, and a popup reminder action.
 */
package com.quatelix.ota.custmor.base;

public class RsConstants {
    /**
     * 连接服务器超时
     */
    public static final int TIMEOUT = 50 * 1000;
    /**
     * 提示用户下载时间超长的消息
     */
    public static final int DOWNLOAD_OVERTIME_TIP = 10010;
    /**
     * 下载超长的时间
     */
    public static final long DOWNLOAD_OVERTIME = 24 * 60 * 7;
    /**
     * 下载超长的广播
     */
    public static final String ACTION_DOWNLOAD_OVERTIME = "com.quatelix.aota.ui.download_overtime";

    /**
     * Install is on running
     */
    public final static int INSTALL_ON_PROGRESS = -13;
    /**
     * Install failed
     */
    public final static int INSTALL_ON_FAILD = -14;
    /**
     * Install needs a reboot
     */
    public final static int INSTALL_ON_NEEDREBOOT = -15;
    /**
     * Install started
     */
    public final static int INSTALL_ON_START = -16;

    public static final String INSTALL_POPREMIND = "com.quatelix.fota.ui.popremind";

}
