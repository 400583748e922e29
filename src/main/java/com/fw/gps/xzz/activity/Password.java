/*
 * Changes the password of the current login after local checks: all three fields must be filled
 * and the new entry must match its repeat. The request's ID and TypeID follow the login tab type
 * stored in AppSettings. On success, the saved password is also replaced when the user chose to be
 * remembered, so the stored value matches the new one.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.ApiRequest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the password of the current login: the account, or the device for a device login.
 */
public class Password extends Activity implements ApiRequest.ResponseListener {
	private EditText oldInput;
	private EditText newInput;
	private EditText repeatInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		oldInput = (EditText) findViewById(R.id.password_old);
		newInput = (EditText) findViewById(R.id.password_new);
		repeatInput = (EditText) findViewById(R.id.password_repeat);
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/**
	 * Shows the empty-field message with the field's label filled into it, so one string serves
	 * all three fields.
	 */
	private boolean isFilled(EditText input, int name) {
		if (input.getText().toString().length() == 0) {
			Toast.makeText(this, getString(R.string.password_empty, getString(name)), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private void save() {
		// The chained checks stop at the first empty field, in the order old, new, repeat, so only
		// one message shows.
		if (!isFilled(oldInput, R.string.password_old) || !isFilled(newInput, R.string.password_new)
				|| !isFilled(repeatInput, R.string.password_repeat)) {
			return;
		}
		// Compared exactly, with no trimming, so a trailing space makes the two entries differ.
		if (!newInput.getText().toString().equals(repeatInput.getText().toString())) {
			Toast.makeText(this, R.string.password_mismatch, Toast.LENGTH_LONG).show();
			return;
		}
		// Type 0 changes the account's password, any other type the device's.
		AppSettings settings = AppSettings.getInstance(this);
		ApiRequest request = new ApiRequest(this, 0, true, "UpdatePassword");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", settings.getLoginTabType() == 0 ? settings.getUserId() : settings.getDeviceId());
		params.put("TypeID", settings.getLoginTabType());
		// Both passwords are sent exactly as typed, untrimmed.
		params.put("OldPass", oldInput.getText().toString());
		params.put("NewPass", newInput.getText().toString());
		request.setResponseListener(this);
		request.send(params);
	}

	@Override
	public void onResponse(String method, int requestId, String response) {
		try {
			// newInput is read again here, when the reply arrives, so the saved value is whatever
			// the field holds at that moment.
			if (new JSONObject(response).getInt("state") == 0) {
				if (AppSettings.getInstance(this).isRemember()) {
					AppSettings.getInstance(this).setSavedPassword(newInput.getText().toString());
				}
				Toast.makeText(this, R.string.password_changed, Toast.LENGTH_LONG).show();
				finish();
			} else {
				// Every non-zero state is reported as a wrong password.
				Toast.makeText(this, R.string.password_wrong, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
