/*
 * Runs the sign-in screen. Two tabs share one name field and one password field: the plate tab is
 * index 0 and the username tab is index 1. The tab-change listener stashes and restores each tab's
 * text. A click picks a map provider and checks the input and the agreement box, then sends a
 * Login request with id 0. onResponse dispatches on the request id. A plate login goes straight to
 * Home. An account login first fetches the device list (id 1), picks a device and opens Main.
 * Every result is persisted through the shared AppSettings singleton. onCreate also sends
 * GetDeviceSetFormat (id 2) to cache per-model settings.
 */
package com.fw.gps.xzz.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.map.MapFragment2;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ApiRequest;
import com.fw.gps.widget.ConfirmDialog;
import com.fw.gps.xzz.R;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends TabActivity implements View.OnClickListener , ApiRequest.ResponseListener {

	/**
	 * Because the plate tab is added first, getCurrentTab() returns 0 for plate login and 1 for
	 * username login; the branches below rely on this.
	 */
	private TabHost tabHost;

	/**
	 * Both tags are compared with == in onClick and onTabChanged, so the same static instances
	 * must stay the ones passed to newTabSpec.
	 */
	private static String usernameTabTag = "tab_username";
	private static String plateTabTag = "tab_plate";

	private EditText nameInput;
	private EditText passwordInput;
	private CheckBox rememberCheckBox;
	private Button loginButton;
	private Spinner languageSpinner;

	private ProgressDialog progressDialog;

	/**
	 * Holds whichever response is being handled. After a successful login it is replaced by the
	 * nested userInfo or deviceInfo object, so the update-dialog callback hands on that inner
	 * object.
	 */
	JSONObject loginResult;

	/**
	 * Tab stash filled by onTabChanged. When the username tab is entered, the outgoing text lands
	 * in userName/userPassword and plateName/platePassword are restored, and the reverse happens
	 * on leaving. Each pair therefore holds the other tab's text.
	 */
	private String userName;
	private String userPassword;
	private String plateName;
	private String platePassword;

	/**
	 * Passed as the request id so that the reply is handled by the requestId == 2 branch of
	 * onResponse.
	 */
	private final int requestType = 2;

	/**
	 * Caches per-model settings formats for the current UI language. onCreate calls it on every
	 * creation, independent of login.
	 */
	private void fetchDeviceSetFormat() {
		ApiRequest apiRequest = new ApiRequest(Login.this, requestType,
				false, "GetDeviceSetFormat");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("Language", getResources().getConfiguration().locale.getLanguage());
		apiRequest.setResponseListener(this);
		apiRequest.send(params);
	}

	/**
	 * Receives the inner userInfo or deviceInfo object. The first try stores warning flags, and if
	 * warnStr is missing its JSONException skips only that block. The second try stores the
	 * session and moves on.
	 */
	private void handleLoginResult(JSONObject loginResult) {
		try {
			String warnStr = loginResult.getString("warnStr");
			if (warnStr == null || warnStr.length() == 0) {
				// Defaults are used when the server sends an empty string. warnStr must have at
				// least 13 dash-separated integers, because index 12 is read.
				warnStr = "0-0-0-1-1-1-1-1-1-1-1-1-1";
			}
			String[] warnParts = warnStr.split("-");
			AppSettings.getInstance(Login.this).setWarnFlagA(
					Integer.parseInt(warnParts[0]) == 1);
			AppSettings.getInstance(Login.this).setWarnFlagB(
					Integer.parseInt(warnParts[1]) == 1);
			AppSettings.getInstance(Login.this).setWarnFlagC(
					Integer.parseInt(warnParts[2]) == 1);
			// Builds four characters from parts 10, 4, 11 and 12, each inverted (1 becomes "0").
			// With the default string all four are 1, giving "0000". Parts 0 to 2 give flags A, B
			// and C false.
			String warnFlags = (Integer.parseInt(warnParts[10]) == 1 ? "0" : "1")
					+ (Integer.parseInt(warnParts[4]) == 1 ? "0" : "1")
					+ (Integer.parseInt(warnParts[11]) == 1 ? "0" : "1")
					+ (Integer.parseInt(warnParts[12]) == 1 ? "0" : "1");
			AppSettings.getInstance(Login.this).setWarnFlags(warnFlags);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// Always overwritten, so a key from an earlier login never survives one that lacks it.
			if (loginResult.has("key2018")) {
				AppSettings.getInstance(Login.this).setKey2018(
						loginResult.getString("key2018"));
			} else {
				AppSettings.getInstance(Login.this).setKey2018("");
			}

			if (tabHost.getCurrentTab() == 1) {

				final int userId = loginResult.getInt("userID");
				// A gaPhone of "0" stops here after the prompt, so user id, time zone and device
				// list are not updated and the screen stays open.
				if (loginResult.has("gaPhone")) {
					if (loginResult.getString("gaPhone").equals("0")) {
						openBindPhone(userId, 0);
						return;
					}
				}

				// A different account invalidates the remembered device, so its id and name are
				// cleared before the device list picks one.
				if (AppSettings.getInstance(Login.this).getUserId() != userId) {
					AppSettings.getInstance(Login.this).setDeviceId(0);
					AppSettings.getInstance(Login.this).setDeviceName(null);
				}
				AppSettings.getInstance(Login.this).setUserId(userId);
				AppSettings.getInstance(Login.this).setTimeZone(
						loginResult.getString("timeZone"));

				if (loginResult.has("key2018")) {
					AppSettings.getInstance(Login.this).setKey2018(
							loginResult.getString("key2018"));
				} else {
					AppSettings.getInstance(Login.this).setKey2018("");
				}

				// This local shadows the field so that the device-list reply goes to the requestId
				// == 1 branch.
				int requestType = 1;
				ApiRequest apiRequest = new ApiRequest(Login.this, requestType,
						getResources().getString(R.string.progressbar),
						"GetDeviceList");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("ID", AppSettings.getInstance(Login.this)
						.getUserId());
				params.put("PageNo", 1);
				// Page 1 with a page size of 10000 asks for the whole list in one response.
				params.put("PageCount", 10000);
				params.put("TypeID", 0);
				params.put("IsAll", true);
				params.put("Language", getResources().getConfiguration().locale.getLanguage()); //language

				apiRequest.setResponseListener(Login.this);
				apiRequest.send(params);
			} else {
				// Plate login. The device comes directly from the login reply, user id is stored
				// as 0, and Home is opened without a device-list request.
				final int deviceId = loginResult.getInt("deviceID");
				if (loginResult.has("gaPhone")) {
					if (loginResult.getString("gaPhone").equals("0")) {
						openBindPhone(deviceId, 1);
						return;
					}
				}
				AppSettings.getInstance(Login.this).setDeviceId(deviceId);
				AppSettings.getInstance(Login.this).setDeviceName(
						loginResult.getString("deviceName"));
				AppSettings.getInstance(Login.this).setDeviceModel(
						loginResult.getInt("model"));
				AppSettings.getInstance(Login.this).setDeviceModelName(
						loginResult.getString("modelName"));
				AppSettings.getInstance(Login.this).setUserId(0);
				AppSettings.getInstance(Login.this).setTimeZone(
						loginResult.getString("timeZone"));
				if(loginResult.has("icon")){
					AppSettings.getInstance(Login.this).setDeviceIcon(loginResult.getInt("icon"));
				}
				Intent intent = new Intent();
				intent.setClass(Login.this, Home.class);
				startActivity(intent);
				// Finishing removes the login screen from the back stack.
				finish();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * typeId is 0 for an account id and 1 for a device id. BindPhoneAct starts only after OK, and
	 * this screen is not finished.
	 */
	private void openBindPhone(final int userId, final int typeId) {

		final ConfirmDialog confirmDialog = new ConfirmDialog(Login.this,
				getResources().getString(R.string.dialog_message_bangdingshouji),
				getResources().getString(R.string.dialog_title_bind_phone));
		confirmDialog.setOnOKClickListener(new ConfirmDialog.OnOKClickListener() {

			@Override
			public void onOKClick() {
				Intent intent = new Intent(Login.this, BindPhoneAct.class);
				intent.putExtra("ID", userId);
				intent.putExtra("TypeID", typeId);
				startActivity(intent);
			}
		});
		confirmDialog.show();
	}

	/**
	 * requestId is the second ApiRequest constructor argument: 0 for Login, 1 for GetDeviceList
	 * and 2 for GetDeviceSetFormat. Only JSONException is caught here.
	 */
	@Override
	public void onResponse(String method, int requestId, String response) {
		try {
			if (requestId == 0) {
				loginResult = new JSONObject(response);
				int state = loginResult.getInt("state");
				if (state == 0) {
					// The untrimmed field text is saved, while the request was sent with trimmed
					// values. Unchecking remember blanks both stored values.
					if (rememberCheckBox.isChecked()) {
						AppSettings.getInstance(Login.this).setSavedUsername(
								nameInput.getText().toString());
						AppSettings.getInstance(Login.this).setSavedPassword(
								passwordInput.getText().toString());
					} else {
						AppSettings.getInstance(Login.this).setSavedUsername(
								"");
						AppSettings.getInstance(Login.this).setSavedPassword(
								"");
					}
					String currentVersion = getVersionName(); // 当前版本名
					if (tabHost.getCurrentTab() == 1) {
						// The stored tab type is inverted against the tab index (username tab 1
						// stores 0). onCreate maps it back.
						AppSettings.getInstance(Login.this).setLoginTabType(0);
						loginResult = new JSONObject(loginResult.getString("userInfo"));
					} else {
						AppSettings.getInstance(Login.this).setLoginTabType(1);
						loginResult = new JSONObject(loginResult.getString("deviceInfo"));
					}
					if (currentVersion != null) {
						// Both versions are parsed as doubles. For example, server "2.1" against
						// installed "2.0" gives 2.1 > 2.0 and shows the prompt. A dotted value
						// such as "2.1.3" throws NumberFormatException. When versionName is null
						// the check is skipped.
						double serverVersion = Double.parseDouble(loginResult.getString("version"));
						if (serverVersion > Double.parseDouble(currentVersion)) {
							final String url = loginResult.getString("url");
							AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
							builder.setMessage(R.string.updateversion);
							builder.setTitle(R.string.dialog_title_tixing);
							// Confirm only opens the download url, and login does not continue.
							// Cancel proceeds with the login.
							builder.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											Uri confirmUrl = Uri.parse(url);
											Intent it = new Intent(Intent.ACTION_VIEW, confirmUrl);
											startActivity(it);
										}
									});
							builder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											dialog.dismiss();
											handleLoginResult(loginResult);
										}
									});
							builder.create().show();
						} else {
							handleLoginResult(loginResult);
						}
					} else {
						handleLoginResult(loginResult);
					}
				} else {
					// A nonzero state shows a different failure message on each tab.
					if (tabHost.getCurrentTab() == 1) {
						Toast.makeText(Login.this,R.string.toast_login_fail, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(Login.this,R.string.bangdingzhanghao_msg, Toast.LENGTH_LONG).show();
					}
				}
			} else if (requestId == 1) {
				loginResult = new JSONObject(response);
				int state = loginResult.getInt("state");
				if (state == 0) {
					((Application) getApplication()).saveDeviceArray(loginResult.getJSONArray("arr"),response);
					// The id is reset to 0 first so that, if the remembered device is no longer in
					// the list, the fallback below can detect it.
					int selectedDeviceId = AppSettings.getInstance(Login.this).getDeviceId();
					AppSettings.getInstance(Login.this).setDeviceId(0);
					for (int i = 0; i < Application.getDeviceArray().length(); i++) {
						JSONObject selectedDevice = Application.getDeviceArray().getJSONObject(i);
						if (selectedDeviceId == selectedDevice.getInt("id")) {
							AppSettings.getInstance(Login.this).setDeviceId(selectedDevice.getInt("id"));
							AppSettings.getInstance(Login.this).setDeviceName(selectedDevice.getString("name"));
							AppSettings.getInstance(Login.this).setDeviceModel(selectedDevice.getInt("model"));
							AppSettings.getInstance(Login.this).setDeviceModelName(selectedDevice.getString("modelName"));
							AppSettings.getInstance(Login.this).setSendCommand(selectedDevice.getString("sendCommand"));
							if(selectedDevice.has("icon")){
								AppSettings.getInstance(Login.this).setDeviceIcon(selectedDevice.getInt("icon"));
							}
							break;
						}
					}
					// If no match was found, the first device is used. An empty list leaves the id
					// at 0 and Main still opens.
					if (AppSettings.getInstance(Login.this).getDeviceId() == 0) {
						if (Application.getDeviceArray().length() > 0) {
							JSONObject firstDevice = Application.getDeviceArray().getJSONObject(0);
							AppSettings.getInstance(Login.this).setDeviceId(firstDevice.getInt("id"));
							AppSettings.getInstance(Login.this).setDeviceName(firstDevice.getString("name"));
							AppSettings.getInstance(Login.this).setDeviceModel(firstDevice.getInt("model"));
							AppSettings.getInstance(Login.this).setDeviceModelName(firstDevice.getString("modelName"));
							AppSettings.getInstance(Login.this).setSendCommand(firstDevice.getString("sendCommand"));
							if(firstDevice.has("icon")){
								AppSettings.getInstance(Login.this).setDeviceIcon(firstDevice.getInt("icon"));
							}
						}
					}
					Intent intent = new Intent();
					intent.setClass(Login.this, Main.class);
					startActivity(intent);
					finish();
				}

				else if (state == 2002) {
					Toast.makeText(Login.this,R.string.no_equipment_warning,Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Login.this,R.string.request_failed,Toast.LENGTH_LONG).show();
				}
			} else if (requestId == 2) {
				loginResult = new JSONObject(response);
				// This endpoint reports success as Code == 1, not state == 0.
				if (loginResult.getInt("Code") == 1) {
					JSONArray models = loginResult.getJSONArray("list");
					// Each entry is stored under "Model" + model + "Language" + country, for
					// example model "5" with country "CN" gives "Model5LanguageCN". The country is
					// used even though the request sent the language.
					for (int i = models.length()-1; i >= 0; i--) {
						JSONObject deviceSet = models.getJSONObject(i);
						AppSettings.getInstance(Login.this).saveDeviceSet(
										"DeviceSet",
										"Model"
												+ deviceSet.getString("model")
												+ "Language"
												+ getResources().getConfiguration().locale.getCountry(),
										deviceSet.toString());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any message builds a new non-cancelable spinner dialog and keeps it in progressDialog. That
	 * lets dismissProgressHandler close the latest one.
	 */
	private Handler showProgressHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(Login.this);
				progressDialog.setMessage(getResources().getString(R.string.progressbar));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private Handler dismissProgressHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if (null != progressDialog) {
					progressDialog.dismiss();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Shows the network-error toast whatever the message holds.
	 */
	private Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				Toast.makeText(Login.this, R.string.network_error,Toast.LENGTH_LONG).show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * On ACTION_DOWN the keyboard is hidden when the touch falls outside the focused EditText.
	 * Other actions go straight to the window, then fall back to onTouchEvent.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isTouchOutsideEditText(v, event)) {
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (im != null) { // 点击屏幕的任何没有EditText的地方，隐藏输入法键盘。
					im.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(event);
		}
		if (getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return onTouchEvent(event);
	}

	/**
	 * Maps the saved map type to a provider. Type 1 uses 4 in zh-CN locales, otherwise 2 when
	 * Google services and Maps are both installed, else 4. Types 2, 3 and 4 use 1, 3 and 5. Other
	 * types, such as 12, leave the provider unchanged.
	 */
	@Override
	public void onClick(View v) {
		switch (AppSettings.getInstance(Login.this).getMapType()) {
		case 1:
			// Locale.toString() gives a form like "zh_CN", so the lowercase string must contain
			// both "zh" and "cn".
			if(Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn")){
				MapFragment2.setMapProvider(4, 1);
			}
			else{
				if(this.isGoogleServiceInstalled()){
					MapFragment2.setMapProvider(2, 1);
				}
				else{
					MapFragment2.setMapProvider(4, 1);
				}
			}
			break;
		case 2:
			MapFragment2.setMapProvider(1, 1);
			break;
			case 3:
			MapFragment2.setMapProvider(3, 1);
			break;
		case 4:
			MapFragment2.setMapProvider(5, 1);
			break;
		}
		// The remember choice is stored before validation, even if the login is then rejected.
		AppSettings.getInstance(Login.this).setRemember(
				rememberCheckBox.isChecked());
		String userName = nameInput.getText().toString().trim();
		String userPassword = passwordInput.getText().toString().trim();
		if (userName == null || userName.length() == 0) {
			if (tabHost.getCurrentTabTag() == usernameTabTag) {
				Toast.makeText(Login.this, R.string.toast_login_userName,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(Login.this, R.string.toast_login_plateNumber,
						Toast.LENGTH_LONG).show();
			}
		} else if (userPassword == null || userPassword.length() == 0) {
			Toast.makeText(Login.this, R.string.toast_login_password,
					Toast.LENGTH_LONG).show();
		} else {
			
			// An unchecked agreement shows the HTML warning with clickable links, and no request
			// is sent. The dialog cannot be cancelled, and OK only closes it.
			CheckBox agreementCheck=(CheckBox)findViewById(R.id.agreements_check);
			if(!agreementCheck.isChecked()){
				TextView textView = new TextView(Login.this);
		        textView.setPadding(20, 20, 20, 20);
		        String warnMessage = getResources().getString(R.string.agreements_warn_msg2);
		        textView.setMovementMethod(LinkMovementMethod.getInstance());
		        textView.setText(Html.fromHtml(warnMessage));

		        AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
		        builder.setTitle(R.string.agreements_warn_title);
                builder.setView(textView);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {}});
                
                AlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(false);
                alertDialog.show();
			}else{
				// Both flags are stored before the request, whatever the server answers.
				AppSettings.getInstance(Login.this).setCheckAgreement(true);
				AppSettings.getInstance(Login.this).setLoggedIn(true);
				
				// permitAll disables StrictMode checks on the calling thread for the rest of its
				// life, not just for this request.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		                .permitAll().build();
				StrictMode.setThreadPolicy(policy);
				// login logic
				((Application) getApplication()).prepareRequest();
				ApiRequest apiRequest = new ApiRequest(
						Login.this,
						0,
						getResources().getString(R.string.progress_login),
						"Login");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("Name", userName);
				params.put("Pass", userPassword);
				// The server expects LoginType 1 for the plate tab (index 0) and 0 for the
				// username tab.
				if (tabHost.getCurrentTab() == 0) {
					params.put("LoginType", 1);
				} else {
					params.put("LoginType", 0);
				}
				apiRequest.setResponseListener(this);
				apiRequest.send(params);
			}
		}
	}

	/**
	 * Order matters. The change listener is attached after both addTab calls, so it does not fire
	 * during setup. nameInput must be found before setCurrentTab fires it, and the saved
	 * credentials are written after that, into the selected tab.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login_main);

		tabHost = getTabHost();

		View usernameIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, null);
		TextView usernameLabel = (TextView) usernameIndicator
				.findViewById(R.id.textview);
		usernameLabel.setText(R.string.optionMenu_userName);

		View plateIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator,
				null);
		TextView plateLabel = (TextView) plateIndicator.findViewById(R.id.textview);
		plateLabel.setText(R.string.tab_plate);

		tabHost.addTab(tabHost.newTabSpec(plateTabTag).setIndicator(plateIndicator)
				.setContent(R.id.loginPlateNo));
		tabHost.addTab(tabHost
				.newTabSpec(usernameTabTag).setIndicator(usernameIndicator)
				.setContent(R.id.loginUsername));
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				Log.i(tabId, tabId);
				if (tabId == usernameTabTag) {
					nameInput.setHint(R.string.enter_user_name_etc);
					userName = nameInput.getText().toString().trim();
					userPassword = passwordInput.getText().toString()
							.trim();
					nameInput.setText(plateName);
					passwordInput.setText(platePassword);
				} else {
					nameInput.setHint(R.string.enter_plate_etc);
					plateName = nameInput.getText().toString().trim();
					platePassword = passwordInput.getText().toString()
							.trim();
					nameInput.setText(userName);
					passwordInput.setText(userPassword);
				}
			}
		});

		nameInput = (EditText) findViewById(R.id.loginName);
		passwordInput = (EditText) findViewById(R.id.loginPass);

		languageSpinner = (Spinner) findViewById(R.id.languageSpinner);

		String[] languageArray = new String[] {
				getResources().getString(R.string.language_zh),
				getResources().getString(R.string.language_en),
				getResources().getString(R.string.language_tdt) };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, languageArray);
		languageSpinner.setAdapter(adapter);
		// The spinner mirrors the map type. Types 1 to 9 select position type-1, for example 2
		// selects 1, and type 12 selects 2. A type of 0 or less is reset to 1 with position 0.
		if(AppSettings.getInstance(Login.this).getMapType()>0 && languageSpinner
				.getCount() > 1){
			if(AppSettings.getInstance(Login.this).getMapType()<10){
				languageSpinner.setSelection(AppSettings
					.getInstance(Login.this).getMapType() - 1);
			}else if(AppSettings.getInstance(Login.this).getMapType() == 12){
				languageSpinner.setSelection(2);
			}
			
		}else{
			AppSettings.getInstance(Login.this).setMapType(1);
			languageSpinner.setSelection(0);
		}
		languageSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Positions 0 and 1 store map types 1 and 2. Position 2 stores 12, which
						// Main turns into a web monitoring page.
						if(position<2){
							AppSettings.getInstance(Login.this).setMapType(
									position + 1);
						}else if(position == 2){
							AppSettings.getInstance(Login.this).setMapType(
									12);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		rememberCheckBox = (CheckBox) findViewById(R.id.loginRemember);
		rememberCheckBox
				.setChecked(AppSettings.getInstance(Login.this).isRemember());
		loginButton = (Button) findViewById(R.id.login_btn);
		loginButton.setOnClickListener(this);

		// Reopens the tab used at the last successful login. Type 0 is the username tab, index 1.
		if (AppSettings.getInstance(Login.this).getLoginTabType() == 0) {
			nameInput.setHint(R.string.enter_user_name_etc);
			tabHost.setCurrentTab(1);
		} else {
			nameInput.setHint(R.string.enter_plate_etc);
			tabHost.setCurrentTab(0);
		}

		fetchDeviceSetFormat();

		/** 用户注册协议与隐私政策 */
		TextView agreementLink = (TextView) findViewById(R.id.agreement_link);
        agreementLink.setMovementMethod(LinkMovementMethod.getInstance()); //设置可以点击
        
        Spanned spanned = Html.fromHtml(getResources().getString(R.string.agreement_link_text));
        // The link color is taken from the first ForegroundColorSpan in the HTML string, if there
        // is one.
        ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class); 
        if(spans.length>0){
        	agreementLink.setLinkTextColor(spans[0].getForegroundColor()); //配置链接颜色
        }
        agreementLink.setText(spanned);
        /** END */

		if (AppSettings.getInstance(Login.this).isRemember()) {
			nameInput.setText(AppSettings.getInstance(Login.this)
					.getSavedUsername());
			passwordInput.setText(AppSettings.getInstance(Login.this)
					.getSavedPassword());
		}
		CheckBox agreementCheck=(CheckBox)findViewById(R.id.agreements_check);
		agreementCheck.setChecked(AppSettings.getInstance(Login.this)
					.isCheckAgreement());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first BACK event opens the prompt, so holding the key does not stack dialogs.
		// BACK always returns true and is never passed to the framework.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			showExitConfirm();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	protected void showExitConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
		builder.setMessage(R.string.exit_confirm);
		builder.setTitle(R.string.dialog_title_tixing);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Killing the process ends the whole app, not only this activity.
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 获取当前版本名
	 */
	public String getVersionName() {
		// Returns null on any failure, which makes onResponse skip the update check.
		try {
			PackageManager pkg = getPackageManager();
			PackageInfo packageInfo = pkg.getPackageInfo(getPackageName(), 0);
			return packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * 判断手机是否安装google服务
	 */
	public boolean isGoogleServiceInstalled() { 
		// Both packages must be present. Either NameNotFoundException returns false.
		try {
			getPackageManager().getApplicationInfo("com.google.android.gms", 0);
			getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when the focus is an EditText and the touch is strictly outside its window
	 * bounds. A touch exactly on an edge counts as outside, and null or non-EditText focus returns
	 * false.
	 */
	public boolean isTouchOutsideEditText(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] location = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				// 点击编辑框内部，则不处理。
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
