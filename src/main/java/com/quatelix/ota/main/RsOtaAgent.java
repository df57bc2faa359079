/*
 * Gives clients one entry point for the check, download and report steps of an OTA update,
 * forwarding each to its own manager. One shared Context is kept from the first call that supplies
 * one, and mFwUpdatePackage remembers the package last passed to download or resumeDownload.
 * Download events go through mAgentDownloadListener, which updates that package's state before
 * forwarding to the client callback set by setDownloadRequestCallback.
 */
package com.quatelix.ota.main;

import android.content.Context;

import com.quatelix.ota.callback.IConfigCallback;
import com.quatelix.ota.callback.IDeviceInfoCallback;
import com.quatelix.ota.callback.RsCheckRequestCallback;
import com.quatelix.ota.callback.RsDownloadRequestCallback;
import com.quatelix.ota.callback.RsReportRequestCallback;
import com.quatelix.ota.util.CommonUtil;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.util.StringUtils;

public class RsOtaAgent {
    private static final String TAG = "RsOtaAgent";
    private static RsOtaAgent INSTANCE = null;
    private RsUpdateConfig mUpdateConfig;
    private RsCheckManager mCheckManager;
    private RsDownloadManager mDownloadManager;
    private RsReportManager mReportManager;
    /**
     * Static and only written while null, so later contexts passed to any method never replace the
     * first one.
     */
    private static Context mContext = null;
    private RsDownloadRequestCallback mDownloadCallback = null;
    /**
     * Set by download and resumeDownload; while it is null, cancelDownload and pauseDownload
     * refuse to act and the listener skips state updates.
     */
    private RsFwUpdatePackage mFwUpdatePackage = null;

    private RsOtaAgent() {
        mUpdateConfig = new RsUpdateConfig();
        mCheckManager = new RsCheckManager();
        mDownloadManager = new RsDownloadManager();
        mReportManager = new RsReportManager();
    }

    public static RsOtaAgent getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new RsOtaAgent();
        }
        return INSTANCE;
    }

    public void initSdk(Context context){
        if(mContext == null) {
            mContext = context;
        }
    }

    public void setDeviceInfo(IDeviceInfoCallback callback){
        RsDeviceInfo.setDeviceHook(callback);
    }
    public void setUpdateStrategy(IConfigCallback callback) {
        mUpdateConfig.setConfigStrategy(callback);
    }

    public void setCheckListener(RsCheckRequestCallback listener) {
        getCheckManager().setCheckRequestCallback(listener);
    }

    /**
     * Kept here rather than on the download manager, which always gets mAgentDownloadListener;
     * that listener forwards to this one.
     */
    public void setDownloadRequestCallback(RsDownloadRequestCallback listener) {
        mDownloadCallback = listener;
    }

    public void setReportRequestCallback(RsReportRequestCallback listener) {
        getReportManager().setReportRequestCallback(listener);
    }

    public void autoUpdate(Context context) {
        RsLog.d(TAG, "auto update");
        getCheckManager().autoCheck(context);
    }

    public void cancelAutoUpdate(Context context) {
        RsLog.d(TAG, "cancel auto update");
        getCheckManager().cancelAutoCheck(context);
    }

    public void forceUpdate(Context context) {
        if(mContext == null) {
            mContext = context;
        }
        RsLog.d(TAG, "force update");
        getCheckManager().checkImmediately(context);
    }

    public void cancelUpdate(Context context) {
        RsLog.d(TAG, "cancel update");
        getCheckManager().cancelCheck(context);
    }
    /**
     * A null context or package fails at once with code 14: the stage returns to IDLE, the error
     * is recorded, and the agent listener marks any earlier package as failed before forwarding.
     */
    public void download(Context context, RsFwUpdatePackage updatePackage) {
        if(context ==null || updatePackage == null) {
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            RsUserData.getInstance().setLastError(14);
            mAgentDownloadListener.onFailure(14);
            return;
        }
        if(mContext == null) {
            mContext = context;
        }
        RsLog.d(TAG, "download:" + updatePackage.getDownloadURL());
        // The agent listener is installed and the package recorded before the download starts, so
        // the first callbacks already see the new package.
        getDownloadManager().setDownloadRequestCallback(mAgentDownloadListener);
        mFwUpdatePackage = updatePackage;
        getDownloadManager().download(context, updatePackage);
    }

    /**
     * Returns false without acting when no package has gone through download or resumeDownload;
     * true only means the cancel was passed on.
     */
    public boolean cancelDownload(Context context) {
        if( context == null || mFwUpdatePackage == null) {
            return false;
        }

        RsLog.d(TAG, "cancel download");
        getDownloadManager().cancelDownload(context);
        return true;
    }
    public boolean pauseDownload(Context context) {
        if(context == null || mFwUpdatePackage == null) {
            return false;
        }
        RsLog.d(TAG, "pause download");
        getDownloadManager().pauseDownload(context);
        return true;
    }

    /**
     * Same checks and setup as download, but continues an existing download instead of starting
     * one.
     */
    public boolean resumeDownload(Context context, RsFwUpdatePackage updatePackage) {
        if(context ==null || updatePackage == null) {
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            RsUserData.getInstance().setLastError(14);
            mAgentDownloadListener.onFailure(14);
            return false;
        }

        if(mContext == null) {
            mContext = context;
        }
        RsLog.d(TAG, "download:" + updatePackage.getDownloadURL());
        getDownloadManager().setDownloadRequestCallback(mAgentDownloadListener);
        RsLog.d(TAG, "resume download");
        mFwUpdatePackage = updatePackage;
        getDownloadManager().resumeDownload(context, updatePackage);
        return true;
    }

    public boolean isDownloading() {
        return getDownloadManager().isDownloading();
    }

    /**
     * Drops the report silently when the correlator or task key is empty, as it is after
     * clearInstallMsg has nulled them.
     */
    public void report(Context context, String correlator, String taskKey, int resultCode) {
        if(context == null || StringUtils.isEmpty(correlator) || StringUtils.isEmpty(taskKey)) {
            return;
        }
        if(mContext == null) {
            mContext = context;
        }
        RsLog.d(TAG, "report");
        getReportManager().report(context, correlator, taskKey, resultCode);
    }

    public RsUpdateConfig getUpdateConfig() {
        return mUpdateConfig;
    }

    protected RsCheckManager getCheckManager() {
        return mCheckManager;
    }

    protected RsDownloadManager  getDownloadManager() {
        return mDownloadManager;
    }
    protected RsReportManager getReportManager() {
        return mReportManager;
    }

    /**
     * Each event updates mFwUpdatePackage's state where it has one, then forwards to
     * mDownloadCallback if that is set.
     */
    private RsDownloadRequestCallback mAgentDownloadListener = new RsDownloadRequestCallback() {

        @Override
        public void onStart() {
            if(mDownloadCallback != null) {
                mDownloadCallback.onStart();
            }
        }

        @Override
        public void onCancelled() {
            RsLog.d(TAG, "download has cancel");
            // On cancel the package goes back to idle and its saved file is deleted before the
            // client hears of it.
            if(mFwUpdatePackage != null) {
                mFwUpdatePackage.setState(RsFwUpdatePackage.STATE_IDLE);
                CommonUtil.deleteFile(mFwUpdatePackage.getFileSavePath());
            }
            if(mDownloadCallback != null) {
                mDownloadCallback.onCancelled();
            }
        }

        @Override
        public void onLoading(int percent) {
            // A local copy, so the null check and the state update use the same reference.
            RsFwUpdatePackage upInfo = mFwUpdatePackage;
            if(upInfo == null) {
                return;
            }
            upInfo.setState(RsFwUpdatePackage.DP_STATE_PROGRESS);
            RsLog.v(TAG, "onloading:" + percent);
            if(mDownloadCallback != null) {
                mDownloadCallback.onLoading(percent);
            }
        }

        @Override
        public void onSuccess() {
            RsLog.d(TAG, "download success");
            Context context = mContext;
            RsFwUpdatePackage upInfo = mFwUpdatePackage;
            // With no context or package known, success is neither recorded nor forwarded.
            if(context == null || upInfo == null) {
                return;
            }
            upInfo.setState(RsFwUpdatePackage.DP_STATE_SUCCEED);
            if(mDownloadCallback != null) {
                mDownloadCallback.onSuccess();
            }
        }

        @Override
        public void onFailure(int error) {
            RsLog.d(TAG, "download failed as " + error);
            if(mFwUpdatePackage != null) {
                mFwUpdatePackage.setState(RsFwUpdatePackage.DP_STATE_FAILED);
            }
            if(mDownloadCallback != null) {
                mDownloadCallback.onFailure(error);
            }
        }

        @Override
        public void onPause() {
            RsLog.d(TAG, "download has paused");
            if(mFwUpdatePackage != null) {
                mFwUpdatePackage.setState(RsFwUpdatePackage.DP_STATE_PAUSED);
            }
            if(mDownloadCallback != null) {
                mDownloadCallback.onPause();
            }
        }

        @Override
        public void onResume() {
            // Resume changes no state; the next onLoading sets the progress state again.
            RsLog.d(TAG, "download has resumed");
            if(mDownloadCallback != null) {
                mDownloadCallback.onResume();
            }
        }
    };
}
