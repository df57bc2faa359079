/*
 * Turns server JSON replies into results. parseSyncResponse builds an RsFwUpdatePackage from an
 * update-check reply, and parseReportResponse only confirms a report reply. Both accept only the
 * code 1500, and both pass the "cycle" value multiplied by 60 to RsOtaAgent's update config as a
 * side effect. JSON errors are caught, but a non-numeric number field throws NumberFormatException
 * out of these methods.
 */
package com.quatelix.ota.util;

import android.content.Context;
import android.text.TextUtils;

import com.quatelix.ota.main.RsFwUpdatePackage;
import com.quatelix.ota.main.RsOtaAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtaSessionJsonParse {
    private static final String TAG = "RsOtaSessionJsonParse";

    public static RsFwUpdatePackage parseSyncResponse(Context context, String strResponse){
        if(StringUtils.isEmpty(strResponse)){
            return null;
        }

        RsFwUpdatePackage upInfo = null;
        try {
            RsLog.i(TAG, "response = " + strResponse);
            JSONObject jsonResp = new JSONObject(strResponse);
            // getString throws JSONException when "code" is missing; the catch below then returns
            // upInfo, which is still null at that point.
            String code = jsonResp.getString("code");

            if(StringUtils.isEmpty(code)){
                RsLog.e(TAG, "parse response failed as code is null");
                return null;
            }

            if(1500 != Integer.parseInt(code)){
                RsLog.d(TAG, "response failed as code = " + code);
                return null;
            }

            // The package is created only after the code check, so a JSONException after this
            // point returns a partly filled package rather than null.
            upInfo = new RsFwUpdatePackage();

            // 检查更新周期
            if (jsonResp.has("cycle")) {
                // The server cycle is multiplied by 60 before it is handed on, e.g. "1440" becomes
                // 86400, while the package keeps the raw 1440.
                RsOtaAgent.getInstance().getUpdateConfig()
                        .setNextCheckIntervalFromServer(context,
                                Integer.parseInt(jsonResp.getString("cycle")) * 60);
                upInfo.setAutoCheckIntervalTime(Integer.parseInt(jsonResp.getString("cycle")));
            }

            if (jsonResp.has("pdl")) {
                String pdlValue = jsonResp.getString("pdl");
                if (!TextUtils.isEmpty(pdlValue)) {
                    // pdl is read before "fw" so that the download-mode check on objecturi below
                    // sees the server's value.
                    upInfo.setPDL(Integer.parseInt(pdlValue));
                    RsLog.d(TAG,
                            "package dl mode  " + upInfo.getPDL()
                                    + " ...");
                } else {
                    RsLog.w(TAG,"pdl value is null");
                }
            }

            // 拓展字段
            if (jsonResp.has("ext")) {
                // A top-level "ext" is kept only when fw carries no "ext" of its own, since the fw
                // value is written later and replaces it.
                upInfo.setExt(jsonResp.getString("ext"));
            }

            // 固件更新信息
            if (jsonResp.has("fw")) {
                RsLog.i(TAG, "frimware update exist.....");

                // The cast throws ClassCastException if "fw" is not a JSON object.
                JSONObject jsonEntity = (JSONObject) jsonResp.get("fw");
                if (jsonEntity.has("key")) {
                    upInfo.setKey(jsonEntity.getString("key"));
                    RsLog.i(TAG, "frimware update exist  &key = " + upInfo.getKey());
                }

                if (jsonEntity.has("correlator")) {
                    upInfo.setCorrelator(jsonEntity.getString("correlator"));
                    RsLog.i(TAG, "frimware update exist  &crrid = " + upInfo.getCorrelator());
                }

                if (jsonEntity.has("objecturi")) {
                    upInfo.setDownloadURL(jsonEntity.getString("objecturi"));
                    String pkgUrl = jsonEntity.getString("objecturi");
                    if (upInfo.getPDL() == 2) {
                        RsLog.d(TAG, "RsFwUpdatePackage parseSyncResponse DownloadURL : " + pkgUrl);
                        String newdlUrl = pkgUrl;
                        if (pkgUrl.contains("cdn") && !pkgUrl.contains("decdn")) {
                            newdlUrl = pkgUrl.replace("cdn", "decdn");
                        }
                        RsLog.d(TAG, "newdlUrl-->" + newdlUrl);
                        upInfo.setPDownloadURL(newdlUrl);
                    } else {
                        upInfo.setPDownloadURL(null);
                    }
                }

                if (jsonEntity.has("objectsize")) {
                    // objectsize arrives as text and is parsed to a long, so sizes above the int
                    // range are kept.
                    upInfo.setSize(Long.parseLong(jsonEntity.getString("objectsize")));
                    RsLog.i(TAG, "frimware update exist  &deltaSize = " + upInfo.getSize());
                }

                if (jsonEntity.has("toversion")) {
                    upInfo.setVersion(jsonEntity.getString("toversion"));
                    RsLog.i(TAG, "frimware update exist  &targetVersion = " + upInfo.getVersion());
                }

                if (jsonEntity.has("icv")) {
                    upInfo.setIcv(jsonEntity.getString("icv"));
                    RsLog.i(TAG, "frimware update exist  &Icv = " + upInfo.getIcv());
                }

                if (jsonEntity.has("dateline")) {
                    upInfo.setDateLine(jsonEntity.getString("dateline"));
                    RsLog.i(TAG, "frimware update exist  &DateLine = " + upInfo.getDateLine());
                }

                if (jsonEntity.has("brief")) {
                    upInfo.setDescription(jsonEntity.getString("brief"));
                    RsLog.i(TAG, "frimware update exist  &brief = " + upInfo.getDescription());
                }

                if (jsonEntity.has("type")) {
                    upInfo.setType(Integer.parseInt(jsonEntity.getString("type")));
                    RsLog.i(TAG, "frimware update exist  &Type = " + upInfo.getType());
                }

                if (jsonEntity.has("autodl")) {
                    upInfo.setAutodl(Integer.parseInt(jsonEntity.getString("autodl")));
                    RsLog.i(TAG, "frimware update exist  &Autodl = " + upInfo.getAutodl());
                }

                if (jsonEntity.has("force")) {
                    upInfo.setForceUpdate(Integer.parseInt(jsonEntity.getString("force")));
                    RsLog.i(TAG, "frimware update exist  &ForceUpdate = "
                            + upInfo.getForceUpdate());
                }

                if (jsonEntity.has("remindtype")) {
                    upInfo.setRemindType(Integer.parseInt(jsonEntity.getString("remindtype")));
                    RsLog.i(TAG, "frimware update exist  &remindtype = " + upInfo.getRemindType());
                }

                // An empty remindtime is skipped, since parseInt("") would throw
                // NumberFormatException.
                if (jsonEntity.has("remindtime")
                        && !jsonEntity.getString("remindtime").equals("")) {
                    upInfo.setRemindTime(Integer.parseInt(jsonEntity.getString("remindtime")));
                    RsLog.i(TAG, "frimware update exist  &remindtime = " + upInfo.getRemindTime());
                }

                if (jsonEntity.has("ext")) {
                    upInfo.setExt(jsonEntity.getString("ext"));
                    RsLog.i(TAG, "frimware update exist  &Ext = " + upInfo.getExt());
                }

                if (jsonEntity.has("fwext")) {
                    upInfo.setFwExt(jsonEntity.getString("fwext"));
                    RsLog.i(TAG, "frimware update exist  &fwext = " + upInfo.getFwExt());
                }

                if (jsonEntity.has("exect")
                        && !jsonEntity.getString("exect").equals("")) {
                    // getJSONObject throws rather than returning null, so reaching the next lines
                    // means "exect" is an object and server install is turned on.
                    JSONObject exectEntity = jsonEntity.getJSONObject("exect");

                    if (exectEntity != null) {
                        upInfo.setServerInstall(true);
                    }

                    if (exectEntity.has("exect_m")) {
                        // Each of the four schedule arrays is read the same way: every element is
                        // parsed from text to int, and an empty array leaves that schedule unset.
                        JSONArray ar = exectEntity.getJSONArray("exect_m");
                        if (ar.length() > 0) {
                            int[] data = new int[ar.length()];
                            for (int i = 0; ar.length() > i; i++) {
                                data[i] = Integer.parseInt(ar.getString(i));
                            }
                            upInfo.setInstallMonth(data);
                        }
                    }

                    if (exectEntity.has("exect_w")) {
                        JSONArray ar = exectEntity.getJSONArray("exect_w");
                        if (ar.length() > 0) {
                            int[] data = new int[ar.length()];
                            for (int i = 0; ar.length() > i; i++) {
                                data[i] = Integer.parseInt(ar.getString(i));
                            }
                            upInfo.setInstallWeekDay(data);
                        }
                    }

                    if (exectEntity.has("exect_d")) {
                        JSONArray ar = exectEntity.getJSONArray("exect_d");
                        if (ar.length() > 0) {
                            int[] data = new int[ar.length()];
                            for (int i = 0; ar.length() > i; i++) {
                                data[i] = Integer.parseInt(ar.getString(i));
                            }
                            upInfo.setInstallCalendarDay(data);
                        }
                    }

                    if (exectEntity.has("exect_h")) {
                        JSONArray ar = exectEntity.getJSONArray("exect_h");
                        if (ar.length() > 0) {
                            int[] data = new int[ar.length()];
                            for (int i = 0; ar.length() > i; i++) {
                                data[i] = Integer.parseInt(ar.getString(i));
                            }
                            upInfo.setInstallHour(data);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return upInfo;
    }

    /**
     * Returns false for empty input, an empty code or a code other than 1500. A JSONException,
     * including malformed text or a missing code, is caught and yields false.
     */
    public static boolean parseReportResponse(Context context, String strResponse){
        if(StringUtils.isEmpty(strResponse)){
            return false;
        }

        try {
            RsLog.i(TAG, "response = " + strResponse);
            JSONObject jsonResp = new JSONObject(strResponse);
            String code = jsonResp.getString("code");

            if(StringUtils.isEmpty(code)){
                RsLog.e(TAG, "parse response failed as code is null");
                return false;
            }

            if(1500 != Integer.parseInt(code)){
                RsLog.d(TAG, "response failed as code = " + code);
                return false;
            }

            if (jsonResp.has("cycle")) {
                // Applying the cycle is the only side effect, and it happens only for a successful
                // 1500 reply, with the same multiplication by 60 as in parseSyncResponse.
                RsOtaAgent.getInstance().getUpdateConfig()
                        .setNextCheckIntervalFromServer(context,
                                Integer.parseInt(jsonResp.getString("cycle")) * 60);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
