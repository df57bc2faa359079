/*
 * Starts a firmware update by handing a package path to Android recovery. It either writes an
 * --update_package line to the recovery command file and reboots into recovery, or it calls
 * RecoverySystem.installPackage; RsConfiguration.installModeCommand picks the way.
 * localUpdateFirmware and updateFirmware can first check the package SHA-1 through
 * RsFirmwareVerify and return 20 on mismatch. Before the install, the path is rewritten to how
 * recovery sees the same storage, either by replacing a known storage root or by building it from
 * the configured recovery directory and the update entity's key. checkUpdateResult runs after the
 * reboot and compares the running firmware version with the target one.
 */
package com.quatelix.ota.util;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.text.TextUtils;

import com.quatelix.ota.custmor.base.RsFirmwareVerify;
import com.quatelix.ota.main.RsConfiguration;
import com.quatelix.ota.main.RsDeviceInfo;
import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaManager;
import com.quatelix.ota.main.RsUiStage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class RsFirmwareInstall {
    private static final String TAG = "RsFirmwareInstall";
    /**
     * Created lazily on the first getInstance call; the class keeps no other instance state.
     */
    private static RsFirmwareInstall INSTANCE = null;
    public static final String ROOTDIR = "/data/ota_package/update/";
    /**
     * Path of the recovery command file. writeCommand replaces it whole on each call, and
     * forceUpdate changes its mode first.
     */
    private static final String FUMO_PKG_PATH_IN_COMMAND = "/cache/recovery/command";
    private static final String FUMO_PKG_PATH_IN_RECOVERY = "/cache/recovery";

    public static RsFirmwareInstall getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RsFirmwareInstall();
        }
        return INSTANCE;
    }

    /**
     * Returns -1 when either path is empty. The storage root in dstPartitionPath is swapped for
     * the path recovery uses; for example, with internal root /storage/emulated/0 and recovery
     * path /sdcard, /storage/emulated/0/ota/u.zip becomes /sdcard/ota/u.zip. A root matching
     * neither configured path leaves updatePath unchanged.
     */
    public int localInstallUpdatePackage(String dstPartitionPath, String updatePath, Context context) {
        int result = -1;
        if (TextUtils.isEmpty(dstPartitionPath) || TextUtils.isEmpty(updatePath)) {
            return result;
        }

        // Map the sdcard root path to the path seen by recovery
        if (dstPartitionPath.equals(RsConfiguration.getInstance().getSdcardInternalRootPath())) {
            // String.replace swaps every occurrence of the root, not only the leading one.
            updatePath = updatePath.replace(dstPartitionPath,RsConfiguration.getInstance().getSdcardRecoveryPath());
            RsLog.d(TAG, "Internal replace path: " + dstPartitionPath + " replace by : "
                    + RsConfiguration.getInstance().getSdcardRecoveryPath());
        } else if (dstPartitionPath.equals(RsConfiguration.getInstance().getSdcardExternalRootPath())) {
            updatePath = updatePath.replace(dstPartitionPath,RsConfiguration.getInstance().getSdcardRecoveryExternalPath());
            RsLog.d(TAG, "External replace path: " + dstPartitionPath + " replace by : " +
                    RsConfiguration.getInstance().getSdcardRecoveryExternalPath());
        }

        RsLog.i(TAG, "local install updatePackage path: " + updatePath);
        // In command mode a failed write leaves result at -1 and skips the reboot.
        if (RsConfiguration.getInstance().installModeCommand()) {
            if(writeCommand("--update_package=" + updatePath)) {
                RsLog.d(TAG, "recovery system install package");
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // A successful reboot does not return, so result = 0 is reached only if the call
                // comes back.
                pm.reboot("recovery");
                result = 0;
            }
        } else {
            result = frameworkInstallFirmware(context, updatePath);
        }
        return result;
    }

    /**
     * Returns -1 without calling recovery when the path is empty or names no existing file. A
     * return of 0 means installPackage returned without an IOException.
     */
    public int frameworkInstallFirmware(Context context, String path) {
        RsLog.d(TAG, "frameworkInstallFirmware(),path: " + path);
        int ret = -1;
        if (TextUtils.isEmpty(path)) {
            RsLog.d(TAG, "path is null");
            return ret;
        }
        File packageFile = new File(path);
        if (!packageFile.exists()) {
            RsLog.d(TAG, "path not exists");
            return ret;
        }
        try {
            RecoverySystem.installPackage(context, packageFile);
            // The UI stage moves to install only after installPackage has returned normally.
            RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_INSTALL);
            ret = 0;
        } catch (IOException e) {
            RsLog.e(TAG, "install  failure");
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The SHA-1 check runs only when it is enabled in configuration; a failure returns 20 and
     * nothing is installed.
     */
    public int localUpdateFirmware(String dstPartitionPath, String filePath, Context context) {
        int ret = 0;

        if (RsConfiguration.getInstance().isVerifyPackageSha1()) {
            if (!RsFirmwareVerify.getInstance().verifyPackageSha1(filePath)) {
                ret = 20;
                RsLog.e(TAG, "verify package sha1 failed!");
            }
        }

        if (0 != ret) {
            return ret;
        }

        return localInstallUpdatePackage(dstPartitionPath, filePath, context);
    }

    /**
     * For every partition except "data", when that partition's recovery directory is configured
     * and an update entity exists, path is replaced by that directory plus the entity key and
     * ".zip". For example, sdcard recovery path /sdcard and key abc give /sdcard/abc.zip. Any
     * partition name other than "sdcard" uses the other recovery path. In all remaining cases path
     * is used as given.
     */
    private int installUpdatePackage(String path, Context context) {
        int result = -1;
        String partition = RsConfiguration.getInstance().getStoragePartition();
        if (!"data".equals(partition)) {
            boolean isEmpty;
            if ("sdcard".equals(partition)) {
                isEmpty = TextUtils.isEmpty(RsConfiguration.getInstance().getSdcardRecoveryPath());
            } else {
                isEmpty = TextUtils.isEmpty(RsConfiguration.getInstance().getOtherRecoveryPath());
            }
            if (!isEmpty) {
                RsFwUpdatePackage updateInfo = RsOtaManager.getInstance().getUpdateEntity();
                if (updateInfo != null) {
                    StringBuffer realPath = new StringBuffer();
                    if ("sdcard".equals(partition)) {
                        realPath.append(RsConfiguration.getInstance().getSdcardRecoveryPath());
                    } else {
                        realPath.append(RsConfiguration.getInstance().getOtherRecoveryPath());
                    }
                    // A separator is added only when missing, so /sdcard and /sdcard/ both yield
                    // /sdcard/abc.zip.
                    if (!realPath.toString().endsWith("/"))
                        realPath.append("/");
                    realPath.append(updateInfo.getKey()).append(".zip");
                    path = realPath.toString();
                }
            }
        }

        if (RsConfiguration.getInstance().installModeCommand()) {
            if(writeCommand("--update_package=" + path)) {
                RsLog.d(TAG, "recovery system install package");
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                pm.reboot("recovery");
                result = 0;
            }
        } else {
            result = frameworkInstallFirmware(context, path);
        }
        return result;
    }

    /**
     * Resolves the path exactly as installUpdatePackage does, but it is public, skips any SHA-1
     * check, and calls RsPermissionUtil.chmod on the command file before installing.
     */
    public int forceUpdate(String path, Context context) {
        int result = -1;
        String partition = RsConfiguration.getInstance().getStoragePartition();
        if (!"data".equals(partition)) {
            boolean isEmpty;
            if ("sdcard".equals(partition)) {
                isEmpty = TextUtils.isEmpty(RsConfiguration.getInstance().getSdcardRecoveryPath());
            } else {
                isEmpty = TextUtils.isEmpty(RsConfiguration.getInstance().getOtherRecoveryPath());
            }
            if (!isEmpty) {
                RsFwUpdatePackage updateInfo = RsOtaManager.getInstance().getUpdateEntity();
                if (updateInfo != null) {
                    StringBuffer realPath = new StringBuffer();
                    if ("sdcard".equals(partition)) {
                        realPath.append(RsConfiguration.getInstance().getSdcardRecoveryPath());
                    } else {
                        realPath.append(RsConfiguration.getInstance().getOtherRecoveryPath());
                    }
                    if (!realPath.toString().endsWith("/"))
                        realPath.append("/");
                    realPath.append(updateInfo.getKey()).append(".zip");
                    path = realPath.toString();
                }
            }
        }

        // Runs in both install modes, even when the command file will not be written.
        RsPermissionUtil.chmod(666, FUMO_PKG_PATH_IN_COMMAND);
        if (RsConfiguration.getInstance().installModeCommand()) {
            if(writeCommand("--update_package=" + path)) {
                RsLog.d(TAG, "recovery system install package");
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                pm.reboot("recovery");
                result = 0;
            }
        } else {
            result = frameworkInstallFirmware(context, path);
        }
        return result;
    }

    /**
     * Needs an update entity, since its version is read without a null check. Returns 0 when the
     * running version equals the target, or equals it once the build time is appended with "_" or
     * "-"; for example, version V1.2 with build time b7 matches target V1.2_b7 or V1.2-b7. Empty
     * versions or no match give -1.
     */
    public int checkUpdateResult() {
        String targetVersion = RsOtaManager.getInstance().getUpdateEntity().getVersion();
        String presentVersion = StringUtils.encodeString(RsDeviceInfo.getFirmwareVersion());
        RsOtaManager.getInstance().getUpdateEntity().getFileSavePath();
        String buildtime = StringUtils.encodeString(RsDeviceInfo.getBuildTime());
        RsLog.d(TAG, "target Version:" + targetVersion + ",present Version:" + presentVersion + ",buildtime:" + buildtime);
        int ret = -1;
        if (TextUtils.isEmpty(presentVersion) || TextUtils.isEmpty(targetVersion)) {
            RsLog.i(TAG, "check update result failed as version is null!");
        } else if (presentVersion.equals(targetVersion)) {
            ret = 0;
        } else if (presentVersion.equals(targetVersion)) {
            ret = 0;
        } else {
            String newPresentVersion = presentVersion + "_" + buildtime;
            if (newPresentVersion.equals(targetVersion)) {
                ret = 0;
            } else {
                newPresentVersion = presentVersion + "-" + buildtime;
                RsLog.d(TAG, "else presentVersion : " + newPresentVersion);
                if (newPresentVersion.equals(targetVersion)) {
                    ret = 0;
                }
            }
        }
        return ret;
    }

    /**
     * Installs the file saved for the current update entity, which must exist;
     * installUpdatePackage may still remap its path. Returns 20 on a SHA-1 mismatch when checking
     * is enabled.
     */
    public int updateFirmware(Context context) {
        int ret = 0;
        String file = RsOtaManager.getInstance().getUpdateEntity().getFileSavePath();

        if (RsConfiguration.getInstance().isVerifyPackageSha1()) {
            if (!RsFirmwareVerify.getInstance().verifyPackageSha1(file)) {
                ret = 20;
                RsLog.e(TAG, "verify package sha1 failed!");
            }
        }

        if (0 != ret) {
            return ret;
        }

        return installUpdatePackage(file, context);
    }

    /**
     * Returns false for a null argument or when creating or writing the file throws. An existing
     * command file is deleted first; if none exists, the recovery directory is created when
     * absent. After writing, the file is read back only so its content can be logged.
     */
    private boolean writeCommand(String updatepath) {
        if (updatepath == null) {
            RsLog.e(TAG, "write command file failed update path = NULL");
            return false;
        }
        RsLog.d(TAG, "write command file path = " + FUMO_PKG_PATH_IN_COMMAND);
        boolean result = true;
        try {
            File file = new File(FUMO_PKG_PATH_IN_COMMAND);
            if (!file.exists()) {
                File recoverydir = new File(FUMO_PKG_PATH_IN_RECOVERY);
                // mkdir makes only the last level, so its parent must already exist; a failure
                // here shows up as an exception from the FileWriter below.
                if (!recoverydir.exists())
                    recoverydir.mkdir();
            } else {
                file.delete();
            }
            FileWriter command = new FileWriter(FUMO_PKG_PATH_IN_COMMAND);
            try {
                command.write(updatepath);
            } finally {
                // Closed in finally so the writer is released even when write throws; that
                // exception still reaches the outer catch and returns false.
                command.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            RsLog.e(TAG, "write command file failed");
            return false;
        }

        // read the command file back and log its content
        long fileSize = getFileSize(FUMO_PKG_PATH_IN_COMMAND);
        // A read-back error also returns false even though the write itself succeeded; an empty or
        // missing file skips the read and keeps true.
        if (fileSize > 0) {
            FileInputStream fin;
            try {
                fin = new FileInputStream(FUMO_PKG_PATH_IN_COMMAND);
                // A single read fills a buffer sized from the file length, and the bytes are
                // decoded with the platform default charset only for the log.
                byte[] read = new byte[(int) fileSize];
                fin.read(read);
                fin.close();
                RsLog.e(TAG, "from " + FUMO_PKG_PATH_IN_COMMAND + " read data：" + new String(read));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = false;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }

    /**
     * Returns 0 for a missing path or a directory, which makes writeCommand skip the read-back.
     */
    private static long getFileSize(String path) {
        File f = new File(path);
        if (!f.exists() || !f.isFile()) {
            return 0;
        }

        return f.length();
    }

}
