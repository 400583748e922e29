/*
 * Implements MapController on top of a Google Maps fragment whose map object arrives
 * asynchronously after onActivityCreated. Until then, several operations return early or only
 * record state, such as the location flag and camera status, which onMapReady then applies.
 * Markers and polylines are tracked in itemsById by caller id. markerItems maps each native Marker
 * back to its Marker2, so click, info-window and pop callbacks can reach caller items. Camera
 * moves rewrite the shared mapStatus and are forwarded to the status listener. setMapStatus
 * detaches that listener during its own move, and a timer plus handler re-attach it.
 */
package com.fw.gps.map;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MapView extends BaseMapFragment implements MapController,
		GoogleMap.OnMyLocationChangeListener, GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapLoadedCallback {

	private GoogleMap googleMap;
	private Marker2 currentItem;
	private MyLocationListener myLocationListener;
	private MapLoadedListener mapLoadedListener;
	private MapStatusListener mapStatusListener;
	private PopClickListener popClickListener;
	/**
	 * Keyed by the caller's id and holds both Marker2 and Polyline2 entries; getMapObject gives
	 * the native Marker or Polyline.
	 */
	private ConcurrentMap<String, MarkerIcons> itemsById;
	/**
	 * Reverse lookup from a native marker to the item last drawn for it, read by the click and
	 * info-window callbacks.
	 */
	private ConcurrentMap<Marker, Marker2> markerItems;
	private boolean myLocationEnabled;
	private boolean myLocationButtonEnabled;
	/**
	 * One shared camera snapshot: onCameraChange and getMapStatus write into it, setMapStatus
	 * replaces it, and onMapReady replays it.
	 */
	private CameraUpdate mapStatus = new CameraUpdate();
	private boolean sensorEnabled;
	private SensorManager sensorManager;
	/**
	 * Custom marker at the device position, drawn only while sensor mode is on.
	 */
	private Marker locationMarker;
	/**
	 * Previous orientation reading; heading changes only when a new reading differs from this by
	 * more than one.
	 */
	private Double lastSensorValue = 0.0;
	private int heading = 0;
	/**
	 * Pending re-attach of the camera listener; each setMapStatus call cancels the previous one.
	 */
	private Timer timer;
	private Context context = Application.getContext();
	/**
	 * Marker whose info window was last opened through showInfoWindow; addOrUpdateMarker reopens
	 * it after an update.
	 */
	private Marker selectedMarker;

	public MapView() {

		// Initializing here lets BitmapDescriptorFactory and CameraUpdateFactory be used before
		// the map itself is ready.
		MapsInitializer.initialize(context);
		itemsById = new ConcurrentHashMap<String, MarkerIcons>();
		markerItems = new ConcurrentHashMap<Marker, Marker2>();
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Renders a view that was never attached to a window. Measuring with UNSPECIFIED lets it take
	 * its natural size, layout places it at that size, and the drawing cache yields the bitmap.
	 */
	public static Bitmap captureViewBitmap(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		v.buildDrawingCache();
		return v.getDrawingCache();
	}

	public static MapView newInstance() {
		return new MapView();
	}

	@Override
	public void addOrUpdateMarker(Marker2 item) {

		if (googleMap == null) {
			return;
		}
		// A previous item with the same id and a live native marker means update in place;
		// otherwise a new marker is added.
		Marker2 oldItem = (Marker2) itemsById.get(item.getId());

		if (oldItem == null || oldItem.getMapObject() == null) {
			MarkerOptions options = new MarkerOptions();
			options.position(new LatLng(item.getPosition().getLatitude(), item.getPosition().getLongitude()));

			// ICON types use the resource bitmap directly, centred on the point or with its bottom
			// edge on it. The info window sits at the icon's top centre.
			if (item.getType() == MarkerIcons.ICON_CENTER) {
				options.icon(BitmapDescriptorFactory.fromResource(item.getIconResId()));
				options.anchor(0.5f, 0.5f);
				options.infoWindowAnchor(0.5f, 0f);

			} else if (item.getType() == MarkerIcons.ICON_BOTTOM) {

				options.icon(BitmapDescriptorFactory.fromResource(item.getIconResId()));
				options.anchor(0.5f, 1);
				options.infoWindowAnchor(0.5f, 0f);

			} else if (item.getType() == MarkerIcons.LABEL_CENTER) {

				// Label types inflate an icon-plus-text layout and snapshot it into a bitmap. The
				// view is kept on the item so a later icon change can redraw the same view.
				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.pop_taxi, null);
				TextView tv = (TextView) view.findViewById(R.id.pop_taxi_textview);
				ImageView iv = (ImageView) view.findViewById(R.id.pop_taxi_imageview);

				Drawable icon = context.getResources().getDrawable(
						item.getIconResId());
				iv.setImageDrawable(icon);
				tv.setText(item.getLabel());
				item.setView(view);
				Bitmap bitmap = captureViewBitmap(view);
				// The horizontal anchor puts the point under the icon's centre rather than the
				// centre of the wider label bitmap. For a 40 px icon in a 200 px bitmap: 40 / 2.0
				// / 200 = 0.1.
				options.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(
						(float) (icon.getIntrinsicWidth() / 2.0 / bitmap.getWidth()), 0.5f);
				options.infoWindowAnchor(
						(float) (icon.getIntrinsicWidth() / 2.0 / bitmap.getWidth()), 0);
			} else if (item.getType() == MarkerIcons.LABEL_BOTTOM) {

				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.pop_taxi, null);
				TextView tv = (TextView) view.findViewById(R.id.pop_taxi_textview);
				ImageView iv = (ImageView) view.findViewById(R.id.pop_taxi_imageview);

				Drawable icon = context.getResources()
						.getDrawable(item.getIconResId());
				iv.setImageDrawable(icon);
				tv.setText(item.getLabel());
				item.setView(view);
				Bitmap bitmap = captureViewBitmap(view);
				// Same horizontal anchor, but with the bitmap's bottom edge on the point.
				options.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(
						(float) (icon.getIntrinsicWidth() / 2.0 / bitmap.getWidth()), 1f);
				options.infoWindowAnchor(
						(float) (icon.getIntrinsicWidth() / 2.0 / bitmap.getWidth()), 0);
			}

			// Untitled markers get no info window, because getInfoWindow returns null for an empty
			// title.
			if (item.getTitle() != null && item.getTitle().length() > 0) {
				options.title(item.getTitle());
			}
			// Registering the native marker lets click callbacks find the item, and setMapObject
			// lets later updates and removals find the marker.
			Marker oMarker = googleMap.addMarker(options);
			markerItems.put(oMarker, item);
			item.setMapObject(oMarker);

		} else {
			Marker oMarker = (Marker) oldItem.getMapObject();
			if (item.getType() == MarkerIcons.ICON_CENTER
					|| item.getType() == MarkerIcons.ICON_BOTTOM) {
				// The icon is rebuilt only when the resource id differs from the one recorded at
				// the last draw, so plain position updates skip re-rendering.
				if (item.getIconResId() != oldItem.getLastIconResId()) {
					oMarker.setIcon(BitmapDescriptorFactory.fromResource(item
							.getIconResId()));
				}
			} else if (item.getType() == MarkerIcons.LABEL_CENTER
					|| item.getType() == MarkerIcons.LABEL_BOTTOM) {
				if (item.getIconResId() != oldItem.getLastIconResId()) {
					// The label view stored on the old item is reused: its icon is swapped and the
					// whole view re-captured.
					View bannerView = oldItem.getView();
					ImageView bannerIcon = (ImageView) bannerView
							.findViewById(R.id.pop_taxi_imageview);

					bannerIcon.setImageResource(item.getIconResId());
					oMarker.setIcon(BitmapDescriptorFactory
							.fromBitmap(captureViewBitmap(bannerView)));
				}
				// The new item inherits the view so the next update can reach it again.
				item.setView(oldItem.getView());

			}
			// An empty title leaves the marker's previous title in place.
			if (item.getTitle() != null && item.getTitle().length() > 0) {
				oMarker.setTitle(item.getTitle());
			}

			oMarker.setPosition(new LatLng(item.getPosition().getLatitude(), item
					.getPosition().getLongitude()));
			item.setMapObject(oMarker);
			// The click callbacks reach the new item, not the one it replaces.
			markerItems.put(oMarker, item);
		}
		// Recording the drawn icon id and replacing the map entry makes this item the reference
		// for the next comparison.
		item.setLastIconResId(item.getIconResId());
		itemsById.put(item.getId(), item);
		// If this marker's window was open, reopening it makes the adapter refill it from the new
		// item.
		if (selectedMarker == item.getMapObject()) {
			showInfoWindow(item);
		}
	}

	@Override
	public void clearMap() {

		if (googleMap != null) {
			// clear removes every native marker and polyline, so both lookup maps are emptied to
			// match.
			googleMap.clear();
		}
		itemsById.clear();
		markerItems.clear();
	}

	@Override
	public void fitMarkers(java.util.List<GeoPoint> pts) {
		// Fewer than two points leave the camera alone. Otherwise it fits their bounding box with
		// 100 px padding. For (1,2), (3,0) and (2,5), the bounds are south-west (1,0) and
		// north-east (3,5).
		if (googleMap == null || pts.size() < 2) {
			return;
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		for (int i = 0; i < pts.size(); i++) {
			builder.include(new LatLng(pts.get(i).getLatitude(), pts.get(i)
					.getLongitude()));
		}

		googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
				builder.build(), 100));
	}

	@Override
	public CameraUpdate getMapStatus() {

		if (googleMap != null) {

			// The cached snapshot is filled from the live camera only when it lacks a centre or a
			// corner, or when both corners have raw latitude 0. Otherwise it is returned as
			// onCameraChange last left it.
			if (mapStatus == null || mapStatus.getCenter() == null
					|| mapStatus.getNortheast() == null
					|| mapStatus.getSouthwest() == null
					|| (mapStatus.getNortheast().getRawLatitude() == 0
					&& mapStatus.getSouthwest().getRawLatitude() == 0)) {
				GeoPoint northeast = new GeoPoint(
						2,
						googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
						googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
				GeoPoint southwest = new GeoPoint(
						2,
						googleMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude,
						googleMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
				GeoPoint position = new GeoPoint(
						2,
						googleMap.getCameraPosition().target.latitude,
						googleMap.getCameraPosition().target.longitude);
				mapStatus.setZoom(googleMap.getCameraPosition().zoom);
				mapStatus.setCenter(position);
				mapStatus.setNortheast(northeast);
				mapStatus.setSouthwest(southwest);

			}
		}
		return mapStatus;
	}

	@Override
	public float getMaxZoomLevel() {

		return googleMap.getMaxZoomLevel();
	}

	@Override
	public float getMinZoomLevel() {
		return googleMap.getMinZoomLevel();
	}

	@Override
	public void hideInfoWindow() {
		// selectedMarker stays set, so a later addOrUpdateMarker for it reopens the window.
		if (selectedMarker != null) {
			selectedMarker.hideInfoWindow();
		}
	}

	@Override
	public void addPolyline(Polyline2 polyline) {
		// Any polyline drawn earlier under the same id is removed, then a new one is added from
		// the full point list. Without a map, the item is still stored but has no map object.
		if (googleMap != null) {
			MarkerIcons oldPolyline = itemsById.get(polyline.getId());
			if (oldPolyline != null && oldPolyline.getMapObject() != null) {
				((Polyline) oldPolyline.getMapObject()).remove();
			}

			PolylineOptions options = new PolylineOptions();
			for (int i = 0; i < polyline.getPoints().size(); i++) {
				options.add(new LatLng(polyline.getPoints().get(i)
						.getLatitude(), polyline.getPoints().get(i).getLongitude()));
			}
			options.color(polyline.getColor());
			options.width(polyline.getWidth());
			polyline.setMapObject(googleMap.addPolyline(options));
		}
		itemsById.put(polyline.getId(), polyline);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The MapFragment goes into R.id.map_container. onMapReady wires every callback to this
		// instance, then replays the stored location flag and camera status, so settings made
		// before the map existed take effect.
		MapFragment mapFragment = new MapFragment();
		FragmentManager fragMgr = getFragmentManager();
		FragmentTransaction transaction = fragMgr.beginTransaction();

		transaction.replace(R.id.map_container, mapFragment);
		transaction.commit();

		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				googleMap = map;
				map.setInfoWindowAdapter(new MarkerInfoAdapter());
				map.setOnMyLocationChangeListener(MapView.this);
				map.setOnCameraChangeListener(MapView.this);
				// The button flag was stored by setMyLocationButtonEnabled while the map was
				// absent.
				map.getUiSettings().setMyLocationButtonEnabled(myLocationButtonEnabled);
				map.getUiSettings().setZoomControlsEnabled(false);
				map.setOnMarkerClickListener(MapView.this);
				map.setOnInfoWindowClickListener(MapView.this);
				map.setOnMapLoadedCallback(MapView.this);
				setMyLocationEnabled(myLocationEnabled);
				if (mapStatus != null) {
					setMapStatus(mapStatus);
				}

			}
		});
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// The location marker's rotation follows the negated camera bearing, as in
		// onMyLocationChange.
		if (locationMarker != null) {
			locationMarker.setRotation(-cameraPosition.bearing);
		}
		// The snapshot is rewritten in place, so an object a listener kept from an earlier call
		// sees the new values.
		GeoPoint northeast = new GeoPoint(2,
				googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
				googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
		GeoPoint southwest = new GeoPoint(2,
				googleMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude,
				googleMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude);
		GeoPoint position = new GeoPoint(2,
				cameraPosition.target.latitude,
				cameraPosition.target.longitude);
		mapStatus.setZoom(cameraPosition.zoom);
		mapStatus.setCenter(position);
		mapStatus.setNortheast(northeast);
		mapStatus.setSouthwest(southwest);
		if (AppSettings.getInstance(context).debug) {
			Log.i("MapView", "GGMapView.OnFMapStatusChanged:"
					+ mapStatus.toString());
		}
		if (mapStatusListener != null) {
			mapStatusListener.onMapStatusChanged(mapStatus);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_map, container, false);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Supplies the whole info window from one inflated view. Returning null from both methods for
	 * an untitled marker hands it to the map's default window.
	 */
	class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
		private final View infoView;

		public MarkerInfoAdapter() {

			infoView = LayoutInflater.from(getActivity()).inflate(
					R.layout.infowindow, null);

		}

		private void fillInfoWindow(Marker marker, View v) {
			TextView text = (TextView) v.findViewById(R.id.infowindow_title);
			TextView snippet = (TextView) v.findViewById(R.id.infowindow_snippet);

			// Content comes from the item registered for the marker. The one inflated view is
			// reused for every window.
			Marker2 item = markerItems.get(marker);
			text.setText(item.getPopTitle());
			snippet.setText(item.getPopText());
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			if (marker.getTitle() == null || marker.getTitle().length() <= 0) {
				return null;
			} else {
				fillInfoWindow(marker, infoView);
				return infoView;
			}
		}
	};

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Closes the clicked window and any selected one, then clears the selection so a later
		// marker update does not reopen it. The pop listener gets the registered item, or null if
		// there is none.
		marker.hideInfoWindow();
		if (selectedMarker != null) {
			selectedMarker.hideInfoWindow();
		}
		selectedMarker = null;
		if (popClickListener != null) {
			popClickListener.onPopClick(markerItems.get(marker));
		}
	}

	@Override
	public void onMapLoaded() {

		if (mapLoadedListener != null) {
			mapLoadedListener.onMapLoaded();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {

		Marker2 item = markerItems.get(marker);

		if (item != null) {
			Marker2.OnMarkerClickListener listener = item.clickListener;
			if (listener != null) {
				listener.onMarkerClick(item);
			}
		}
		// Returning false keeps the map's default click handling after the item's own listener has
		// run.
		return false;
	}

	@Override
	public void onMyLocationChange(Location location) {
		if (location != null) {

			// Fixes with both coordinates within 1e-8 of zero are dropped. For example,
			// (0.000000005, -0.000000002) is ignored, while (0.0001, 0) passes.
			if ((location.getLongitude() != 0 || location.getLatitude() != 0)
					&& !(location.getLongitude() < 0.00000001
					&& location.getLatitude() < 0.00000001 && location
					.getLongitude() > -0.00000001 && location
					.getLatitude() > -0.00000001)) {

				// The custom location marker exists only in sensor mode; it is created on the
				// first fix and moved on later ones.
				if (sensorEnabled) {
					if (locationMarker == null) {
						MarkerOptions options = new MarkerOptions();
						options.position(new LatLng(location.getLatitude(),
								location.getLongitude()));
						options.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.sensor_location));
						options.anchor(0.5f, 0.5f);
						options.rotation(-googleMap.getCameraPosition().bearing);
						locationMarker = googleMap.addMarker(options);
					} else {
						locationMarker.setPosition(new LatLng(location
								.getLatitude(), location.getLongitude()));
						locationMarker.setRotation(-googleMap
								.getCameraPosition().bearing);
					}
				}
				if (myLocationListener != null) {
					GeoPoint lo = new GeoPoint(2,
							location.getLatitude(), location.getLongitude());
					myLocationListener.onMyLocation(lo);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// While paused, the location layer and orientation listener are off; onResume restores
		// both from the stored flags.
		if (googleMap != null) {
			googleMap.setMyLocationEnabled(false);
		}
		if (this.sensorEnabled) {
			sensorManager.unregisterListener(sensorListener);
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		if (googleMap != null) {
			googleMap.setMyLocationEnabled(myLocationEnabled);
		}
		if (this.sensorEnabled) {
			sensorManager
					.registerListener(sensorListener, sensorManager
									.getDefaultSensor(Sensor.TYPE_ORIENTATION),
							SensorManager.SENSOR_DELAY_GAME);
		}

	}

	@Override
	public void removeMarker(Marker2 item) {
		// Only entries whose map object is a Marker are removed. An unknown id or a polyline entry
		// leaves both maps untouched.
		MarkerIcons oldItem = itemsById.get(item.getId());
		if (oldItem != null && oldItem.getMapObject() != null
				&& oldItem.getMapObject().getClass() == Marker.class) {
			Marker oMarker = (Marker) oldItem.getMapObject();
			oMarker.remove();
			markerItems.remove(oMarker);
			itemsById.remove(item.getId());
		}
	}

	@Override
	public void removePolyline(Polyline2 polyline) {
		MarkerIcons oldPolyline = itemsById.get(polyline.getId());

		// The entry is dropped even when no native line exists, for example one stored before the
		// map was ready.
		if (oldPolyline != null) {
			itemsById.remove(polyline.getId());
			if (oldPolyline.getMapObject() != null) {
				((Polyline) oldPolyline.getMapObject()).remove();
			}
		}
	}

	@Override
	public void setMapStatus(CameraUpdate mapStatus) {

		if (AppSettings.getInstance(context).debug) {
			Log.i("MapView", "GGMapView.setMapStatus:" + mapStatus.toString());
		}
		// Stored first, so onMapReady can replay it if the map is not ready yet.
		this.mapStatus = mapStatus;
		if (googleMap != null) {
			// Detaching the listener keeps this programmatic move from reaching the status
			// listener through onCameraChange.
			googleMap.setOnCameraChangeListener(null);
			// Corners take priority: the camera fits them with zero padding, ignoring centre and
			// zoom. Otherwise the order is centre with a positive zoom, then centre alone, then
			// zoom alone around the current target. With none of these set, the camera stays put.
			if (mapStatus.getNortheast() != null && mapStatus.getSouthwest() != null) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(new LatLng(mapStatus.getNortheast().getLatitude(),
						mapStatus.getNortheast().getLongitude()));
				builder.include(new LatLng(mapStatus.getSouthwest().getLatitude(),
						mapStatus.getSouthwest().getLongitude()));

				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
						builder.build(), 0));
			} else {
				if (mapStatus.getCenter() != null && mapStatus.getZoom() > 0) {
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(mapStatus.getCenter().getLatitude(), mapStatus
									.getCenter().getLongitude()), mapStatus.getZoom()));
				} else if (mapStatus.getCenter() != null) {
					googleMap.moveCamera(CameraUpdateFactory
							.newLatLng(new LatLng(mapStatus.getCenter()
									.getLatitude(), mapStatus.getCenter().getLongitude())));
				} else if (mapStatus.getZoom() > 0) {

					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							googleMap.getCameraPosition().target,
							mapStatus.getZoom()));
				}
			}
			// Re-attach the camera listener shortly after the programmatic move
			if (timer != null) {
				timer.cancel();
			}
			// Rapid calls each cancel the previous timer, so the listener is re-attached once, 100
			// ms after the last call.
			timer = new Timer();
			final Timer ownTimer = timer;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer runs on a background thread. The handler moves the re-attach onto
					// the thread that created it. Only this task's own timer is cancelled, never
					// one that a later call scheduled.
					cameraHandler.sendEmptyMessage(0);
					ownTimer.cancel();
				}
			}, 100);
		}
	}

	@Override
	public void setMapType(int key, int type) {
		// A type of 2 selects hybrid; any other value selects the normal map.
		if (type == 2) {
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else {
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}

	@Override
	public void setMyLocationEnabled(boolean enabled) {
		// The flag is kept so onMapReady and onResume can reapply it.
		this.myLocationEnabled = enabled;
		if (googleMap != null) {
			googleMap.setMyLocationEnabled(enabled);
		}
	}

	/**
	 * Stored so that onMapReady can apply it to the map's UI settings.
	 */
	public void setMyLocationButtonEnabled(boolean enabled) {
		this.myLocationButtonEnabled = enabled;
		if (googleMap != null) {
			googleMap.getUiSettings().setMyLocationButtonEnabled(enabled);
		}
	}

	@Override
	public void setOnFMapLoadedListener(MapLoadedListener listener) {

		this.mapLoadedListener = listener;
	}

	@Override
	public void setOnFMapStatusChangedListener(MapStatusListener listener) {
		this.mapStatusListener = listener;
	}

	@Override
	public void setOnFMyLocationListener(MyLocationListener listener) {
		this.myLocationListener = listener;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setSensorEnabled(boolean enabled) {
		// The flag also decides whether onPause and onResume touch the sensor, and whether
		// location fixes draw the custom marker.
		this.sensorEnabled = enabled;
		if (enabled) {
			sensorManager.registerListener(sensorListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_GAME);
		} else {
			// Turning sensor mode off also removes the location marker; the next enable recreates
			// it on the next fix.
			if (locationMarker != null) {
				locationMarker.remove();
				locationMarker = null;
			}
			sensorManager.unregisterListener(sensorListener);
		}
	}

	@Override
	public void setZoom(float zoom) {

		// Clamps to the map's range. With a range of 2 to 21, a request of 25 becomes 21.
		if (zoom > googleMap.getMaxZoomLevel()) {
			zoom = googleMap.getMaxZoomLevel();
		} else if (zoom < googleMap.getMinZoomLevel()) {
			zoom = googleMap.getMinZoomLevel();
		}
		// The camera moves only when the clamped zoom differs from the current one; mapStatus is
		// updated directly as well.
		if (zoom != googleMap.getCameraPosition().zoom) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					googleMap.getCameraPosition().target, zoom));
			mapStatus.setZoom(zoom);
		}
	}

	@Override
	public void setOnPopClickListener(PopClickListener listener) {
		this.popClickListener = listener;

	}

	@Override
	public void showInfoWindow(Marker2 item) {
		// currentItem records the requested item even when it has no marker to open.
		currentItem = item;
		MarkerIcons oldItem = itemsById.get(item.getId());
		if (oldItem != null && oldItem.getMapObject() != null
				&& oldItem.getMapObject().getClass() == Marker.class) {
			Marker oMarker = (Marker) oldItem.getMapObject();
			// Only one window is tracked, so the previously selected marker is closed before this
			// one opens.
			if (selectedMarker != null && selectedMarker != oMarker) {

				selectedMarker.hideInfoWindow();
			}
			selectedMarker = oMarker;
			oMarker.showInfoWindow();
		}
	}

	/**
	 * Built with the no-argument constructor, so messages are handled on the looper of the thread
	 * that constructs this fragment.
	 */
	private Handler cameraHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			googleMap.setOnCameraChangeListener(MapView.this);
		}
	};

	private SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			double value = event.values[0];
			// Compares each reading with the previous reading, not with heading. Going from 90.4
			// to 91.6 sets heading to 91, while steps of 0.5 never change it.
			if (Math.abs(value - lastSensorValue) > 1) {
				heading = (int) value;
			}

			lastSensorValue = value;
		}

	};
}
