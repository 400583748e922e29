/*
 * Reads a phone number, posts it with the ID and TypeID extras to the BindPhone method, and closes
 * the screen when the server's JSON reply has state 0. The button handler builds the request, and
 * this activity receives the reply as its listener.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.ApiRequest;
import com.fw.gps.xzz.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds a phone number to the account or device in the extras ID and TypeID (0 an account, 1 a
 * device), then returns to Login, where the user logs in again.
 */
public class BindPhoneAct extends Activity implements ApiRequest.ResponseListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bind_phone);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.bind).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = ((EditText) findViewById(R.id.phone)).getText().toString().trim();
				// Input made only of whitespace counts as empty after trim, and no request is
				// sent.
				if (phone.length() == 0) {
					Toast.makeText(BindPhoneAct.this, R.string.bind_phone_empty, Toast.LENGTH_LONG).show();
					return;
				}
				// This screen sends one kind of request, so onResponse ignores the id.
				ApiRequest request = new ApiRequest(BindPhoneAct.this, 0, true, "BindPhone");
				HashMap<String, Object> params = new HashMap<String, Object>();
				// Missing extras default to 0 for both ID and TypeID.
				params.put("ID", getIntent().getIntExtra("ID", 0));
				params.put("TypeID", getIntent().getIntExtra("TypeID", 0));
				params.put("Phone", phone);
				request.setResponseListener(BindPhoneAct.this);
				request.send(params);
			}
		});
	}

	@Override
	public void onResponse(String method, int requestId, String response) {
		try {
			// Any state other than 0 keeps the screen open with a failure toast; a reply that is
			// not JSON or lacks state is only logged, with no toast.
			if (new JSONObject(response).getInt("state") == 0) {
				Toast.makeText(this, R.string.bind_phone_done, Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(this, R.string.request_failed, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
