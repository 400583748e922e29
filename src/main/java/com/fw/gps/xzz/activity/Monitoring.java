/*
 * Plots the latest position of every device in the shared device list on one map and keeps it
 * current. Once the map has loaded, a self-reposting runnable sends one GetTracking per device
 * every 10 seconds, using the device's list index as the request id. Each reply adds or updates
 * that device's marker, keyed by the device id. Polling stops in onPause and restarts in onResume,
 * but only after the first load. After the first full round of replies, the camera frames all
 * located devices once.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.fw.gps.map.CameraUpdate;
import com.fw.gps.map.GeoPoint;
import com.fw.gps.map.MapController;
import com.fw.gps.map.MapFragment2;
import com.fw.gps.map.Marker2;
import com.fw.gps.map.MarkerIcons;
import com.fw.gps.util.ApiRequest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.IconResolver;
import com.fw.gps.xzz.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All of the account's devices on one map, each at its latest position, refreshed every 10 s. The
 * request id of each GetTracking is the device's index in the device list.
 */
public class Monitoring extends Activity implements ApiRequest.ResponseListener, Marker2.OnMarkerClickListener {
	/**
	 * Indexed by the leading number of the reply's status, so statuses 0 to 4 map to these labels
	 * in this order; any other value gets no label.
	 */
	private static final int[] STATUS_LABELS = { R.string.g_device_accstop, R.string.g_device_accopen,
			R.string.g_device_offline, R.string.g_running, R.string.g_alarm };
	private MapFragment2 mapFragment;
	/**
	 * Positions from the current round. The list is cleared when a round is sent and is used only
	 * for the first framing.
	 */
	private List<GeoPoint> points = new ArrayList<GeoPoint>();
	private boolean fitPending = true;
	/**
	 * Counts parsed replies over all rounds and is never reset; the framing waits for it to equal
	 * the device count.
	 */
	private int answered;
	private boolean loaded;
	private Handler handler = new Handler();
	private Runnable refresh = new Runnable() {
		@Override
		public void run() {
			requestPositions();
			// Reposting after the sends makes the 10000 ms interval run from when one round is
			// sent, not from when its replies arrive.
			handler.postDelayed(this, 10000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.monitoring);

		mapFragment = MapFragment2.newInstance();
		getFragmentManager().beginTransaction().replace(R.id.monitoring_map, mapFragment).commit();
		mapFragment.setOnFMapLoadedListener(new MapController.MapLoadedListener() {
			@Override
			public void onMapLoaded() {
				loaded = true;
				// Removing any pending run first keeps a second map load from starting a second
				// polling chain.
				handler.removeCallbacks(refresh);
				handler.post(refresh);
			}
		});
	}

	/**
	 * Asks for a device's latest position, as DeviceTracking does.
	 */
	static void requestTracking(Activity activity, int requestId, int deviceId, ApiRequest.ResponseListener listener) {
		ApiRequest request = new ApiRequest(activity, requestId, false, "GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", deviceId);
		params.put("Model", 0);
		params.put("TimeZones", AppSettings.getInstance(activity).getTimeZone());
		params.put("MapType", MapFragment2.getMapName());
		params.put("Language", Locale.getDefault().toString());
		request.setResponseListener(listener);
		request.send(params);
	}

	private void requestPositions() {
		points.clear();
		// The null check sits in the loop condition, so with no device list nothing is sent, and
		// the list is read again on each pass.
		for (int i = 0; Application.getDeviceArray() != null && i < Application.getDeviceArray().length(); i++) {
			requestTracking(this, i, Application.getDeviceArray().optJSONObject(i).optInt("id"), this);
		}
	}

	@Override
	public void onResponse(String method, int requestId, String response) {
		try {
			JSONObject json = new JSONObject(response);
			// The request id is used as an index back into the device list; if it is out of range,
			// the exception is caught and the reply is not counted.
			JSONObject device = Application.getDeviceArray().getJSONObject(requestId);
			answered++;
			if (json.getInt("state") == 0) {
				addMarker(json, device);
			}
			// The first round frames every located device once all of them have answered.
			if (fitPending && answered == Application.getDeviceArray().length()) {
				fitPending = false;
				// One located device is centred at zoom 16; zero or several located devices go to
				// fitMarkers.
				if (points.size() == 1) {
					CameraUpdate u = new CameraUpdate();
					u.setZoom(16);
					u.setCenter(points.get(0));
					mapFragment.setMapStatus(u);
				} else {
					mapFragment.fitMarkers(points);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void addMarker(JSONObject json, JSONObject device) throws JSONException {
		// Only the part before the first dash is used: a status of "3-12" gives 3, which shows the
		// running label.
		int status = Integer.parseInt(json.getString("status").split("-")[0]);
		Marker2 marker = new Marker2();
		// The id is the same for a device in every round, so each round updates its marker instead
		// of adding another.
		marker.setId("monitor_" + device.getInt("id"));
		marker.setIconStyle(MarkerIcons.DEVICE);
		marker.setIcon(IconResolver.getStatusIcon(device.optInt("icon", 1),
				Integer.parseInt(json.getString("course")), status));
		marker.setPosition(MapFragment2.toGeoPoint(Double.parseDouble(json.getString("lat")),
				Double.parseDouble(json.getString("lng"))));
		marker.setTitle(device.getString("name"));
		marker.setSnippet((status >= 0 && status < STATUS_LABELS.length ? getString(STATUS_LABELS[status]) : "")
				+ "\n" + getString(R.string.g_position_update) + json.getString("positionTime"));
		marker.setOnMarkerClickListener(this);
		mapFragment.addOrUpdateMarker(marker);
		points.add(marker.getPosition());
	}

	@Override
	public void onMarkerClick(Marker2 marker) {
		mapFragment.showInfoWindow(marker);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(refresh);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before the map has loaded, onMapLoaded starts the polling instead, so the first onResume
		// posts nothing.
		if (loaded) {
			handler.post(refresh);
		}
	}
}
