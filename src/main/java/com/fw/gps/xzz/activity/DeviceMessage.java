/*
 * Shows a device's alarm messages in a list that loads 30 at a time, fetches the next page when
 * the list is scrolled to its end, and deletes a message on long press once the user confirms.
 * Each request goes through ApiRequest with this activity as listener, and onResponse tells
 * replies apart by request id: 0 for a page of the list, 2 for a delete. The warnings list is
 * shared by the response handler, the adapter and the listeners, and every change to it is
 * followed by a redraw.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.WarnMessage;
import com.fw.gps.util.ApiRequest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMessage extends Activity implements ApiRequest.ResponseListener{

	private ListView listView;
	private WarnAdapter adapter;
	private List<WarnMessage> warnings;
	/**
	 * Page number sent with the next list request; it starts at 1 and only advances while it is
	 * below pageTotal.
	 */
	private int pageNo = 1; // 页码
	/**
	 * Set from each list reply and 0 until the first one arrives, so scrolling cannot ask for page
	 * 2 before then.
	 */
	private int pageTotal; // 总页数
	/**
	 * One past the index of the last row on screen, as computed in onScroll; it equals the adapter
	 * count when the final row is visible.
	 */
	private int lastVisibleItem;
	/**
	 * Index into warnings of the long-pressed row; the OK handler reads the message at this index,
	 * and every delete reply resets it to -1.
	 */
	private int selectedPosition = -1; // 选中的消息
	private WarnMessage deleting; // the message whose delete request is out
	/**
	 * Set when a list request goes out and cleared at the start of every reply, so the scroll
	 * listener never sends a second page request while one is pending.
	 */
	private boolean loading = false; // 正在加载
	
	@Override
	public void onResponse(String method, int requestId, String response) {
		loading = false;
		if (requestId == 0) { // 获取列表
			try {
				JSONObject jsonObject = new JSONObject(response);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("arr");
					int total = jsonObject.getInt("resSize");
					// Ceiling division by the page size of 30: a total of 61 gives (61 + 29) / 30
					// = 3 pages, and a total of 0 gives 0, which keeps the scroll listener from
					// loading more.
					pageTotal = (total + 30 - 1) / 30;
					
					// Rows are appended, not replaced, so pages pile up in order; the refresh
					// button is what clears the list before page 1 is loaded again.
					for (int i = 0, len = jsonArray.length(); i < len; i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						WarnMessage warn = new WarnMessage();
						// A missing key or a wrong type throws JSONException, which ends the loop;
						// rows already added stay in the list, but the adapter is not notified in
						// this reply.
						warn.id = item.getInt("id");
						warn.createDate = item.getString("createDate");
						warn.deviceDate = item.getString("deviceDate");
						warn.name = item.getString("name");
						warn.content = item.getString("warn");
						warnings.add(warn);
					}
					
					adapter.notifyDataSetChanged();
				}
				else if (state == 2002) {
					// State 2002 shows the no-alarm tip and any other nonzero state the
					// load-failure tip; neither changes the list.
					Toast.makeText(this, R.string.tips_no_alarm, 3000).show();
				}
				else {
					Toast.makeText(this, R.string.tips_get_alarm_fail, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if (requestId == 2) { // 清除警告
			// Code 2 is the delete request sent from the long-press dialog. Once the server has
			// deleted it, the message that was sent is removed locally without reloading.
			try {
				// The stored object is removed, not the row at selectedPosition, so rows added
				// after the request was sent do not shift which message goes.
				if (new JSONObject(response).getInt("state") == 0) {
					warnings.remove(deleting);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reset and redrawn whatever the reply said, including when the state was not 0 or the
			// JSON could not be read.
			selectedPosition = -1;
			adapter.notifyDataSetChanged();
		}
		
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since the framework rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_device_message);
		
		// Created before the adapter, whose count reads this list.
		warnings = new LinkedList<WarnMessage>();
		
		listView = (ListView) findViewById(R.id.mymsg_list);
		adapter = new WarnAdapter(this);
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		listView.setAdapter(adapter);
		// A cache color hint of 0 keeps the list from painting a solid color behind rows while it
		// scrolls.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		
		// 列表滚动监听
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// More rows load only once scrolling stops with the last row visible: with 30 rows
				// loaded and rows 25 to 29 on screen, lastVisibleItem is 25 + 5 = 30, which equals
				// the count.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& lastVisibleItem == adapter.getCount()) {
					// 滚动到最下面，加载下一页
					if (pageNo < pageTotal) {
						if (!loading) {
							pageNo++;
							loadWarnList();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibleItem = firstVisibleItem + visibleItemCount;
			}
		});
		
		// 刷新
		findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The list is emptied and redrawn before page 1 is asked for, so rows from earlier
				// pages do not stay; pageTotal keeps its old value until the reply comes.
				warnings.clear();
				adapter.notifyDataSetChanged();
				pageNo = 1;
				loadWarnList();
			}
		});
		
		// 长按删除消息
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Kept in a field because the dialog's OK handler runs later and reads the message
				// from this index.
				selectedPosition = position;
				AlertDialog dialog = new AlertDialog.Builder(DeviceMessage.this)
						.setTitle(R.string.title_tips)
						.setMessage(R.string.tips_sure_delete)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						}).create();
				
				dialog.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ApiRequest request = new ApiRequest(DeviceMessage.this, 2, true, "ClearExceptionMessageByID");
						HashMap<String, Object> params = new HashMap<String, Object>();
						// The ID sent is the user id when the login tab type is 0 and the device
						// id otherwise; the tab type itself goes as TypeID.
						if (AppSettings.getInstance(DeviceMessage.this).getLoginTabType() == 0) {
							params.put("ID", AppSettings.getInstance(DeviceMessage.this).getUserId());
						}
						else {
							params.put("ID", AppSettings.getInstance(DeviceMessage.this).getDeviceId());
						}
						
						params.put("TypeID", AppSettings.getInstance(DeviceMessage.this).getLoginTabType());
						// The message is captured when OK is pressed, so the id 2 reply can remove
						// this same object.
						deleting = warnings.get(selectedPosition);
						params.put("ExceptionID", deleting.id);
						request.setResponseListener(DeviceMessage.this);
						request.send(params);
						
						dialog.dismiss();
					}
				});
				
				dialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				dialog.show();
				
				// Returning false reports the long press to the list view as not consumed.
				return false;
			}
		});
		
		loadWarnList();
	}
	
	// 加载消息列表
	private void loadWarnList() {
		// Set before sending so the scroll listener skips further page loads until onResponse
		// clears it.
		loading = true;
		
		ApiRequest request = new ApiRequest(this, 0, true, "GetWarnList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ID", AppSettings.getInstance(this).getDeviceId());
		params.put("PageNo", pageNo);
		// This page size of 30 must match the 30 used to derive pageTotal in onResponse; changing
		// one alone makes the page count wrong.
		params.put("PageCount", 30);
		// TypeID is always 1 for the list, unlike the delete request, which sends the login tab
		// type.
		params.put("TypeID", 1);
		params.put("TimeZones", AppSettings.getInstance(this).getTimeZone());
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		
		request.setResponseListener(this);
		request.send(params);
	}
	
	// 消息列表适配器
	private class WarnAdapter extends BaseAdapter {
		private Context context;
		
		public WarnAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return warnings.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the message; code that needs the message reads warnings by
			// index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout item;
			// A recycled row is reused as is; every text and color below is set again on each
			// call, so nothing from the row's earlier message shows through.
			if (convertView == null) {
				item = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.device_message_list_item, parent, false);
			}
			else {
				item = (RelativeLayout) convertView;
			}
			
			TextView textView = (TextView) item.findViewById(R.id.name);
			textView.setText(warnings.get(position).name);
			
			
			
			// Read messages are drawn grey and unread ones black, and the same rule is applied to
			// the name, the content and the creation date.
			if (warnings.get(position).read) {
				textView.setTextColor(Color.rgb(0x60, 0x60, 0x60));
			}
			else {
				textView.setTextColor(Color.rgb(0x00, 0x00, 0x00));
			}
			
			
			textView =  (TextView) item.findViewById(R.id.content);
			textView.setText(warnings.get(position).content);
			
			if (warnings.get(position).read) {
				textView.setTextColor(Color.rgb(0x60, 0x60, 0x60));
			}
			else {
				textView.setTextColor(Color.rgb(0x00, 0x00, 0x00));
			}
			
			textView =  (TextView) item.findViewById(R.id.create_date);
			textView.setText(warnings.get(position).createDate);
			
			if (warnings.get(position).read) {
				textView.setTextColor(Color.rgb(0x60, 0x60, 0x60));
			}
			else {
				textView.setTextColor(Color.rgb(0x00, 0x00, 0x00));
			}
			
			return item;
		}
		
	}
	
}
