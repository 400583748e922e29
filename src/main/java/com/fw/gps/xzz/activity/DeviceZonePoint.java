/*
 * Lets the user place a circular fence by panning the map: every map status change moves a marker
 * to the new map centre and keeps that point as the one to save. Once the map has loaded, a new
 * fence is centred on the device's latest reported position, fetched with request id 0. An
 * existing fence is centred on its lat and lng extras instead. Saving checks the name and radius
 * and sends SaveGeofence with request id 1, and onResponse tells the two replies apart by that id.
 * The screen closes with RESULT_OK only when the save reply is exactly 1.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.map.CameraUpdate;
import com.fw.gps.map.GeoPoint;
import com.fw.gps.map.MapController;
import com.fw.gps.map.MapFragment2;
import com.fw.gps.map.Marker2;
import com.fw.gps.map.MarkerIcons;
import com.fw.gps.util.ApiRequest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes or edits one circular geofence of the current device. The fence's centre is the map's
 * centre, marked on the map. The extras are New, and for an existing fence id, name, lat, lng and
 * radius.
 */
public class DeviceZonePoint extends Activity implements ApiRequest.ResponseListener {
	private MapFragment2 mapFragment;
	private Marker2 centerMarker = new Marker2();
	/**
	 * Last centre shown by the marker. It stays null until the map first reports a status or
	 * moveTo runs, and save sends nothing and shows no message while it is null.
	 */
	private GeoPoint center;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_zone_point);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		centerMarker.setIconStyle(MarkerIcons.STANDARD);
		centerMarker.setIcon(R.drawable.meaker_parking);

		mapFragment = MapFragment2.newInstance();
		getFragmentManager().beginTransaction().replace(R.id.zone_map, mapFragment).commit();
		mapFragment.setOnFMapStatusChangedListener(new MapController.MapStatusListener() {
			@Override
			public void onMapStatusChanged(CameraUpdate mapStatus) {
				showCenter(mapStatus.getCenter());
			}
		});
		mapFragment.setOnFMapLoadedListener(new MapController.MapLoadedListener() {
			@Override
			public void onMapLoaded() {
				// The flag defaults to true, so an intent without New is handled as a new fence.
				if (getIntent().getBooleanExtra("New", true)) {
					// A new fence starts on the device's latest position.
					Monitoring.requestTracking(DeviceZonePoint.this, 0,
							AppSettings.getInstance(DeviceZonePoint.this).getDeviceId(), DeviceZonePoint.this);
				} else {
					moveTo(Double.parseDouble(getIntent().getStringExtra("lat")),
							Double.parseDouble(getIntent().getStringExtra("lng")));
				}
			}
		});
		// The text fields don't depend on the map, so an existing fence's name and radius are
		// filled at once; only the camera move waits for onMapLoaded.
		if (!getIntent().getBooleanExtra("New", true)) {
			((EditText) findViewById(R.id.fence_name)).setText(getIntent().getStringExtra("name"));
			((EditText) findViewById(R.id.fence_radius)).setText(getIntent().getStringExtra("radius"));
		}
	}

	private void moveTo(double lat, double lng) {
		CameraUpdate status = new CameraUpdate();
		status.setCenter(MapFragment2.toGeoPoint(lat, lng));
		// Zoom 15 is applied on every move, both for the device's position and for a stored fence.
		status.setZoom(15);
		mapFragment.setMapStatus(status);
		// Updates the marker and the saved centre at once, without waiting for the status listener
		// to report the move.
		showCenter(status.getCenter());
	}

	private void showCenter(GeoPoint point) {
		center = point;
		centerMarker.setPosition(point);
		mapFragment.addOrUpdateMarker(centerMarker);
	}

	private void save() {
		String name = ((EditText) findViewById(R.id.fence_name)).getText().toString().trim();
		// An unparsable radius such as "12a" or an empty field leaves 0, which the radius check
		// below rejects.
		double radius = 0;
		try {
			radius = Double.parseDouble(((EditText) findViewById(R.id.fence_radius)).getText().toString());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		if (name.length() == 0) {
			Toast.makeText(this, R.string.fence_name_empty, Toast.LENGTH_LONG).show();
		} else if (!(radius > 0)) {
			Toast.makeText(this, R.string.fence_radius_error, Toast.LENGTH_LONG).show();
		} else if (center != null) {
			// Id 0 adds a fence; any other id updates that fence.
			ApiRequest request = new ApiRequest(this, 1, true, "SaveGeofence");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("GeofenceID", getIntent().getIntExtra("id", 0));
			params.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
			params.put("FenceName", name);
			params.put("Lat", String.valueOf(center.getMapLatitude()));
			params.put("Lng", String.valueOf(center.getMapLongitude()));
			// The trimmed field text is sent, not the parsed double, so "200" goes out as "200"
			// rather than "200.0".
			params.put("Radius", ((EditText) findViewById(R.id.fence_radius)).getText().toString().trim());
			params.put("MapType", MapFragment2.getMapType());
			request.setResponseListener(this);
			request.send(params);
		}
	}

	@Override
	public void onResponse(String method, int requestId, String response) {
		// Id 0 is the GetTracking reply asked for in onMapLoaded; every other id is handled as the
		// SaveGeofence reply.
		if (requestId == 0) {
			try {
				JSONObject json = new JSONObject(response);
				if (json.getInt("state") == 0) {
					moveTo(Double.parseDouble(json.getString("lat")), Double.parseDouble(json.getString("lng")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (response.equals("1")) {
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(this, R.string.fence_save_failed, Toast.LENGTH_LONG).show();
		}
	}
}
