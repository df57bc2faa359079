package com.quatelix.ota.callback;

import com.quatelix.ota.main.RsFwUpdatePackage;

/**
 * Result of a new-version check. onSuccess gets null when the server reply could not be used.
 */
public interface RsCheckRequestCallback {

    void onLoading();

    void onSuccess(RsFwUpdatePackage updatePackage);

    void onFailure(int errorCode);

    void onCancelled();
}
