/*
 * Talks to the OTA server over HTTP through OkHttpUtils. syncNewVersion posts a FUMO-REQ JSON of
 * device and carrier details to the query URL and hands the raw response body to the callback on
 * the main thread. syncReport first checks the network, then posts a NOTIFY-FUMO-REQ status with
 * the result code, correlator and task key to the report URL, and decides success with
 * OtaSessionJsonParse. Both read their URLs from RsOtaAgent's update config and report an empty
 * URL as error 15 before any request is sent; transport failures become error -1.
 */
package com.quatelix.ota.https;

import android.content.Context;
import android.os.Handler;

import com.quatelix.ota.callback.RsBaseCallback;
import com.quatelix.ota.main.RsDeviceInfo;
import com.quatelix.ota.main.RsOtaAgent;
import com.quatelix.ota.util.AppUtils;
import com.quatelix.ota.util.OkHttpUtils;
import com.quatelix.ota.util.OtaSessionJsonParse;
import com.quatelix.ota.util.RsLog;
import com.quatelix.ota.util.StringUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RsOtaSession {

    private static final String TAG = "RsOtaSession";
    /**
     * Sent as the "version" field of both request kinds.
     */
    public static final String SDK_VERSION = "A1.0";

    /**
     * The "session" value names the request kind: the version query sends FUMO-REQ and the result
     * report sends NOTIFY-FUMO-REQ.
     */
    private static final String SESSION_TYPE_REQ = "FUMO-REQ";
    private static final String SESSION_TYPE_RSP = "FUMO-RSP";
    private static final String SESSION_TYPE_NOTIFY_REQ = "NOTIFY-FUMO-REQ";
    private static final String SESSION_TYPE_NOTIFY_RSP = "NOTIFY-FUMO-RSP";

    /**
     * The callback receives the unparsed response body on success; failures are reported as -1, or
     * 15 when no query URL is configured.
     */
    public static void syncNewVersion(final Context context, final RsBaseCallback<String> callback) {
        String serverUrl = RsOtaAgent.getInstance().getUpdateConfig().getQueryServerUrl();
        // This error is delivered straight away on the caller's thread, not posted through the
        // main-thread handler.
        if (StringUtils.isEmpty(serverUrl)) {
            RsLog.e(TAG, "server url is null");
            callback.onError(15);
            return;
        }
        
        OkHttpUtils.RequestPost(context, serverUrl, getSyncRequestString(context), new Callback() {
            // Bound to the main looper so that both onFailure and onResponse call back on the main
            // thread, whatever thread OkHttp uses.
            Handler mainHandler = new Handler(context.getMainLooper());
            
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(-1); 
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the worker thread, since string() blocks and can be
                // consumed only once. Only the resulting string is handed to the main thread; a
                // read that breaks off is a failure.
                final String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    // A broken body read goes through the same failure path, so the caller sees -1
                    // on the main thread.
                    onFailure(call, e);
                    return;
                }

                // OkHttp calls onResponse for any HTTP status it receives; no status check is made
                // here, and the body string is passed on as it is.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                       callback.onSuccessfully(body); 
                    }
                });

            }
        });
    }

    public static void cancelSyncNewVersion(Context context) {
        // CancelPost takes no argument, so which request it cancels depends on OkHttpUtils.
        OkHttpUtils.CancelPost();
    }

    /**
     * The callback receives 0 on success and -1 on failure, or 15 when no report URL is set.
     * Outcomes from the network are delivered on OkHttp's callback thread, because no main-thread
     * handler is used here.
     */
    public static void syncReport(final Context context, String correlator, String taskKey,
            int resultCode, final RsBaseCallback<Integer> callback) {
        // Unlike syncNewVersion, no request is sent while no network is connected.
        if (!RsNetStateHelpers.getInstance().isNetworkAvailable(context)) {
            RsLog.d(TAG, "Network Unavailable......");
            callback.onError(-1);
            return;
        }
        
        String serverUrl = RsOtaAgent.getInstance().getUpdateConfig().getReportServerUrl();
        if (StringUtils.isEmpty(serverUrl)) {
            RsLog.e(TAG, "server url is null");
            callback.onError(15);
            return;
        }

        OkHttpUtils.RequestPost(context, serverUrl, getReportRequestString(context, correlator,
                taskKey, resultCode),
                new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(-1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }

                // Success is decided by OtaSessionJsonParse on the body text alone; the HTTP
                // status is not consulted.
                if (OtaSessionJsonParse.parseReportResponse(context, body)) {
                    RsLog.d(TAG, "report success");
                    callback.onSuccessfully(0);
                } else {
                    RsLog.d(TAG, "report failed");
                    callback.onError(-1);
                }
            }
        });

    }

    /**
     * Builds a flat device object with a nested "carrier" object, shaped like
     * {"version":"A1.0","session":"FUMO-REQ","devid":...,"carrier":{"appid":...,"rollback":0}},
     * and returns null if building the JSON fails.
     */
    private static String getSyncRequestString(Context context) {

        String utdid = RsDeviceInfo.getUtdid(context);
        String deviceId = RsDeviceInfo.getDeviceId();
        // Most free-text values go through StringUtils.encodeString, while utdid, deviceId, loc,
        // targetVersion and the carrier appid, package name and version are put in as they are.
        String brand = StringUtils.encodeString(RsDeviceInfo.getMan());
        String model = StringUtils.encodeString(RsDeviceInfo.getMod());
        String lang = StringUtils.encodeString(RsDeviceInfo.getCurrentSystemLanguage(context));
        String operator = StringUtils.encodeString(RsDeviceInfo.getCarrier());

        String osv = StringUtils.encodeString(RsDeviceInfo.getOSVersion());
        String swv = StringUtils.encodeString(RsDeviceInfo.getFirmwareVersion());
        String loc = RsDeviceInfo.getLocation(context);
        String buildtime = StringUtils.encodeString(RsDeviceInfo.getBuildTime());
        String targetVersion = RsDeviceInfo.getTargetVersion();
        String channelId = StringUtils.encodeString(AppUtils.getCarrierChannelID(context));

        String appID = AppUtils.getCarrierAppid(context);
        String pkgName = AppUtils.getCarrierPackageName(context);
        String pkgVersion = AppUtils.getCarrierVersionCode(context);

        JSONObject syncJson = new JSONObject();
        try {
            syncJson.put("version", SDK_VERSION);
            syncJson.put("session", SESSION_TYPE_REQ);
            syncJson.put("devid", deviceId);
            syncJson.put("utdid", utdid);
            syncJson.put("man", brand);
            syncJson.put("mod", model);
            syncJson.put("osv", osv);
            syncJson.put("swv", swv);
            syncJson.put("lang", lang);
            syncJson.put("operator", operator);
            syncJson.put("loc", loc);
            syncJson.put("buildtime", buildtime);
            syncJson.put("tswv", targetVersion);

            JSONObject carrierJson = new JSONObject();
            carrierJson.put("appid", appID);
            carrierJson.put("pkgname", pkgName);
            carrierJson.put("channel", channelId);
            carrierJson.put("version", pkgVersion);
            // rollback is always sent as 0 in this request.
            carrierJson.put("rollback", 0);

            syncJson.put("carrier", carrierJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        String strRequest = syncJson.toString();

        // Logs the main request fields instead of the whole JSON string.
        RsLog.i(TAG, "sync request device info: request type:firmware update;device id:"
                + deviceId + ";utdid:" + utdid + ";lang:" + lang);
        RsLog.i(TAG, "brand:" + brand + ";model:" + model + ";firmware version:" + swv
                + ";os version:" + osv + ";target version:" + targetVersion);
        RsLog.i(TAG, "rskey:" + appID + ";pkgname:" + pkgName + ";channelId:" + channelId
                + ";os buildtime:" + buildtime);
        return strRequest;
    }

    /**
     * Builds {"version":"A1.0","session":"NOTIFY-FUMO-REQ","status":{...}}; every report field,
     * including the device identity, sits inside "status". It returns null on a JSONException.
     */
    private static String getReportRequestString(Context context, String correlator,
            String taskKey,
            int resultCode) {
        JSONObject syncJson = new JSONObject();
        try {
            syncJson.put("version", SDK_VERSION);
            syncJson.put("session", SESSION_TYPE_NOTIFY_REQ);

            JSONObject statusJson = new JSONObject();
            // The caller's resultCode and correlator tie this report to the task it describes, and
            // taskKey is sent as "key".
            statusJson.put("code", resultCode);
            statusJson.put("correlator", correlator);

            String deviceId = RsDeviceInfo.getDeviceId();
            String utdid = RsDeviceInfo.getUtdid(context);
            String appID = AppUtils.getCarrierAppid(context);
            String channel =  StringUtils.encodeString(AppUtils.getCarrierChannelID(context));
            String brand = StringUtils.encodeString(RsDeviceInfo.getMan());
            String model = StringUtils.encodeString(RsDeviceInfo.getMod());
            String swv = StringUtils.encodeString(RsDeviceInfo.getFirmwareVersion());
            String operator = StringUtils.encodeString(RsDeviceInfo.getCarrier());

            statusJson.put("devid", deviceId);
            statusJson.put("utdid", utdid);
            statusJson.put("appid", appID);
            statusJson.put("channel", channel);
            statusJson.put("man", brand);
            statusJson.put("mod", model);
            statusJson.put("key", taskKey);
            statusJson.put("swv", swv);
            statusJson.put("operator", operator);

            syncJson.put("status", statusJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        String strRequest = syncJson.toString();
        // Unlike the sync request, the full report JSON is logged.
        RsLog.i(TAG, "report request = " + strRequest);
        RsLog.i(TAG, "report request device info: request type:report;resultCode:" +
                resultCode
                + ";crrid:" + correlator);

        return strRequest;
    }
}
