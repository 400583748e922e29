/*
 * Holds process-wide state in static fields: the running application, set in onCreate, the device
 * list of the current login, and the last history reply as text.
 */
package com.fw.gps.util;

import android.content.Context;

import org.json.JSONArray;

/**
 * The manifest's application class. It keeps the device list of the current login and the
 * history reply that DeviceHistory hands to DeviceHistoryView.
 */
public class Application extends android.app.Application {
	private static Application instance;
	private static JSONArray deviceArray;
	public static String historyData;

	@Override
	public void onCreate() {
		super.onCreate();
		// getContext and getInstance return null until this line runs.
		instance = this;
		CrashHandler.getInstance().init(this);
	}

	public static Context getContext() {
		return instance;
	}

	public static Application getInstance() {
		return instance;
	}

	public static JSONArray getDeviceArray() {
		return deviceArray;
	}

	public void saveDeviceArray(JSONArray devices, String response) {
		deviceArray = devices;
	}

	/**
	 * Runs before each login request and forgets what the previous login cached.
	 */
	public void prepareRequest() {
		// getDeviceArray returns null until saveDeviceArray runs again.
		deviceArray = null;
	}
}
