/*
 * Hosts the post-login screen as four tabs, each running its own activity through an intent: home,
 * device list, monitoring and messages. The monitoring tab becomes a Web page for map types 11 and
 * 12 and is Monitoring otherwise. While the screen is in the foreground, a "com.fw.gps.device"
 * broadcast switches back to the first tab. BACK asks before killing the process, as on the login
 * screen.
 */
package com.fw.gps.xzz.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.R;

public class Main extends TabActivity{
private TabHost tabHost;
	
	/**
	 * Confirm kills the whole process, and cancel only closes the prompt.
	 */
	protected void showExitConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
		builder.setMessage(R.string.exit_confirm);
		builder.setTitle(R.string.dialog_title_tixing);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Registered only between onResume and onPause, so tab switching happens only while this
	 * screen is resumed.
	 */
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.fw.gps.device")){
				// Index 0 is the home tab, the first one added in onCreate.
				tabHost.setCurrentTab(0);
			}			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);		
		tabHost = getTabHost();
		
		//主页
		View v0 = LayoutInflater.from(this).inflate(R.layout.tab_indicator_row, null);
		TextView tv0 = (TextView) v0.findViewById(R.id.textview);
		ImageView iv0 = (ImageView) v0.findViewById(R.id.imageview);
		tv0.setText(R.string.tab_home);
		iv0.setImageResource(R.drawable.ic_menu_homepage);
		
		Intent intent0 = new Intent().setClass(this, Home.class);
		
		tabHost.addTab(tabHost.newTabSpec("tab_home").setIndicator(v0).setContent(intent0));
		
		//车辆列表
		View v1 = LayoutInflater.from(this).inflate(R.layout.tab_indicator_row, null);
		TextView tv1 = (TextView) v1.findViewById(R.id.textview);
		ImageView iv1 = (ImageView) v1.findViewById(R.id.imageview);
		tv1.setText(R.string.tab_list);
		iv1.setImageResource(R.drawable.ic_menu_car_list);
		
		Intent intent1 = new Intent().setClass(this, DeviceList.class);
		
		tabHost.addTab(tabHost.newTabSpec("tab_list").setIndicator(v1).setContent(intent1));
		
		//车辆监控
		View v2 = LayoutInflater.from(this).inflate(R.layout.tab_indicator_row, null);
		TextView tv2 = (TextView) v2.findViewById(R.id.textview);
		ImageView iv2 = (ImageView) v2.findViewById(R.id.imageview);
		tv2.setText(R.string.tab_monitoring);
		iv2.setImageResource(R.drawable.ic_menu_car_moniter);
		
		Intent intent2 = new Intent();
		// Map type 12 is what Login's spinner stores for position 2. Both web cases pass a url
		// built from the stored user id and the tab title to Web. Any other type uses the native
		// Monitoring screen.
		if(AppSettings.getInstance(Main.this).getMapType() == 11){
			intent2.putExtra("url", "http://w.tracking-platform.example/webapp/monitor.html?uid="+AppSettings.getInstance(Main.this).getUserId()+"&tz=China Standard Time&t=zh-Cn&key=YOUR_API_KEY");
			intent2.putExtra("title", getResources().getString(R.string.tab_monitoring));
			// The map type is read once here, so a later change needs Main to be recreated.
			intent2.setClass(this, Web.class);
		}else if(AppSettings.getInstance(Main.this).getMapType() == 12){
			intent2.putExtra("url", "http://w.tracking-platform.example/webapp/monitor-tdt.html?uid="+AppSettings.getInstance(Main.this).getUserId()+"&tz=China Standard Time&t=zh-Cn&key=YOUR_API_KEY");
			intent2.putExtra("title", getResources().getString(R.string.tab_monitoring));
			intent2.setClass(this, Web.class);
		}else{
			intent2.setClass(this, Monitoring.class);
		}
		tabHost.addTab(tabHost.newTabSpec("tab_monitoring").setIndicator(v2).setContent(intent2));		

		//消息中心
		View v3 = LayoutInflater.from(this).inflate(R.layout.tab_indicator_row, null);
		TextView tv3 = (TextView) v3.findViewById(R.id.textview);
		ImageView iv3 = (ImageView) v3.findViewById(R.id.imageview);
		tv3.setText(R.string.tab_message);
		iv3.setImageResource(R.drawable.ic_menu_message_center);
		
		Intent intent3 = new Intent().setClass(this, DeviceMessage.class);

		tabHost.addTab(tabHost.newTabSpec("tab_message").setIndicator(v3).setContent(intent3));
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Only the first BACK event opens the prompt. BACK is always consumed by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
			showExitConfirm();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so each pause undoes exactly one registration.
		unregisterReceiver(deviceReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fw.gps.device");
		// Registered again on every resume to match the unregister in onPause.
		registerReceiver(deviceReceiver, filter);
	}
}
