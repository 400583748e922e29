/*
 * Holds a polyline's points, colour and width for the map to draw; setPoints keeps the caller's
 * list itself, so later changes to that list show through.
 */
package com.fw.gps.map;

import java.util.List;

public class Polyline2 extends MarkerIcons {
	private List<GeoPoint> points;
	private int color;
	private float width;

	public List<GeoPoint> getPoints() {
		return points;
	}

	public void setPoints(List<GeoPoint> points) {
		this.points = points;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}
}
