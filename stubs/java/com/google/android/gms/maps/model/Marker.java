// Stand-in for the Google Maps SDK (not served): a marker, shown as a tappable image placed over
// the map's view at its projected position.
package com.google.android.gms.maps.model;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
	private final GoogleMap map;
	private final ImageView view;
	private final float anchorU;
	private final float anchorV;
	private LatLng position;
	private String title;

	public Marker(GoogleMap map, FrameLayout layout, MarkerOptions options) {
		this.map = map;
		view = new ImageView(layout.getContext());
		anchorU = options.anchorU;
		anchorV = options.anchorV;
		position = options.position;
		title = options.title;
		view.setRotation(options.rotation);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Marker.this.map.onMarkerTap(Marker.this);
			}
		});
		layout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		setIcon(options.icon);
	}

	/**
	 * Moves the image so that its anchor sits on the marker's position.
	 */
	public void place() {
		Point p = map.toScreen(position);
		Drawable d = view.getDrawable();
		int w = d == null ? 0 : d.getIntrinsicWidth();
		int h = d == null ? 0 : d.getIntrinsicHeight();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		params.leftMargin = p.x - (int) (w * anchorU);
		params.topMargin = p.y - (int) (h * anchorV);
		view.setLayoutParams(params);
	}

	public void setIcon(BitmapDescriptor icon) {
		// A null icon leaves the image empty, so the marker has no size. The SDK shows its default
		// marker instead.
		if (icon != null) {
			icon.showIn(view);
		}
		place();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		place();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setRotation(float rotation) {
		view.setRotation(rotation);
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}

	public void remove() {
		map.hideInfoWindow(this);
		((FrameLayout) view.getParent()).removeView(view);
		map.forget(this);
	}
}
