/*
 * Supplies identity values of the running app for OTA requests: its label, version name, package
 * name, and app, channel and protocol ids. The app id and channel id are first read from the
 * ro.redstone.* system properties; only when the property comes back as "unknown" is the app's
 * manifest meta-data consulted. The protocol id comes only from meta-data and falls back to
 * "A1.0". A null context yields "unknown", except for the app name, which yields "", and the
 * protocol id, which yields "A1.0".
 */
package com.quatelix.ota.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtils {

    public static final String FOTA_APPID = "ro.redstone.appid";
    public static final String FOTA_CHANNEL_ID = "ro.redstone.channelid";
    public static final String UNKNOWN = "unknown";

    public static String getCarrierAppName(Context context){
        if(context != null){
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = null;
            try {
                // getCarrierPackageName returns this app's own package, so this loads the label of
                // the running app; a NameNotFoundException yields "".
                info = pm.getApplicationInfo(getCarrierPackageName(context), 0);
                return info.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                return "";
            }
        }
        return "";
    }

    public static String getCarrierVersionCode(Context context){
        if(null == context)
            return UNKNOWN;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                // versionName is passed through as is, so it is null when the manifest declares
                // none.
                return packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        return UNKNOWN;
    }

    public static String getCarrierPackageName(Context context){
        if(context != null){
            return context.getPackageName();
        }

        return UNKNOWN;
    }

    public static String getCarrierAppid(Context context){
        if(null == context)
            return UNKNOWN;
        String appId = UNKNOWN;
        try  {
            // Any value other than "unknown" from the system property wins, and meta-data is never
            // read in that case.
            appId = RsSystemProperties.get(FOTA_APPID, UNKNOWN);
            if (!appId.equals(UNKNOWN)) {
                return appId;
            }

            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Bundle.getString returns null when the key is absent, so the result can be null
            // here. A missing meta-data bundle leaves "unknown".
            if(appInfo.metaData != null){
                appId = appInfo.metaData.getString("RSOTA_APP_ID");
            }
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appId;
    }

    public static String getCarrierChannelID(Context context){
        if(null == context)
            return UNKNOWN;
        String packageName = context.getPackageName();
        String channelId = UNKNOWN;
        try  {

            channelId = RsSystemProperties.get(FOTA_CHANNEL_ID, UNKNOWN);
            if (!channelId.equals(UNKNOWN)) {
                return channelId;
            }

            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);
            if(appInfo.metaData != null){
                // The value is read with get and then toString, so a number given in meta-data is
                // still returned as text; when the bundle exists but lacks the key the result is
                // "", whereas getCarrierAppid gives null in that case.
                channelId = appInfo.metaData.get("RSOTA_CHANNEL_ID") != null ?
                        appInfo.metaData.get("RSOTA_CHANNEL_ID").toString() : "";
                }
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channelId;
    }

    public static String getCarrierProtocolID(Context context){
        if(null == context)
            return "A1.0";
        String packageName = context.getPackageName();
        String protocolId = "A1.0";
        try  {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);
            if(appInfo.metaData != null){
                // Falls back to "A1.0" on every miss: null context, missing bundle, missing key or
                // NameNotFoundException.
                protocolId = appInfo.metaData.get("RSOTA_PROTOCOL_ID") != null ?
                        appInfo.metaData.get("RSOTA_PROTOCOL_ID").toString() : "A1.0";
            }
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return protocolId;
    }
}
