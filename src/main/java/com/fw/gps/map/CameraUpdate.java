/*
 * Plain holder for a map camera state: a zoom level, a centre point and the north-east and
 * south-west corners of the view, each set and read through its own getter and setter.
 */
package com.fw.gps.map;

/**
 * The map's status: zoom, centre and the visible corners. A zoom of 0 or less counts as unset.
 */
public class CameraUpdate {
	private float zoom;
	private GeoPoint center;
	private GeoPoint northeast;
	private GeoPoint southwest;

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public GeoPoint getCenter() {
		return center;
	}

	public void setCenter(GeoPoint center) {
		this.center = center;
	}

	public GeoPoint getNortheast() {
		return northeast;
	}

	public void setNortheast(GeoPoint northeast) {
		this.northeast = northeast;
	}

	public GeoPoint getSouthwest() {
		return southwest;
	}

	public void setSouthwest(GeoPoint southwest) {
		this.southwest = southwest;
	}

	@Override
	public String toString() {
		return "zoom=" + zoom + " center=" + text(center) + " northeast=" + text(northeast)
				+ " southwest=" + text(southwest);
	}

	/**
	 * Writes a point as latitude,longitude, or the word null when it is absent, so toString never
	 * fails on an unset corner.
	 */
	private static String text(GeoPoint p) {
		return p == null ? "null" : p.getLatitude() + "," + p.getLongitude();
	}
}
