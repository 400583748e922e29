/*
 * Shows one device's details from the server and lets the user edit its name, two phone numbers,
 * contact and map icon, then send the edits back. onCreate wires the buttons, hides the edit
 * boxes, disables the five icon check boxes and sends the detail request with id 0. onResponse
 * fills both the read-only TextViews and the EditTexts from that reply. The edit button toggles
 * editMode: the first tap swaps in the EditTexts and enables the boxes, and the second sends an
 * update with id 1. Only a successful update reply swaps the views back and clears editMode.
 * selectedIcon is shared by the box clicks, the detail reply and the update request.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.ApiRequest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends Activity implements View.OnClickListener, ApiRequest.ResponseListener
{
	/**
	 * The numeral in each iconBox field name is the icon value that box stands for, not its layout
	 * id. onCreate binds them crosswise (iconBox1 to R.id.iconBox2, iconBox3 to R.id.iconBox1, and
	 * so on), and onClick and onResponse both rely on that binding.
	 */
	private CheckBox iconBox1;
	private CheckBox iconBox2;
	private CheckBox iconBox3;
	private CheckBox iconBox4;
	private CheckBox iconBox5;
	/**
	 * Icon value 1..5 sent on save. Starts at 1 to match iconBox1 being checked in onCreate, then
	 * follows the icon in the detail reply and the boxes tapped in onClick.
	 */
	private int selectedIcon = 1;
	/**
	 * True while the EditTexts are shown and the boxes are enabled, and the edit button reads it
	 * to choose between entering edit mode and sending the update. It is cleared only by an update
	 * reply with state 2005, so a failed update keeps the user in edit mode to retry.
	 */
	private boolean editMode;
	
	@Override
	public void onResponse(String action, int requestId, String jsonResponse)
	{
		// Any JSON error, including a missing key, is only printed. In the detail branch a missing
		// key stops the filling at that point, leaving the fields set before it in place.
		try {
			JSONObject response = new JSONObject(jsonResponse);
			int state = response.getInt("state");
			// Zero marks the reply to the detail request sent in onCreate; any other id is treated
			// as the reply to the update request, which is sent with id 1.
			if (requestId == 0) {
				if (state == 0) {
					((TextView)findViewById(R.id.imeiField)).setText(response.getString("name"));
					((TextView)findViewById(R.id.snField)).setText(response.getString("sn"));
					((TextView)findViewById(R.id.txtHireTerm)).setText(response.getString("hireExpireTime"));
					((TextView)findViewById(R.id.protocolField)).setText(response.getString("type"));
					((TextView)findViewById(R.id.phoneField2)).setText(response.getString("phone"));
					((TextView)findViewById(R.id.contactField)).setText(response.getString("userName"));
					((TextView)findViewById(R.id.phoneField)).setText(response.getString("cellPhone"));
					((TextView)findViewById(R.id.iccidField)).setText(response.getString("iccid"));
					
					((EditText)findViewById(R.id.imeiField1)).setText(response.getString("name"));
					((EditText)findViewById(R.id.phoneField1)).setText(response.getString("phone"));
					((EditText)findViewById(R.id.contactField1)).setText(response.getString("userName"));
					((EditText)findViewById(R.id.phoneField3)).setText(response.getString("cellPhone"));
					
					// If the reply has no icon, the boxes and selectedIcon keep their current
					// state. A value outside 1..5 checks no box, yet it is still stored below and
					// in selectedIcon, so a later save sends it back unchanged.
					if (response.has("icon")) {
						if (response.getInt("icon") == 1) {
							iconBox1.setChecked(true);
							iconBox2.setChecked(false);
							iconBox3.setChecked(false);
							iconBox4.setChecked(false);
							iconBox5.setChecked(false);
						}
						else if (response.getInt("icon") == 2) {
							iconBox1.setChecked(false);
							iconBox2.setChecked(true);
							iconBox3.setChecked(false);
							iconBox4.setChecked(false);
							iconBox5.setChecked(false);
						}
						else if (response.getInt("icon") == 3) {
							iconBox1.setChecked(false);
							iconBox2.setChecked(false);
							iconBox3.setChecked(true);
							iconBox4.setChecked(false);
							iconBox5.setChecked(false);
						}
						else if (response.getInt("icon") == 4) {
							iconBox1.setChecked(false);
							iconBox2.setChecked(false);
							iconBox3.setChecked(false);
							iconBox4.setChecked(true);
							iconBox5.setChecked(false);
						}
						else if (response.getInt("icon") == 5) {
							iconBox1.setChecked(false);
							iconBox2.setChecked(false);
							iconBox3.setChecked(false);
							iconBox4.setChecked(false);
							iconBox5.setChecked(true);
						}
						// The reported icon goes to AppSettings and to selectedIcon, so a save
						// sends it back unless the user picks another box.
						AppSettings.getInstance(this).setDeviceIcon(response.getInt("icon"));
						selectedIcon = response.getInt("icon");
					}
				}
				else {
					Toast.makeText(this, R.string.failure, Toast.LENGTH_LONG).show();
				}
			}
			else {
				// A successful update is signalled by state 2005, unlike the 0 of the detail
				// reply. The read-only views take the trimmed EditText values that were just sent,
				// not a fresh fetch, so they match what the server accepted.
				if (state == 2005) {
					((TextView)findViewById(R.id.imeiField)).setText(((EditText)findViewById(R.id.imeiField1)).getText().toString().trim());
					((TextView)findViewById(R.id.phoneField2)).setText(((EditText)findViewById(R.id.phoneField1)).getText().toString().trim());
					((TextView)findViewById(R.id.contactField)).setText(((EditText)findViewById(R.id.contactField1)).getText().toString().trim());
					((TextView)findViewById(R.id.phoneField)).setText(((EditText)findViewById(R.id.phoneField3)).getText().toString().trim());
					
					findViewById(R.id.imeiField).setVisibility(View.VISIBLE);
					findViewById(R.id.phoneField2).setVisibility(View.VISIBLE);
					findViewById(R.id.contactField).setVisibility(View.VISIBLE);
					findViewById(R.id.phoneField).setVisibility(View.VISIBLE);

					findViewById(R.id.imeiField1).setVisibility(View.GONE);
					findViewById(R.id.phoneField1).setVisibility(View.GONE);
					findViewById(R.id.contactField1).setVisibility(View.GONE);
					findViewById(R.id.phoneField3).setVisibility(View.GONE);
					
					Toast.makeText(this, R.string.message_success_edit_device, Toast.LENGTH_LONG).show();
					
					// The chosen icon is written locally only here, so a failed update leaves
					// AppSettings on the old icon.
					AppSettings.getInstance(this).setDeviceIcon(selectedIcon);
					iconBox1.setEnabled(false);
					iconBox2.setEnabled(false);
					iconBox3.setEnabled(false);
					iconBox4.setEnabled(false);
					iconBox5.setEnabled(false);
					((ImageButton)findViewById(R.id.editBtn)).setImageResource(R.drawable.device_info_edit);
					editMode = false;
				}
				else {
					Toast.makeText(this, R.string.message_failure_edit_device, Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Each case maps a layout id to the field bound to it in onCreate, checks only that field
		// and sets selectedIcon to the field's numeral. For example, a tap on the R.id.iconBox1
		// view reaches field iconBox3, so iconBox3 is checked and selectedIcon becomes 3. Forcing
		// the tapped box back to checked makes the five boxes act as a single choice, so a tap on
		// the box already checked does not clear it.
		switch (v.getId()) {
			case R.id.iconBox1:
				iconBox1.setChecked(false);
				iconBox2.setChecked(false);
				iconBox3.setChecked(true);
				iconBox4.setChecked(false);
				iconBox5.setChecked(false);
				selectedIcon = 3;
				break;
			case R.id.iconBox2:
				iconBox1.setChecked(true);
				iconBox2.setChecked(false);
				iconBox3.setChecked(false);
				iconBox4.setChecked(false);
				iconBox5.setChecked(false);
				selectedIcon = 1;
				break;
			case R.id.iconBox3:
				iconBox1.setChecked(false);
				iconBox2.setChecked(false);
				iconBox3.setChecked(false);
				iconBox4.setChecked(true);
				iconBox5.setChecked(false);
				selectedIcon = 4;
				break;
			case R.id.iconBox4:
				iconBox1.setChecked(false);
				iconBox2.setChecked(false);
				iconBox3.setChecked(false);
				iconBox4.setChecked(false);
				iconBox5.setChecked(true);
				selectedIcon = 5;
				break;
			case R.id.iconBox5:
				iconBox1.setChecked(false);
				iconBox2.setChecked(true);
				iconBox3.setChecked(false);
				iconBox4.setChecked(false);
				iconBox5.setChecked(false);
				selectedIcon = 2;
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_info);
		
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// The same button both enters edit mode and applies the edits; its image switches between
		// the edit and apply drawables to show which tap comes next.
		findViewById(R.id.editBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!editMode)
				{
					findViewById(R.id.imeiField).setVisibility(View.GONE);
					findViewById(R.id.phoneField2).setVisibility(View.GONE);
					findViewById(R.id.contactField).setVisibility(View.GONE);
					findViewById(R.id.phoneField).setVisibility(View.GONE);

					findViewById(R.id.imeiField1).setVisibility(View.VISIBLE);
					findViewById(R.id.phoneField1).setVisibility(View.VISIBLE);
					findViewById(R.id.contactField1).setVisibility(View.VISIBLE);
					findViewById(R.id.phoneField3).setVisibility(View.VISIBLE);
					
					editMode = true;
					((ImageButton)findViewById(R.id.editBtn)).setImageResource(R.drawable.device_info_apply);
					iconBox1.setEnabled(true);
					iconBox2.setEnabled(true);
					iconBox3.setEnabled(true);
					iconBox4.setEnabled(true);
					iconBox5.setEnabled(true);
				}
				else
				{
					// Request id 1 sends the reply to the update branch of onResponse. The values
					// are trimmed EditText contents plus selectedIcon, sent for the device id
					// stored in AppSettings.
					ApiRequest request = new ApiRequest(DeviceInfo.this, 1, getResources().getString(R.string.url), "UpdateDevice2");
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("DeviceID", AppSettings.getInstance(DeviceInfo.this).getDeviceId());
					data.put("DeviceName", ((EditText)findViewById(R.id.imeiField1)).getText().toString().trim());
					data.put("PhoneNumbe", ((EditText)findViewById(R.id.phoneField1)).getText().toString().trim());
					data.put("CarUserName", ((EditText)findViewById(R.id.contactField1)).getText().toString().trim());
					data.put("CellPhone", ((EditText)findViewById(R.id.phoneField3)).getText().toString().trim());
					data.put("Icon", selectedIcon);
					request.setResponseListener(DeviceInfo.this);
					request.send(data);
				}
			}
		});
		
		// The screen starts in view mode, with the edit boxes hidden until the first tap on the
		// edit button.
		findViewById(R.id.imeiField1).setVisibility(View.GONE);
		findViewById(R.id.phoneField1).setVisibility(View.GONE);
		findViewById(R.id.contactField1).setVisibility(View.GONE);
		findViewById(R.id.phoneField3).setVisibility(View.GONE);
		
		// Crosswise binding: the field numeral, not the layout id, is the icon value. Checking
		// iconBox1 matches the initial selectedIcon of 1 until the detail reply says otherwise.
		iconBox1 = (CheckBox)findViewById(R.id.iconBox2);
		iconBox2 = (CheckBox)findViewById(R.id.iconBox5);
		iconBox3 = (CheckBox)findViewById(R.id.iconBox1);
		iconBox4 = (CheckBox)findViewById(R.id.iconBox3);
		iconBox5 = (CheckBox)findViewById(R.id.iconBox4);
		
		iconBox1.setChecked(true);
		
		iconBox1.setOnClickListener(this);
		iconBox2.setOnClickListener(this);
		iconBox3.setOnClickListener(this);
		iconBox4.setOnClickListener(this);
		iconBox5.setOnClickListener(this);
		
		// The boxes stay disabled outside edit mode, so a tap cannot change selectedIcon while the
		// fields are read-only.
		iconBox1.setEnabled(false);
		iconBox2.setEnabled(false);
		iconBox3.setEnabled(false);
		iconBox4.setEnabled(false);
		iconBox5.setEnabled(false);
		
		// The detail request is sent last, after the boxes are bound, because onResponse
		// dereferences them.
		ApiRequest request = new ApiRequest(DeviceInfo.this, 0, getResources().getString(R.string.url), "GetDeviceDetail");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("DeviceID", AppSettings.getInstance(DeviceInfo.this).getDeviceId());
		data.put("TimeZones", AppSettings.getInstance(DeviceInfo.this).getTimeZone());
		request.setResponseListener(DeviceInfo.this);
		request.send(data);
	}
}
