/*
 * Shows one device's latest position on a map next to the phone's own location, and refreshes it
 * on a fixed countdown. A background thread posts a tick every second to refreshHandler, which
 * counts down from refreshInterval and calls requestTracking when it reaches zero. The server
 * reply comes back through onResponse, which fills trackingRecord and hands it to resultHandler;
 * the handler places the marker, builds its info text and moves the camera. Own-location fixes
 * arrive through the map fragment's listener, and both paths end in drawTrackLine and
 * updateDistance, which act only once deviceLocation and myLocation are both known. mapMode
 * decides whether the camera fits both points, follows the phone or follows the device.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.map.CameraUpdate;
import com.fw.gps.map.GeoPoint;
import com.fw.gps.map.MapController;
import com.fw.gps.map.MapFragment2;
import com.fw.gps.map.MarkerIcons;
import com.fw.gps.map.Marker2;
import com.fw.gps.map.Polyline2;
import com.fw.gps.model.ServerStatus;
import com.fw.gps.map.utils.GeoUtils;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.IconResolver;
import com.fw.gps.util.ApiRequest;
import com.fw.gps.util.Application;
import com.fw.gps.xzz.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, API response and marker click listener, so every button, server
 * reply and marker tap in this screen is routed to the methods below.
 */
public class DeviceTracking extends Activity implements OnClickListener, ApiRequest.ResponseListener,
        Marker2.OnMarkerClickListener {
    /**
     * Last record parsed from a successful GetTracking reply. Each such reply stores a new object
     * here, and resultHandler reads it.
     */
    ServerStatus trackingRecord;
    /**
     * Device id sent with GetTracking. It is reloaded from settings in onResume, so it stays 0
     * until the first resume.
     */
    private int deviceId = 0;
    private MapFragment2 mapFragment = null;
    private TextView nameText;
    private TextView addressText;
    private TextView countdownText;
    /**
     * Seconds between automatic fetches, since refreshThread sends one tick per second. countdown
     * is reset to this value after each fetch.
     */
    private int refreshInterval = 10;
    private int countdown = 10;
    /**
     * When true, the next result opens the marker's info window and, in modes 0 and 2, moves the
     * camera. It is cleared once used and set again at start and by a manual refresh.
     */
    boolean centerOnNext = false;
    /**
     * Stays true until the first accepted own-location fix while resumed, so fitCamera runs on
     * that fix once in mode 0.
     */
    boolean firstFix = false;
    private GeoPoint deviceLocation;
    private GeoPoint myLocation;
    Marker2 marker;
    private Thread refreshThread = null;
    /**
     * Camera follow mode: 0 fits both points, 1 follows myLocation and 2 follows deviceLocation.
     */
    private int mapMode = 0;
    /**
     * Built on the main thread along with the activity, so its messages run there and may touch
     * views even though refreshThread is the one that sends them.
     */
    private Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // Example with refreshInterval 10: onResume sets countdown to 1, so the first tick
                // drops it to 0, fetches at once and resets it to 10. The next nine ticks count
                // down to 1, and the tenth fetches again.
                countdown--;
                if (countdown <= 0) {

                    requestTracking();
                    countdown = refreshInterval;
                }

                // Puts the seconds left into the #n placeholder of the refresh label.
                countdownText.setText(getResources().getString(R.string.xzz_information_refresh)
                        .replace("#n", String.valueOf(countdown)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private boolean showProgress = true;
    private boolean addressPending = true;
    /**
     * Runs sendLocationCommand on this handler's thread when the refresh button is pressed for the
     * device models listed in onClick.
     */
    private Handler trackingHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                sendLocationCommand();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Runs on the main thread and turns the current trackingRecord into the marker, its info text,
     * the camera move, the track line and the distance row.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // An address lookup starts for every new fix. The placeholder text appears only
                // while addressPending is set.
                deviceLocation = MapFragment2.toGeoPoint(trackingRecord.latitude, trackingRecord.longitude);
                requestAddress(deviceLocation);
                // The marker is made once and reused, so later results only move it and change its
                // icon and text.
                if (marker == null) {
                    marker = new Marker2();
                    marker.setId("marker_" + deviceId);
                    marker.setIconStyle(MarkerIcons.DEVICE);
                    marker.setOnMarkerClickListener(DeviceTracking.this);
                }
                marker.setPosition(deviceLocation);
                // The icon depends on the icon type in settings, the course parsed as an integer
                // and the status code.
                marker.setIcon(IconResolver.getStatusIcon(AppSettings
                        .getInstance(DeviceTracking.this).getDeviceIconType(), Integer.parseInt(trackingRecord.course),
                        trackingRecord.status));
                String statusLabel = "";
                // Status codes 0 to 4 select a label. Any other value leaves it empty, and the text
                // then starts with the time label alone.
                switch (trackingRecord.status) {
                    case 0:
                        statusLabel = DeviceTracking.this.getResources().getString(R.string.g_device_accstop)
                                + " " + trackingRecord.statusText;
                        break;
                    case 1:
                        statusLabel = DeviceTracking.this.getResources()
                                .getString(R.string.g_device_accopen)
                                + " " + trackingRecord.statusText;
                        break;
                    case 2:
                        statusLabel = DeviceTracking.this.getResources().getString(R.string.g_device_offline)
                                + " " + trackingRecord.statusText;
                        break;
                    case 3:
                        statusLabel = DeviceTracking.this.getResources().getString(R.string.g_running) + " "
                                + trackingRecord.statusText;
                        break;
                    case 4:
                        statusLabel = DeviceTracking.this.getResources().getString(R.string.g_alarm) + " "
                                + trackingRecord.statusText;
                        break;

                    default:
                        break;
                }
                // locationType 0 maps to LBS, 1 to GPS and 2 to WIFI, and any other value is shown
                // as GPS; for example, 7 gives GPS. updateDistance picks its arrival radius from
                // this string.
                positionType = "";
                switch (trackingRecord.locationType) {
                    case 0:
                        positionType = "LBS";
                        break;
                    case 1:
                        positionType = "GPS";
                        break;
                    case 2:
                        positionType = "WIFI";
                        break;
                    default:
                        positionType = "GPS";
                        break;
                }
                // Builds the info text in this order: the time label with the status, then speed
                // and compass direction, then the signal source. The work line and the update time
                // are appended below.
                String statusData = getString(R.string.g_time)
                        + statusLabel
                        + "\n"
                        + getString(R.string.g_speed)
                        + ":"
                        + trackingRecord.speed
                        + "Km/h\t\t\t"
                        + getString(R.string.g_course)
                        + ":"
                        + getString(IconResolver.getDirectionName(Integer
                        .parseInt(trackingRecord.course))) + "\n" + getString(R.string.g_signal)
                        + positionType;

                if (trackingRecord.stopped) {

                    // Splits stopTime into days, hours and minutes. For example, 1500 gives
                    // days=1, hours=(1500-1440)/60=1 and mins=0.
                    int days = Integer.parseInt(trackingRecord.stopTime) / (24 * 60);
                    int hours = (Integer.parseInt(trackingRecord.stopTime) - (days * 24 * 60)) / 60;
                    int mins = (Integer.parseInt(trackingRecord.stopTime)) % 60;

                }
                // The work line is added only when the server sent a non-empty value.
                if (!TextUtils.isEmpty(trackingRecord.work))
                    statusData += "\n" + getString(R.string.g_work) + ":" + trackingRecord.work;

                statusData += "\n" + getString(R.string.g_position_update) + trackingRecord.time;

                marker.setTitle(trackingRecord.deviceName);
                marker.setSnippet(statusData);
                marker.setInfoText(statusData);
                mapFragment.addOrUpdateMarker(marker);
                // Opens the info window only for the first result after start or after a manual
                // refresh.
                if (centerOnNext) {
                    mapFragment.showInfoWindow(marker);
                }
                // In mode 2 the camera follows the device on every result and zooms to 16 only on
                // the first one. In mode 0 both points are fitted only on that first result.
                if (mapMode == 2) {
                    CameraUpdate u = new CameraUpdate();
                    u.setCenter(deviceLocation);
                    if (centerOnNext)
                        u.setZoom(16);
                    mapFragment.setMapStatus(u);
                } else if (mapMode == 0) {
                    if (centerOnNext)
                        fitCamera();
                }
                // Cleared so later automatic refreshes leave the info window and the zoom alone.
                centerOnNext = false;
                drawTrackLine();
                updateDistance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private AlertDialog dialog;
    int deviceModel;
    private String positionType;
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both flags start true, so the first result and the first own-location fix each set the
        // camera.
        centerOnNext = true;
        firstFix = true;
        setContentView(R.layout.activity_tracking);
        findViewById(R.id.button_exit).setOnClickListener(this);
        findViewById(R.id.button_command).setOnClickListener(this);
        findViewById(R.id.button_map_mode).setOnClickListener(this);
        findViewById(R.id.button_target).setOnClickListener(this);
        findViewById(R.id.button_my).setOnClickListener(this);
        findViewById(R.id.button_pano).setOnClickListener(this);
        findViewById(R.id.button_refresh).setOnClickListener(this);
        // With login tab type 0, the model is looked up in the shared device list by the id in
        // settings. A bad entry is logged and skipped, and if no entry matches, deviceModel stays
        // 0.
        if (AppSettings.getInstance(this).getLoginTabType() == 0) {
            for (int i = 0; i < Application.getDeviceArray().length(); i++) {
                try {
                    JSONObject obj = Application.getDeviceArray().getJSONObject(i);
                    if (AppSettings.getInstance(this).getDeviceId() == obj.getInt("id")) {
                        deviceModel = obj.getInt("model");
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Any other login type reads the model stored in settings.
            deviceModel = AppSettings.getInstance(this).getDeviceModel();
        }
        nameText = (TextView) findViewById(R.id.text_name);
        addressText = (TextView) findViewById(R.id.text_address);
        // Shows the positioning placeholder until the first address reply replaces it.
        addressText.setText(AppSettings.getInstance(this).getDeviceName() + ":"
                + getResources().getString(R.string.xzz_address_positioning));
        countdownText = (TextView) findViewById(R.id.text_countdown);
        // Map type 2 shows the pano layout; any other type hides the pano button.
        if (AppSettings.getInstance(this).getMapType() == 2) {
            findViewById(R.id.layout_pano).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.button_pano).setVisibility(View.GONE);
        }

        // The fragment is put in with replace and commit, and the my-location flags are set on it
        // right after.
        mapFragment = MapFragment2.newInstance();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_map, mapFragment);
        ft.commit();
        mapFragment.setMyLocationEnabled(true);
        mapFragment.setMyLocationButtonEnabled(true);

        // keeps the camera on the followed point (1: own location, 2: device)
        mapFragment.setOnFMapStatusChangedListener(new MapController.MapStatusListener() {
            @Override
            public void onMapStatusChanged(CameraUpdate status) {
                GeoPoint center = null;
                if (mapMode == 1) {
                    center = myLocation;
                } else if (mapMode == 2) {
                    center = deviceLocation;
                }
                if (center != null) {
                    // Example: if the followed point is at latitude 30.00000 and the user pans the
                    // camera to 30.00100, the difference of 0.001 exceeds 0.00001 and the camera
                    // is moved back. In mode 0 center stays null, so panning is left alone.
                    if (Math.abs(center.getLatitude() - status.getCenter().getLatitude()) > 0.00001
                            || Math.abs(center.getLongitude() - status.getCenter().getLongitude()) > 0.00001) {
                        CameraUpdate u = new CameraUpdate();
                        u.setCenter(center);
                        mapFragment.setMapStatus(u);
                    }
                }
            }
        });
        mapFragment.setOnFMyLocationListener(new MapController.MyLocationListener() {

            @Override
            public void onMyLocation(GeoPoint location) {
                // Drops null fixes and any fix within 0.00000001 degrees of both latitude 0 and
                // longitude 0.
                if (location == null
                        || (location.getLatitude() == 0.0 && location.getLongitude() == 0.0)
                        || (location.getLatitude() < 0.00000001 && location.getLongitude() < 0.00000001
                        && location.getLatitude() > -0.00000001 && location.getLongitude() > -0.00000001)
                        )
                    return;
                myLocation = location;
                // The fix is stored even while paused, but the camera, line and distance change
                // only while resumed.
                if (resumed) {
                    if (mapMode == 0 && firstFix) {
                        fitCamera();
                    } else if (mapMode == 1) {
                        CameraUpdate u = new CameraUpdate();
                        u.setCenter(myLocation);
                        mapFragment.setMapStatus(u);
                    }
                    // firstFix is cleared on the first accepted fix while resumed, whatever the
                    // mode.
                    firstFix = false;
                    drawTrackLine();
                    updateDistance();
                }

            }

        });

        findViewById(R.id.button_zoom_in).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Zooms one level in from the current camera, disables zoom-in once the maximum is
                // reached and re-enables zoom-out.
                mapFragment.setZoom(mapFragment.getMapStatus().getZoom() + 1);
                if (mapFragment.getMapStatus().getZoom() >= mapFragment.getMaxZoomLevel()) {
                    findViewById(R.id.button_zoom_in).setEnabled(false);
                }
                findViewById(R.id.button_zoom_out).setEnabled(true);
            }
        });
        findViewById(R.id.button_zoom_out).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Mirror of zoom-in: disables zoom-out at the minimum level and re-enables
                // zoom-in.
                mapFragment.setZoom(mapFragment.getMapStatus().getZoom() - 1);
                if (mapFragment.getMapStatus().getZoom() <= mapFragment.getMinZoomLevel()) {
                    findViewById(R.id.button_zoom_out).setEnabled(false);
                }
                findViewById(R.id.button_zoom_in).setEnabled(true);
            }
        });
        ((CheckBox) findViewById(R.id.checkbox_traffic))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mapFragment.getMapStatus();
                        // Keeps the current base map type and passes 2 when the box is checked, 1
                        // when it is not.
                        if (((CheckBox) findViewById(R.id.checkbox_traffic)).isChecked()) {
                            mapFragment.setMapType(mapFragment.getMapType(), 2);
                        } else {
                            mapFragment.setMapType(mapFragment.getMapType(), 1);
                        }
                    }
                });
        findViewById(R.id.button_refresh2).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens a dialog for picking a map provider. The dialog is kept in a field so the
                // radio listener can dismiss it, and any earlier dialog is dismissed first.
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceTracking.this);
                View chooserView = LayoutInflater.from(DeviceTracking.this).inflate(R.layout.dialog_choosemap,
                        null);
                if (dialog != null) {
                    dialog.dismiss();
                }
                RadioGroup group = (RadioGroup) chooserView.findViewById(R.id.radioGroup1);
                // The stored map type preselects a radio button: 1, 12, 3 and 2 each have one, and
                // other values leave none checked. This runs before the listener is attached, so
                // the preselection does not trigger a switch.
                switch (AppSettings.getInstance(DeviceTracking.this).getMapType()) {
                    case 1:
                        group.check(R.id.radio_googlemap);
                        break;

                    case 12:
                        group.check(R.id.radio_yczm);
                        break;
                    case 3:
                        group.check(R.id.radio_baidumap);
                        break;
                    case 2:
                        group.check(R.id.radio_amap);
                        break;

                    default:
                        break;
                }
                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Each choice saves the map type. Every choice except 12 also sets the
                        // provider and restarts this activity, so the map fragment is rebuilt with
                        // the new provider.
                        dialog.dismiss();
                        Intent intent;
                        switch (group.getCheckedRadioButtonId()) {
                            case R.id.radio_amap:
                                AppSettings.getInstance(DeviceTracking.this).setMapType(2);
                                MapFragment2.setMapProvider(1, 1);
                                intent = new Intent(DeviceTracking.this, DeviceTracking.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.radio_yczm:
                                AppSettings.getInstance(DeviceTracking.this).setMapType(12);
                                // Type 12 opens the web tracking page for this device instead of a
                                // native map.
                                intent = new Intent(DeviceTracking.this, Web.class);
                                intent.putExtra(
                                        "url",
                                        "http://track.example/webapp/track-tdt.html?did="
                                                + AppSettings.getInstance(DeviceTracking.this)
                                                .getDeviceId()
                                                + "&tz=China Standard Time&t=zh-Cn&key=YOUR_API_KEY");

                                intent.putExtra(
                                        "title",
                                        getResources().getString(
                                                R.string.xzz_tracking_earthyc));
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.radio_baidumap:
                                AppSettings.getInstance(DeviceTracking.this).setMapType(3);
                                MapFragment2.setMapProvider(3, 1);
                                intent = new Intent(DeviceTracking.this, DeviceTracking.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.radio_googlemap:
                                AppSettings.getInstance(DeviceTracking.this).setMapType(1);
                                // Google is used with provider 2 only when the locale string does
                                // not contain both zh and cn and Play services are available. For
                                // example, zh_CN, or any locale on a phone without Play services,
                                // gets provider 4.
                                if ((Locale.getDefault().toString().toLowerCase().contains("zh") && Locale
                                        .getDefault().toString().toLowerCase().contains("cn"))
                                        || !isGooglePlayAvailable()) {
                                    MapFragment2.setMapProvider(4, 1);
                                } else {
                                    MapFragment2.setMapProvider(2, 1);
                                }
                                intent = new Intent(DeviceTracking.this, DeviceTracking.class);
                                startActivity(intent);
                                finish();
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.setTitle(R.string.xzz_choose_maps);
                builder.setView(chooserView);
                dialog = builder.create();
                dialog.show();
            }
        });

    }

    /**
     * Shows the distance between device and phone, or hides the row. It needs both points and
     * rejects an own location that has a 0 or -1 coordinate. Inside the arrival radius for
     * positionType, it shows the arrived text and calls drawRoute.
     */
    private void updateDistance() {
        if (deviceLocation == null || myLocation == null
                || myLocation.getLatitude() == 0.0 || myLocation.getLongitude() == 0.0
                || myLocation.getLatitude() == -1.0 || myLocation.getLongitude() == -1.0) {
            findViewById(R.id.layout_distance).setVisibility(View.GONE);
            return;
        }


        findViewById(R.id.layout_distance).setVisibility(View.VISIBLE);
        double d = GeoUtils.getDistance(deviceLocation.getLatitude(),
                deviceLocation.getLongitude(), myLocation.getLatitude(), myLocation.getLongitude());
        // Distances above 3,000,000 hide the row. Dividing by 1000 for the km text treats d as
        // meters.
        if (d <= 3000000) {
            // For any other positionType, including null, there is no arrival check: under 1000
            // the distance shows as whole meters (640.7 gives 640m), otherwise as km.
            if ("GPS".equals(positionType)) {
                // Arrival radii are 10 for GPS, 200 for WIFI and 500 for LBS. Example: a GPS fix
                // 2345.6 away shows 2.35km, and one 8 away shows the arrived text. String.format
                // uses the default locale, so the decimal separator may be a comma.
                if (d <= 10) {
                    ((TextView) findViewById(R.id.text_distance)).setText(getResources().getString(
                            R.string.xzz_tracking_arrived));
                    drawRoute();
                } else
                    ((TextView) findViewById(R.id.text_distance)).setText(getResources().getString(
                            R.string.xzz_device_distance)
                            + " " + String.format("%.2f", d / 1000.0) + "km");
            } else if ("WIFI".equals(positionType)) {
                if (d <= 200) {
                    ((TextView) findViewById(R.id.text_distance)).setText(getResources().getString(
                            R.string.xzz_tracking_arrived));
                    drawRoute();
                } else
                    ((TextView) findViewById(R.id.text_distance)).setText(getResources().getString(
                            R.string.xzz_device_distance)
                            + " " + String.format("%.2f", d / 1000.0) + "km");
            } else if ("LBS".equals(positionType)) {
                if (d <= 500) {
                    ((TextView) findViewById(R.id.text_distance)).setText(getResources().getString(
                            R.string.xzz_tracking_arrived));
                    drawRoute();
                } else
                    ((TextView) findViewById(R.id.text_distance)).setText(getResources().getString(
                            R.string.xzz_device_distance)
                            + " " + String.format("%.2f", d / 1000.0) + "km");
            } else if (d < 1000) {
                ((TextView) findViewById(R.id.text_distance)).setText(getResources().getString(
                        R.string.xzz_device_distance)
                        + " " + (int) d + "m");
            } else {
                ((TextView) findViewById(R.id.text_distance)).setText(getResources().getString(
                        R.string.xzz_device_distance)
                        + " " + String.format("%.2f", d / 1000.0) + "km");
            }
        } else {
            findViewById(R.id.layout_distance).setVisibility(View.GONE);
        }
    }

    /**
     * Single green line between device and phone, created on first use and shared by drawTrackLine
     * and drawRoute.
     */
    Polyline2 trackLine;

    /**
     * Called on arrival: draws the line again and moves the device marker onto the phone's
     * location. It relies on resultHandler having created marker.
     */
    private void drawRoute() {
        // The map is cleared first, so the line drawn below stays.
        mapFragment.clearMap();
        if (deviceLocation != null && myLocation != null) {
            if (trackLine == null) {
                trackLine = new Polyline2();
                trackLine.setColor(Color.rgb(0, 255, 51));
                trackLine.setWidth(5);
            }

            List<GeoPoint> points = new ArrayList<GeoPoint>();
            points.add(deviceLocation);
            points.add(myLocation);
            trackLine.setPoints(points);
            mapFragment.addPolyline(trackLine);
        }
        // The marker is removed and added back at myLocation because clearMap ran above.
        mapFragment.removeMarker(marker);
        marker.setPosition(myLocation);
        mapFragment.addOrUpdateMarker(marker);

    }

    /**
     * Sends command CR for this device with request code 101. The reply goes to the 101 branch of
     * onResponse, which shows a toast for -1, -2 and -3 and nothing otherwise.
     */
    private void sendLocationCommand() {
        ApiRequest request = new ApiRequest(this, 101, false, "SendCommandByAPP");
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("SN", "");
        options.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
        options.put("CommandType", "CR");
        options.put("Model", String.valueOf(deviceModel));
        options.put("Paramter", "");
        request.setResponseListener(this);
        request.send(options);
    }

    /**
     * With both points known, fits the camera to them; with only one, centers on it at zoom 16;
     * with neither, does nothing.
     */
    private void fitCamera() {
        if (myLocation == null || deviceLocation == null) {
            if (deviceLocation != null) {
                CameraUpdate u = new CameraUpdate();
                u.setZoom(16);
                u.setCenter(deviceLocation);
                mapFragment.setMapStatus(u);
            } else if (myLocation != null) {
                CameraUpdate u = new CameraUpdate();
                u.setZoom(16);
                u.setCenter(myLocation);
                mapFragment.setMapStatus(u);
            }
            return;
        }
        List<GeoPoint> points = new LinkedList<GeoPoint>();
        points.add(deviceLocation);
        points.add(myLocation);
        mapFragment.fitMarkers(points);

    }

    /**
     * Asks the server for the address at the map-projected coordinates, with request code 200, so
     * the reply lands in the last branch of onResponse. Clearing addressPending after sending
     * keeps the previous address on screen during later lookups until a manual refresh sets the
     * flag again.
     */
    private void requestAddress(GeoPoint latlng) {
        if (addressPending)
            addressText.setText(AppSettings.getInstance(this).getDeviceName() + ":"
                    + getResources().getString(R.string.xzz_address_positioning));
        ApiRequest request = new ApiRequest(this, 200, false, "GetAddressByLatlng");
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("Lat", String.valueOf(latlng.getMapLatitude()));
        options.put("Lng", String.valueOf(latlng.getMapLongitude()));
        options.put("MapType", MapFragment2.getMapName());
        options.put("Language", Locale.getDefault().toString());
        request.setResponseListener(this);
        request.send(options);
        addressPending = false;
    }

    private void requestTracking() {
        // Request code 0 routes the reply to the tracking branch of onResponse. The progress flag
        // is cleared after sending, so progress shows only for the first fetch and for fetches
        // after a manual refresh.
        ApiRequest request = new ApiRequest(this, 0, showProgress, "GetTracking");
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("DeviceID", deviceId);
        options.put("Model", 0);
        options.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
        options.put("MapType", MapFragment2.getMapName());
        options.put("Language", Locale.getDefault().toString());
        request.setResponseListener(this);
        request.send(options);
        showProgress = false;
    }

    /**
     * Called after every result and every own-location fix while resumed. It does nothing until
     * both points are known.
     */
    public void drawTrackLine() {
        if (deviceLocation != null && myLocation != null) {
            if (trackLine == null) {
                trackLine = new Polyline2();
                trackLine.setColor(Color.rgb(0, 255, 51));
                trackLine.setWidth(5);
            }

            List<GeoPoint> points = new ArrayList<GeoPoint>();
            points.add(deviceLocation);
            points.add(myLocation);
            trackLine.setPoints(points);
            // addPolyline replaces the line with the same id, so this updates it in place.
            mapFragment.addPolyline(trackLine);
        }

    }

    /**
     * True only when Play services reports SUCCESS. The map chooser uses it to pick the Google
     * provider.
     */
    public boolean isGooglePlayAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    // request codes: 0 tracking data, 101 command result, otherwise address lookup
    @Override
    public void onResponse(String method, int requestCode, String result) {
        // Tracking reply: a state of 0 builds a new record; any other state leaves the stored
        // record as it was.
        if (requestCode == 0) {
            try {
                JSONObject dataJson = new JSONObject(result);
                if (dataJson.getInt("state") == 0) {
                    trackingRecord = new ServerStatus();
                    trackingRecord.deviceId = AppSettings.getInstance(this).getDeviceId();
                    trackingRecord.deviceName = AppSettings.getInstance(this).getDeviceName();
                    trackingRecord.time = dataJson.getString("positionTime");

                    trackingRecord.longitude = Double.parseDouble(dataJson.getString("lng"));
                    trackingRecord.latitude = Double.parseDouble(dataJson.getString("lat"));

                    trackingRecord.course = dataJson.getString("course");
                    trackingRecord.speed = Double.parseDouble(dataJson.getString("speed"));
                    trackingRecord.stopped = dataJson.getInt("isStop") == 1;

                    // "stm" is optional. When it is missing, stopTime keeps its default.
                    try {

                        trackingRecord.stopTime = dataJson.getString("stm");
                    } catch (Exception e) {

                    }
                    if (dataJson.has("work"))
                        trackingRecord.work = dataJson.getString("work");
                    trackingRecord.locationType = dataJson.getInt("isGPS");
                    trackingRecord.statusText = "";
                    // A status such as "3-text" gives code 3 and text "text", and only the part
                    // between the first and second dash is kept. A plain "3" is read as a number,
                    // and the text stays empty.
                    if (dataJson.getString("status").indexOf("-") >= 0) {
                        String[] data = dataJson.getString("status").split("-");
                        trackingRecord.status = Integer.parseInt(data[0]);
                        if (data.length > 1)
                            trackingRecord.statusText = data[1];
                    } else {
                        trackingRecord.status = dataJson.getInt("status");
                    }
                }
                // Posted whatever the state, so the handler works from whatever record is stored,
                // and the map work runs on the main thread.
                resultHandler.sendEmptyMessage(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 101) {
            // -4 and any other result show nothing.
            if (result.equals("-1")) {
                Toast.makeText(this, R.string.xzz_error_no_gprs_auth, Toast.LENGTH_LONG).show();
            } else if (result.equals("-2")) {
                Toast.makeText(this, R.string.xzz_error_cmd_list_fail, Toast.LENGTH_LONG).show();
            } else if (result.equals("-3")) {
                Toast.makeText(this, R.string.xzz_cmd_failed, Toast.LENGTH_LONG).show();
            } else if (result.equals("-4")) {
            }
        } else {
            // An empty address reply leaves the current text.
            if (result.length() > 0)
                addressText.setText(AppSettings.getInstance(this).getDeviceName() + ":" + result);
        }
    }

    @Override
    public void onMarkerClick(Marker2 marker) {
        mapFragment.showInfoWindow(marker);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_exit:
                finish();
                break;
            case R.id.button_command:
                startActivity(new Intent(this, CommandNew.class));
                break;
            case R.id.button_target:
                if (deviceLocation != null) {
                    CameraUpdate u = new CameraUpdate();
                    u.setZoom(16);
                    u.setCenter(deviceLocation);
                    mapFragment.setMapStatus(u);
                }
                break;
            // Models 150, 152, 155 and 156 send the locate command instead. Other models reset the
            // flags, so the next result shows progress, the placeholder and the recentred view,
            // and set countdown to 1 so the posted tick fetches at once.
            case R.id.button_refresh:
                if (deviceModel == 150 || deviceModel == 152 || deviceModel == 155
                        || deviceModel == 156)
                    trackingHandler.sendEmptyMessage(0);
                else {
                    showProgress = true;
                    centerOnNext = true;
                    addressPending = true;
                    countdown = 1;
                    refreshHandler.sendEmptyMessage(0);
                }
                break;
            case R.id.button_my:
                if (myLocation != null) {
                    CameraUpdate u = new CameraUpdate();
                    u.setZoom(16);
                    u.setCenter(myLocation);
                    mapFragment.setMapStatus(u);
                }
                break;
            case R.id.button_pano:
                startActivity(new Intent(this, PanoView.class));
                break;
            case R.id.button_map_mode:
                try {
                    // Opens the device position in an external map app through a geo URI. Without
                    // a position nothing happens, and when no app can handle the URI the error is
                    // only logged.
                    if (deviceLocation == null)
                        return;
                    String lang = Locale.getDefault().toString();
                    Intent intent = null;
                    Uri uri = null;
                    // Locales containing both zh and hk use the Google coordinates when the map
                    // name is google. Other zh locales send only the point, with six decimals, and
                    // all remaining locales add a q query with the same point.
                    if (lang.toLowerCase().contains("zh")) {
                        if (lang.toLowerCase().contains("hk")) {
                            if (MapFragment2.getMapName().toLowerCase().equals("google")) {
                                uri = Uri.parse("geo:" + deviceLocation.getGoogleLatitude() + ","
                                        + deviceLocation.getGoogleLongitude() + "?q="
                                        + deviceLocation.getGoogleLatitude() + ","
                                        + deviceLocation.getGoogleLongitude());
                            } else {
                                uri = Uri.parse("geo:" + deviceLocation.getLatitude() + ","
                                        + deviceLocation.getLongitude() + "?q=" + deviceLocation.getLatitude() + ","
                                        + deviceLocation.getLongitude());
                            }
                        } else {
                            uri = Uri.parse("geo:" + String.format("%.6f", deviceLocation.getLatitude()) + ","
                                    + String.format("%.6f", deviceLocation.getLongitude()));
                        }
                    } else {
                        uri = Uri.parse("geo:" + deviceLocation.getLatitude() + "," + deviceLocation.getLongitude()
                                + "?q=" + deviceLocation.getLatitude() + "," + deviceLocation.getLongitude());
                    }
                    intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Interrupting the sleep ends the tick loop, and onResume starts a new thread each time.
        resumed = false;
        if (refreshThread != null)
            refreshThread.interrupt();
        mapFragment.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {

        // Countdown 1 plus the immediate tick fetch as soon as the screen resumes.
        resumed = true;
        deviceId = AppSettings.getInstance(this).getDeviceId();
        countdown = 1;
        refreshHandler.sendEmptyMessage(0);
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends one tick per second until interrupted in onPause.
                    while (true) {
                        refreshHandler.sendEmptyMessage(0);
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        refreshThread.start();

        mapFragment.onResume();
        // The name label is refreshed from settings on each resume.
        nameText.setText(AppSettings.getInstance(this).getDeviceName());
        super.onResume();
    }
}
