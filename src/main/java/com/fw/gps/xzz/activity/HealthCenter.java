/*
 * Shows the current device's latest health readings as plain text rows, fetched with GetHealthData
 * on create and again on each refresh tap. Every reply rebuilds the list from scratch in
 * onResponse, so a refresh replaces the rows instead of adding to them.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.util.ApiRequest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current device's latest health readings, one labelled row each.
 */
public class HealthCenter extends Activity implements ApiRequest.ResponseListener {
	private LinearLayout rows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.health_center);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadReadings();
			}
		});
		rows = (LinearLayout) findViewById(R.id.health_rows);
		loadReadings();
	}

	/**
	 * The first load and every refresh send the same request, so if taps overlap, each reply
	 * simply rebuilds the rows again.
	 */
	private void loadReadings() {
		ApiRequest request = new ApiRequest(this, 0, true, "GetHealthData");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		request.setResponseListener(this);
		request.send(params);
	}

	private void addRow(String text) {
		TextView row = new TextView(this);
		row.setPadding(16, 16, 16, 16);
		row.setTextSize(16);
		row.setText(text);
		rows.addView(row);
	}

	@Override
	public void onResponse(String method, int requestId, String response) {
		try {
			JSONObject json = new JSONObject(response);
			// Cleared only after the reply has parsed, so a malformed reply leaves the previous
			// rows in place.
			rows.removeAllViews();
			if (json.getInt("state") == 0) {
				JSONArray readings = json.getJSONArray("arr");
				for (int i = 0; i < readings.length(); i++) {
					JSONObject reading = readings.getJSONObject(i);
					// A reading with name Steps, value 1200 and time 08:00 shows as "Steps: 1200
					// (08:00)", with two spaces before the bracket.
					addRow(reading.getString("name") + ": " + reading.getString("value") + "  ("
							+ reading.getString("time") + ")");
				}
			} else {
				// Any non-zero state shows a single row with the no-data text instead of readings.
				addRow(getString(R.string.health_none));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
