/*
 * Lists the commands cached for the current device's model and language and sends one with the
 * values entered in its form. onCreate loads the command array from the DeviceSet preferences;
 * tapping a row calls showForm, which builds a FormBuilder form and shows the send button;
 * sendCommand reads each control in row order, checks it against its config row, joins the values
 * with commas and posts them to SendCommandByAPP. The reply is a bare code string, shown as a
 * toast.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.FormConfig;
import com.fw.gps.util.ApiRequest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.FormBuilder;
import com.fw.gps.util.IconMap;
import com.fw.gps.xzz.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a command to the current device. The commands are the device set that Login cached for
 * the device's model: {"model", "commands": [{"type", "name", "icon", "config"}]}, where config
 * is a FormBuilder config.
 */
public class CommandNew extends Activity implements ApiRequest.ResponseListener {
	/**
	 * Starts empty so the list and the no-commands toast still work when nothing is cached or
	 * parsing fails.
	 */
	private JSONArray commands = new JSONArray();
	private JSONObject command;
	private FormBuilder form;
	private LinearLayout formLayout;
	private int model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.command_new);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		formLayout = (LinearLayout) findViewById(R.id.command_form);
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCommand();
			}
		});

		model = AppSettings.getInstance(this).getDeviceModel();
		// The key joins the model and the locale's country code; model 5 in the US gives
		// Model5LanguageUS.
		String deviceSet = AppSettings.getInstance(this).getDeviceSet("DeviceSet", "Model" + model
				+ "Language" + getResources().getConfiguration().locale.getCountry());
		try {
			if (deviceSet != null) {
				// A missing commands array throws JSONException and leaves the empty array in
				// place.
				commands = new JSONObject(deviceSet).getJSONArray("commands");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (commands.length() == 0) {
			Toast.makeText(this, R.string.no_commands, Toast.LENGTH_LONG).show();
		}

		ListView list = (ListView) findViewById(R.id.command_list);
		list.setAdapter(new CommandAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showForm(commands.optJSONObject(position));
			}
		});
	}

	private void showForm(JSONObject command) {
		// Kept so sendCommand can read the chosen command's type after the user fills the form.
		this.command = command;
		form = new FormBuilder(this, new FormConfig(command.optString("config")));
		// Clears the previous command's form before the new one is added.
		formLayout.removeAllViews();
		TextView title = new TextView(this);
		title.setTextSize(18);
		title.setText(command.optString("name"));
		formLayout.addView(title);
		formLayout.addView(form.buildLayout());
		// sendCommand reads form and command, both set just above.
		findViewById(R.id.send).setVisibility(View.VISIBLE);
	}

	/**
	 * The value that a form control holds; a radio group and a spinner give the chosen option.
	 */
	private String valueOf(View view, String row) {
		// The selected item becomes text; with nothing selected String.valueOf gives the string
		// null.
		if (view instanceof Spinner) {
			return String.valueOf(((Spinner) view).getSelectedItem());
		}
		if (view instanceof RadioGroup) {
			int checked = ((RadioGroup) view).getCheckedRadioButtonId();
			// With no button checked the value is empty; otherwise the checked id indexes the
			// comma list in the fifth dash-separated part of the row, so row a-b-c-d-off,on with
			// id 1 gives on.
			return checked < 0 ? "" : row.split("-")[4].split(",")[checked];
		}
		// Any other control is taken to be an EditText, and its text is trimmed.
		return ((EditText) view).getText().toString().trim();
	}

	private void sendCommand() {
		StringBuilder values = new StringBuilder();
		// form.views and form.rows are walked together, so entry i of each describes the same
		// input.
		for (int i = 0; i < form.views.size(); i++) {
			String value = valueOf(form.views.get(i), form.rows[i]);
			boolean valid;
			try {
				valid = form.checkRequired(form.rows[i], value) && form.validate(form.rows[i], value);
			} catch (NumberFormatException e) {
				valid = false;
			}
			if (!valid) {
				// The message names the field from the third dash-separated part of the row, and
				// nothing is sent.
				Toast.makeText(this, getString(R.string.command_check_value, form.rows[i].split("-")[2]),
						Toast.LENGTH_LONG).show();
				return;
			}
			// Values keep their form order; inputs 1 and 30 give Paramter 1,30.
			values.append(i == 0 ? "" : ",").append(value);
		}
		ApiRequest request = new ApiRequest(this, 101, true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		params.put("CommandType", command.optString("type"));
		params.put("Model", String.valueOf(model));
		params.put("Paramter", values.toString());
		request.setResponseListener(this);
		request.send(params);
	}

	@Override
	public void onResponse(String method, int requestId, String result) {
		// Each of -1, -2 and -3 shows its own error toast; any other reply counts as sent.
		if (result.equals("-1")) {
			Toast.makeText(this, R.string.xzz_error_no_gprs_auth, Toast.LENGTH_LONG).show();
		} else if (result.equals("-2")) {
			Toast.makeText(this, R.string.xzz_error_cmd_list_fail, Toast.LENGTH_LONG).show();
		} else if (result.equals("-3")) {
			Toast.makeText(this, R.string.xzz_cmd_failed, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.command_sent, Toast.LENGTH_LONG).show();
		}
	}

	private class CommandAdapter extends BaseAdapter {
		private IconMap icons = new IconMap();

		@Override
		public int getCount() {
			return commands.length();
		}

		@Override
		public Object getItem(int position) {
			return commands.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: LayoutInflater.from(CommandNew.this).inflate(R.layout.command_item, parent, false);
			// Icon names from the device set are turned into drawables by IconMap.
			JSONObject item = commands.optJSONObject(position);
			((ImageView) row.findViewById(R.id.command_icon)).setImageResource(
					icons.getIconResource(CommandNew.this, item.optString("icon")));
			((TextView) row.findViewById(R.id.command_name)).setText(item.optString("name"));
			return row;
		}
	}
}
