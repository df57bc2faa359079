package com.quatelix.ota.main;

import com.quatelix.ota.util.StringUtils;

import java.io.Serializable;

/**
 * class RsFwUpdatePackage
 */
public class RsFwUpdatePackage implements Serializable {
	/**
	 * Changing this value makes instances serialized under the current value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String ext; // 扩展域
	private String version; // 版本号
	private String dateline; // 发布时间
	private String downloadURL; // 下载地址
	private String pDownloadURL;// 主站下载地址
	private long size; // 文件大小
	private String description; // 更新内容
	/**
	 * The download manager names the saved file after this key, so packages with the same key
	 * write to the same file.
	 */
	private String key; // key
	private String fileSavePath; // 下载路径
	private String correlator; // correlator
	/**
	 * Passed to the download utility together with the URL, save path and size.
	 */
	private String icv; // 校验码
	/**
	 * The int fields stay 0 and the arrays stay null until their setters are called.
	 */
	private int autodl;// 是否自动下载
	private int force; // 是否强制更新
	private int remindType; // 提示更新的时间类型
	private int remindTime; // 提示更新的时间周期
	private int autoCheckIntervalTime; // 自动检查间隔时间
	private String ui_Mode;
	private String fwExt; // 固件包拓展字段
	private int type;// 升级包类型
	private int[] isM;// 安装定时月份
	private int[] isD; // 几号
	private int[] isW;// 星期几
	private int[] isH;// 每天开始时间
	private boolean isInstallByServer;
	private int pdl;// 概率下載

	// 每一次检测到更新包，根据目前的状态，我们可以将固件包状态进行分类
	public static final int STATE_IDLE = 0x00;
	/**
	 * Each state below is a distinct single bit, 0x01 through 0x80, so states can be OR-ed
	 * together and tested with masks; STATE_IDLE sets no bit.
	 */
	public static final int DP_STATE_PENDING = 0x01;
	public static final int DP_STATE_PROGRESS = 0x02;
	public static final int DP_STATE_PAUSED = 0x04;
	public static final int DP_STATE_SUCCEED = 0x08;
	public static final int DP_STATE_FAILED = 0x10;
	public static final int UP_STATE_PROGRESS = 0x20;
	public static final int UP_STATE_SUCCEED = 0x40;
	public static final int UP_STATE_FAILED = 0x80;

	/**
	 * setState stores any int without checking it against these constants.
	 */
	private int state = STATE_IDLE;

	/**
	 * get ext
	 */
	public String getExt() {
		return ext;
	}

	/**
	 * set ext
	 */
	public void setExt(String ext) {
		this.ext = ext;
	}

	/**
	 * get UI_Mode
	 */
	public String getUI_Mode() {
		return ui_Mode;
	}

	/**
	 * set UI_Mode
	 */
	public void setUI_Mode(String ui_Mode) {
		this.ui_Mode = ui_Mode;
	}

	/**
	 * set key
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * get Key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * set Correlator
	 */
	public void setCorrelator(String correlator) {
		this.correlator = correlator;
	}

	/**
	 * get Correlator
	 */
	public String getCorrelator() {
		return correlator;
	}

	/**
	 * set DownloadURL
	 */
	public void setDownloadURL(String url) {
		downloadURL = url;
	}

	/**
	 * get DownloadURL
	 */
	public String getDownloadURL() {
		return downloadURL;
	}

	/**
	 * get PDownloadURL
	 */
	public String getPDownloadURL() {
		return pDownloadURL;
	}

	/**
	 * set PDownloadURL
	 */
	public void setPDownloadURL(String url) {
		pDownloadURL = url;
	}

	/**
	 * set Version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * get Version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * set Description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * get Description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * set Size
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * get Size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * method is DataValid.
	 */
	public boolean isDataValid() {
		// Only downloadURL is checked; pDownloadURL, key, size and icv may still be unset on a
		// package that passes.
		return !StringUtils.isEmpty(downloadURL);
	}

	/**
	 * get Path
	 */
	public String getFileSavePath() {
		return fileSavePath;
	}

	/**
	 * set Path
	 */
	public void setFileSavePath(String fileSavePath) {
		// The download manager overwrites this on every download call, so a value set earlier is
		// not kept.
		this.fileSavePath = fileSavePath;
	}

	/**
	 * get Icv
	 */
	public String getIcv() {
		return icv;
	}

	/**
	 * set Icv
	 */
	public void setIcv(String icv) {
		this.icv = icv;
	}

	/**
	 * get DateLine
	 */
	public String getDateLine() {
		return dateline;
	}

	/**
	 * set DateLine
	 */
	public void setDateLine(String dateLine) {
		this.dateline = dateLine;
	}

	/**
	 * set Type
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * get Type
	 */
	public int getType() {
		return type;
	}

	/**
	 * set Autodl
	 */
	public void setAutodl(int autodl) {
		this.autodl = autodl;
	}

	/**
	 * get Autodl
	 */
	public int getAutodl() {
		return autodl;
	}

	/**
	 * set force update
	 */
	public void setForceUpdate(int force) {
		this.force = force;
	}

	/**
	 * get force update
	 */
	public int getForceUpdate() {
		return force;
	}

	/**
	 * set RemindType
	 */
	public void setRemindType(int remindType) {
		this.remindType = remindType;
	}

	/**
	 * method get RemindType
	 */
	public int getRemindType() {
		return remindType;
	}

	/**
	 * method set RemindTime
	 */
	public void setRemindTime(int remindTime) {
		this.remindTime = remindTime;
	}

	/**
	 * method get RemindTime
	 */
	public int getRemindTime() {
		return remindTime;
	}

	/**
	 * method set AutoCheckIntervalTime
	 */
	public void setAutoCheckIntervalTime(int time) {
		this.autoCheckIntervalTime = time;
	}

	/**
	 * method get AutoCheckIntervalTime
	 */
	public int getAutoCheckIntervalTime() {
		return autoCheckIntervalTime;
	}

	/**
	 * method getFwExt
	 */
	public String getFwExt() {
		return fwExt;
	}

	/**
	 * method setFwExt
	 */
	public void setFwExt(String fwExt) {
		this.fwExt = fwExt;
	}

	/**
	 * method setState
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * method getState
	 */
	public int getState() {
		return state;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in this package.
	 */
	public int[] getInstallMonth() {
		return isM;
	}

	/**
	 * Keeps the caller's array without copying it, so later changes to that array alter this
	 * package.
	 */
	public void setInstallMonth(int[] isM) {
		this.isM = isM;
	}

	public int[] getInstallWeekDay() {
		return isW;
	}

	public void setInstallWeekDay(int[] isW) {
		this.isW = isW;
	}

	public int[] getInstallCalendarDay() {
		return isD;
	}

	public void setInstallCalendarDay(int[] isD) {
		this.isD = isD;
	}

	public int[] getInstallHour() {
		return isH;
	}

	public void setInstallHour(int[] isH) {
		this.isH = isH;
	}

	public void setServerInstall(boolean isInstall) {
		this.isInstallByServer = isInstall;
	}

	/**
	 * Returns the flag stored by setServerInstall, which is false until it is set.
	 */
	public boolean getServerInstall() {
		return isInstallByServer;
	}

	public void setPDL(int pdl) {
		this.pdl = pdl;
	}

	public int getPDL() {
		return pdl;
	}
}
