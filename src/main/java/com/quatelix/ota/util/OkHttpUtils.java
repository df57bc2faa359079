/*
 * Sends a JSON POST asynchronously with OkHttp and lets the caller cancel the most recent request.
 * mCall is shared static state overwritten by each RequestPost, so CancelPost cancels only the
 * latest call. CancelPost must follow at least one RequestPost, since mCall starts as null.
 */
package com.quatelix.ota.util;

import android.content.Context;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpUtils {
    public static final String TAG = "OkHttpUtils";

    private static final int RETRY_COUNT = 4;
    private static final int RETRY_TIME_INTERVAL = 5 * 1000;// ms

    private static boolean EXIT_POST_FLAG = false;
    private static boolean EXIT_DOWNLOAD_FLAG = false;
    private static boolean PAUSE_DOWNLOAD_FLAG = false;
    private static Object mFlagSafe = new Object(); // lock flage

    private static String HTTPS = "https";
    private static Call mCall;

    public static void RequestPost(final Context context, final String strUrl, final String strRequest, Callback callback) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The request string is sent as-is as the body, labelled as UTF-8 JSON.
        RequestBody body = RequestBody.create(JSON, strRequest);
        Request request = new Request.Builder()
                .url(strUrl)
                .post(body)
                .build();
        // A new client is built for every request, so no connection pool or settings are shared
        // between posts.
        OkHttpClient okHttpClient = new OkHttpClient();
        mCall = okHttpClient.newCall(request);
        // enqueue returns at once; the callback runs on OkHttp's dispatcher threads, not on the
        // caller's thread.
        mCall.enqueue(callback);
    }

    public static void CancelPost() {
        synchronized (mFlagSafe) {
            EXIT_POST_FLAG = true;
            // Cancelling makes the enqueued callback receive onFailure, unless the call has
            // already completed.
            mCall.cancel();
        }
        RsLog.d(TAG, "exitHttpPost");
    }
}
