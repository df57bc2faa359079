/*
 * Loads the key/value settings from the assets file config.xml and exposes them as typed getters.
 * getInstance hands out one shared instance, and init must run with a non-null Context before any
 * getter returns configured data. Every value goes through read, which yields an empty string when
 * nothing is loaded or the key is absent. Boolean getters therefore read a missing key as false,
 * while the integer and long getters throw NumberFormatException on it. Two getters read system
 * properties instead of the file.
 */
package com.quatelix.ota.main;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.util.RsSystemProperties;
import com.quatelix.ota.util.RsXmlUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RsConfiguration {

	private final String TAG = "RsConfiguration";
	/**
	 * Passed as the default value to the system property getters.
	 */
	public static final String UNKOWN = "UNKOWN";
	private static RsConfiguration INSTANCE = null;

	private final String ASSETS_CONFIG_FILE = "config.xml";
	private Context mContext;

	/**
	 * Null until parseAssets succeeds; read handles a null map the same way as a missing key.
	 */
	private HashMap<String, String> mMap = null;

	private static final String KEY_URL_CHECK_SERVICE = "ota_serverl_url";
	private static final String KEY_URL_REPORT_URL = "ota_report_url";

	private static final String TEST_URL_CHECK_SERVICE = "test_ota_serverl_url";
	private static final String TEST_URL_REPORT_URL = "test_ota_report_url";

	private static final String HTTPS_URL_CHECK_SERVICE = "ota_serverl_https_url";
	private static final String HTTPS_URL_REPORT_URL = "ota_report_https_url";

	private static final String TEST_HTTPS_URL_CHECK_SERVICE = "test_ota_serverl_https_url";
	private static final String TEST_HTTPS_URL_REPORT_URL = "test_ota_report_https_url";


	private static final String KEY_AUTO_CYCLE_OPTIONS = "auto_check_cycle_options";
	private static final String KEY_AUTO_CYCLE_SELECTED = "auto_check_cycle_selected";
	private static final String KEY_AUTO_DOWNLOAD = "auto_download";
	private static final String KEY_CUSTOM_VERSION_VAR = "property_firmware_version";
	private static final String KEY_CUSTOM_MODEL_VAR = "property_model";
	private static final String KEY_CUSTOM_BRAND_VAR = "property_brand";

	private static final String KEY_SDCARD_SET_PATH = "sdcard_app_mount_path";
	private static final String KEY_OTHER_SET_PATH = "other_app_mount_path";
	private static final String KEY_OTHER_RECOVERY_EXTERNAL_PATH = "other_recovery_mount_path";
	private static final String KEY_SDCARD_RECOVERY_INTERNAL_PATH = "sdcard_recovery_mount_internal_path";
	private static final String KEY_SDCARD_RECOVERY_EXTERNAL_PATH = "sdcard_recovery_mount_external_path";
	private static final String KEY_SDCARD_INTERNAL_ROOT_PATH = "sdcard_internal_root_path";
	private static final String KEY_SDCARD_EXTERNAL_ROOT_PATH = "sdcard_external_root_path";
	private static final String KEY_STORAGE_PATH = "up_storage_partition";
	private static final String KEY_BATTERY_DETECT = "battery_low_detect";
	private static final String KEY_APPLICATION_ORIENTATION = "screen_orientation_vertical";
	private final String MEMORY_LOW_THRESHOLD = "memory_low_threshold";
	private static final String KEY_COPY_RECOVERY_LOG = "copy_recovery_log";
	private static final String KEY_VERIFY_PKG_SHA1 = "verify_package_sha1";

	private static final String KEY_UI_PROGRESS_REFRESH_INTERVAL_SIZE = "ui_progress_refresh_interval_size";
	private static final String KEY_UI_PROGRESS_REFRESH_INTERVAL_TIME = "ui_progress_refresh_interval_time";

	private static final String HAVE_LOCAL_UPDATE = "have_local_update";

	private static final String KEY_FORCE_UPDATE = "key_force_update";

	private static final String AUTO_ADAPTER_MODE = "auto_adapter_mode";

	private static final String TRANSFER_PROP = "transfer_prop";

    private static final String IS_HTTPS = "is_https";

	private static final String IS_TEST = "is_test";

    private final String IS_AB_MODE = "is_ab_mode";

    private static final String INSTALL_MODE_COMMAND = "install_mode_command";

	private final String IS_ENABLE_BROADCAST = "is_broadcast_enable";

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static RsConfiguration getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RsConfiguration();
		}

		return INSTANCE;
	}

	/**
	 * Returns false for a null context, or when the file cannot be opened or parsed; the stored
	 * context is used only by parseAssets.
	 */
	public boolean init(Context context) {
		if (context == null) {
			RsLog.e(TAG, "init failed, context = null");
			return false;
		}
		mContext = context;
		return parseAssets();
	}

	public boolean isAutoAdapterMode() {
		return Boolean.valueOf(read(AUTO_ADAPTER_MODE));
	}

	public boolean isTransfer_Prop() {
		return Boolean.valueOf(read(TRANSFER_PROP));
	}

    public boolean is_Https() {
        String isHttps = read(IS_HTTPS);
        // An empty value is mapped to "false" explicitly; any text other than true, in any letter
        // case, also yields false.
        return Boolean.valueOf(TextUtils.isEmpty(isHttps)?"false":isHttps);
    }


	public boolean is_Test() {
		String isTest = read(IS_TEST);
		return Boolean.valueOf(TextUtils.isEmpty(isTest)?"false":isTest);
	}


	/**
	 * Reads a system property rather than config.xml, and returns UNKOWN when the property is not
	 * set.
	 */
	public String getSdcard0PathWithSystemProp() {
		return RsSystemProperties.get(
				"ro.redstone.sdcardpath",
				UNKOWN);
	}
	public String getSdcard0RecoveryPathWithSystemProp() {
		return RsSystemProperties.get(
				"ro.redstone.recoverypath",
				UNKOWN);
	}

	/**
	 * The path getters return the raw string from config.xml, or an empty string when the key is
	 * missing.
	 */
	public String getStoragePartition() {
		return read(KEY_STORAGE_PATH);
	}

	public String getOtherPath() {
		return read(KEY_OTHER_SET_PATH);
	}

	public String getOtherRecoveryPath() {
		return read(KEY_OTHER_RECOVERY_EXTERNAL_PATH);
	}

	public String getSdcardPath() {
		return read(KEY_SDCARD_SET_PATH);
	}

	public String getSdcardRecoveryPath() {
		return read(KEY_SDCARD_RECOVERY_INTERNAL_PATH);
	}

	public String getSdcardRecoveryExternalPath() {
		return read(KEY_SDCARD_RECOVERY_EXTERNAL_PATH);
	}

	public String getSdcardInternalRootPath() {
		return read(KEY_SDCARD_INTERNAL_ROOT_PATH);
	}

	public String getSdcardExternalRootPath() {
		return read(KEY_SDCARD_EXTERNAL_ROOT_PATH);
	}

	public boolean isBatteryDetect() {
		return Boolean.valueOf(read(KEY_BATTERY_DETECT));
	}

	public boolean isOrientationVeritcal() {
		return Boolean.valueOf(read(KEY_APPLICATION_ORIENTATION));
	}

	public String getCustomVersion() {
		return read(KEY_CUSTOM_VERSION_VAR);
	}

	public String getCustomModel() {
		return read(KEY_CUSTOM_MODEL_VAR);
	}

	public String getCustomBrand() {
		return read(KEY_CUSTOM_BRAND_VAR);
	}

	/**
	 * The plain, test, HTTPS and test-HTTPS URL pairs are returned as stored. This class does not
	 * choose among them; is_Https and is_Test only report the flags.
	 */
	public String getCheckUrl() {
		return read(KEY_URL_CHECK_SERVICE);
	}

	public String getReportUrl() {
		return read(KEY_URL_REPORT_URL);
	}

	public String getTestCheckUrl() {
		return read(TEST_URL_CHECK_SERVICE);
	}

	public String getTestReportUrl() {
		return read(TEST_URL_REPORT_URL);
	}

	public String getHttpsCheckUrl() {
		return read(HTTPS_URL_CHECK_SERVICE);
	}

	public String getHttpsReportUrl() {
		return read(HTTPS_URL_REPORT_URL);
	}

	public String getTestHttpsCheckUrl() {
		return read(TEST_HTTPS_URL_CHECK_SERVICE);
	}

	public String getTestHttpsReportUrl() {
		return read(TEST_HTTPS_URL_REPORT_URL);
	}
	/**
	 *@descripton 是否自动下载。
	 */
	public boolean isAutoDownload() {
		return Boolean.valueOf(read(KEY_AUTO_DOWNLOAD));
	}

	/**
	 * 当前选中的自动检测周期
	 */
	public int getAutoCheckCycle() {
		// Integer.valueOf throws NumberFormatException when the key is missing, because read then
		// returns an empty string.
		return Integer.valueOf(read(KEY_AUTO_CYCLE_SELECTED));
	}

	public List<Integer> getAutoCycleOptions() {
		String options = read(KEY_AUTO_CYCLE_OPTIONS);
		List<Integer> result = new ArrayList<Integer>();

		// Options are split on '|' and empty pieces are skipped, so "30|60||120|" yields [30, 60,
		// 120]. A missing key yields an empty list, and a piece that is not a number throws
		// NumberFormatException.
		String[] datas = options.split("\\|");

		for (int i = 0; i < datas.length; i++) {
			// 跳过空项
			if (!datas[i].equals("")) {
				result.add(Integer.valueOf(datas[i]));
			}
		}

		return result;
	}

	public long getMemoryLowThreshold() {
		// The configured value is in megabytes and is returned in bytes, computed in long: 50
		// becomes 50 * 1024 * 1024 = 52,428,800.
		return Long.valueOf(read(MEMORY_LOW_THRESHOLD)) * 1024 * 1024;
	}

	/**
	 * Returns an empty string before a successful init and for absent keys, so getters never have
	 * to test the map for null.
	 */
	private String read(String key) {
		if (mMap == null) {
			return "";
		}
		if (!mMap.containsKey(key)) {
			return "";
		}

		return mMap.get(key);
	}

	public boolean isCopyLogVisible() {
		return Boolean.valueOf(read(KEY_COPY_RECOVERY_LOG));
	}

	public boolean isVerifyPackageSha1() {
		return Boolean.valueOf(read(KEY_VERIFY_PKG_SHA1));
	}

	/**
	 * Both refresh interval values must be present and numeric, or Integer.valueOf throws.
	 */
	public int getUiProgressIntervalTime() {
		return Integer.valueOf(read(KEY_UI_PROGRESS_REFRESH_INTERVAL_TIME));
	}

	public int getUiProgressIntervalSize() {
		return Integer.valueOf(read(KEY_UI_PROGRESS_REFRESH_INTERVAL_SIZE));
	}

	/**
	 * Opens config.xml from the app's assets and replaces the map with its parsed content. Any
	 * exception is logged and gives false; an exception before parsing finishes leaves the
	 * previous map unchanged, which is null on first use.
	 */
	private boolean parseAssets() {
		try {
			AssetManager am = mContext.getResources().getAssets();
			InputStream is = am.open(ASSETS_CONFIG_FILE);

			mMap = RsXmlUtils.readMapXml(is);

			is.close();
		} catch (Exception e) {
			RsLog.e(TAG, e.toString());

			return false;
		}

		return true;
	}

	public boolean isHaveLocalUpdate() {
		return Boolean.valueOf(read(HAVE_LOCAL_UPDATE));
	}

    public boolean isABMode() {
        return Boolean.valueOf(read(IS_AB_MODE));
    }

	public boolean isForceUpdate() {
		return Boolean.valueOf(read(KEY_FORCE_UPDATE));
	}

    /**
     * Returns a boolean flag read from install_mode_command, not a command string; a missing key
     * reads as false.
     */
    public boolean installModeCommand() {
        return Boolean.valueOf(read(INSTALL_MODE_COMMAND));
    }

	public boolean isEnableBroadcast() {
		return Boolean.valueOf(read(IS_ENABLE_BROADCAST));
	}
}
