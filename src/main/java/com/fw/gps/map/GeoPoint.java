/*
 * Holds a type tag and a latitude and longitude fixed at construction; every getter, whatever its
 * name, returns the stored latitude or longitude unchanged, so the map, raw and Google variants
 * always agree.
 */
package com.fw.gps.map;

/**
 * A point in the coordinates that the map draws and the server sends. The map draws what it is
 * given, so every getter returns the point's own coordinates.
 */
public class GeoPoint {
	private int type;
	private double latitude;
	private double longitude;

	public GeoPoint(int type, double latitude, double longitude) {
		this.type = type;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getRawLatitude() {
		return latitude;
	}

	public double getMapLatitude() {
		return latitude;
	}

	public double getMapLongitude() {
		return longitude;
	}

	public double getGoogleLatitude() {
		return latitude;
	}

	public double getGoogleLongitude() {
		return longitude;
	}
}
