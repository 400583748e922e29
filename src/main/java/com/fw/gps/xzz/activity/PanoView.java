/*
 * Shows the place name and heading at the current device's latest position in two text views.
 * onCreate asks for the position with request id 0. That reply fills the heading and sends
 * GetAddressByLatlng with id 200, whose reply is the plain address text.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fw.gps.map.MapFragment2;
import com.fw.gps.util.ApiRequest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.IconResolver;
import com.fw.gps.xzz.R;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a street panorama at the device's latest position, which no renderer here can
 * show: it names the place and the heading that the panorama would face.
 */
public class PanoView extends Activity implements ApiRequest.ResponseListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pano_view);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Monitoring.requestTracking(this, 0, AppSettings.getInstance(this).getDeviceId(), this);
	}

	@Override
	public void onResponse(String method, int requestId, String response) {
		// The address reply is shown as it arrives, without JSON parsing.
		if (requestId == 200) {
			((TextView) findViewById(R.id.pano_place)).setText(response);
			return;
		}
		try {
			JSONObject json = new JSONObject(response);
			// A non-zero state leaves both views unchanged and sends no address lookup.
			if (json.getInt("state") != 0) {
				return;
			}
			// A course of 90 shows the course label, the direction name that IconResolver gives
			// for 90, and "(90°)".
			int course = Integer.parseInt(json.getString("course"));
			((TextView) findViewById(R.id.pano_heading)).setText(getString(R.string.g_course) + ": "
					+ getString(IconResolver.getDirectionName(course)) + " (" + course + "°)");
			ApiRequest request = new ApiRequest(this, 200, false, "GetAddressByLatlng");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Lat", json.getString("lat"));
			params.put("Lng", json.getString("lng"));
			params.put("MapType", MapFragment2.getMapName());
			params.put("Language", Locale.getDefault().toString());
			request.setResponseListener(this);
			request.send(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
