/*
 * Drives firmware installation for the OTA client and reports how it ended. startInstall checks
 * the package and device resources through checkInstallEnvironment, then starts one of three
 * AsyncTasks: a simulated progress loop in test mode, a non-A/B install through RsFirmwareInstall,
 * or an A/B install that parses the package and hands it to the platform UpdateEngine via
 * startUpdateSystem. Progress and results go to the one InstallListener set through
 * setInstallListener, while install state, progress and report data live in RsUserData and the UI
 * stage in RsUiStage. installResultVerify later reads the result and startInstallReport sends it
 * through RsOtaAgent; the report callback registered by create clears the stored report data once
 * a report succeeds.
 */
package com.quatelix.ota.main;

import android.content.Context;
import android.os.AsyncTask;
import android.os.ServiceSpecificException;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.text.TextUtils;

import com.quatelix.ota.callback.InstallListener;
import com.quatelix.ota.callback.RsReportRequestCallback;
import com.quatelix.ota.custmor.base.RsFirmwareVerify;
import com.quatelix.ota.custmor.base.RsResourceManager;
import com.quatelix.ota.https.RsNetStateHelpers;
import com.quatelix.ota.util.RsFileUtil;
import com.quatelix.ota.util.RsFirmwareInstall;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.util.RsPermissionUtil;
import com.quatelix.ota.util.RsWakeLock;
import com.quatelix.ota.util.UpdateParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RsInstallManger {
    private static final String TAG = "RsInstallManger";
    private static RsInstallManger INSTANCE = null;
    public static final String ROOTDIR = "/data/ota_package/";
    /**
     * Must be set before startInstall or installResultVerify run, since most paths call it with no
     * null check; only mUpdateEngineCallback tests it for null.
     */
    private InstallListener listener;
    /**
     * Created in the constructor, bound to mUpdateEngineCallback in startUpdateSystem and unbound
     * when the payload completes or applyPayload throws.
     */
    private UpdateEngine mUpdateEngine;
    public void setInstallListener(InstallListener installListener) {
        listener = installListener;
    }
    private RsInstallManger() {
        mUpdateEngine = new UpdateEngine();
    }
    public static RsInstallManger getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new RsInstallManger();
        }
        return INSTANCE;
    }

    /**
     * In test mode every check is skipped and the simulated task runs. Otherwise the reminder
     * count is reset, and a nonzero code from checkInstallEnvironment goes straight to
     * listener.onFailure with no task started; for example a missing file gives 13.
     */
    public void startInstall(String pkgPath) {
        if(RsConfiguration.getInstance().is_Test()) {
            new TestUiTask().execute(pkgPath);
            return;
        }
        RsUserData.getInstance().setCountPopRemind(0);
        int resultCode = checkInstallEnvironment(pkgPath);
        if(resultCode == 0) {
            if(RsConfiguration.getInstance().isABMode()) {
                new ABInstallTask().execute(pkgPath);
            } else {
                new InstallTask().execute(pkgPath);
            }
        } else {
            listener.onFailure(resultCode);
        }
    }

    /**
     * Simulates an install without touching the package: 90 one-second steps report progress 0 to
     * 89 with state 3, then 10 ten-second steps store progress 100 with state 5, about 190 seconds
     * in all, after which the listener is told a reboot is needed and the saved package is
     * deleted.
     */
    class TestUiTask extends AsyncTask<String, Void, UpdateParser.ParsedUpdate> {
        @Override
        protected void onPreExecute() {
            RsLog.d(TAG, "onPreExecute");
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALL);
            listener.onStart();
        }

        @Override
        protected UpdateParser.ParsedUpdate doInBackground(String... params) {
            for (int i = 0; i < 100; i++) {
                try {
                    if(i < 90) {
                        RsLog.d(TAG, "install statu : " + 3+ "; install process:" + i);
                        RsUserData.getInstance().setInstallProcess(i > 100 ? 100 : i);
                        RsUserData.getInstance().setInstallState(3);
                        listener.onProgress(i, 3);
                        Thread.sleep(1000);
                    } else {
                        RsLog.d(TAG, "install statu : " + 5+ " install process" + i);
                        RsUserData.getInstance().setInstallProcess(100);
                        RsUserData.getInstance().setInstallState(5);
                        listener.onProgress(i, 5);
                        Thread.sleep(10000);
                    }
                } catch (InterruptedException e) {
                    // An interrupt only cuts the current sleep short; the loop carries on with the
                    // next step.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(UpdateParser.ParsedUpdate result) {
            // Progress is set back to 0 after the listener has been told, so the stored value does
            // not stay at 100.
            listener.onInstallSuccessNeedReboot();
            RsUserData.getInstance().setInstallProcess(0);
            RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
            if(entity != null) {
                String path = entity.getFileSavePath();
                if(!TextUtils.isEmpty(path)) {
                    RsLog.d(TAG, "delete file");
                    RsFileUtil.deleteFile(path);
                }
            }
        }
    }

    /**
     * Runs the non-A/B install on a background thread. Only a nonzero result is handled here; on 0
     * the stage stays INSTALL, which is the stage installResultVerify requires outside A/B mode.
     */
    class InstallTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALL);
            listener.onStart();
        }

        @Override
        protected Integer doInBackground(String... params) {
            return RsFirmwareInstall.getInstance().updateFirmware(RsOtaManager.getInstance().getContext());
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A nonzero code is passed to the listener unchanged, then the saved package is
            // deleted and the stage goes back to IDLE.
            if (result != 0) {
                RsLog.d(TAG, "Failed to perform the installation,install result code: " + result);
                listener.onFailure(result);
                RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
                String path = entity == null ? null : entity.getFileSavePath();
                if(!TextUtils.isEmpty(path)) {
                    RsFileUtil.deleteFile(path);
                }
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            }
        }
    }

    /**
     * Parses the package off the main thread and, if valid, applies it through startUpdateSystem.
     * The context is held weakly only to take a partial wake lock in onPreExecute; each failure
     * branch here releases it, otherwise mUpdateEngineCallback or startUpdateSystem does.
     */
    class ABInstallTask extends AsyncTask<String, Void, UpdateParser.ParsedUpdate> {
        WeakReference<Context> contextRef = null;
        ABInstallTask () {
            contextRef = new WeakReference<Context>(RsOtaManager.getInstance().getContext());
        }
        @Override
        protected void onPreExecute() {
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALL);
            RsWakeLock.acquirePartialWakelock(contextRef.get());
            listener.onStart();
        }

        @Override
        protected UpdateParser.ParsedUpdate doInBackground(String... params) {
            // No path argument or an IOException while parsing yields null, which onPostExecute
            // treats as failure.
            if (params.length > 0) {
                try {
                    return UpdateParser.parse(new File(params[0]));
                } catch (IOException e) {
                    RsLog.e(TAG, e.toString());
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(UpdateParser.ParsedUpdate result) {
            // A null result and an invalid parse are handled alike: report -1, delete the saved
            // package, unbind, release the wake lock and return to IDLE.
            if (result == null) {
                RsLog.d(TAG, "Failed to perform the installation,install result code: " + -1);
                listener.onFailure(-1);
                RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
                if(entity != null) {
                    String path = entity.getFileSavePath();
                    if(!TextUtils.isEmpty(path)) {
                        RsLog.d(TAG, "delete file");
                        RsFileUtil.deleteFile(path);
                    }
                }
                mUpdateEngine.unbind();
                RsWakeLock.releasePartialWakeLock();
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
                return;
            }

            if (!result.isValid()) {
                RsLog.d(TAG, "Failed to perform the installation,install result code: " + -1);
                listener.onFailure(-1);
                RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
                if(entity != null) {
                    String path = entity.getFileSavePath();
                    if(!TextUtils.isEmpty(path)) {
                        RsLog.d(TAG, "delete file");
                        RsFileUtil.deleteFile(path);
                    }
                }
                mUpdateEngine.unbind();
                RsWakeLock.releasePartialWakeLock();
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            } else {
                // Valid package: the wake lock stays held and the stage stays INSTALL until the
                // engine reports completion.
                RsLog.d(TAG, result.toString());
                startUpdateSystem(result);
            }
        }
    }

    /**
     * The checks run in order and the first one to fail decides the code: missing file 13, battery
     * 18, free memory 16, free space 17; 0 only when all pass.
     */
    public int checkInstallEnvironment(String zipPath) {
        File file = new File(zipPath);
        if(!file.exists() || TextUtils.isEmpty(zipPath)) {
            return 13;
        }

        if(!RsResourceManager.getInstance().checkBattery()) {
            return 18;
        }

        if(!RsResourceManager.getInstance().checkFreeMemorySize()) {
            return 16;
        }

        if(!RsResourceManager.getInstance().checkFreeSpace()) {
            return 17;
        }

        return 0;
    }
    /**
     * Reads the payload properties file into one array element per line; an empty file gives an
     * empty array. A missing file is only logged here, so opening it then throws
     * FileNotFoundException, which is caught and makes the method return null, as does any other
     * exception.
     */
    public static String[] getPayloadProperties() {
        try{
            String pathPayloadProperties = "/data/ota_package/payload_properties.txt";
            final File file =  new File(pathPayloadProperties);
            if(file.exists() == false) {
                RsLog.d(TAG, "pathPayloadproperties not exists");
            }

            final InputStreamReader is = new InputStreamReader(new FileInputStream(file));
            final BufferedReader br = new BufferedReader(is);
            String line = null;
            List<String> lines = new ArrayList<>();
            while ((line = br.readLine()) != null) {
                RsLog.i(TAG, "getPayloadProperties line: " + line);
                lines.add(line);
            }
            br.close();
            is.close();
            return lines.toArray(new String[lines.size()]);
        } catch (IOException e) {
            e.printStackTrace();
        }   catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing unless the stage matches the install path in use: INSTALLEND in A/B mode,
     * INSTALL otherwise. When it does run it resets the stage, removes the package, clears
     * counters, tells the listener and starts the report.
     */
    public void installResultVerify() {
        if(RsConfiguration.getInstance().isABMode()) {
            if(RsUiStage.getInstance().getUIStage() != RsUiStage.RS_UI_STAGE_INSTALLEND) {
                return;
            }
        } else {
            if(RsUiStage.getInstance().getUIStage() != RsUiStage.RS_UI_STAGE_INSTALL) {
                return;
            }
        }
        RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
        RsOtaManager.getInstance().deleteUpdatePkg();
        RsUserData.getInstance().setCountPopRemind(0);
        RsUserData.getInstance().setExtClearTime(0);
        // In debug mode checkUpdateResult is skipped and result stays 0, so the install counts as
        // a success.
        int result = 0;
        if(!RsFirmwareVerify.getInstance().isDebugMode()) {
             result = RsFirmwareInstall.getInstance().checkUpdateResult();
        }

        RsLog.d(TAG, "install result verify, install result: " + result);
        // Must come before startInstallReport, because it copies the correlator and task key into
        // RsUserData, where the report reads them.
        setInstallMsg();
        if(result == 0) {
            listener.onInstallSuccess();
        } else {
            listener.onInstallFailue();
        }
        startInstallReport(result);

    }

    /**
     * Sets mode 755 on ROOTDIR, binds the callback and asks UpdateEngine to apply the payload at
     * the parsed URL, offset and size with its property lines. applyPayload only queues the work;
     * progress and the final result come back through mUpdateEngineCallback.
     */
    public void startUpdateSystem(UpdateParser.ParsedUpdate parseUpdate) {
        RsPermissionUtil.chmodDir(755, ROOTDIR);
        RsLog.d(TAG, "Set 755 Path : " + ROOTDIR);
        if(mUpdateEngine == null) {
            mUpdateEngine = new UpdateEngine();
        }
        RsLog.d(TAG, "mUpdateEngine : " + (mUpdateEngine != null));
        mUpdateEngine.bind(mUpdateEngineCallback);
        try{
            mUpdateEngine.applyPayload(
                    parseUpdate.getUrl(),
                    parseUpdate.getOffset(),
                    parseUpdate.getSize(),
                    parseUpdate.getProps()
                    );
        } catch (ServiceSpecificException e) {
            mUpdateEngine.unbind();
            e.printStackTrace();
            RsLog.e(TAG, e.toString());
            RsWakeLock.releasePartialWakeLock();
            // errorCode 1 reaches the listener as success needing reboot. Any other code is a
            // failure: the listener is told, the package dropped and the stage set back to 57.
            if(e.errorCode == 1) {
                listener.onInstallSuccessNeedReboot();
            } else {
                listener.onFailure(-1);
                RsOtaManager.getInstance().deleteUpdatePkg();
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            }
        }
    }

    /**
     * Receives UpdateEngine status on each phase, keeps RsUserData's install state current and
     * maps the per-phase percent onto one overall scale.
     */
    private UpdateEngineCallback mUpdateEngineCallback = new UpdateEngineCallback() {
        @Override
        public void onStatusUpdate(int status, float percent) {
            RsLog.d(TAG, "status " + status);
            RsLog.d(TAG, "update progress: " + percent);

            // The state is only written when it differs from the stored one.
            if(status != RsUserData.getInstance().getInstallState()) {
                RsUserData.getInstance().setInstallState(status);
            }

            // Overall progress: download 40%, verify 30%, finalize 30%
            float progress = 0;
            // Example: VERIFYING at percent 0.5 gives 0.4 + 0.3 × 0.5 = 0.55, stored as 55;
            // DOWNLOADING at 0.5 gives 0.2, stored as 20. UPDATED_NEED_REBOOT and any status not
            // listed leave progress at 0.
            switch (status) {
                case UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT:
                    break;
                case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                    progress = 0.4f * percent;
                    break;
                case UpdateEngine.UpdateStatusConstants.VERIFYING:
                    progress = 0.4f + 0.3f * percent;
                    break;
                case UpdateEngine.UpdateStatusConstants.FINALIZING:
                    progress = 0.7f + 0.3f * percent;
                default:
                    break;
            }
            // The stored value is capped at 100 and cut to an int, while the listener gets the
            // uncapped float.
            RsUserData.getInstance().setInstallProcess((int)(progress*100 > 100?100:progress*100));
            if (listener!= null) {
                listener.onProgress(progress*100, status);
            }
        }

        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            RsLog.d(TAG, "errorcode: " + errorCode);
            RsWakeLock.releasePartialWakeLock();
            mUpdateEngine.unbind();
            if (errorCode == UpdateEngine.ErrorCodeConstants.SUCCESS) {
                RsLog.d(TAG, "UPDATE SUCCESS!");
                if(listener != null) {
                    RsLog.d(TAG, "success listener");
                    listener.onInstallSuccessNeedReboot();
                }
            } else {
                RsLog.d(TAG, "update faild");
                if(listener != null) {
                    RsLog.d(TAG, "faild listener");
                    listener.onFailure(-1);
                    RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
                    if(entity != null) {
                        String path = RsOtaManager.getInstance().getUpdateEntity().getFileSavePath();
                        if(!TextUtils.isEmpty(path)) {
                            RsLog.d(TAG, "delete file");
                            RsFileUtil.deleteFile(RsOtaManager.getInstance().getUpdateEntity().getFileSavePath());
                        }
                    }
                }
                RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
            }
        }
    };

    /**
     * The result and the pending flag are stored before the network check, so an offline device
     * keeps them for retryInstallReport. Mapping: 0 becomes 1600, 1605 and 1606 pass through
     * unchanged, and any other value, for example 1603, becomes 1602.
     */
    public void startInstallReport(int result) {
        RsUserData.getInstance().setNeedReport(true);
        RsUserData.getInstance().setUpdateResult(result);
        if(!RsNetStateHelpers.getInstance().isNetworkAvailable(RsOtaManager.getInstance().getContext())) {
            return;
        }
        int reportCode = 0;
        switch (result) {
            case 0:
                reportCode = 1600;
                break;
            case 1605:
            case 1606:
                reportCode = result;
                break;
            default:
                reportCode = 1602;
                break;
        }
        RsOtaAgent.getInstance().report(RsOtaManager.getInstance().getContext(),
                RsUserData.getInstance().getReportCorrelator(),RsUserData.getInstance().getReportTaskKey(),
                reportCode);
    }

    public void retryInstallReport() {
        RsLog.d(TAG, "retryInstallReport");

        // Sends the stored result through startInstallReport, so it gets the same report code.
        startInstallReport(RsUserData.getInstance().getUpdateResult());
    }

    /**
     * With no update entity nothing is written, so any correlator and task key stored earlier stay
     * in place.
     */
    public void setInstallMsg() {
        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
        if(entity == null) {
            RsLog.d(TAG, "setInstallMsg entity is null");
            return;
        }
        RsUserData.getInstance().setReportCorrelator(entity.getCorrelator());
        RsUserData.getInstance().setReportTaskKey(entity.getKey());
    }

    /**
     * Clears what startInstallReport and setInstallMsg stored, so no report is left pending.
     */
    public void clearInstallMsg() {
        RsLog.d(TAG, "clearInstallMsg");
        RsUserData.getInstance().setNeedReport(false);
        RsUserData.getInstance().setReportCorrelator(null);
        RsUserData.getInstance().setReportTaskKey(null);
        RsUserData.getInstance().setUpdateResult(0);
    }

    /**
     * Registers the listener that clears the stored report data after a successful report; without
     * this call nothing on this path clears it.
     */
    public void create() {
        RsLog.d(TAG, "RsReportManager set callback;");
        RsOtaAgent.getInstance().setReportRequestCallback(new RsReportListener());
    }

    /**
     * A failed report is only logged, leaving the stored data for retryInstallReport; success
     * clears it only while a report is marked as needed.
     */
    class RsReportListener extends RsReportRequestCallback {
        @Override
        public void onFailure(int errorCode) {
            RsLog.d(TAG, "RsReportListener onFailure : " + errorCode);
        }

        @Override
        public void onSuccess() {
            RsLog.d(TAG, "RsReportListener onSuccess :" + RsUserData.getInstance().getNeedReport());
            if(RsUserData.getInstance().getNeedReport()) {
                clearInstallMsg();
            }
        }
    }
}
