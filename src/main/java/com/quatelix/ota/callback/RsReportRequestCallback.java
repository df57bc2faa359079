/*
 * Callback for a report request; only onSuccess and onFailure must be overridden.
 */
package com.quatelix.ota.callback;

public abstract class RsReportRequestCallback {

    public void onStart() {
    }

    public abstract void onSuccess();

    public abstract void onFailure(int errorCode);

    public void onReporting() {
    }
}
