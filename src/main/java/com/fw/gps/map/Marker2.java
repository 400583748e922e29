/*
 * Holds one marker's state for the map code to draw: position, icon style and resource, a view,
 * the info window title and text, and string tag and index. Nothing here draws, and clickListener
 * is only stored for callers to invoke.
 */
package com.fw.gps.map;

import android.view.View;

/**
 * A marker: its position, how it is drawn, and the texts of its info window.
 */
public class Marker2 extends MarkerIcons {

	public interface OnMarkerClickListener {
		void onMarkerClick(Marker2 marker);
	}

	public OnMarkerClickListener clickListener;
	private GeoPoint position;
	private int type;
	private int iconResId;
	/**
	 * A second icon resource held beside iconResId; nothing here copies one into the other.
	 */
	private int lastIconResId;
	private CharSequence label;
	private View view;
	private String title;
	private String snippet;
	private String tag;
	private String index;

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.clickListener = listener;
	}

	public GeoPoint getPosition() {
		return position;
	}

	public void setPosition(GeoPoint position) {
		this.position = position;
	}

	public int getType() {
		return type;
	}

	/**
	 * Stores one of the placement constants from MarkerIcons, such as DEVICE or STANDARD.
	 */
	public void setIconStyle(int type) {
		this.type = type;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setIcon(int iconResId) {
		this.iconResId = iconResId;
	}

	public int getLastIconResId() {
		return lastIconResId;
	}

	public void setLastIconResId(int lastIconResId) {
		this.lastIconResId = lastIconResId;
	}

	public CharSequence getLabel() {
		return label;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The info window title is the same field that setTitle writes.
	 */
	public CharSequence getPopTitle() {
		return title;
	}

	/**
	 * Returns whichever of setSnippet or setInfoText ran last, since both write the same field.
	 */
	public CharSequence getPopText() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void setInfoText(String text) {
		this.snippet = text;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}
}
