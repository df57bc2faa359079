/*
 * Sends one result report at a time through RsOtaSession.syncReport and passes the outcome to the
 * registered RsReportRequestCallback. No report is sent when no callback is set or while
 * mbReporting shows an earlier one is still pending; both result callbacks clear the flag. On
 * success it compares the stored last and next server check intervals. If they differ, it saves
 * the next interval as the last one and registers the periodic check again.
 */
package com.quatelix.ota.main;

import android.content.Context;

import com.quatelix.ota.callback.RsBaseCallback;
import com.quatelix.ota.callback.RsReportRequestCallback;
import com.quatelix.ota.https.RsOtaSession;
import com.quatelix.ota.util.RsLog;

/**
 * internal to Handle report request.
 */
public class RsReportManager {

    private static final String TAG = "RsReportManager";

    private RsReportRequestCallback mReportCallback = null;

    private boolean mbReporting = false;

    public void setReportRequestCallback(RsReportRequestCallback callback) {
        mReportCallback = callback;
    }

    public void report(final Context context, String correlator, String taskKey, int resultCode) {
        if (mReportCallback == null) {
            //it will cancel if not set report callback
            return;
        }
        if (mbReporting) {
            RsLog.w(TAG, "last report has not finished!");
            return;
        }
        // The flag is set before onReporting and the request, so a second report call made in the
        // meantime returns early.
        mbReporting = true;
        RsLog.d(TAG, "reportImmediately");
        mReportCallback.onReporting();
        RsOtaSession.syncReport(context, correlator, taskKey, resultCode, new RsBaseCallback<Integer>() {
            @Override
            public void onSuccessfully(Integer result) {
                mbReporting = false;
                int lastCheckInterval = RsOtaAgent.getInstance().getUpdateConfig().getLastCheckIntervalFromServer(context);
                int nextCheckInterval = RsOtaAgent.getInstance().getUpdateConfig().getNextCheckIntervalFromServer(context);
                // 检测间隔有变化时，调整定时检测的时间,并重新注册定时任务
                if (lastCheckInterval != nextCheckInterval) {
                    RsOtaAgent.getInstance().getUpdateConfig().setLastCheckIntervalFromServer(context,nextCheckInterval);
                    // 取消定时检测的alarm
                    RsOtaAgent.getInstance().getCheckManager().cancelAutoCheck(context);
                    // 重新注册定时检测的alarm
                    RsOtaAgent.getInstance().getCheckManager().autoCheck(context);
                }

                //通知调用层上报成功
                mReportCallback.onSuccess();
            }

            @Override
            public void onError(int errorCode) {
                mbReporting = false;
                //通知调用层上报失败
                mReportCallback.onFailure(errorCode);
            }
        });
    }
}
