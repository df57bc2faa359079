/*
 * Imitates the platform update client for Robolectric tests, running the payload checks in-process
 * and feeding status to the bound callback.
 */
package com.quatelix.ota.stub;

import android.os.Handler;
import android.os.Looper;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.RandomAccessFile;
import java.security.MessageDigest;

/**
 * Stand-in for android.os.UpdateEngine, the client of the device's update_engine service, which
 * does not exist under Robolectric (the real constructor throws "Failed to find update_engine").
 * applyPayload reads the payload from the package the way the service does (file:// url, offset,
 * size), checks its "CrAU" magic and the FILE_SIZE / FILE_HASH (base64 SHA-256) lines given as
 * headers, and reports to the bound callback on its handler (the main looper when none):
 * DOWNLOADING with the share read, VERIFYING, FINALIZING, UPDATED_NEED_REBOOT, then
 * onPayloadApplicationComplete with SUCCESS or the failing check's error code.
 */
@Implements(value = UpdateEngine.class, isInAndroidSdk = false)
public class ShadowUpdateEngine {
    private static final int CHUNK = 4096;

    private UpdateEngineCallback callback;
    private Handler handler;

    /**
     * Empty body: unlike the real constructor, this looks up no service, so it never throws.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        return true;
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback) {
        return bind(callback, null);
    }

    @Implementation
    protected boolean unbind() {
        callback = null;
        return true;
    }

    /**
     * Unlike the real call, which hands the job to the service and returns at once, this one reads
     * and hashes the payload on the caller's thread before returning; only the callbacks are
     * posted to the handler.
     */
    @Implementation
    protected void applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) {
        int result = UpdateEngine.ErrorCodeConstants.SUCCESS;
        String fileSize = header(headerKeyValuePairs, "FILE_SIZE");
        String fileHash = header(headerKeyValuePairs, "FILE_HASH");
        try (RandomAccessFile in = new RandomAccessFile(url.replaceFirst("^file://", ""), "r")) {
            if (offset < 0 || size <= 0 || offset + size > in.length()) {
                result = UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
            } else if (fileSize != null && Long.parseLong(fileSize) != size) {
                result = UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR;
            } else {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                byte[] buf = new byte[CHUNK];
                byte[] magic = new byte[4];
                in.seek(offset);
                long read = 0;
                while (read < size) {
                    int n = in.read(buf, 0, (int) Math.min(CHUNK, size - read));
                    if (read == 0) {
                        System.arraycopy(buf, 0, magic, 0, Math.min(4, n));
                    }
                    sha256.update(buf, 0, n);
                    read += n;
                    status(UpdateEngine.UpdateStatusConstants.DOWNLOADING, (float) read / size);
                }
                String hash = Base64.encodeToString(sha256.digest(), Base64.NO_WRAP);
                if (!"CrAU".equals(new String(magic, "US-ASCII"))) {
                    result = UpdateEngine.ErrorCodeConstants.DOWNLOAD_PAYLOAD_VERIFICATION_ERROR;
                } else if (fileHash != null && !fileHash.equals(hash)) {
                    result = UpdateEngine.ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR;
                }
            }
        } catch (Exception e) {
            result = UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
        }
        if (result == UpdateEngine.ErrorCodeConstants.SUCCESS) {
            status(UpdateEngine.UpdateStatusConstants.VERIFYING, 1f);
            status(UpdateEngine.UpdateStatusConstants.FINALIZING, 1f);
            status(UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT, 0f);
        }
        final int errorCode = result;
        final UpdateEngineCallback cb = callback;
        if (cb != null) {
            handler.post(() -> cb.onPayloadApplicationComplete(errorCode));
        }
    }

    private void status(final int status, final float percent) {
        final UpdateEngineCallback cb = callback;
        if (cb != null) {
            handler.post(() -> cb.onStatusUpdate(status, percent));
        }
    }

    private static String header(String[] pairs, String key) {
        if (pairs != null) {
            for (String pair : pairs) {
                if (pair.startsWith(key + "=")) {
                    return pair.substring(key.length() + 1);
                }
            }
        }
        return null;
    }
}
