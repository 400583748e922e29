// Stand-in for the Google Maps SDK (not served): a line kept on the map until removed. It is not
// drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	private final List<Polyline> owner;
	final PolylineOptions options;

	public Polyline(List<Polyline> owner, PolylineOptions options) {
		this.owner = owner;
		this.options = options;
		owner.add(this);
	}

	public void remove() {
		owner.remove(this);
	}
}
