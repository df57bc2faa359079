/*
 * Reacts to connectivity-change broadcasts. On each one it may resend a pending install report,
 * retry a failed update check, and resume or pause a download depending on whether Wi-Fi or mobile
 * data is now available. On the first change after startup that finds a network, it also resumes a
 * download left in the download stage. Static flags record whether the previous network was Wi-Fi
 * and whether that first change has been handled. The handlers run before lastNetWorkIsWifi is
 * updated, so dealDownloadOnNetChanged sees the previous network type.
 */
package com.quatelix.ota.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.quatelix.ota.https.RsNetStateHelpers;
import com.quatelix.ota.util.RsLog;

/**
 * 广播拦截网络状态变化
 */

public class RsOtaReceiver extends BroadcastReceiver {

    private final String TAG = "RsOtaReceiver";

    //上一次网络是否Wifi
    private static boolean lastNetWorkIsWifi = true;

    //第一次启网络变化处理
    private static boolean isFirstNetChange = true;

    /**
     * Time in milliseconds of the last reaction permitted by permit_in3s; starting at 0 lets the
     * first call pass.
     */
    private long oldTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent || null == context) {
            return;
        }
        // Only connectivity broadcasts are handled; other registered actions, such as the download
        // timeout, do nothing here.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            RsLog.d(TAG, "mt CONNECTIVITY_ACTION..........................................");
            // A report is retried only when needReport is set and at least one network is
            // connected.
            boolean needReport = RsUserData.getInstance().getNeedReport();
            if (isNetworkAvailable(context) && needReport) {
                RsLog.d(TAG, "The network is available,Resubmitted the installation results...");
                RsInstallManger.getInstance().retryInstallReport();
            }
            // dealCheckFailed and dealDownloadOnNetChanged share the oldTime throttle. Any passing
            // permit_in3s call starts a new 3-second window for the other check as well.
            dealCheckFailed();
            dealDownloadOnNetChanged(lastNetWorkIsWifi);
            rebootResumeDownload();


            // Wi-Fi is checked first. If neither Wi-Fi nor mobile data is available,
            // lastNetWorkIsWifi keeps its previous value for the next broadcast.
            if (RsNetStateHelpers.getInstance().isWifiAvailable(context)) {
                lastNetWorkIsWifi = true;
                RsLog.d(TAG, "Wifi is available");
            } else if (RsNetStateHelpers.getInstance().isMobileDataAvailable(context)) {
                lastNetWorkIsWifi = false;
                RsLog.d(TAG, "MobileData is Available");
            } else if (!RsNetStateHelpers.getInstance().isNetworkAvailable(context)) {
                RsLog.d(TAG, "Network is not available");
            }
            RsLog.d(TAG, "lastNetWorkIsWifi:" + lastNetWorkIsWifi);

        }

    }

    /**
     * 检查更新失败情况处理
     */
    public void dealCheckFailed() {
        RsLog.d(TAG, "dealCheckFailed()");
        int stage = RsUiStage.getInstance().getUIStage();
        int errCode = RsUserData.getInstance().getLastError();
        //空闲状态且上次错误码为905
        if (stage == RsUiStage.RS_UI_STAGE_IDLE && errCode == 905) {
            //check failed and network change
            // 至少需要间隔3s以上就要反应,避免网络大幅度跳动.
            if (permit_in3s()) {
                RsOtaAgent.getInstance().forceUpdate(RsOtaManager.getInstance().getContext());
                RsLog.d(TAG, "deal check failed");
            }
        }
    }


    /**
     * 处理当前网络变化引起的下载状态变化
     *
     * @param bLastWifi 上一个网络是否是wifi
     */
    public void dealDownloadOnNetChanged(boolean bLastWifi) {
        Context context = RsOtaManager.getInstance().getContext();
        int stage = RsUiStage.getInstance().getUIStage();
        //是从移动网络变成wifi  且  自动下载开关开启
        if (RsNetStateHelpers.getInstance().isWifiAvailable(context)) {
            boolean bAutoDownload = RsUserData.getInstance().getAutoDownload();
            //check failed and network change
            // 至少需要间隔3s以上就要反应,避免网络大幅度跳动.
            if (bAutoDownload && permit_in3s() && stage == RsUiStage.RS_UI_STAGE_DOWNLOAD) {
                //网络从移动网络变为wifi 并且处于下载状态，可以直接继续下载
                RsFwUpdatePackage rsFwUpdatePackage = RsOtaManager.getInstance().getUpdateEntity();
                //正在下载中，继续下载
                if (RsOtaAgent.getInstance().isDownloading()) {
                    RsLog.d(TAG, "Continue to resumeDownload");
                    RsOtaAgent.getInstance().resumeDownload(context, rsFwUpdatePackage);
                } else {//其他情况重新下载
                    RsLog.d(TAG, "Continue to Download");
                    RsOtaAgent.getInstance().download(context, rsFwUpdatePackage);
                }
                RsLog.d(TAG, "resumeDownload");
                return;
            }
        } else if (RsNetStateHelpers.getInstance().isMobileDataAvailable(context)) {
            //网络从wifi变为移动网络
            //change to mobile
            if (!bLastWifi) {
                //是由移动网络转到移动网络,可以忽略.
                return;
            }
            //check failed and network change
            // 至少需要间隔3s以上就要反应,避免网络大幅度跳动.
            if (permit_in3s() && stage == RsUiStage.RS_UI_STAGE_DOWNLOAD) {
                RsLog.d(TAG, "pause download");
                //三秒后处于下载状态，暂停下载
                RsOtaAgent.getInstance().pauseDownload(context);
                return;
            }
        }

    }


    /**
     * Returns true at most once per 3000 ms and only then updates oldTime. For example, with
     * oldTime at 10000 a call at 12500 gives 2500 and returns false, while a call at 13000 returns
     * true and sets oldTime to 13000.
     */
    private boolean permit_in3s() {
        if (System.currentTimeMillis() - oldTime < 3 * 1000) {
            return false;
        }
        oldTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Returns true at the first network whose state is CONNECTED; a missing service or a null
     * array gives false.
     */
    private boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if (networkInfo != null) {
                for (int i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        Log.d(TAG, networkInfo[i].getTypeName() + "["
                                + networkInfo[i].getSubtypeName() + "] is connected");
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /*************
     * 重新启动，如果上一次是下载状态，开始下载
     **************
     */
    private void rebootResumeDownload() {
        // The flag is cleared only once a network is available, so changes without a network keep
        // this task pending; after that it never runs again while the process lives.
        Context context = RsOtaManager.getInstance().getContext();
        //只有第一次网络变化时，任务才执行
        if (!isFirstNetChange) {
            return;
        }
        //1. 如果当前无网络，不执行
        if (!RsNetStateHelpers.getInstance().isNetworkAvailable(context)) {
            return;
        }
        //首次开机网络变化标志设为false;无论在下面哪一个分支结束都要走下来
        isFirstNetChange = false;
        //2.如果当前UI状态不是下载状态，不执行
        int curUIStage = RsUiStage.getInstance().getUIStage();
        if (curUIStage != RsUiStage.RS_UI_STAGE_DOWNLOAD) {
            return;
        }
        //3. 异常处理
        try {
            //WiFi可用时直接恢复下载
            if (RsNetStateHelpers.getInstance().isWifiAvailable(context)) {
                RsLog.d(TAG, "rebootResumeDownload Resume download.");
                RsOtaAgent.getInstance().download(context, RsOtaManager.getInstance().getUpdateEntity());
                return;
            }

            //移动网络可下载
            if (RsOtaManager.getInstance().getUpdateEntity().getAutodl() == 2) {
                if (RsNetStateHelpers.getInstance().isMobileDataAvailable(context)) {
                    RsLog.d(TAG, "rebootResumeDownload Resume download..");
                    RsOtaAgent.getInstance().download(context, RsOtaManager.getInstance().getUpdateEntity());
                }
            }
        } catch (Exception e) {
            RsLog.d(TAG, e.toString());
        }

    }

}
