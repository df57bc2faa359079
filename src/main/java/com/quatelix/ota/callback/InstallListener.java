package com.quatelix.ota.callback;

/**
 * Install progress and result, as reported by RsInstallManger.
 */
public interface InstallListener {

    void onStart();

    /**
     * @param progress 0-100
     * @param status   install state (update engine status in A/B mode)
     */
    void onProgress(float progress, int status);

    void onFailure(int errorCode);

    void onInstallSuccessNeedReboot();

    void onInstallSuccess();

    void onInstallFailue();
}
