/*
 * Decides whether the device has enough battery, free memory and storage to download and install
 * an update package, and picks the directory the package is saved to. The space checks read the
 * package size and the already written file from the update entity held by the OTA manager. They
 * compare those sizes in whole megabytes with the free space StatFs reports. getAutoUPDownloadPath
 * records the storage it picked in preferences under the "type" key, while getUPStoragePath
 * chooses from the configured storage partition. The context is read once from the OTA manager
 * when the class is initialized, so that manager must already hold a context by then.
 */
package com.quatelix.ota.custmor.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.StatFs;
import android.text.TextUtils;

import com.quatelix.ota.main.RsConfiguration;
import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaManager;
import com.quatelix.ota.util.PreferencesUtils;
import com.quatelix.ota.util.RsLog;

import java.io.File;

public class RsResourceManager {
	private static final String TAG = "RsResourceManager";
	/**
	 * Created on the first getInstance call; the class has no instance fields, so every method
	 * works on the static fields.
	 */
	private static RsResourceManager INSTANCE = null;
	private static Context mContext = RsOtaManager.getInstance().getContext();
	public static final String Storage_Sdcard0_Recovery_Path = "/data/media/0";
	public static final String StorageTypeKey = "type";
	public static final String StorageType_Data = "data";
	public static final String StorageType_Sdcard0 = "sdcard0";
	public static final String StorageType_Cache = "cache";
	/**
	 * Mutable: getAutoUPDownloadPath overwrites it from the configuration when a sdcard path is
	 * configured, and the new value stays for later calls.
	 */
	public static String Storage_Sdcard0_Path = "/mnt/sdcard";
	/**
	 * Margin in MB that checkFreeSpace requires on top of the part of the package still to be
	 * downloaded.
	 */
	public static final int LOW_SPACE_VALUE = 10; // 本地可用下载空间
	public static final int LOW_MEMORY_SPACE_VALUE = 10; // 最小可用内存(MB)
	/**
	 * Compared with the raw "level" extra of the battery broadcast.
	 */
	public static final int LOW_BATTERY_LEVEL = 30; // 电池最小电量

	public static RsResourceManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RsResourceManager();
		}
		return INSTANCE;
	}

	/**
	 * 检测电池电量
	 * @return true:电池电量合适,false 电池电量不足
	 */
	public boolean checkBattery() {
		// With battery detection switched off in the configuration, the level is never read and
		// the check passes.
		if(!RsConfiguration.getInstance().isBatteryDetect()) return true;
		
		return getBatteryLevel(mContext) >= LOW_BATTERY_LEVEL ? true : false;
	}

	/**
	 * 获取系统升级包存储的路径
	 * @return
	 */
	public String getAutoUPDownloadPath() {
		try {
			String dataPath = mContext.getFilesDir().getAbsolutePath();
            //如果配置中存在sdcard路径,优先使用配置中的路径
            //为空的情况下,使用默认路径/mnt/sdcard
            if (!TextUtils.isEmpty(RsConfiguration.getInstance().getSdcardPath())) {
                // A path from the system property wins over the configured one unless the property
                // read gave UNKOWN; with no configured sdcard path the field keeps its previous
                // value.
                if (!RsConfiguration.UNKOWN.equals(RsConfiguration.getInstance().getSdcard0PathWithSystemProp())){
                    Storage_Sdcard0_Path = RsConfiguration.getInstance().getSdcard0PathWithSystemProp();
                }else{
                    Storage_Sdcard0_Path = RsConfiguration.getInstance().getSdcardPath();
                }
            }
			// The app's private files directory is tried first and the sdcard path only when it
			// lacks room; the chosen storage type is written to preferences before returning.
			if(checkFreeSpace(dataPath)){
				RsLog.d(TAG,"is save to data");
				PreferencesUtils.putString(mContext, StorageTypeKey, StorageType_Data);
				return dataPath;
			} else if (checkFreeSpace(Storage_Sdcard0_Path)) {
				RsLog.d(TAG,"is save to sdcard0");
				PreferencesUtils.putString(mContext, StorageTypeKey, StorageType_Sdcard0);
				return Storage_Sdcard0_Path;
			}
			// When neither location has room, the sdcard path is still returned but no storage
			// type is recorded; an exception yields an empty string instead.
			RsLog.e(TAG, "storage space is not enough");
			return Storage_Sdcard0_Path;
		} catch (Exception e) {
			RsLog.e(TAG, e.getMessage());
			return "";
		}
	}

	/**
	 * 获取系统升级包存储的路径
	 * @return
	 */
	public String getUPStoragePath() {
		String storage = RsConfiguration.getInstance().getStoragePartition();

        // Only the partitions "other" and "sdcard" redirect the package, and only if that
        // filesystem reports a nonzero size and the directory exists; anything else falls through
        // to the files directory.
        if ("other".equals(storage)&& isSDcardAvailable(storage)) {
            RsLog.d(TAG, "get up storage path is other.");
            String sdPath = RsConfiguration.getInstance().getOtherPath();
            File sdFile = new File(sdPath);
            if (sdFile.exists()) {
                return sdPath;
            }
        }
        if ("sdcard".equals(storage)&& isSDcardAvailable(storage)) {
            RsLog.d(TAG, "get up storage path is sdcard.");
            String sdPath = RsConfiguration.getInstance().getSdcardPath();
            File sdFile = new File(sdPath);
            if (sdFile.exists()) {
                return sdPath;
            }
        }


		String dataPath = mContext.getFilesDir().getAbsolutePath();
		File dataFile = new File(dataPath);
		if (!dataFile.exists()) {
			// If the files directory cannot be created, its parent directory is returned instead.
			if(!dataFile.mkdirs()){
				RsLog.w(TAG, "mkdir files failed");
				return mContext.getFilesDir().getParent();
			}
		}
		return dataPath;
	}

	/**
	 * 检查升级包存本地是否够
	 * @return
	 */
	public boolean checkFreeSpace () {
		long fileTotalSize = 0;
		long fileCurrentSize = 0;
		long freeSpace = getFreeSpace();

		RsFwUpdatePackage updateInfo = RsOtaManager.getInstance().getUpdateEntity();
		if (updateInfo != null) {
			// Integer division truncates to whole MB: for a 500 MB package with 200 MB written,
			// more than 500 + 10 - 200 = 310 MB must be free. Without an update entity only the 10
			// MB margin is required.
			fileTotalSize = updateInfo.getSize() / 1024 / 1024; // 大小转换成MB
			String filePath = updateInfo.getFileSavePath();
			fileCurrentSize = getFileLength(filePath);
		}
		// 现在默认LOW_SPACE_VALUE值为10M

		// 计算最终剩余空间
		// 剩余空间 > (总大小 - 已下载大小 + 10M) 时，本地存储才够

		return freeSpace > (fileTotalSize + LOW_SPACE_VALUE - fileCurrentSize);
	}
	
	/**
	 * 检查升级包存本地是否够
	 * @return
	 */
	public boolean checkFreeSpace (String path) {
		long fileTotalSize = 0;
		long fileCurrentSize = 0;
		// Same arithmetic as the no-argument version, but measured on the given path instead of
		// the directory getUPStoragePath picks.
		long freeSpace = getFreeSpace(path);
		
		RsFwUpdatePackage updateInfo = RsOtaManager.getInstance().getUpdateEntity();
		if (updateInfo != null) {
			fileTotalSize = updateInfo.getSize() / 1024 / 1024; // 大小转换成MB
			String filePath = updateInfo.getFileSavePath();
			fileCurrentSize = getFileLength(filePath);
		}
		// 现在默认LOW_SPACE_VALUE值为10M
		
		// 计算最终剩余空间
		// 剩余空间 > (总大小 - 已下载大小 + 10M) 时，本地存储才够
		
		return freeSpace > (fileTotalSize + LOW_SPACE_VALUE - fileCurrentSize);
	}
	
	// 计算指定存储路径的剩余可用存储空间
	private long getFreeSpace() {
		String path = getUPStoragePath();
		if (path == null) {
			RsLog.d(TAG, "get up storage path is null");
			return 0;
		}
		StatFs statFs = new StatFs(path);
		
		// 计算剩余值
		long blockSize = statFs.getBlockSize();
		// Blocks and block size are each divided by 1024 before multiplying, giving MB: 2,097,152
		// free blocks of 4096 bytes give 2048 * 4 = 8192 MB.
		long availableSpace = statFs.getAvailableBlocks() / 1024 * (blockSize / 1024);
		
		return availableSpace;
	}
	
	// 计算指定存储路径的剩余可用存储空间
	private long getFreeSpace(String path) {
		if (path == null) {
			RsLog.d(TAG, "get up storage path is null");
			return 0;
		}
		StatFs statFs = new StatFs(path);
		
		// 计算剩余值
		long blockSize = statFs.getBlockSize();
		long availableSpace = statFs.getAvailableBlocks() / 1024 * (blockSize / 1024);
		
		RsLog.d(TAG, path + " is free " + availableSpace + "MB");
		
		return availableSpace;
	}

	// 计算文件长度， 单位转换为MB
	private long getFileLength(String filePath) {
		// Null, empty or missing paths count as nothing downloaded, so the full package size is
		// required.
		if (filePath == null || filePath.length() == 0) {
			return 0;
		}

		File f = new File(filePath);
		if (f.exists()) {
			return f.length() / 1024 / 1024;
		} else {
			return 0;
		}
	}

	// 获取电池电量
	private int getBatteryLevel(Context context){
		// A null receiver only returns the last sticky battery broadcast without registering
		// anything; a missing "level" extra reads as -1.
		Intent batteryInfoIntent = context.registerReceiver (null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		int level = batteryInfoIntent.getIntExtra("level", -1);
		RsLog.d (TAG, "battery info level: " + level);
		return level;
	}

	/**
	 * 检查统计安装是否满足条件
	 * 当前默认是10M
	 * @return
	 */
	public boolean checkFreeMemorySize() {
		ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// availMem is in bytes; truncated to whole MB it must exceed 10, so exactly 10 MB fails.
		return mi.availMem / 1024 / 1024 > LOW_MEMORY_SPACE_VALUE ? true : false;
  }

	/**
	 * 检测SDcard是否存在。
	 * @param storage
         * @return
         */
	public boolean isSDcardAvailable (String storage) {
        String path;
		if ("sdcard".equals(storage)){
            path = RsConfiguration.getInstance().getSdcardPath();
        }else{
            path = RsConfiguration.getInstance().getOtherPath();
        }
        long exSdSize = 0;
        StatFs stat = null;
        try {
            //StatFs类获取文件系统信息
            stat = new StatFs(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != stat) {
            //getBlockCount获得文件系统总块数
            //getBlockSize文件系统中每块的字节数
            exSdSize = ((long) stat.getBlockCount()) * stat.getBlockSize();
        }
        return 0 != exSdSize ? true : false;
    }

}
