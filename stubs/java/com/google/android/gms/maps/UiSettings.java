// Stand-in for the Google Maps SDK (not served): keeps the map's UI settings.
package com.google.android.gms.maps;

public final class UiSettings {
	boolean myLocationButtonEnabled = true;
	boolean zoomControlsEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
