/*
 * Lists a device's geofences and lets the user add, open, edit or delete them, choosing the editor
 * from the map type in AppSettings: for types 11 and 12 a web page shown in the Web activity,
 * otherwise the DeviceZonePoint screen. The list comes from a GetGeofence request; onResponse
 * refills geofences and redraws, and when the reply state is 2002 it opens an editor for a new
 * fence at once. Every editor is started for a result, and onActivityResult reloads the list for
 * both request codes in use, so changes made there show on return. A broadcast receiver,
 * registered only between onResume and onPause, opens a new-fence editor the same way the add
 * button does.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.map.MapFragment2;
import com.fw.gps.model.Geofence;
import com.fw.gps.util.ApiRequest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZone extends Activity implements ApiRequest.ResponseListener{

	/**
	 * Filled only by a list reply, which clears it first; the adapter and every click handler read
	 * it by index.
	 */
	private List<Geofence> geofences; // 围栏列表
	private ListView listView;
	private ZoneAdapter adapter;
	
	/**
	 * Index into geofences of the last tapped or long-pressed row; the edit and delete handlers
	 * read the fence at this index, and each reload resets it to -1.
	 */
	private int selectedIndex = -1; // 选中的项
	
	// 加载围栏列表
	private void loadGeofences() {
		selectedIndex = -1;
		
		ApiRequest request = new ApiRequest(this, 0, true, "GetGeofence");
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		params.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		params.put("MapType", MapFragment2.getMapType());
		request.setResponseListener(this);
		request.send(params);
		
	}
	
	@Override
	public void onResponse(String method, int requestId, String response) {
		// Id 0 is the list request. Any other id comes from the delete request, whose reply is
		// read as an integer; 1 means the fence was deleted, and the list is reloaded.
		if (requestId == 0) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				// Cleared before the state is checked, and the redraw below runs for any state, so
				// a failed or empty reply leaves an empty list rather than the old rows.
				geofences.clear();
				if (jsonObject.getInt("state") == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("geofences");
					
					for (int i = 0, len = jsonArray.length(); i < len; i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						
						Geofence geofence = new Geofence();
						// Coordinates and radius stay the strings the server sent; they are shown
						// and passed on to the editor without parsing.
						geofence.id = item.getInt("geofenceID");
						geofence.name = item.getString("fenceName");
						geofence.lng = item.getString("lng");
						geofence.lat = item.getString("lat");
						geofence.radius = item.getString("radius");
						geofence.createTime = item.getString("createTime");
						
						geofences.add(geofence);
					}
				}
				else if (jsonObject.getInt("state") == 2002) {
					Intent intent = new Intent();
					
					// Map types 11 and 12 differ only in which web page opens; any other type uses
					// the DeviceZonePoint screen.
					if(AppSettings.getInstance(this).getMapType()==11){
						intent.putExtra("url", "http://w.fleet-tracker.example/webapp/fence.html?uid="+
								AppSettings.getInstance(this).getUserId()+
								"&did="+AppSettings.getInstance(this).getDeviceId()+ "&fenceid=0&tz=China Standard Time&t=zh-Cn&key=API_KEY_PLACEHOLDER");
						intent.putExtra("title", getResources().getString(R.string.device_fence));
						intent.setClass(DeviceZone.this, Web.class);
					}else if(AppSettings.getInstance(this).getMapType()==12){
						intent.putExtra("url", "http://w.fleet-tracker.example/webapp/fence-tdt.html?uid="+
								AppSettings.getInstance(this).getUserId()+
								"&did="+AppSettings.getInstance(this).getDeviceId()+ "&fenceid=0&tz=China Standard Time&t=zh-Cn&key=API_KEY_PLACEHOLDER");
						intent.putExtra("title", getResources().getString(R.string.device_fence));
						intent.setClass(DeviceZone.this, Web.class);
					}
					else{

						intent.putExtra("New", true);
						intent.setClass(this, DeviceZonePoint.class);
					}
					// This path uses request code 0 even for the web editor; onActivityResult
					// reloads for code 0 as well, so the list still refreshes when the editor
					// closes.
					startActivityForResult(intent, 0);
				}			
				// Runs for every state, including after an editor has been started, so the cleared
				// list is redrawn.
				adapter.notifyDataSetChanged();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if (Integer.parseInt(response) == 1) {
			loadGeofences();
			// The success tip shows as soon as the reload is sent, before the new list has
			// arrived.
			Toast.makeText(this, R.string.tips_delete_fence_succ, 3000).show();
		}
		else {
			Toast.makeText(this, R.string.tips_delete_fence_fail, 3000).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 0 and 1 both reload the list, and the result code is never checked, so closing an
		// editor without saving also triggers a reload.
		switch (requestCode) {
		case 0: // 添加、编辑围栏
		{
			loadGeofences(); // 加载围栏列表
		}
			break;
		case 1: { // 围栏
			loadGeofences(); // 加载围栏列表
		}
		break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题
		
		setContentView(R.layout.activity_device_zone);
		
		// Created before the adapter and before the first load, since both read it.
		geofences = new LinkedList<Geofence>();
		listView = (ListView) findViewById(R.id.device_zone_list);
		adapter = new ZoneAdapter(this);
		
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		
		// 单击打开围栏
		listView.setClickable(true);
		// A tap selects the row, redraws, and opens the fence: the web page gets the fence id in
		// its query with request code 1, while DeviceZonePoint gets id, name, latitude, longitude
		// and radius as extras with New false and request code 0.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				selectedIndex = position;
				adapter.notifyDataSetChanged();
				Intent intent=new Intent();
				if(AppSettings.getInstance(DeviceZone.this).getMapType()==11){
					intent.putExtra("url", "http://w.fleet-tracker.example/webapp/fence.html?uid="+
							AppSettings.getInstance(DeviceZone.this).getUserId()+
							"&did="+AppSettings.getInstance(DeviceZone.this).getDeviceId()+ "&fenceid="+geofences.get(selectedIndex).id+"&tz=China Standard Time&t=zh-Cn&key=API_KEY_PLACEHOLDER");
					intent.putExtra("title", getResources().getString(R.string.device_fence));
					intent.setClass(DeviceZone.this, Web.class);
					startActivityForResult(intent, 1);
				}else if(AppSettings.getInstance(DeviceZone.this).getMapType()==12){
					intent.putExtra("url", "http://w.fleet-tracker.example/webapp/fence-tdt.html?uid="+
							AppSettings.getInstance(DeviceZone.this).getUserId()+
							"&did="+AppSettings.getInstance(DeviceZone.this).getDeviceId()+ "&fenceid="+geofences.get(selectedIndex).id+"&tz=China Standard Time&t=zh-Cn&key=API_KEY_PLACEHOLDER");
					intent.putExtra("title", getResources().getString(R.string.device_fence));
					intent.setClass(DeviceZone.this, Web.class);
					startActivityForResult(intent, 1);
				}
				else{
					intent.putExtra("id", geofences.get(selectedIndex).id);
					intent.putExtra("New", false);
					intent.putExtra("name", geofences.get(selectedIndex).name);
					intent.putExtra("lat", geofences.get(selectedIndex).lat);
					intent.putExtra("lng", geofences.get(selectedIndex).lng);
					intent.putExtra("radius", geofences.get(selectedIndex).radius);
					intent.setClass(DeviceZone.this, DeviceZonePoint.class);
					startActivityForResult(intent, 0);
				}
		
			}
		});
		
		// 长按选择
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Set before the menu opens, because its edit and delete handlers read the fence
				// later through this index.
				selectedIndex = position;
				
				// 设置背景
				for (int i = 0; i < parent.getCount(); i++) {
					View item = parent.getChildAt(i);
					if (item != null) {
						if (position == parent.getFirstVisiblePosition() + i) {
							item.setBackgroundColor(Color.rgb(0xff, 0x75, 0x00));
						}
						else {
							item.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
						}
					}
						
				}
				
				new AlertDialog.Builder(DeviceZone.this)
					.setTitle(R.string.modify)
					.setItems(new String[]{
							getResources().getString(R.string.edit), 
							getResources().getString(R.string.delete)
							}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface menu, int which) {
							// Editing always opens DeviceZonePoint with request code 0, whatever
							// the map type, passing the same extras as a tap does.
							if (which == 0) { // 编辑围栏
								Intent intent=new Intent();
								intent.putExtra("id", geofences.get(selectedIndex).id);
								intent.putExtra("New", false);
								intent.putExtra("name", geofences.get(selectedIndex).name);
								intent.putExtra("lat", geofences.get(selectedIndex).lat);
								intent.putExtra("lng", geofences.get(selectedIndex).lng);
								intent.putExtra("radius", geofences.get(selectedIndex).radius);
								intent.setClass(DeviceZone.this, DeviceZonePoint.class);
								DeviceZone.this.startActivityForResult(intent, 0);
							}
							else if (which == 1) {
								// The menu is closed before the confirmation dialog is built and
								// shown.
								menu.dismiss();
								AlertDialog dialog = new AlertDialog.Builder(DeviceZone.this)
										.setTitle(R.string.title_tips)
										.setMessage(R.string.tips_sure_delete)
										.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
											@Override
											public void onCancel(DialogInterface dialog) {
												dialog.dismiss();
											}
										}).create();
								
									dialog.setButton(getResources().getString(R.string.ok),
										new DialogInterface.OnClickListener() {
													
											@Override
											public void onClick(DialogInterface dialog, int which) {	
												// Request id 1 marks the delete; onResponse treats
												// any id other than 0 as a delete reply and parses
												// the body as an integer.
												ApiRequest request = new ApiRequest(DeviceZone.this, 1, true, "DelGeofence");
														
												HashMap<String, Object> params = new HashMap<String, Object>();
												// The fence is read through selectedIndex when OK is
												// pressed, not when the menu was opened.
												params.put("GeofenceID", geofences.get(selectedIndex).id);
												params.put("DeviceID", AppSettings.getInstance(DeviceZone.this).getDeviceId());
													
												request.setResponseListener(DeviceZone.this);
												request.send(params);
												
												dialog.dismiss();
											}
										});
														
									dialog.setButton2(getResources().getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
														
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
														
									dialog.show();
							}
						}
					}).setNegativeButton(getResources().getString(R.string.cancel), null)
					.create().show();
				
				// Returning true consumes the long press, so the item click listener does not also
				// open the fence.
				return true;
			}
		});
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Adding uses the same editors as a tap but with no fence chosen: id 0 in the web
				// page query, or New set to true for DeviceZonePoint.
				Intent intent=new Intent();
				
				if(AppSettings.getInstance(DeviceZone.this).getMapType()==11){
					intent.putExtra("url", "http://w.fleet-tracker.example/webapp/fence.html?uid="+
							AppSettings.getInstance(DeviceZone.this).getUserId()+
							"&did="+AppSettings.getInstance(DeviceZone.this).getDeviceId()+ "&fenceid=0&tz=China Standard Time&t=zh-Cn&key=API_KEY_PLACEHOLDER");
					intent.putExtra("title", getResources().getString(R.string.device_fence));
					intent.setClass(DeviceZone.this, Web.class);
					startActivityForResult(intent, 1);
				}else if(AppSettings.getInstance(DeviceZone.this).getMapType()==12){
					intent.putExtra("url", "http://w.fleet-tracker.example/webapp/fence-tdt.html?uid="+
							AppSettings.getInstance(DeviceZone.this).getUserId()+
							"&did="+AppSettings.getInstance(DeviceZone.this).getDeviceId()+ "&fenceid=0&tz=China Standard Time&t=zh-Cn&key=API_KEY_PLACEHOLDER");
					intent.putExtra("title", getResources().getString(R.string.device_fence));
					intent.setClass(DeviceZone.this, Web.class);
					startActivityForResult(intent, 1);
				}
				else{
				intent.putExtra("New", true);
				intent.setClass(DeviceZone.this, DeviceZonePoint.class);
				startActivityForResult(intent, 0);
				}
			}
		});
		
		loadGeofences();
	}
	
	// 接收到广播后 显示 围栏页面
	private 	BroadcastReceiver	geofenceReceiver= new BroadcastReceiver() { 
        @Override 
        public void onReceive(Context context, Intent intent) { 
                // Reacts only to the refresh action and opens a new-fence editor with the same
                // extras and request codes as the add button.
                if(intent.getAction().equals("com.fw.gps.refresh")){
                	Intent editorIntent=new Intent();
            		if(AppSettings.getInstance(DeviceZone.this).getMapType()==11){
            	
            			editorIntent.putExtra("url", "http://w.fleet-tracker.example/webapp/fence.html?uid="+
            					AppSettings.getInstance(DeviceZone.this).getUserId()+
            					"&did="+AppSettings.getInstance(DeviceZone.this).getDeviceId()+ "&fenceid=0&tz=China Standard Time&t=zh-Cn&key=API_KEY_PLACEHOLDER");
            			editorIntent.putExtra("title", getResources().getString(R.string.device_fence));
            			editorIntent.setClass(DeviceZone.this, Web.class);
            	
            			startActivityForResult(editorIntent, 1);
            		} else if(AppSettings.getInstance(DeviceZone.this).getMapType()==12){
            		
            			editorIntent.putExtra("url", "http://w.fleet-tracker.example/webapp/fence-tdt.html?uid="+
            					AppSettings.getInstance(DeviceZone.this).getUserId()+
            					"&did="+AppSettings.getInstance(DeviceZone.this).getDeviceId()+ "&fenceid=0&tz=China Standard Time&t=zh-Cn&key=API_KEY_PLACEHOLDER");
            			editorIntent.putExtra("title", getResources().getString(R.string.device_fence));
            			editorIntent.setClass(DeviceZone.this, Web.class);
            			startActivityForResult(editorIntent, 1);
            		} else{
            			editorIntent.putExtra("New", true);
            			editorIntent.setClass(DeviceZone.this, DeviceZonePoint.class);
            			startActivityForResult(editorIntent, 0);
            		}

                }
        } 
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the register call in onResume; unregistering a receiver that is not
		// registered throws, so the two calls must stay balanced.
		unregisterReceiver(geofenceReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.fw.gps.refresh");
		registerReceiver(geofenceReceiver, filter); 
	}
	
	// 围栏列表适配器
	private class ZoneAdapter extends BaseAdapter {
		private Context context;
		
		public ZoneAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return geofences.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so any background
			// set by the long-press handler is gone once the list redraws.
			RelativeLayout item = (RelativeLayout) LayoutInflater.from(context)
					.inflate(R.layout.device_zone_list_item, parent, false);
			
			// 标签
			TextView textView = (TextView) item.findViewById(R.id.name);
			// Name, latitude, longitude and radius are shown as the raw strings from the reply.
			textView.setText(geofences.get(position).name);
			
			textView = (TextView) item.findViewById(R.id.lat);
			textView.setText(geofences.get(position).lat);
			
			
			textView = (TextView) item.findViewById(R.id.lng);
			textView.setText(geofences.get(position).lng);
			
			textView = (TextView) item.findViewById(R.id.radius);
			textView.setText(geofences.get(position).radius);
			
			return item;
		}
		
	}

}
