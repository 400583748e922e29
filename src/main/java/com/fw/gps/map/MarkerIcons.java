/*
 * Gives every marker and polyline a string id and a slot for the map library's own object.
 */
package com.fw.gps.map;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Common base of markers and polylines, which the map keeps in one table keyed by id. The id is
 * unique until one is set.
 */
public abstract class MarkerIcons {
	public static final int ICON_CENTER = 1;
	public static final int ICON_BOTTOM = 2;
	public static final int LABEL_CENTER = 3;
	public static final int LABEL_BOTTOM = 4;
	/** A device icon, centred on its position. */
	public static final int DEVICE = ICON_CENTER;
	/** A pin, standing on its position. */
	public static final int STANDARD = ICON_BOTTOM;

	/**
	 * Shared by all subclasses and incremented atomically, so ids made on different threads stay
	 * distinct: the first object gets item_1, the next item_2.
	 */
	private static final AtomicInteger nextId = new AtomicInteger();
	private String id = "item_" + nextId.incrementAndGet();
	private Object mapObject;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Object getMapObject() {
		return mapObject;
	}

	public void setMapObject(Object mapObject) {
		this.mapObject = mapObject;
	}
}
