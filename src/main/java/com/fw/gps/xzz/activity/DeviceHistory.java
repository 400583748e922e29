/*
 * Lets the user pick a start and end time, today from midnight to now by default, checks their
 * order and posts them with the device id and time zone to GetDevicesHistory. The reply text is
 * stored in Application.historyData before DeviceHistoryView opens, so that screen reads the
 * static field rather than an intent extra.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.util.ApiRequest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.xzz.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Asks for the current device's track between a start and an end, today so far by default, and
 * hands the reply to DeviceHistoryView through Application.historyData.
 */
public class DeviceHistory extends Activity implements ApiRequest.ResponseListener {
	/**
	 * One pattern both labels the buttons and formats the times sent to the server, so the two
	 * always match.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Calendar start = Calendar.getInstance();
	private Calendar end = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_history);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Only the start moves to midnight; the end keeps the moment the activity was created.
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		bindPicker((Button) findViewById(R.id.history_start), start);
		bindPicker((Button) findViewById(R.id.history_end), end);
		findViewById(R.id.history_query).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				query();
			}
		});
	}

	/**
	 * The button shows its time; a tap asks for the date, then the time.
	 */
	private void bindPicker(final Button button, final Calendar time) {
		button.setText(format.format(time.getTime()));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(DeviceHistory.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// Changes only the date; hour, minute and second stay until the time
						// dialog sets them.
						time.set(year, month, day);
						// The time dialog opens only after a date is chosen, and it uses the
						// 24-hour format.
						new TimePickerDialog(DeviceHistory.this, new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hour, int minute) {
								// Seconds keep their old value: 0 for the start, the creation
								// second for the end.
								time.set(Calendar.HOUR_OF_DAY, hour);
								time.set(Calendar.MINUTE, minute);
								button.setText(format.format(time.getTime()));
							}
						}, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
					}
				}, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}

	private void query() {
		// Equal times pass; only an end strictly before the start is refused.
		if (end.before(start)) {
			Toast.makeText(this, R.string.history_range_error, Toast.LENGTH_LONG).show();
			return;
		}
		ApiRequest request = new ApiRequest(this, 0, true, "GetDevicesHistory");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		params.put("StartTime", format.format(start.getTime()));
		params.put("EndTime", format.format(end.getTime()));
		// The stored time zone text, empty when none was saved.
		params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		request.setResponseListener(this);
		request.send(params);
	}

	@Override
	public void onResponse(String method, int requestId, String response) {
		// Set before the new screen starts, so DeviceHistoryView finds this reply; the next query
		// overwrites it.
		Application.historyData = response;
		startActivity(new Intent(this, DeviceHistoryView.class));
	}
}
