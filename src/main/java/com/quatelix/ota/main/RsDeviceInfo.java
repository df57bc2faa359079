/*
 * Static lookups of device details. Most values come from a hook installed with setDeviceHook;
 * until a hook is set they return UNKNOWN, except getTargetVersion, which returns an empty string.
 * Context-based values come from the Udid library and the current locale, and the location values
 * are fixed strings.
 */
package com.quatelix.ota.main;

import android.content.Context;

import com.globe.udid.Udid;
import com.quatelix.ota.callback.IDeviceInfoCallback;

import java.util.Locale;

public class RsDeviceInfo {

	private static IDeviceInfoCallback devHook = null;

	public static final String UNKNOWN = "unknown";

	public static void setDeviceHook(IDeviceInfoCallback hook) {
		devHook = hook;
	}

	public static String getDeviceId() {
		if (devHook != null)
			return devHook.getDeviceId();

		return UNKNOWN;
	}

	public static String getMan() {
		if (devHook != null)
			return devHook.getManufacturer();

		return UNKNOWN;
	}

	public static String getMod() {
		if (devHook != null)
			return devHook.getModel();

		return UNKNOWN;
	}

	public static String getCarrier() {
		if (devHook != null) return devHook.getCarrier();

		return UNKNOWN;
	}

	public static String getFirmwareVersion() {
		if (devHook != null) return devHook.getFirmwareVersion();

		return UNKNOWN;
	}

	public static String getOSVersion() {
		if (devHook != null) return devHook.getSystemReleaseVersion();

		return UNKNOWN;
	}

	public static String getTargetVersion() {
		if (devHook != null) return devHook.getTargetVersion();

		return "";
	}

	public static String getBuildTime() {
		if (devHook != null) return devHook.getBuildTime();

		return UNKNOWN;
	}

	/**
	 * Needs a context; with null it returns UNKNOWN without calling the library.
	 */
	public static String getUtdid(Context context) {
		if (context == null) return UNKNOWN;

		return Udid.getUdid(context);
	}

	/**
	 * Joins language and country with a dash, for example en-US; a locale with no country gives
	 * en-.
	 */
	public static String getCurrentSystemLanguage(Context context) {
		if (context == null) return UNKNOWN;

		Locale locale = context.getResources().getConfiguration().locale;
		return locale.getLanguage() + "-" + locale.getCountry();
	}

	/**
	 * Always returns the fixed text -1,-1,00,0,0, because both parts are constants.
	 */
	public static String getLocation(Context context) {
		return getCellId(context) + ","
				+ getGPSLocation(context);
	}

	public static String getGPSLocation(Context context) {
		return "0,0";
	}

	public static String getCellId(Context context) {
		return "-1,-1,00";
	}
}
