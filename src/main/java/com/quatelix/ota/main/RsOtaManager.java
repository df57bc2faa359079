/*
 * Serves as the app-facing entry point of the OTA client. initAll saves a shared Context,
 * initializes configuration and the package database, and installs a default update strategy. It
 * then registers a network and download-timeout receiver and a timed-install receiver, and starts
 * automatic updating when the stored auto cycle is non-zero. The setters forward callbacks to
 * RsOtaAgent, RsDeviceInfo and RsInstallManger. The current update package is cached in a static
 * field and loaded lazily from RsFwUpdatePackageDB. initAll has to run first, because checkUpdate,
 * forceUpdate, getVersionName and RsOtaReceiver all use mContext, which is null until then.
 */
package com.quatelix.ota.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.quatelix.ota.callback.IConfigCallback;
import com.quatelix.ota.callback.IDeviceInfoCallback;
import com.quatelix.ota.callback.InstallListener;
import com.quatelix.ota.callback.RsCheckRequestCallback;
import com.quatelix.ota.callback.RsConfigListener;
import com.quatelix.ota.callback.RsDownloadRequestCallback;
import com.quatelix.ota.custmor.base.RsConstants;
import com.quatelix.ota.custmor.base.RsInstallAlarmReceiver;
import com.quatelix.ota.custmor.base.RsTimeInstall;
import com.quatelix.ota.db.RsFwUpdatePackageDB;
import com.quatelix.ota.util.RsFirmwareInstall;
import com.quatelix.ota.util.RsLog;

import java.io.File;

public class RsOtaManager {
    private final String TAG = "RsOtaManager";
    /**
     * mContext and mEntity are static, so every RsOtaManager shares them, including instances
     * created through the public constructor instead of getInstance.
     */
    private static Context mContext;
    private static RsFwUpdatePackage mEntity;


    private BroadcastReceiver netBroadcastReceiver;

    private BroadcastReceiver installBroadcastReceiver;

    public static boolean isTryDownload = false;

    private static RsOtaManager INSTANCE = null;


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static RsOtaManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsOtaManager();
        }
        return INSTANCE;
    }

    public RsOtaManager() {

    }


    public void initAll(Context context) {
        mContext = context;

        // Configuration and the database are initialized before the receivers are registered, so
        // broadcasts handled afterwards can already read the package through getUpdateEntity.
        RsConfiguration.getInstance().init(mContext);
        RsFwUpdatePackageDB.init(mContext);
        // Sets a default RsConfigListener strategy; setUpdateStrategy goes to the same agent
        // setter, so callers can supply their own strategy after initAll.
        RsOtaAgent.getInstance().setUpdateStrategy(new RsConfigListener());

        //监听网络状态
        RsLog.d(TAG, "start listen broadcast.");
        netBroadcastReceiver = new RsOtaReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // This string is the value of ConnectivityManager.CONNECTIVITY_ACTION, the only action
        // RsOtaReceiver acts on; the download-timeout action reaches the same receiver.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");  //注册广播接收的信息
        intentFilter.addAction(RsConstants.ACTION_DOWNLOAD_OVERTIME);  //注册下载超时监听
        mContext.registerReceiver(netBroadcastReceiver, intentFilter);//注册
        //监听定时安装
        installBroadcastReceiver = new RsInstallAlarmReceiver();
        IntentFilter brIntent = new IntentFilter();
        brIntent.addAction(RsTimeInstall.INSTALL_ALARM);
        brIntent.addAction(RsConstants.INSTALL_POPREMIND);
        brIntent.addAction(RsInstallAlarmReceiver.TEST_EXT_BROADCAST);
        mContext.registerReceiver(installBroadcastReceiver, brIntent);
        // An auto cycle of 0 skips automatic updating at startup; any other value starts it here.
        int auto_cycle = RsUserData.getInstance().getAutoCycle();
        if (auto_cycle != 0) {
            RsOtaAgent.getInstance().autoUpdate(mContext);
        }
    }

    /**
     * 设置设备信息
     */
    public void setDeviceInfo(IDeviceInfoCallback callback) {
        RsDeviceInfo.setDeviceHook(callback);
    }

    public void setUpdateStrategy(IConfigCallback config) {
        RsOtaAgent.getInstance().setUpdateStrategy(config);
    }


    public void setCheckListener(RsCheckRequestCallback callback) {
        RsOtaAgent.getInstance().setCheckListener(callback);
    }

    public void setDownloadRequestCallback(RsDownloadRequestCallback callback) {
        RsOtaAgent.getInstance().setDownloadRequestCallback(callback);
    }

    public void setInstallCallback(InstallListener listener) {
        RsInstallManger.getInstance().setInstallListener(listener);
    }


    /**
     * 更新实体类，内存和数据库都进行同步更新
     */
    public void updateEntity(RsFwUpdatePackage entity) {
        // The memory cache is set first and then the record is written to the database; a null
        // entity leaves the cache unchanged but is still passed to add.
        setUpdateEntity(entity);
        RsFwUpdatePackageDB.getInstance().add(entity);
    }


    /**
     * 更新实体类，在内存中更新
     */
    public void setUpdateEntity(RsFwUpdatePackage entity) {
        // Null is ignored, so resetStateToIDlE is the only shown path that clears the cache.
        if (null != entity) {
            mEntity = entity;
        }
    }

    /**
     * 获取实体类，内存中有值就从内存中拿，没有从数据库中拿
     *
     * @return RsFwUpdatePackage
     */
    public RsFwUpdatePackage getUpdateEntity() {
        // The database is read only when the cache is empty; a null result is stored as is, so the
        // next call reads the database again.
        if (null == mEntity) {
            RsLog.d(TAG, "mEntity is null,get db....");
            mEntity = RsFwUpdatePackageDB.getInstance().getUpdateEntity();
        }
        return mEntity;
    }


    /**
     * Starts a check at once through the agent's forceUpdate, using the Context saved by initAll.
     */
    public void checkUpdate() {
        RsOtaAgent.getInstance().forceUpdate(mContext);
        RsLog.d(TAG, "first check");
    }


    /**
     * 强制更新时安装已下载的升级包
     */
    public void forceUpdate() {
        // Installation runs only when all three flags agree: local force mode, an entity force
        // flag of 1 and a remind type of 1. For example, a force flag of 0 is logged and the
        // method does nothing more.
        boolean isForceLocal = RsConfiguration.getInstance().isForceUpdate();
        if (isForceLocal) {
            RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
            if (null == entity) {
                RsLog.d(TAG, "entity is null");
                return;
            }
            int isForceUpdate = entity.getForceUpdate();
            RsLog.d(TAG, "isForceUpdate: " + isForceUpdate);
            //强制下载、强制安装，重新走一遍安装流程
            if (isForceUpdate == 1) {
                if (entity.getRemindType() == 1) {
                    //检测电量、空间
                    int code = RsInstallManger.getInstance().checkInstallEnvironment(entity.getFileSavePath());
                    //错误码不为0时记录日志
                    if (0 != code) {
                        RsLog.d(TAG, "Check env error code : " + code);
                    }
                    // In A/B mode the path goes to RsInstallManger.startInstall; otherwise
                    // RsFirmwareInstall.forceUpdate receives the path and the saved Context.
                    if (RsConfiguration.getInstance().isABMode()) {
                        RsInstallManger.getInstance().startInstall(entity.getFileSavePath());
                    } else {
                        RsFirmwareInstall.getInstance().forceUpdate(entity.getFileSavePath(), mContext);
                    }
                }
            }
        }
    }


    /**
     * 从数据库中获取下载实体类，对比此实体类和内存中的实体类状态是否一致，不一致更新数据库
     */
    public void updateDownloadEntity() {
        // Compares only the state field. When the states differ, the cached entity overwrites the
        // database record. Nothing happens when the database has no entity or the cache is empty.
        RsFwUpdatePackage dbEntity = RsFwUpdatePackageDB.getInstance().getUpdateEntity();
        if (null == dbEntity) {
            RsLog.d(TAG, "updateDownloadEntity(): entity is null");
            return;
        }
        if ((null != mEntity) && (mEntity.getState() != dbEntity.getState())) {
            RsLog.d(TAG, "update mEntity state: " + mEntity.getState());
            RsFwUpdatePackageDB.getInstance().add(mEntity);
        }
    }


    /**
     * 判断数据库中是否有下载包，有就删除
     */
    public void deleteUpdatePkg() {
        // Only the package file is removed and the database record is kept. A null path or a
        // missing file does nothing, and the result of delete is ignored.
        RsFwUpdatePackage dbEntity = RsFwUpdatePackageDB.getInstance().getUpdateEntity();
        if (dbEntity != null) {
            String localPath = dbEntity.getFileSavePath();
            if (null != localPath) {
                File pkg = new File(localPath);
                if (pkg.exists()) {
                    pkg.delete();
                }
            }
        }
    }

    /**
     * 取消下载，删除升级包并清空数据库
     */
    public void resetStateToIDlE() {
        RsLog.d(TAG, "resetStateToIDlE");
        // Download is cancelled before the file is deleted, and the file is deleted before the
        // database is cleared, because deleteUpdatePkg reads the path from the database. The
        // cached mEntity is cleared with it, so getUpdateEntity no longer returns the old package.
        RsOtaAgent.getInstance().cancelDownload(mContext);
        RsOtaManager.getInstance().deleteUpdatePkg();
        RsFwUpdatePackageDB.getInstance().clear();
        mEntity = null;

        // Resets the pop-up reminder counter to 0 along with the package state.
        RsUserData.getInstance().setCountPopRemind(0);
        //取消定时安装的闹钟
        RsTimeInstall.getInstance().cancelAlarm();
    }


    public void resumeInstall() {
        // May load the entity from the database if the cache is empty.
        RsFwUpdatePackage entity = RsOtaManager.getInstance().getUpdateEntity();
        RsLog.d(TAG, "resumeInstall");
        String savePath = null;
        if (null != entity) {
            savePath = entity.getFileSavePath();
        }
        RsLog.d(TAG, "entity.getFileSavePath() : " + TextUtils.isEmpty(savePath) + " ;entity : " + entity);
        // When there is no entity, or its path is null or empty, no install starts;
        // deleteUpdatePkg is called and a failure is logged instead.
        if (!TextUtils.isEmpty(savePath)) {
            RsInstallManger.getInstance().startInstall(entity.getFileSavePath());
        } else {
            //升级包路径为空，删除升级包
            RsOtaManager.getInstance().deleteUpdatePkg();
            RsLog.d(TAG, "install failed, error code: 13");
        }
    }

    /**
     * 获取当前应用版本
     */
    public String getVersionName() {
        // Returns this app's own versionName, or null if the package lookup throws
        // NameNotFoundException.
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packInfo;
        String versionName = null;
        try {
            packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Returns the Context saved by initAll, or null before that call; RsOtaReceiver uses it
     * instead of the Context passed to onReceive.
     */
    public Context getContext() {
        return mContext;
    }
}
