/*
 * Replays a device's recorded track on a map: once the map fragment reports it has loaded, the
 * track JSON left in Application.historyData is parsed into ServerStatus points, a route line and
 * one marker per point are drawn, and a single reused marker shows details for the chosen point.
 * The progress seek bar index equals the point index, and every change to it goes through
 * showPointInfo. Playback runs a background thread that posts messages to a main-thread Handler,
 * which advances the seek bar one step each time. The focusPending flag makes the next
 * showPointInfo centre the map at zoom 14 and open the info window, then resets.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.fw.gps.map.CameraUpdate;
import com.fw.gps.map.GeoPoint;
import com.fw.gps.map.MapController;
import com.fw.gps.map.MapFragment2;
import com.fw.gps.map.Marker2;
import com.fw.gps.map.MarkerIcons;
import com.fw.gps.map.Polyline2;
import com.fw.gps.model.ServerStatus;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.util.IconResolver;
import com.fw.gps.xzz.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryView extends Activity implements Marker2.OnMarkerClickListener {

	private MapFragment2 mapFragment = null;
	private SeekBar progressSeekBar, speedSeekBar;
	private CheckBox playCheckBox;
	/**
	 * Track points in server order; drawMarkers later rewrites each middle point's stopped flag
	 * and stopTime.
	 */
	private List<ServerStatus> trackPoints;
	private ImageButton backButton;
	/**
	 * Read and cleared by showPointInfo; set by loadTrackPoints and by clicks on per-point
	 * markers.
	 */
	boolean focusPending = false;

	/**
	 * Returns endTime minus startTime in milliseconds; both must match "yyyy-MM-dd HH:mm:ss". If either
	 * fails to parse, it returns 0, which callers read as no gap.
	 */
	public static long timeDifference(String endTime, String startTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			Date end = sdf.parse(endTime);
			Date start = sdf.parse(startTime);
			// Example: two times twelve minutes apart give 720000.
			return end.getTime() - start.getTime();

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private void loadTrackPoints(String response) {

		try {
			JSONObject json = new JSONObject(response);
			// Cleared before the state check, so a non-zero state leaves the list empty and the
			// activity closes below.
			trackPoints.clear();
			if (json.getInt("state") == 0) {

				JSONArray devices = json.getJSONArray("devices");
				int count = devices.length();

				for (int i = 0; i < count; i++) {
					JSONObject tp = devices.getJSONObject(i);

					ServerStatus st = new ServerStatus();
					// Device id and name come from settings, not from the response, so every point
					// gets the same values.
					st.deviceId = AppSettings.getInstance(this).getDeviceId();
					st.deviceName = AppSettings.getInstance(this).getDeviceName();
					st.time = tp.getString("pt");
					st.longitude = Double.parseDouble(tp.getString("lng"));
					st.latitude = Double.parseDouble(tp.getString("lat"));
					st.course = tp.getString("c");
					st.speed = Double.parseDouble(tp.getString("s"));
					st.stopped = tp.getInt("stop") == 1;
					st.locationType = tp.getInt("g");
					st.stopTime = tp.getString("stm");
					// Moving points get 0x01 and stopped points 0x02; showPointInfo passes this to
					// IconResolver.getStatusIcon to choose the icon.
					st.status = st.stopped ? 0x02 : 0x01;
					trackPoints.add(st);
				}
			}

			if (trackPoints.size() == 0) {
				Toast.makeText(this, R.string.toast_info_no_data, 3000).show();
				finish();
			} else {
				// drawMarkers must run before showPointInfo, because showPointInfo reads each
				// point's position from the markers list.
				drawRoute();
				drawMarkers();
				// Set before the first point is shown so that it is centered at zoom 14 and its
				// info window opens. The bar is already at 0, so it would not call back.
				focusPending = true;
				showPointInfo(0);
				// Max is size minus one so progress maps straight to an index; with one point the
				// max is 0 and playback stops on its first tick.
				progressSeekBar.setMax(trackPoints.size() - 1);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE);
	
		// Both lists must exist before the map-loaded callback can fire loadTrackPoints.
		trackPoints = new LinkedList<ServerStatus>();
		markers = new LinkedList<Marker2>();
		setContentView(R.layout.history_view);

		backButton = (ImageButton) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mapFragment = MapFragment2.newInstance();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.mapview_baidu, mapFragment);
		ft.commit();

		mapFragment.setOnFMapLoadedListener(new MapController.MapLoadedListener() {

			@Override
			public void onMapLoaded() {

				// Runs only after the map has loaded, because loadTrackPoints draws on it. The shared
				// data is cleared so it is used only once.
				loadTrackPoints(Application.historyData);
				Application.historyData = null;
			}
		});

		playCheckBox = (CheckBox) findViewById(R.id.checkbox_play);
		playCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (playCheckBox.isChecked()) {
					// When playback starts at the last point it rewinds to 0. The bar is disabled
					// during playback so dragging it cannot race the handler.
					if (progressSeekBar.getProgress() >= progressSeekBar
							.getMax()) {
						progressSeekBar.setProgress(0);
					}
					progressSeekBar.setEnabled(false);
					startPlayback();
				} else {
					progressSeekBar.setEnabled(true);
					stopPlayback();
				}

			}
		});

		progressSeekBar = (SeekBar) findViewById(R.id.seekbar_progress);
		speedSeekBar = (SeekBar) findViewById(R.id.seekbar_speed);
		// Gives speed steps 0 to 5, which the playback delay formula uses.
		speedSeekBar.setMax(5);
		progressSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Reached from dragging, from the playback handler and from onMarkerClick.
						// setProgress with an unchanged value does not call back.
						showPointInfo(progress);

					}
				});

		findViewById(R.id.button_zoomin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mapFragment.setZoom(mapFragment.getMapStatus().getZoom() + 1);
						// Each zoom button disables itself at the map's limit and re-enables the
						// other one.
						if (mapFragment.getMapStatus().getZoom() >= mapFragment
								.getMaxZoomLevel())
							findViewById(R.id.button_zoomin).setEnabled(false);
						findViewById(R.id.button_zoomout).setEnabled(true);
					}
				});

		findViewById(R.id.button_zoomout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mapFragment.setZoom(mapFragment.getMapStatus().getZoom() - 1);
						if (mapFragment.getMapStatus().getZoom() <= mapFragment
								.getMinZoomLevel())
							findViewById(R.id.button_zoomout).setEnabled(false);
						findViewById(R.id.button_zoomin).setEnabled(true);
					}
				});

		((CheckBox) findViewById(R.id.checkbox_traffic))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mapFragment.getMapStatus();
						if (((CheckBox) findViewById(R.id.checkbox_traffic))
								.isChecked())
							mapFragment.setMapType(mapFragment.getMapType(), 2);
						else
							mapFragment.setMapType(mapFragment.getMapType(), 1);
					}
				});
	}

	Polyline2 routeLine;
	/**
	 * Kept so that a redraw removes the old start and end markers before adding new ones.
	 */
	Marker2 startMarker, endMarker;

	private void drawMarkers() {

		if (trackPoints.size() == 0)
			return;

		// Markers are appended in track order, so markers.get(i) belongs to trackPoints.get(i).
		for (int i = 0; i < trackPoints.size(); i++) {
			GeoPoint mkPoint = MapFragment2.toGeoPoint(trackPoints.get(i).latitude, trackPoints
					.get(i).longitude);

			Marker2 mk = null;
			// With a single point only the start marker is drawn, because index 0 matches first.
			if (i == 0) {
				if (startMarker != null)
					mapFragment.removeMarker(startMarker);
				mk = new Marker2();
				mk.setTag("start");
				mk.setIndex(String.valueOf(i));
				mk.setIconStyle(MarkerIcons.STANDARD);
				mk.setOnMarkerClickListener(this);
				mk.setPosition(mkPoint);
				mk.setIcon(R.drawable.meaker_start);
				startMarker = mk;
			} else if (i == trackPoints.size() - 1) {
				if (endMarker != null)
					mapFragment.removeMarker(endMarker);
				mk = new Marker2();
				mk.setTag("end");
				mk.setIndex(String.valueOf(i));
				mk.setIconStyle(MarkerIcons.STANDARD);
				mk.setOnMarkerClickListener(this);
				mk.setPosition(mkPoint);
				mk.setIcon(R.drawable.meaker_end);
				endMarker = mk;
			} else {
				// The next point's time minus this point's, in minutes. Above 10 the point is
				// flagged stopped and its server stopTime is replaced with that minute count.
				long diff = timeDifference(trackPoints.get(i + 1).time,
						trackPoints.get(i).time);
				// Example: a 12-minute gap gives 720000 ms, so diffInMin is 12, the point becomes
				// a parking marker and stopTime is "12". A gap of exactly 10 minutes stays a
				// normal marker. This replaces the server's stop flag for middle points.
				long diffInMin = diff / 60000;
				if (diffInMin > 10) {
					trackPoints.get(i).stopped = true;
					trackPoints.get(i).stopTime = String.valueOf((int) diffInMin);
					mk = new Marker2();
					mk.setTag("parking" + "_" + i);
					mk.setIndex(String.valueOf(i));
					mk.setIconStyle(MarkerIcons.STANDARD);
					mk.setOnMarkerClickListener(this);
					mk.setPosition(mkPoint);
					mk.setIcon(R.drawable.meaker_parking);
				} else {
					trackPoints.get(i).stopped = false;

					mk = new Marker2();
					mk.setTag("marker" + "_" + i);
					mk.setIndex(String.valueOf(i));
					mk.setIconStyle(MarkerIcons.STANDARD);
					mk.setOnMarkerClickListener(this);
					mk.setPosition(mkPoint);
					mk.setIcon(R.drawable.meaker_history);
				}
			}

			mapFragment.addOrUpdateMarker(mk);
			markers.add(mk);
		}
	}

	public void drawRoute() {
		// A line needs at least two points.
		if (trackPoints.size() < 2)
			return;

		if (routeLine == null) {
			routeLine = new Polyline2();
			routeLine.setColor(Color.rgb(0x00, 0xFF, 0x33));
			routeLine.setWidth(5);
		}
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		for (int i = 0; i < trackPoints.size(); i++) {
			GeoPoint p = MapFragment2.toGeoPoint(trackPoints.get(i).latitude, trackPoints
					.get(i).longitude);
			// skip consecutive duplicate points
			if (points.size() > 0) {
				// Only adjacent repeats are dropped. In A, A, B, A the second A is skipped but the
				// final A is kept.
				if ((points.get(points.size() - 1).getLongitude() == p.getLongitude())
						&& (points.get(points.size() - 1).getLatitude() == p.getLatitude()))
					continue;
			}

			points.add(p);

		}
		// If every point shares one position, deduplication leaves a single point and no line is
		// drawn.
		if (points.size() < 2)
			return;
		routeLine.setPoints(points);
		mapFragment.addPolyline(routeLine);
	}

	/**
	 * Per-point markers, index-aligned with trackPoints; showPointInfo takes positions from here.
	 */
	private List<Marker2> markers;

	private int selectedIndex;

	/**
	 * One marker reused for the current point. Its tag "marker" tells onMarkerClick it is not a
	 * per-point marker.
	 */
	Marker2 selectedMarker;

	private void showPointInfo(int index) {
		selectedIndex = index;
		// An out-of-range index only updates selectedIndex and changes nothing on the map.
		if ((trackPoints.size() > 0) && (index >= 0)
				&& (index < trackPoints.size())) {
			GeoPoint point = markers.get(index).getPosition();
			String info = null;

			if (selectedMarker == null) {
				selectedMarker = new Marker2();
				selectedMarker.setTag("marker");
				selectedMarker.setIndex(String.valueOf(index));
				selectedMarker.setIconStyle(MarkerIcons.STANDARD);
				selectedMarker.setOnMarkerClickListener(this);
			}
			selectedMarker.setPosition(point);
			// course must be an integer string, or parseInt throws. The icon depends on the device
			// icon type, the course and the 0x01/0x02 status.
			selectedMarker.setIcon(IconResolver.getStatusIcon(AppSettings.getInstance(this)
					.getDeviceIconType(), Integer.parseInt(trackPoints.get(index).course),
					trackPoints.get(index).status));

			String msgType = getResources()
					.getString(R.string.msg_popup_gps_data);

			// 0 is LBS, 2 is WIFI, and 1 or any other value shows GPS.
			switch (trackPoints.get(index).locationType) {
			case 0:
				msgType += "LBS";
				break;
			case 1:
				msgType += "GPS";
				break;
			case 2:
				msgType += "WIFI";
				break;
			default:
				msgType += "GPS";
				break;
			}

			// The last point never uses the stop layout, because it has no next point to measure
			// the stop against.
			if (trackPoints.get(index).stopped && index + 1 < trackPoints.size()) {
				long diff = timeDifference(trackPoints.get(index + 1).time,
						trackPoints.get(index).time);
				long diffInMin = diff / 60000;

				// Example: diffInMin 1565 gives days 1, hours (1565 − 1440) / 60 = 2 and minutes
				// 5. Hours are printed whenever days is above 0, even when hours is 0.
				long days = (diffInMin) / (24 * 60);
				long hours = (diffInMin - days * 24 * 60) / 60;
				long minutes = diffInMin - days * 24 * 60 - hours * 60;

				String timediff = (days > 0 ? days
						+ getResources().getString(R.string.msg_day) : "")
						+ (hours > 0 || days > 0 ? hours
								+ getResources().getString(R.string.msg_time)
								: "")
						+ minutes
						+ getResources().getString(R.string.msg_minute);

				info = msgType
						+ "\n"
						+ getResources().getString(R.string.msg_last_stop_time)
						+ ":"
						+ trackPoints.get(index).time.split(" ")[1]
						+ "\n"
						+ getResources().getString(
								R.string.msg_next_running_time)
						+ ":"
						+ trackPoints.get(index + 1).time.split(" ")[1]
						+ "\n"
						+ getResources().getString(
								R.string.msg_parking_duration) + ":" + timediff;
			} else {
				info = msgType
						+ "\n"
						+ trackPoints.get(index).time
						+ "\n"
						+ getResources().getString(
								R.string.msg_marker_popup_content_speed)
						+ ":"
						+ trackPoints.get(index).speed
						+ "Km/h"
						+ "  "
						+ getResources().getString(
								R.string.msg_marker_popup_content_status)
						+ ":"
						+ getResources().getString(
								IconResolver.getDirectionName(Integer
										.parseInt(trackPoints.get(index).course)));
			}

			selectedMarker.setTitle(trackPoints.get(index).deviceName);
			selectedMarker.setSnippet(info);
			selectedMarker.setInfoText(info);

			mapFragment.addOrUpdateMarker(selectedMarker);

			if (focusPending) {
				CameraUpdate cu = new CameraUpdate();
				cu.setCenter(point);
				cu.setZoom(14);
				mapFragment.setMapStatus(cu);
			} else {
				// At zoom 5 or below the map does not follow the point.
				if (mapFragment.getMapStatus().getZoom() > 5) {
					GeoPoint sWest = mapFragment.getMapStatus().getSouthwest();
					GeoPoint nEast = mapFragment.getMapStatus().getNortheast();

					// The fraction of the visible width and height at which the point lies.
					// Example: with longitudes from 100 to 110, a point at 109 gives 0.9, which is
					// above 0.8, so the map is re-centred.
					double lngPercent = (point.getLongitude() - sWest.getLongitude())
							/ (nEast.getLongitude() - sWest.getLongitude());
					double latPercent = (point.getLatitude() - sWest.getLatitude())
							/ (nEast.getLatitude() - sWest.getLatitude());

					// recenter when the point comes close to the edge of the visible area
					if (lngPercent < 0.2 || lngPercent > 0.8 || latPercent < 0.2
							|| latPercent > 0.8) {
						CameraUpdate cu = new CameraUpdate();
						cu.setCenter(point);
						mapFragment.setMapStatus(cu);
					}
				}
			}

			// The info window opens only on focused moves, not on each playback step.
			if (focusPending)
				mapFragment.showInfoWindow(selectedMarker);

			focusPending = false;
		}
	}

	@Override
	public void onMarkerClick(Marker2 marker) {
		String tag = marker.getTag();

		// Every per-point marker (start, end, parking_i, marker_i) jumps the seek bar to its index
		// instead, which calls showPointInfo with focus. If that index is already selected, no
		// callback fires and focusPending stays set until the next change.
		if (tag.equals("marker")) {
			mapFragment.showInfoWindow(marker);
		} else {
			focusPending = true;
			progressSeekBar.setProgress(Integer.parseInt(marker.getIndex()));
		}
	}

	/**
	 * The Handler is created on the main thread, so seek bar updates run on the UI thread.
	 * Reaching the end unchecks the play box, which stops the thread through the checkbox
	 * listener.
	 */
	Handler playbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (playCheckBox.isChecked()) {
					if (progressSeekBar.getProgress() < progressSeekBar.getMax()) {
						progressSeekBar.setProgress(progressSeekBar
								.getProgress() + 1);
					} else
						playCheckBox.setChecked(false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private Thread playbackThread = null;

	private void startPlayback() {
		// Each loop posts one step and then sleeps. It reads both seek bars from this background
		// thread.
		playbackThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// The 1500 ms wait applies only when the next point is stopped.
						long sleep = 1500;

						// pause longer before a stop point, otherwise the delay follows the speed bar
						if (trackPoints.size() <= progressSeekBar
								.getProgress() + 1
								|| !trackPoints.get(progressSeekBar
										.getProgress() + 1).stopped)
							sleep = (long) ((Math.pow(2.0,
									(speedSeekBar.getMax() - speedSeekBar.getProgress())
											/ (double) speedSeekBar.getMax() * 5)) * 20);

						playbackHandler.sendEmptyMessage(0);
						// Interrupting the thread during the sleep throws InterruptedException,
						// which ends the loop.
						Thread.sleep(sleep);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		playbackThread.start();
	}

	private void stopPlayback() {
		if (playbackThread != null)
			playbackThread.interrupt();
		playbackThread = null;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Unchecking fires stopPlayback only if the box was checked. The explicit interrupt covers
		// a thread still referenced.
		playCheckBox.setChecked(false);
		if (playbackThread != null)
			playbackThread.interrupt();
		// Passes pause and resume on to the map fragment so it follows the activity lifecycle.
		mapFragment.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapFragment.onResume();
		super.onResume();
	}
}
