/*
 * Persists OTA flow state and user settings as key-value pairs in the private SharedPreferences
 * file "user_data", reached through a lazily created singleton. Every accessor goes through getSP,
 * which asks RsOtaManager for its Context on each call, so that manager must already hold a
 * Context. Setters write with commit, which writes synchronously; some setters return the commit
 * result and the rest drop it. Reads fall back to defaults: zero or false for counters and flags,
 * null for most string keys, "" for the download overtime stamp, and RsConfiguration values for
 * auto download and check cycle.
 */
package com.quatelix.ota.main;

import android.content.Context;
import android.content.SharedPreferences;

public class RsUserData {
	/**
	 * Public, like DOWNLOAD_OVERTIME_PREF_KEY_LAST_TIME, so other classes can refer to the same
	 * preference key name.
	 */
	public static final String COUNT_POPREMIND = "count_popremind";
	private static final String AUTO_DOWNLOAD = "auto_download";
	private static final String AUTO_CYCLE = "auto_cycle";
	private static final String FIRST_RUNNING = "first_running";
	private static final String USER_DATA_SP_NAME = "user_data";
	private static final String TIMER_RUNNING = "timer_running";
	private static final String UI_STAGE = "flow_stage";
	private static final String LAST_ERROR = "last_error";
	private static final String NEED_REPORT = "need_report";
	private static final String REPORT_CORRELATOR = "report_correlator";
	private static final String UPDATE_RESULT = "update_result";
	private static final String POP_COUNT = "pop_count";
    private static final String REPORT_TASK_KEY = "report_task_key";
	private static final String EXT_VERSION_NAME = "ext_version_name";
	private static final String EXT_CLEAR_TIMES = "ext_clear_times";
	public static final String DOWNLOAD_OVERTIME_PREF_KEY_LAST_TIME = "download_overtime_pref_key_last_time";
	private static final String NEEDREBOOT = "need_reboot";
	private static final String KEY_INSTALL_STATE = "install_state";
	private static final String KEY_INSTALL_PROCESS = "install_process";
    /**
     * Set by the first getInstance call and reused after that; no Context is held here, since
     * getSP fetches one on every access.
     */
    private static RsUserData INSTANCE = null;

    public static RsUserData getInstance(){
        if(null == INSTANCE){
            INSTANCE = new RsUserData();
        }
        return INSTANCE;
    }

	public int getCountPopRemind() {
		return getSP().getInt(COUNT_POPREMIND, 0);
	}

    public void setCountPopRemind(int count){
        SharedPreferences preferences = getSP();
        preferences.edit().putInt(COUNT_POPREMIND, count).commit();
    }

	/**
	 * 是否设置了自动下载
	 */
	public boolean getAutoDownload() {
		// A stored user choice takes priority; until one is stored, the RsConfiguration default is
		// returned, so changing the configuration only affects users who never called
		// setAutoDownload.
		return getSP().getBoolean(AUTO_DOWNLOAD, RsConfiguration.getInstance().isAutoDownload());
	}

    public boolean setAutoDownload(boolean autoDownload) {
        SharedPreferences preferences = getSP();
        return preferences.edit().putBoolean(AUTO_DOWNLOAD, autoDownload).commit();
    }

	public int getAutoCycle(){
        // Same fallback rule as getAutoDownload: the stored value wins, otherwise
        // RsConfiguration's auto check cycle is used.
        return getSP().getInt(AUTO_CYCLE, RsConfiguration.getInstance().getAutoCheckCycle());
	}

    public boolean setAutoCycle(int days){
        return getSP().edit().putInt(AUTO_CYCLE, days).commit();
    }

	/**
	 * 是否是第一次启动程序
	 */
	public boolean getFirstRunning() {
		// Defaults to true, so a fresh install or a cleared file reports a first run until
		// setFirstRunning(false) is committed.
		return getSP().getBoolean(FIRST_RUNNING, true);
	}

	public boolean setInstallState(int state) {
		return getSP().edit().putInt(KEY_INSTALL_STATE, state).commit();
	}

	public int getInstallState() {
		return getSP().getInt(KEY_INSTALL_STATE, 0);
	}
	
	public boolean setInstallProcess(int progress) {
		return getSP().edit().putInt(KEY_INSTALL_PROCESS, progress).commit();
	}

	public int getInstallProcess() {
		return getSP().getInt(KEY_INSTALL_PROCESS, 0);
	}
    
	public boolean setFirstRunning(boolean firstRunning) {
		return getSP().edit().putBoolean(FIRST_RUNNING, firstRunning).commit();
	}

    public void setUIStage(int flowStage){
        SharedPreferences preferences = getSP();
        preferences.edit().putInt(UI_STAGE, flowStage).commit();
    }

    public int getUIStage(){
        // With nothing stored, the flow is reported as RsUiStage.RS_UI_STAGE_IDLE.
        return getSP().getInt(UI_STAGE, RsUiStage.RS_UI_STAGE_IDLE);
    }

    public boolean getProgressTimerRunning(){
        // Goes through the singleton's getSP, which opens the same "user_data" file as this
        // instance.
        return getInstance().getSP().getBoolean(TIMER_RUNNING, false);
    }

    public boolean setProgressTimerRunning(boolean running){
        return getInstance().getSP().edit().putBoolean(TIMER_RUNNING, running).commit();
    }

	public void clear() {
		// clear removes every key, including first_running and auto_download, so afterwards
		// getFirstRunning returns true and the RsConfiguration defaults apply again.
		if (getSP() != null)
			getSP().edit().clear().commit();
	}

    public void setLastError(int errorCode){
        getSP().edit().putInt(LAST_ERROR, errorCode).commit();
    }

    public int getLastError(){
        return getSP().getInt(LAST_ERROR, 0);
    }

    private SharedPreferences getSP(){
        // If getContext returns null, the getSharedPreferences call below throws
        // NullPointerException, so every accessor depends on RsOtaManager being initialised first.
        Context context = RsOtaManager.getInstance().getContext();
        return context.getSharedPreferences(USER_DATA_SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Report 安装
     */
    public void setNeedReport(boolean isNeed){
        getSP().edit().putBoolean(NEED_REPORT, isNeed).commit();
    }

    /**
     * 判断是否需要进行Report安装 true：需要Report安装，false 不需要Report安装
     */
    public boolean getNeedReport(){
        return getSP().getBoolean(NEED_REPORT, false);
    }

    public void setReportCorrelator(String correlator){
        getSP().edit().putString(REPORT_CORRELATOR, correlator).commit();
    }

    public String getReportCorrelator(){
        // Null means no correlator has been stored since install or the last clear.
        return getSP().getString(REPORT_CORRELATOR, null);
    }

    public void setUpdateResult(int result){
        getSP().edit().putInt(UPDATE_RESULT, result).commit();
    }

    public int getUpdateResult(){
        return getSP().getInt(UPDATE_RESULT, 0);
    }

    public void setPopCount(int count){
        getSP().edit().putInt(POP_COUNT, count).commit();
    }

    public int getPopCount() {
        return getSP().getInt(POP_COUNT, 0);
    }

    public void setReportTaskKey(String taskKey){
        getSP().edit().putString(REPORT_TASK_KEY,taskKey).commit();
    }

    public String getReportTaskKey(){
        return getSP().getString(REPORT_TASK_KEY, null);
    }

    public void setExtClearTime(int extclearTimes) {
        getSP().edit().putInt(EXT_CLEAR_TIMES, extclearTimes).commit();
    }

    public int getExtClearTime() {
        return getSP().getInt(EXT_CLEAR_TIMES, 0);
    }

    public void setExtLastVersion(String version) {
        getSP().edit().putString(EXT_VERSION_NAME, version).commit();
    }

    public String getExtLastVersion() {
        return getSP().getString(EXT_VERSION_NAME, null);
    }

    public void setDownloadOverTime(String lastTime) {
       getSP().edit().putString(DOWNLOAD_OVERTIME_PREF_KEY_LAST_TIME, lastTime).commit();
    }

    public String getDownloadOverTime() {
       // Unlike the other string getters, a missing value comes back as "" rather than null.
       return getSP().getString(DOWNLOAD_OVERTIME_PREF_KEY_LAST_TIME, "");
    }

    public boolean getNeedReboot(){
        return getSP().getBoolean(NEEDREBOOT,false);
    }

    public void setNeedReboot(boolean result){
        getSP().edit().putBoolean(NEEDREBOOT, result).commit();
    }
}
