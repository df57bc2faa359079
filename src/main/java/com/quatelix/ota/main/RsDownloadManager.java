/*
 * Runs one firmware package download at a time and turns the download utility's listener events
 * into callbacks, UI stage changes, server reports and entity updates. download checks the
 * package, sets its save path and fires onStart or onResume. It then passes the URL, path, size
 * and icv to RsDownloadUtil. Pause and cancel stop the utility the same way. The mbPause flag,
 * which only pauseDownload sets, decides whether the stop is reported as a pause or a cancel.
 */
package com.quatelix.ota.main;

import android.content.Context;

import com.quatelix.ota.callback.RsDownloadRequestCallback;
import com.quatelix.ota.custmor.base.RsTimeInstall;
import com.quatelix.ota.util.RsDownloadUtil;
import com.quatelix.ota.util.RsLog;

/**
 * class RsDownloadManager
 */
public class RsDownloadManager {
	private static final String TAG = "RsDownloadManager";
	public static final String FW_DL_TYPE = "fw_dl_type";

	private RsDownloadRequestCallback mDownloadCallback = null;
	/**
	 * True from the hand-off to RsDownloadUtil until a success, failure or cancel callback; it
	 * blocks a second concurrent download.
	 */
	private boolean mbRunning = false;
	private boolean mbPause = false;
	private boolean mbResume = false;

	public void setDownloadRequestCallback(RsDownloadRequestCallback callback) {
		mDownloadCallback = callback;
	}

	/**
	 * method download
	 */
	public synchronized void download(Context context,
			final RsFwUpdatePackage updatePkg) {
		// A package is invalid when it is null or its download URL is empty; it fails with code 14
		// and the flags are left unchanged.
		if (updatePkg == null || !updatePkg.isDataValid()) {
			RsLog.w(TAG, "update package is not valid");
			mDownloadCallback.onFailure(14);
			return;
		}
		// Returns with no callback, so a caller asking for a second download gets no failure
		// event.
		if (mbRunning) {
			RsLog.w(TAG, "download failed，download as running!");
			return;
		}
		// Clears any stale pause request, so a stop during this run counts as a cancel unless
		// pauseDownload is called again.
		mbPause = false;
		updatePkg.setFileSavePath(getDownloadFileName(updatePkg));
		// start download
		String url = updatePkg.getDownloadURL();
		RsLog.d(TAG, "normal download package....: ");
		if (mDownloadCallback != null) {
			if (mbResume) {
				mDownloadCallback.onResume();
			} else {
				RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_DOWNLOAD);
				// update Download Entity
				RsOtaManager.getInstance().updateEntity(updatePkg);
				mDownloadCallback.onStart();
			}
			// mbResume is cleared only inside the callback check; with no callback set it stays
			// true.
			mbResume = false;
		}
		// Set before the hand-off so isDownloading reports true during the transfer.
		mbRunning = true;
		RsDownloadUtil.get(context).download(url, updatePkg.getFileSavePath(),
				updatePkg.getSize(), updatePkg.getIcv(),
				new RsDownloadUtil.DownloadListener() {

					@Override
					public void onDownloadSuccess(String path) {
						mbRunning = false;
						mbResume = false;
						mbPause = false;
						// report download success.
						RsOtaAgent.getInstance().getReportManager()
								.report(context, updatePkg.getCorrelator(),
										updatePkg.getKey(), 1601);
						RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_DOWNLOAD_END);
						// update Download Entity
						RsOtaManager.getInstance().updateDownloadEntity();
						RsTimeInstall.getInstance().isInstallNow();
						RsOtaManager.getInstance().forceUpdate();
						mDownloadCallback.onSuccess();
					}

					@Override
					public void onDownloading(int progress) {
						mDownloadCallback.onLoading(progress);
					}

					@Override
					public void onDownloadFailed(int errorCode) {
						RsLog.d(TAG, "download error: " + errorCode);
						mbRunning = false;
						mbResume = false;
						mbPause = false;
						// The report gets the mapped code, while setLastError and onFailure get
						// the raw code.
						int errorType = errorCodeTransfer(errorCode);
						// report download failed.
						RsOtaAgent.getInstance().getReportManager()
								.report(context, updatePkg.getCorrelator(),
										updatePkg.getKey(), errorType);

						RsUserData.getInstance().setLastError(errorCode);
						RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_CHECK_END);

						mDownloadCallback.onFailure(errorCode);
					}

					@Override
					public void onDownloadCancel() {
						mbRunning = false;
						mbResume = false;
						// Pause and cancel both end in this callback; only a pause skips the
						// report and resets the UI stage to idle.
						if (mbPause) {
							mDownloadCallback.onPause();
							mbPause = false;
						} else {
							// report download canceled.
							RsOtaAgent
									.getInstance()
									.getReportManager()
									.report(
											context,
											updatePkg.getCorrelator(),
											updatePkg.getKey(),
											1603);
							RsUiStage.getInstance().setUIStage(RsUiStage.RS_UI_STAGE_IDLE);
							// update Download Entity
							RsOtaManager.getInstance().updateDownloadEntity();
							mDownloadCallback.onCancelled();
						}
					}
				});
	}

	/**
	 * method cancelDownload
	 */
	public synchronized void cancelDownload(Context context) {
		RsDownloadUtil.get(context).canceldownload();
	}

	/**
	 * method pauseDownload
	 */
	public synchronized void pauseDownload(Context context) {
		// Set before stopping so that onDownloadCancel sees it once the utility stops.
		mbPause = true;
		RsDownloadUtil.get(context).canceldownload();
	}

	/**
	 * method resumeDownload
	 */
	public synchronized void resumeDownload(Context context,
			RsFwUpdatePackage updatePkg) {

		// download reports onResume instead of onStart; if a download is still running it returns
		// early and this flag stays set.
		mbResume = true;

		download(context, updatePkg);
	}

	/**
	 * method isDownloading: true, downloading, false not.
	 */
	public synchronized boolean isDownloading() {
		return mbRunning;
	}

	/**
	 * Example: directory "/data/ota" and key "abc" give "/data/ota/abc.zip"; the slash is added
	 * only when missing.
	 */
	private String getDownloadFileName(RsFwUpdatePackage updatePkg) {
		String downloadDir = RsOtaAgent.getInstance().getUpdateConfig()
				.getUPDownloadPath();
		if (!downloadDir.endsWith("/")) {
			downloadDir += "/";
		}
		String fileName = downloadDir + updatePkg.getKey() + ".zip";
		RsLog.i(TAG, "update package path:" + fileName);
		return fileName;
	}

	/**
	 * Maps 0 to 1601, 19 to 1603 and 13 to 1602; any other code, such as 5, maps to 1604.
	 */
	private int errorCodeTransfer(int errorCode) {
		int reportCode = 0;
		if (0 == errorCode) {
			reportCode = 1601;
		} else if (19 == errorCode) {
			reportCode = 1603;
		} else if (13 == errorCode) {
			reportCode = 1602;
		} else {
			reportCode = 1604;
		}
		return reportCode;
	}
}
