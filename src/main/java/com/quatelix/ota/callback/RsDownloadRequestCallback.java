package com.quatelix.ota.callback;

/**
 * Download state of the update package.
 */
public interface RsDownloadRequestCallback {

    void onStart();

    void onCancelled();

    /**
     * @param progress 0-100
     */
    void onLoading(int progress);

    void onSuccess();

    void onFailure(int errorCode);

    void onPause();

    void onResume();
}
