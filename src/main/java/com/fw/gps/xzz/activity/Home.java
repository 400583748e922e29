/*
 * Drives the main screen for one selected tracking device: a fixed row of three shortcut buttons,
 * a paged three-column grid of menu buttons, a status line, a warning strip and a news strip.
 * onCreate binds the views, builds the shortcuts, starts the Alert service, asks for permissions
 * and requests news. onResume works out the device model, rebuilds the grid and starts a thread
 * that every 10 seconds posts to statusHandler, whose GetDeviceStatus reply is parsed by
 * onResponse. The news reply fills the URL fields read by the news strip and several menu buttons,
 * and horizontal flings switch grid pages.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.gps.model.MenuItem;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ApiRequest;
import com.fw.gps.xzz.R;
import com.fw.gps.xzz.service.Alert;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the listener for replies to requests that pass this as listener and as the
 * gesture listener; of the gesture callbacks only onDown and onFling do any work.
 */
public class Home extends Activity implements ApiRequest.ResponseListener,
		GestureDetector.OnGestureListener {
	/**
	 * Row in the home layout that buildShortcuts fills with its three fixed cells, once, from
	 * onCreate.
	 */
	private TableRow shortcutRow;

	/**
	 * Polling thread created on every onResume and interrupted in onPause; interruption ends its
	 * loop through the InterruptedException thrown from sleep.
	 */
	private Thread refreshThread = null;
	/**
	 * Grid entries in display order, filled row by row, three per row; created in onCreate, so
	 * buildMenu can only run after that.
	 */
	private List<MenuItem> menuItems;
	TextView statusText;
	LinearLayout warnLayout;
	TextView warnText;
	LinearLayout newsLayout;
	TextView newsText;

	/**
	 * The four news fields are set only by a GetNews reply with state 0 and stay null until then:
	 * newsTitle decides whether the news strip shows, newsUrl is opened by the strip, serviceUrl
	 * by the service and contact items, shopUrl by the shop item.
	 */
	private String newsTitle;
	private String newsUrl;
	private String serviceUrl;
	private String shopUrl;
	/**
	 * Set in onResume; buildMenu adds the health item only when it equals 156, and
	 * sendTrackCommand sends it as text. If no device entry matches, it keeps its previous value,
	 * 0 at first.
	 */
	private int model;
	private GestureDetector gestureDetector;
	/**
	 * Holds firstPage and, only when the grid has more than nine entries, secondPage.
	 */
	private ViewFlipper viewFlipper;
	LinearLayout firstPage;
	LinearLayout secondPage;

	/**
	 * Applies newsTitle to the news strip; loadNews posts an empty message here after storing the
	 * reply, so the view change is made by this handler rather than inside the request callback. A
	 * null or empty title hides the strip.
	 */
	private Handler newsHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			try {
				super.handleMessage(m);
				if (newsTitle != null && newsTitle.length() > 0) {
					newsLayout.setVisibility(View.VISIBLE);
					newsText.setText(newsTitle);
				} else {
					newsLayout.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Each message sends one GetDeviceStatus request for the current device with its time zone,
	 * warning filter and the UI language code; the reply goes to onResponse. Messages come from
	 * the polling thread, so the request is built on this handler's thread.
	 */
	private Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				ApiRequest request = new ApiRequest(Home.this, 0, null,
						"GetDeviceStatus");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("DeviceID", AppSettings.getInstance(Home.this).getDeviceId());
				params.put("TimeZones", AppSettings.getInstance(Home.this).getTimeZone());
				params.put("FilterWarn", AppSettings.getInstance(Home.this).getWarnFilter());
				params.put("Language", getResources().getConfiguration().locale
						.getLanguage());
				request.setResponseListener(Home.this);
				request.send(params);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * The order of calls is the order on screen, so the third call lands in the last column of the
	 * first row.
	 */
	private void addMenuItem(int icon, int label, View.OnClickListener listener) {
		MenuItem mi = new MenuItem();
		mi.icon = icon;
		mi.label = label;
		mi.listener = listener;
		menuItems.add(mi);
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before the cast: at density 1.33, 20 dp gives
	 * 26.6, plus 0.5 is 27.1, cast to 27 rather than truncated to 26.
	 */
	public static int dpToPx(final Context context, final float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Asks for news with an empty parameter map; only a reply with state 0 whose four keys all
	 * parse reaches newsHandler, and any other reply, or unparsable JSON, leaves the fields and
	 * the strip as they were.
	 */
	private void loadNews() {
		ApiRequest request = new ApiRequest(this, 0, false, "GetNews");
		HashMap<String, Object> params = new HashMap<String, Object>();
		request.setResponseListener(new ApiRequest.ResponseListener() {
			@Override
			public void onResponse(String method, int requestId, String result) {
				JSONObject json;
				try {
					json = new JSONObject(result);
					if (json.getInt("state") == 0) {
						newsTitle = json.getString("title");
						newsUrl = json.getString("newsUrl");
						serviceUrl = json.getString("serviceUrl");
						shopUrl = json.getString("shopUrl");
						newsHandler.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		request.send(params);
	}

	/**
	 * Rebuilds the grid from scratch for the current model: clears the list, adds entries, pads to
	 * whole rows, then lays cells into page tables, nine per page. With model 156 there are ten
	 * real entries, padded to 12, so entry 9 (exit) and two blank cells go to the second page;
	 * otherwise the nine entries fill the first page exactly and no second page is attached.
	 */
	private void buildMenu() {
		menuItems.clear();
		addMenuItem(R.drawable.driving_alarm, R.string.rtls_alarm_set_title,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Home.this, AlarmSet.class);
						startActivity(intent);
					}
				});
		addMenuItem(R.drawable.order_command, R.string.rtls_new_command_title,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Home.this, CommandNew.class);
						startActivity(intent);
					}
				});
		addMenuItem(R.drawable.theinformation,
				R.string.rtls_device_info_title, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Home.this, DeviceInfo.class);
						startActivity(intent);
					}
				});
		// Only this entry depends on model, so it alone decides whether the grid spills onto a
		// second page.
		if (model == 156) {
			addMenuItem(
					R.drawable.health_center,
					R.string.rtls_health_title,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(Home.this, HealthCenter.class);
							startActivity(intent);
						}
					});
		}
		addMenuItem(R.drawable.modify_password,
				R.string.rtls_reset_password_title,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Home.this, Password.class);
						startActivity(intent);
					}
				});
		addMenuItem(R.drawable.buy_device, R.string.rtls_shop_title,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Does nothing until GetNews has supplied a non-empty shop address; the
						// address opens in whatever app handles ACTION_VIEW for it.
						if (shopUrl != null && shopUrl.length() > 0) {
							Uri uri = Uri.parse(shopUrl);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				});
		addMenuItem(R.drawable.message_center,
				R.string.rtls_message_center_title,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Home.this, DeviceMessage.class);
						startActivity(intent);
					}
				});
		addMenuItem(R.drawable.business_hall,
				R.string.rtls_online_service_title,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the Web screen with url and title extras only once a non-empty
						// service address has arrived; before that the tap is ignored.
						if (serviceUrl != null && serviceUrl.length() > 0) {
							Intent intent = new Intent();
							intent.putExtra("url", serviceUrl);
							intent.putExtra("title", getResources().getString(
									R.string.rtls_online_service_title));
							intent.setClass(Home.this, Web.class);
							startActivity(intent);
						}
					}
				});

		addMenuItem(R.drawable.ways_to_call,
				R.string.rtls_contact_us_title, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// Uses the same serviceUrl as the online-service item, under the contact
						// title.
						intent.putExtra("url", serviceUrl);
						intent.putExtra("title", getResources().getString(
								R.string.rtls_contact_us_title));
						intent.setClass(Home.this, Web.class);
						startActivity(intent);
					}
				});
		addMenuItem(R.drawable.exit, R.string.rtls_exit_title,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Home.this);
						builder.setMessage(R.string.rtls_exit_tip);
						builder.setTitle(R.string.rtls_alert_title);
						builder.setPositiveButton(R.string.rtls_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Logging out clears the logged-in flag and the saved
										// password and stops the Alert service before going to
										// Login; finish removes this screen from the back stack.
										AppSettings.getInstance(Home.this)
												.setLoggedIn(false);
										Intent serviceIntent = new Intent(Home.this,
												Alert.class);
										serviceIntent.setPackage(getPackageName());
										stopService(serviceIntent);
										AppSettings.getInstance(Home.this)
												.setSavedPassword(null);

										Intent intent = new Intent();
										intent.setClass(Home.this, Login.class);
										startActivity(intent);
										Home.this.finish();
									}
								});
						builder.setNegativeButton(R.string.rtls_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					}
				});
		// Fill the last row with empty cells
		while (menuItems.size() % 3 != 0) {
			// These padding entries keep every row at three cells, so the equal cell weights line
			// up across rows; for example 10 entries receive two, reaching 12.
			menuItems.add(new MenuItem());
		}

		// Both pages are inflated once in onCreate and reused, so their tables and the flipper are
		// emptied before refilling; without removeAllViews on the flipper, adding firstPage again
		// on the next onResume would fail because it still has a parent.
		TableLayout table = (TableLayout) firstPage
				.findViewById(R.id.tableLayout1);
		table.removeAllViews();

		viewFlipper.removeAllViews();
		viewFlipper.addView(firstPage);
		// More than nine entries means more than three rows, which is all one page holds.
		if (menuItems.size() > 9) {
			viewFlipper.addView(secondPage);
		}

		TableRow row = null;
		LinearLayout cell;
		Button button;
		LinearLayout.LayoutParams buttonLayoutParams;

		TextView label;
		LinearLayout.LayoutParams labelLayoutParams;
		TableRow.LayoutParams tableRowParams;
		for (int i = 0; i < menuItems.size(); i++) {
			// Entry 9 starts the second page; that table is cleared here, only when it is about to
			// be used.
			if (i == 9) {
				table = (TableLayout) secondPage.findViewById(R.id.tableLayout2);
				table.removeAllViews();
			}
			// A new row every third entry, so row is always set before the first addView below;
			// row weight 1 shares the table height evenly among rows.
			if (i % 3 == 0) {
				row = new TableRow(this);
				android.widget.TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowParams.weight = 1;
				row.setLayoutParams(rowParams);
				table.addView(row);
			}

			cell = new LinearLayout(this);
			cell.setOrientation(LinearLayout.VERTICAL);
			// Weight 1 on each cell splits the row width into three equal parts.
			tableRowParams = new TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tableRowParams.weight = 1;
			cell.setLayoutParams(tableRowParams);

			cell.setPadding(0, 20, 0, 20);

			// Real entries get a 60 dp icon button and a 70 by 20 dp grey caption, both wired to
			// the entry's listener so tapping either acts the same; blank entries get only an
			// empty caption of the same size.
			if (menuItems.get(i).label != 0) {
				button = new Button(this);
				buttonLayoutParams = new LinearLayout.LayoutParams(
						dpToPx(this, 60), dpToPx(this, 60));
				buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
				button.setLayoutParams(buttonLayoutParams);
				button.setBackgroundResource(menuItems.get(i).icon);
				button.setOnClickListener(menuItems.get(i).listener);
				cell.addView(button);

				label = new TextView(this);
				labelLayoutParams = new LinearLayout.LayoutParams(
						dpToPx(this, 70), dpToPx(this, 20));
				labelLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
				labelLayoutParams.setMargins(0, dpToPx(this, 0), 0, 0);
				label.setLayoutParams(labelLayoutParams);
				label.setGravity(Gravity.CENTER_HORIZONTAL);
				label.setTextColor(Color.GRAY);
				label.setText(menuItems.get(i).label);
				label.setOnClickListener(menuItems.get(i).listener);
				cell.addView(label);
			} else {
				label = new TextView(this);
				labelLayoutParams = new LinearLayout.LayoutParams(
						dpToPx(this, 70), dpToPx(this, 20));
				labelLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
				labelLayoutParams.setMargins(0, dpToPx(this, 0), 0, 0);
				label.setLayoutParams(labelLayoutParams);
				label.setGravity(Gravity.CENTER_HORIZONTAL);
				cell.addView(label);
			}

			row.addView(cell);
		}
	}

	/**
	 * Sends command type CR for the current device with its model as text, an empty SN and an
	 * empty parameter, as request id 101; the reply comes to onResponse like status replies.
	 */
	private void sendTrackCommand() {
		ApiRequest request = new ApiRequest(this, 101, false,
				"SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
		params.put("CommandType", "CR");
		params.put("Model", String.valueOf(model));
		params.put("Paramter", "");
		request.setResponseListener(this);
		request.send(params);
	}

	/**
	 * Handles every reply routed to this listener without checking method or requestId, so the
	 * reply to the command sent from sendTrackCommand goes through the same parsing. Status is a
	 * plain integer or code-suffix text: "3-12" gives code 3 and suffix "12", shown as the running
	 * string, a space and 12; "4" gives the offline string and a trailing space. A code outside 0
	 * to 4 leaves status empty, so only the device name shows.
	 */
	@Override
	public void onResponse(String method, int requestId, String result) {
		String status = "";
		int statusCode;
		String suffix;
		try {
			JSONObject json = new JSONObject(result);
			if (json.getInt("state") == 0) {
				if (json.getString("status").indexOf("-") >= 0) {
					String[] list = json.getString("status").split("-");
					statusCode = Integer.parseInt(list[0]);
					// split drops trailing empty strings, so "3-" yields just ["3"]; this check
					// then leaves the suffix empty.
					if (list.length > 1) {
						suffix = list[1];
					} else {
						suffix = "";
					}
				} else {
					statusCode = json.getInt("status");
					suffix = "";
				}
				switch (statusCode) {
				case 0:
					status = getResources().getString(R.string.rtls_output_fail)
							+ " " + suffix;
					break;
				case 1:
					status = getResources().getString(R.string.rtls_low_volt)
							+ " " + suffix;
					break;
				case 2:
					status = getResources().getString(R.string.rtls_high_volt)
							+ " " + suffix;
					break;
				case 3:
					status = getResources().getString(R.string.rtls_running)
							+ " " + suffix;
					break;
				case 4:
					status = getResources().getString(R.string.rtls_off_line)
							+ " " + suffix;
					break;
				}
				// The device name comes from settings, not from the reply.
				statusText.setText(AppSettings.getInstance(this).getDeviceName() + " "
						+ status);
				// A non-empty warnTxt shows the strip as warnTime, a space and the text; an empty
				// one hides it. Replies whose state is not 0 touch no views at all.
				if (json.getString("warnTxt") != null
						&& json.getString("warnTxt").length() > 0) {
					warnLayout.setVisibility(View.VISIBLE);
					warnText.setText(json.getString("warnTime") + " "
							+ json.getString("warnTxt"));
				} else {
					warnLayout.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 退出对话框
	protected void showExitDialog() {
		// Unlike the menu's exit item, confirming here keeps the login state and saved password,
		// stops the Alert service and then kills the whole process.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.rtls_exit_tip2);
		builder.setTitle(R.string.rtls_alert_title);
		builder.setPositiveButton(R.string.rtls_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent serviceIntent = new Intent(Home.this,
								Alert.class);
						serviceIntent.setPackage(getPackageName());
						stopService(serviceIntent);
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		builder.setNegativeButton(R.string.rtls_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Order matters: views are looked up only after setContentView, and menuItems and both pages
	 * must exist before onResume calls buildMenu. The Alert service and the news request start on
	 * each creation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		this.setContentView(R.layout.home);

		// This activity is the gesture listener; onTouchEvent below feeds the detector.
		gestureDetector = new GestureDetector(this);

		statusText = (TextView) findViewById(R.id.statusText);

		warnLayout = (LinearLayout) findViewById(R.id.warnLayout);
		// Both strips start hidden until a status or news reply shows them.
		warnLayout.setVisibility(View.GONE);

		warnText = (TextView) findViewById(R.id.warnText);

		newsLayout = (LinearLayout) findViewById(R.id.newsLayout);
		newsLayout.setVisibility(View.GONE);
		newsText = (TextView) findViewById(R.id.newsText);

		// The warning strip and imageView1 both open the device message list.
		View button = findViewById(R.id.warnLayout);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, DeviceMessage.class);
				startActivity(intent);
			}
		});

		View imageButton = findViewById(R.id.imageView1);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, DeviceMessage.class);
				startActivity(intent);
			}
		});

		buildShortcuts();

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		firstPage = (LinearLayout) getLayoutInflater().inflate(R.layout.home_page1, null);
		secondPage = (LinearLayout) getLayoutInflater().inflate(R.layout.home_page2, null);

		menuItems = new LinkedList<MenuItem>();

		Intent serviceIntent = new Intent(this, Alert.class);
		serviceIntent.setPackage(getPackageName());
		startService(serviceIntent);

		// Permission requests are handed to HomePermissions; the results come back through
		// onRequestPermissionsResult below.
		HomePermissions.requestPermissions(this);

		loadNews();
		// The strip is visible only after a reply with a non-empty title, which sets newsUrl in
		// the same pass.
		newsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("url", newsUrl);
				intent.putExtra("title",
						getResources().getString(R.string.rtls_news_title));
				intent.setClass(Home.this, Web.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the results so HomePermissions can act on them.
		HomePermissions.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		statusText.setText(AppSettings.getInstance(this).getDeviceName());

		// With login tab type 0 the model comes from the cached device array, from the first entry
		// whose id matches the current device, skipping entries that fail to parse; other tab
		// types read a stored model.
		if (AppSettings.getInstance(this).getLoginTabType() == 0) {
			for (int i = 0; i < Application.getDeviceArray().length(); i++) {
				JSONObject json;
				try {
					json = Application.getDeviceArray().getJSONObject(i);
					if (AppSettings.getInstance(this).getDeviceId() == json.getInt("id")) {
						model = json.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppSettings.getInstance(this).getDeviceModel();
		}

		buildMenu();

		refreshThread = new Thread(new Runnable() {
			public void run() {
				try {
					// Posts one status refresh at once and then every 10000 ms, skipping while no
					// device id above 0 is set; the request itself is sent from statusHandler.
					while (true) {
						if (AppSettings.getInstance(Home.this).getDeviceId() > 0) {
							statusHandler.sendEmptyMessage(0);
						}
						Thread.sleep(10000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		refreshThread.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (refreshThread != null) {
			// Interrupting wakes the sleep with InterruptedException, which exits the loop; if the
			// thread is between sleeps, the flag stays set and the next sleep throws.
			refreshThread.interrupt();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event opens the dialog, so holding the key does not stack dialogs.
		// Back is reported as consumed; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true here lets GestureDetector keep tracking the gesture; if it returned
		// false, onFling would not be reported.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent downEvent, MotionEvent upEvent,
			float velocityX, float velocityY) {
		// Direction comes from horizontal distance in pixels: over 100 leftwards shows the next
		// page with left-push animations, over 100 rightwards the previous page; shorter moves are
		// not consumed. Down at x 400 and up at x 250 gives 150, so the next page shows; with only
		// firstPage attached, the flipper stays on it.
		if (downEvent.getX() - upEvent.getX() > 100) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(Home.this,
					R.anim.push_left_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(Home.this,
					R.anim.push_left_out));
			viewFlipper.showNext();
			return true;
		} else if (downEvent.getX() - upEvent.getX() < -100) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(Home.this,
					R.anim.push_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(Home.this,
					R.anim.push_right_out));
			viewFlipper.showPrevious();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Receives only touches that no child view consumed, such as swipes over empty grid space.
		return gestureDetector.onTouchEvent(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Fills shortcutRow with three cells (tracking, history and fence), each a 60 dp icon button
	 * above a 70 by 20 dp grey caption. One pair of layout-params objects is shared by all three
	 * buttons and captions, so a change to them alters every cell.
	 */
	void buildShortcuts() {
		LinearLayout cell;
		Button button;
		LinearLayout.LayoutParams buttonLayoutParams;
		LinearLayout.LayoutParams labelLayoutParams;
		TableRow.LayoutParams tableRowParams;
		TextView label;

		shortcutRow = (TableRow) findViewById(R.id.shortcutRow);

		buttonLayoutParams = new LinearLayout.LayoutParams(dpToPx(this, 60),
				dpToPx(this, 60));
		buttonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		labelLayoutParams = new LinearLayout.LayoutParams(dpToPx(this, 70),
				dpToPx(this, 20));
		labelLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		labelLayoutParams.setMargins(0, dpToPx(this, 0), 0, 0);

		cell = new LinearLayout(this);
		cell.setOrientation(LinearLayout.VERTICAL);
		tableRowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		tableRowParams.weight = 1;
		cell.setLayoutParams(tableRowParams);

		cell.setPadding(0, 20, 0, 20);

		button = new Button(this);
		button.setLayoutParams(buttonLayoutParams);
		button.setBackgroundResource(R.drawable.comparison);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Map types 11 and 12 open a web tracking page in the Web screen, built from the
				// current device id with fixed time zone and language parameters, the two
				// differing only in page path; any other map type opens DeviceTracking.
				if (AppSettings.getInstance(Home.this).getMapType() == 11) {
					intent.putExtra(
							"url",
							"http://w.tracker.example/webapp/track.html?did="
									+ AppSettings.getInstance(Home.this)
											.getDeviceId()
									+ "&tz=China Standard Time&t=zh-Cn&key=YOUR_API_KEY");
					intent.putExtra("title",
							getResources().getString(R.string.rtls_tracking));
					intent.setClass(Home.this, Web.class);
				} else if (AppSettings.getInstance(Home.this).getMapType() == 12) {
					intent.putExtra(
							"url",
							"http://w.tracker.example/webapp/track-tdt.html?did="
									+ AppSettings.getInstance(Home.this)
											.getDeviceId()
									+ "&tz=China Standard Time&t=zh-Cn&key=YOUR_API_KEY");
					intent.putExtra("title",
							getResources().getString(R.string.rtls_tracking));
					intent.setClass(Home.this, Web.class);
				} else {
					intent.setClass(Home.this, DeviceTracking.class);
				}
				// The track command is sent before the tracking screen starts, in every branch,
				// without waiting for its reply.
				sendTrackCommand();
				startActivity(intent);
			}
		});
		cell.addView(button);

		label = new TextView(this);
		label.setLayoutParams(labelLayoutParams);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		label.setTextColor(Color.GRAY);
		label.setText(R.string.rtls_tracking);
		cell.addView(label);

		shortcutRow.addView(cell);

		cell = new LinearLayout(this);
		cell.setOrientation(LinearLayout.VERTICAL);
		tableRowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		tableRowParams.weight = 1;
		cell.setLayoutParams(tableRowParams);

		cell.setPadding(0, 20, 0, 20);

		button = new Button(this);
		button.setLayoutParams(buttonLayoutParams);
		// The history cell only opens DeviceHistory; it sends no command.
		button.setBackgroundResource(R.drawable.historical_tracks);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, DeviceHistory.class);
				startActivity(intent);
			}
		});
		cell.addView(button);

		label = new TextView(this);
		label.setLayoutParams(labelLayoutParams);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		label.setTextColor(Color.GRAY);
		label.setText(R.string.rtls_historical_tracks_title);
		cell.addView(label);

		shortcutRow.addView(cell);

		cell = new LinearLayout(this);
		cell.setOrientation(LinearLayout.VERTICAL);
		tableRowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		tableRowParams.weight = 1;
		cell.setLayoutParams(tableRowParams);

		cell.setPadding(0, 20, 0, 20);

		button = new Button(this);
		button.setLayoutParams(buttonLayoutParams);
		// The fence cell opens DeviceZone and, like the history cell, sends nothing itself.
		button.setBackgroundResource(R.drawable.electronic_fence_black);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Home.this, DeviceZone.class);
				startActivity(intent);
			}
		});
		cell.addView(button);

		label = new TextView(this);
		label.setLayoutParams(labelLayoutParams);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		label.setTextColor(Color.GRAY);
		label.setText(R.string.rtls_electronic_fence_title);
		cell.addView(label);

		shortcutRow.addView(cell);
	}

	void refresh() {
	}

	/**
	 * Runs once the permissions that HomePermissions asks for are held. Nothing more is needed then.
	 */
	void onPermissionsGranted() {
	}

}
