// Stand-in for the Google Maps SDK's GoogleMap, which is not served. It keeps markers, polylines,
// the camera, the map type, the UI settings and the listeners in memory, projects with Web
// Mercator onto its view's size, and renders no tiles. Markers and the info window are views over
// the map's view, so that they can be seen and tapped.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final FrameLayout layout;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private LatLng target = new LatLng(0, 0);
	private float zoom = 3;
	private int mapType = MAP_TYPE_NORMAL;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMyLocationChangeListener myLocationChangeListener;
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMapLoadedCallback mapLoadedCallback;
	private Marker infoWindowMarker;
	private View infoWindow;
	private LocationListener locationListener;

	GoogleMap(FrameLayout layout) {
		this.layout = layout;
	}

	void loaded() {
		for (Marker marker : markers) {
			marker.place();
		}
		if (mapLoadedCallback != null) {
			mapLoadedCallback.onMapLoaded();
		}
	}

	/**
	 * Before layout the size falls back to 480×800, so a bounds move still works. The real map
	 * throws IllegalStateException for a newLatLngBounds move made before layout.
	 */
	private int width() {
		return layout.getWidth() > 0 ? layout.getWidth() : 480;
	}

	private int height() {
		return layout.getHeight() > 0 ? layout.getHeight() : 800;
	}

	/** The width of the whole world in pixels at the current zoom. */
	private double worldSize(float zoom) {
		return 256 * Math.pow(2, zoom) * layout.getResources().getDisplayMetrics().density;
	}

	private static double x(double lng) {
		return (lng + 180) / 360;
	}

	private static double y(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static LatLng unproject(double x, double y) {
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	/** Where a point lies on the map's view, in pixels from its top left corner. */
	public Point toScreen(LatLng point) {
		double size = worldSize(zoom);
		return new Point((int) Math.round((x(point.longitude) - x(target.longitude)) * size + width() / 2.0),
				(int) Math.round((y(point.latitude) - y(target.latitude)) * size + height() / 2.0));
	}

	public Projection getProjection() {
		double size = worldSize(zoom);
		double dx = width() / 2.0 / size;
		double dy = height() / 2.0 / size;
		LatLng northeast = unproject(x(target.longitude) + dx, y(target.latitude) - dy);
		LatLng southwest = unproject(x(target.longitude) - dx, y(target.latitude) + dy);
		return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
	}

	public CameraPosition getCameraPosition() {
		// Tilt and bearing are always 0 here, while the real map reports the camera's actual tilt
		// and bearing.
		return new CameraPosition(target, zoom, 0, 0);
	}

	/**
	 * The maximum is fixed at 21 here. In the real map it depends on the map type and the place
	 * being viewed.
	 */
	public float getMaxZoomLevel() {
		return 21;
	}

	public float getMinZoomLevel() {
		return 2;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.bounds != null) {
			LatLngBounds b = update.bounds;
			double x = (x(b.southwest.longitude) + x(b.northeast.longitude)) / 2;
			double y = (y(b.southwest.latitude) + y(b.northeast.latitude)) / 2;
			target = unproject(x, y);
			double spanX = (x(b.northeast.longitude) - x(b.southwest.longitude)) * worldSize(0);
			double spanY = (y(b.southwest.latitude) - y(b.northeast.latitude)) * worldSize(0);
			double fit = Math.min((width() - 2 * update.padding) / spanX, (height() - 2 * update.padding) / spanY);
			zoom = (float) (Math.log(fit) / Math.log(2));
		} else {
			if (update.target != null) {
				target = update.target;
			}
			if (!Float.isNaN(update.zoom)) {
				zoom = update.zoom;
			}
		}
		zoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), zoom));
		for (Marker marker : markers) {
			marker.place();
		}
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(getCameraPosition());
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, layout, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		return new Polyline(polylines, options);
	}

	public void clear() {
		for (Marker marker : new ArrayList<Marker>(markers)) {
			marker.remove();
		}
		polylines.clear();
	}

	/** Called by a marker that is removed. */
	public void forget(Marker marker) {
		markers.remove(marker);
	}

	/** A tap on a marker: the listener first, then, unless it consumed the tap, the info window. */
	public void onMarkerTap(Marker marker) {
		// An unconsumed tap here only opens the info window. The real map also moves the camera to
		// centre the marker.
		if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
		}
	}

	/** Shows the adapter's view for the marker, or its title, at the top of the map; none without either. */
	public void showInfoWindow(final Marker marker) {
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				view = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (view == null) {
			if (marker.getTitle() == null) {
				return;
			}
			TextView text = new TextView(layout.getContext());
			text.setText(marker.getTitle());
			view = text;
		}
		hideInfoWindow(infoWindowMarker);
		if (view.getParent() != null) {
			((FrameLayout) view.getParent()).removeView(view);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		layout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		infoWindow = view;
		infoWindowMarker = marker;
	}

	public void hideInfoWindow(Marker marker) {
		if (marker != null && marker == infoWindowMarker) {
			layout.removeView(infoWindow);
			infoWindow = null;
			infoWindowMarker = null;
		}
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	/**
	 * Passes the GPS provider's fixes to the my-location listener while enabled.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		LocationManager manager = (LocationManager) layout.getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationListener != null) {
			manager.removeUpdates(locationListener);
			locationListener = null;
		}
		if (enabled) {
			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (myLocationChangeListener != null) {
						myLocationChangeListener.onMyLocationChange(location);
					}
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			// Without location permission the SecurityException is swallowed and no fixes arrive.
			// The real map passes it to the caller.
			try {
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener,
						Looper.getMainLooper());
			} catch (SecurityException e) {
				locationListener = null;
			}
		}
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
	}
}
