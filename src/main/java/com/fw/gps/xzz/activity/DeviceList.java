/*
 * Lists the user's devices from an array cached by Application, filtered to all, online or
 * offline, and lets the user pick one as the current device. applyFilter rebuilds the devices list
 * from Application.getDeviceArray(). If that array is null it calls loadDeviceList instead; a
 * successful reply saves the array and posts to the handler, which reruns applyFilter with the
 * last filterType. The refresh button triggers the same load. The adapter renders devices and
 * highlights the row whose id equals the device id in AppSettings. Tapping a row writes that
 * device into AppSettings and broadcasts its id.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.ApiRequest;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends Activity implements View.OnClickListener, ApiRequest.ResponseListener
{
	private Button allButton;
	private Button onlineButton;
	private Button offlineButton;
	private ImageButton refreshButton;
	
	/**
	 * The filtered rows, shared by the adapter and the item click listener, both of which index it
	 * by list position. Only applyFilter refills it, clearing it first and notifying the adapter
	 * at the end.
	 */
	private List<JSONObject> devices;
	private ListView listView;
	private DeviceListAdapter adapter;
	/**
	 * 0 shows all devices, 1 online and 2 offline. It is kept so that the handler can reapply the
	 * same filter after a reload.
	 */
	private int filterType = 0;
	
	/**
	 * Handler() binds to the looper of the thread that creates the activity. onResponse posts an
	 * empty message here, so the reload's list rebuild runs on that thread with the current
	 * filterType.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				applyFilter(filterType);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Asks for every device of the user in one page (PageNo 1, PageCount 10000), tagged with the
	 * locale's language. onResponse does not check the request id 1.
	 */
	private void loadDeviceList()
	{
		ApiRequest req = new ApiRequest(this, 1, getResources().getString(R.string.url), "GetDeviceList");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("ID", AppSettings.getInstance(this).getUserId());
		data.put("PageNo", 1);
		data.put("PageCount", 10000);
		data.put("TypeID", 0);
		data.put("IsAll", true);
		data.put("Language", getResources().getConfiguration().locale.getLanguage());
		req.setResponseListener(this);
		req.send(data);
	}
	
	/**
	 * Rebuilds devices from the cached array for the given filter. If nothing is cached yet, it
	 * starts a load and leaves the list empty, and a successful reply calls back here through the
	 * handler.
	 */
	private void applyFilter(int filter)
	{
		// The list is cleared before the cache check, so when nothing is cached the list shows
		// empty until the load's reply arrives.
		devices.clear();
		filterType = filter;
		allButton.setTextColor(Color.rgb(0, 0, 0));
		onlineButton.setTextColor(Color.rgb(0, 0, 0));
		offlineButton.setTextColor(Color.rgb(0, 0, 0));
		// highlight the selected filter button
		switch(filterType)
		{
		case 0:
			allButton.setTextColor(Color.rgb(94, 163, 254));
			break;
		case 1:
			onlineButton.setTextColor(Color.rgb(94, 163, 254));
			break;
		case 2:
			offlineButton.setTextColor(Color.rgb(94, 163, 254));
			break;
		}
		
		try
		{
			if (Application.getDeviceArray() != null)
			{
				// update device list
				for (int i = 0; i < Application.getDeviceArray().length(); i++) 
				{
					JSONObject json = Application.getDeviceArray().getJSONObject(i);
					int status;
					// The status may carry text after a dash, and only the number before the first
					// dash counts: "2-xyz" reads as 2, while a plain "1" is read with getInt.
					if (json.getString("status").indexOf("-") >= 0)
						status = Integer.parseInt(json.getString("status").split("-")[0]);
					else
						status = json.getInt("status");
					
					switch(filterType)
					{
						case 0:
							// show all
							devices.add(json);
							break;
						// Online means status 1 or 2, and offline is every other value, so the two
						// filters together cover all devices that "all" shows.
						case 1:
							// show only online
							if (status == 1 || status == 2)
								devices.add(json);
							break;
						case 2:
							// show only offline
							if (status != 1 && status != 2)
								devices.add(json);
							break;
					}
				}
			}
			else {
				loadDeviceList();
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		// The adapter is notified even after a JSONException or while a load is pending, so it
		// shows whatever rows were added.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResponse(String action, int requestId, String jsonResponse)
	{
		try
		{
			JSONObject response = new JSONObject(jsonResponse);
			int state = response.getInt("state");
			// On state 0 both the parsed array and the raw reply go to Application, and then the
			// handler reruns the filter. Any other state shows a toast and leaves the list as it
			// was.
			if (state == 0)
			{
				((Application)getApplication()).saveDeviceArray(response.getJSONArray("arr"), jsonResponse);
				handler.sendEmptyMessage(0);
			}
			else
				Toast.makeText(this, R.string.failure, 3000).show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Filter buttons are matched by view reference against the fields set in onCreate.
		if (v == allButton) 
		{
			applyFilter(0);
		}
		else if (v == onlineButton) 
		{
			applyFilter(1);
		}
		else if (v == offlineButton) 
		{
			applyFilter(2);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_list);
		
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		allButton = (Button)findViewById(R.id.allBtn);
		onlineButton = (Button)findViewById(R.id.onlineBtn);
		offlineButton = (Button)findViewById(R.id.offlineBtn);
		refreshButton = (ImageButton) findViewById(R.id.refreshBtn);
		refreshButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loadDeviceList();
			}
		});
		
		allButton.setOnClickListener(this);
		onlineButton.setOnClickListener(this);
		offlineButton.setOnClickListener(this);
		
		devices = new LinkedList<JSONObject>();
		
		// init the listview
		listView = (ListView) findViewById(R.id.deviceList);
		adapter = new DeviceListAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setCacheColorHint(0);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					// Each key is read in turn, so a missing one throws before the broadcast and
					// leaves the settings written before it in place. The icon is copied only if
					// present; otherwise the previously stored icon stays.
					AppSettings.getInstance(DeviceList.this).setDeviceId(devices.get(position).getInt("id"));
					AppSettings.getInstance(DeviceList.this).setDeviceName(devices.get(position).getString("name"));
					AppSettings.getInstance(DeviceList.this).setDeviceModel(devices.get(position).getInt("model"));
					AppSettings.getInstance(DeviceList.this).setDeviceModelName(devices.get(position).getString("modelName"));
					AppSettings.getInstance(DeviceList.this).setSendCommand(devices.get(position).getString("sendCommand"));
					if (devices.get(position).has("icon"))
						AppSettings.getInstance(DeviceList.this).setDeviceIcon(devices.get(position).getInt("icon"));
					
					// broadcast the selected device
					Intent intent = new Intent();
					// The broadcast carries only the device id; the other details were written to
					// AppSettings just above.
					intent.setAction("com.fw.gps.device");
					intent.putExtra("deviceId", devices.get(position).getInt("id"));
					
					sendBroadcast(intent);
					
					// The redraw moves the orange highlight to the row just chosen, since getView
					// compares each row's id with AppSettings.
					adapter.notifyDataSetChanged();
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
		
		// The first display uses the cached array if there is one, and otherwise starts a load.
		applyFilter(0);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// The redraw makes getView re-read the current device id from AppSettings for the
		// highlight.
		adapter.notifyDataSetChanged();
	}
	
	private class DeviceListAdapter extends BaseAdapter
	{
		private Context context;
		
		public DeviceListAdapter(Context ctx)
		{
			context = ctx;
		}

		@Override
		public int getCount()
		{
			return devices.size();
		}

		/**
		 * The position itself is returned, not the JSON row; the click listener reads devices
		 * directly.
		 */
		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RelativeLayout row;
			
			// A recycled row is reused as is, so every row must set its background, texts and
			// colours below.
			if (convertView == null)
				row = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.device_row, parent, false);
			else
				row = (RelativeLayout)convertView;
			
			try
			{
				if (devices.get(position).getInt("id") == AppSettings.getInstance(DeviceList.this).getDeviceId())
				{
					row.setBackgroundColor(Color.rgb(255, 117, 0));
				}
				else {
					row.setBackgroundColor(Color.rgb(255, 255, 255));
				}
				
				TextView nameView = (TextView)row.findViewById(R.id.nameField);
				nameView.setText(devices.get(position).getString("name"));
				TextView statusView = (TextView)row.findViewById(R.id.statusField);
				int status;
				String humanTime = "";
				// A dashed status splits into the status number and the trailing text, for example
				// "0-abc" shows the offline string followed by " abc". Without a dash the trailing
				// text is empty. A status outside 0..4 leaves only the bare trailing text.
				if (devices.get(position).getString("status").indexOf("-") >= 0)
				{
					String[] tokens = devices.get(position).getString("status").split("-");
					status = Integer.parseInt(tokens[0]);
					humanTime = (tokens.length > 1) ? tokens[1] : "";
				}
				else
					status = devices.get(position).getInt("status");
				switch(status)
				{
					case 0:
						humanTime = getResources().getString(R.string.offline) + " " + humanTime;
						break;
					case 1:
						humanTime = getResources().getString(R.string.online) + " " + humanTime;
						break;
					case 2:
						humanTime = getResources().getString(R.string.static_) + " " + humanTime;
						break;
					case 3:
						humanTime = getResources().getString(R.string.notactivated) + " " + humanTime;
						break;
					case 4:
						humanTime = getResources().getString(R.string.expired) + " " + humanTime;
						break;
				}
				statusView.setText(humanTime);
				// Green marks the same statuses 1 and 2 that the online filter keeps, and
				// everything else is grey.
				if (status == 1 || status == 2)
				{
					nameView.setTextColor(Color.GREEN);
					statusView.setTextColor(Color.GREEN);
				}
				else {
					nameView.setTextColor(Color.GRAY);
					statusView.setTextColor(Color.GRAY);
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			
			return row;
		}
	}
}
