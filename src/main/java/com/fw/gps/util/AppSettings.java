/*
 * Reads and writes the app's preferences through typed getters and setters over one
 * SharedPreferences file named settings; every setter goes through put, which picks the typed
 * editor method and applies the change. getInstance keeps one static instance and rebuilds it only
 * when called with a different application context. Device sets live apart, in preferences files
 * named by the caller.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fw.gps.xzz.R;

/**
 * The app's settings, one value per key in SharedPreferences. getInstance returns one instance
 * per application context.
 */
public class AppSettings {
	private static AppSettings instance;
	/**
	 * Lives only in memory and resets to false whenever getInstance builds a new instance.
	 */
	public boolean debug = false;
	private Context context;
	private SharedPreferences preferences;

	private AppSettings(Context context) {
		// Keeps the application context, not the caller's, so the singleton never holds on to an
		// activity.
		this.context = context.getApplicationContext();
		preferences = this.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public static synchronized AppSettings getInstance(Context context) {
		// Calls that share an application context get the same instance back; synchronized keeps
		// two threads from building two at once.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new AppSettings(context);
		}
		return instance;
	}

	/**
	 * Integers and booleans go to their typed editor methods; anything else is cast to String, so
	 * null reaches putString and any other type throws ClassCastException.
	 */
	private void put(String key, Object value) {
		SharedPreferences.Editor editor = preferences.edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, (String) value);
		}
		// apply updates the in-memory values at once and writes the file in the background, so a
		// following getter already sees the change.
		editor.apply();
	}

	/**
	 * The tracking server's address, ending with a slash; the method name is appended to it.
	 */
	public String getServiceUrl() {
		// Falls back to the service_url string resource until a serviceUrl value has been stored.
		return preferences.getString("serviceUrl", context.getString(R.string.service_url));
	}

	public int getDeviceId() {
		return preferences.getInt("deviceId", 0);
	}

	public void setDeviceId(int deviceId) {
		put("deviceId", deviceId);
	}

	public String getDeviceName() {
		return preferences.getString("deviceName", "");
	}

	public void setDeviceName(String deviceName) {
		put("deviceName", deviceName);
	}

	public int getDeviceModel() {
		return preferences.getInt("deviceModel", 0);
	}

	public void setDeviceModel(int model) {
		put("deviceModel", model);
	}

	public void setDeviceModelName(String modelName) {
		put("deviceModelName", modelName);
	}

	public int getDeviceIconType() {
		// Defaults to 1 when no icon type has been saved.
		return preferences.getInt("deviceIcon", 1);
	}

	public void setDeviceIcon(int icon) {
		put("deviceIcon", icon);
	}

	public void setSendCommand(String sendCommand) {
		put("sendCommand", sendCommand);
	}

	public int getUserId() {
		return preferences.getInt("userId", 0);
	}

	public void setUserId(int userId) {
		put("userId", userId);
	}

	public String getTimeZone() {
		return preferences.getString("timeZone", "");
	}

	public void setTimeZone(String timeZone) {
		put("timeZone", timeZone);
	}

	public void setKey2018(String key) {
		put("key2018", key);
	}

	/**
	 * 0 for an account login, 1 for a device login.
	 */
	public int getLoginTabType() {
		return preferences.getInt("loginTabType", 0);
	}

	public void setLoginTabType(int type) {
		put("loginTabType", type);
	}

	/**
	 * 1 Google, 2 AMap, 3 Baidu, 12 the web pages; 0 until one is chosen.
	 */
	public int getMapType() {
		return preferences.getInt("mapType", 0);
	}

	public void setMapType(int mapType) {
		put("mapType", mapType);
	}

	public String getSavedUsername() {
		return preferences.getString("savedUsername", "");
	}

	public void setSavedUsername(String name) {
		put("savedUsername", name);
	}

	public String getSavedPassword() {
		return preferences.getString("savedPassword", "");
	}

	public void setSavedPassword(String password) {
		put("savedPassword", password);
	}

	public boolean isRemember() {
		return preferences.getBoolean("remember", false);
	}

	public void setRemember(boolean remember) {
		put("remember", remember);
	}

	public boolean isCheckAgreement() {
		return preferences.getBoolean("checkAgreement", false);
	}

	public void setCheckAgreement(boolean checked) {
		put("checkAgreement", checked);
	}

	public boolean isLoggedIn() {
		return preferences.getBoolean("loggedIn", false);
	}

	public void setLoggedIn(boolean loggedIn) {
		put("loggedIn", loggedIn);
	}

	public void setWarnFlagA(boolean flag) {
		put("warnFlagA", flag);
	}

	public void setWarnFlagB(boolean flag) {
		put("warnFlagB", flag);
	}

	public void setWarnFlagC(boolean flag) {
		put("warnFlagC", flag);
	}

	/**
	 * The four warning filter flags that GetDeviceStatus sends as FilterWarn.
	 */
	public String getWarnFilter() {
		// Returns 0000 until setWarnFlags stores a value.
		return preferences.getString("warnFlags", "0000");
	}

	public void setWarnFlags(String flags) {
		put("warnFlags", flags);
	}

	public boolean isSound() {
		// Sound and vibration are both on until the user turns them off.
		return preferences.getBoolean("sound", true);
	}

	public void setSound(boolean sound) {
		put("sound", sound);
	}

	public boolean isVibration() {
		return preferences.getBoolean("vibration", true);
	}

	public void setVibration(boolean vibration) {
		put("vibration", vibration);
	}

	/**
	 * Device sets are kept in their own preferences file, one entry per key.
	 */
	public void saveDeviceSet(String name, String key, String value) {
		// Each name is its own private preferences file; CommandNew, for one, reads the file
		// DeviceSet with a key built from the model and country.
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	public String getDeviceSet(String name, String key) {
		// Returns null when the key was never saved, which callers check.
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
	}
}
