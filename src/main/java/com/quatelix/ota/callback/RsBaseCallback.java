package com.quatelix.ota.callback;

/**
 * Result of one request to the OTA server.
 */
public interface RsBaseCallback<T> {

    void onSuccessfully(T data);

    void onError(int errorCode);
}
