/*
 * Creates map fragments and keeps the chosen map provider in one static field shared by all of
 * them, so a single setMapProvider call changes what getMapType and getMapName report everywhere.
 */
package com.fw.gps.map;

/**
 * The map fragment that the screens create. The provider chosen at login or in the map chooser
 * applies to the maps made after it.
 */
public class MapFragment2 extends MapView {
	/**
	 * Starts at 2, which getMapName reports as google.
	 */
	private static int provider = 2;

	public static MapFragment2 newInstance() {
		return new MapFragment2();
	}

	public static GeoPoint toGeoPoint(double lat, double lng) {
		return new GeoPoint(2, lat, lng);
	}

	/**
	 * Provider keys: 1 AMap, 3 Baidu; the others are Google's. The type is always 1 here.
	 */
	public static void setMapProvider(int key, int type) {
		provider = key;
	}

	public static int getMapType() {
		return provider;
	}

	/**
	 * The provider's name, which the server takes as MapType.
	 */
	public static String getMapName() {
		switch (provider) {
		case 1:
			return "amap";
		case 3:
			return "baidu";
		default:
			return "google";
		}
	}
}
