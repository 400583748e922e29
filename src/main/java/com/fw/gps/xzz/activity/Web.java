/*
 * Shows a titled in-app browser page given by the "url" and "title" intent extras and, depending
 * on which menu title it was opened with, adds tools around it. Links load inside the same
 * WebView, and geolocation is granted only to pages with the same scheme, host and port as the
 * start URL. For one title, the report button posts to handler, which calls sendCommand, whose
 * reply comes back to onResponse under request id 101. The circle button opens a dialog that
 * stores the chosen map type in AppSettings. It then either opens DeviceTracking with a map
 * provider set on MapFragment2 or reopens this activity on a different page, finishing the current
 * one.
 */
package com.fw.gps.xzz.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.map.MapFragment2;
import com.fw.gps.util.Application;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.ApiRequest;
import com.fw.gps.util.ApiRequest.ResponseListener;
import com.fw.gps.xzz.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Web extends Activity implements ResponseListener {

    /**
     * Kept as a field because onKeyDown uses it for back navigation through page history.
     */
    WebView webView;
    /**
     * The open map-type dialog, if any; a new click on the circle button dismisses it before
     * showing another, and the radio listener dismisses it once a choice is made.
     */
    AlertDialog dialog;
    /**
     * Device model that gates the report button; it stays 0 unless onCreate finds one, and 0 is
     * not among the accepted models.
     */
    int model;
    /**
     * Runs sendCommand on the main thread when the report button posts message 0; any exception
     * from building or sending the request is printed and dropped.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                sendCommand();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends a "CR" command for the current device id and model; request id 101 ties the reply to
     * the branch in onResponse, and the listener is set before send so the reply reaches this
     * activity.
     */
    private void sendCommand() {
        ApiRequest request = new ApiRequest(Web.this, 101, true, "SendCommandByAPP");
        HashMap<String, Object> params = new HashMap<>();
        params.put("SN", "");
        params.put("DeviceID", AppSettings.getInstance(this).getDeviceId());
        params.put("CommandType", "CR");
        params.put("Model", model + "");
        params.put("Paramter", "");
        request.setResponseListener(this);
        request.send(params);
    }

    @Override
    public void onResponse(String method, int requestId, String response) {
        // Only the four negative codes produce a toast, each with its own message; any other reply
        // to 101, and replies under other ids, are ignored.
        if (requestId == 101) {
            if (response.equals("-1")) {
                Toast.makeText(this, R.string.activity_driving_record_text_2, 3000).show();
            } else if (response.equals("-2")) {
                Toast.makeText(this, R.string.activity_driving_record_text_3, 3000).show();
            } else if (response.equals("-3")) {
                Toast.makeText(this, R.string.activity_main_menu_map_text_13, 3000).show();
            } else if (response.equals("-4")) {
                Toast.makeText(this, R.string.activity_main_menu_map_text_14, 3000).show();
            }
        }
    }

    /**
     * Used when radio button 1 is chosen: without Play services the map provider falls back to the
     * same choice as a Chinese locale.
     */
    public boolean isGooglePlayAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Compares scheme and host ignoring case, and port exactly; Uri.getPort returns -1 when no
     * port is written, so an origin without a port and a URL with an explicit 443 count as
     * different. A null on either side, such as a missing "url" extra, returns false, which denies
     * geolocation.
     */
    private static boolean isSameOrigin(String origin, String url) {
        if (origin == null || url == null) {
            return false;
        }
        Uri a = Uri.parse(origin);
        Uri b = Uri.parse(url);
        return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                && a.getPort() == b.getPort();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView; Android rejects window features requested after content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web);

        findViewById(R.id.imageviewBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        // The same title extra also selects the mode further down, so it must equal one of the
        // menu strings exactly to get the extra buttons.
        textViewTitle.setText(getIntent().getStringExtra("title"));

        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        // A private app directory holds the WebView's geolocation permission database.
        String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setGeolocationDatabasePath(dir);

        webView.requestFocus();
        // Every link, on any host, loads inside this WebView instead of handing off to another
        // app; returning true tells WebView the load was handled here.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        // Captured once so the geolocation check always compares against the first page, even
        // after the user navigates elsewhere.
        final String startUrl = getIntent().getStringExtra("url");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location only when the requesting origin matches the start URL; retain is
                // false, so the answer is not stored and the prompt repeats on each new request.
                callback.invoke(origin, isSameOrigin(origin, startUrl), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));

        // The report and map-type buttons apply only when opened with the menu_text_8 title; the
        // menu_text_7 title instead hides the back button.
        if (getIntent().getStringExtra("title").equals(getResources().getString(R.string.activity_main_menu_text_8))) {
            findViewById(R.id.imageViewCricle).setVisibility(View.VISIBLE);

            // With login tab type 0 the model comes from the device list entry whose id equals the
            // current device id; a JSON error on one entry is printed and the search goes on.
            // Otherwise the model stored in AppSettings is used.
            if (AppSettings.getInstance(this).getLoginTabType() == 0) {
                for (int i = 0; i < Application.getDeviceArray().length(); i++) {
                    try {
                        JSONObject device = Application.getDeviceArray().getJSONObject(i);
                        if (AppSettings.getInstance(this).getDeviceId() == device.getInt("id")) {
                            model = device.getInt("model");
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                model = AppSettings.getInstance(this).getDeviceModel();
            }
            findViewById(R.id.imageViewReport).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // only these device models accept the "CR" command
                    if (model == 150 || model == 152 || model == 155 || model == 156 ||
                            model == 157 || model == 161 || model == 160 || model == 162 || model == 163) {
                        // Goes through the handler so the request is built and sent in
                        // handleMessage, where exceptions are caught.
                        handler.sendEmptyMessage(0);
                    }
                }
            });
        } else if (getIntent().getStringExtra("title").equals(getResources().getString(R.string.activity_main_menu_text_7))) {
            findViewById(R.id.imageviewBack).setVisibility(View.GONE);
        }
        // Attached for every title, while the visibility change above shows the button only for
        // the menu_text_8 title.
        findViewById(R.id.imageViewCricle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Web.this);
                View view = LayoutInflater.from(Web.this).inflate(R.layout.dialog_get_device_setting_mode, null);
                // Closes a dialog left from an earlier click so only one is on screen; the field
                // is replaced at the end of this listener.
                if (dialog != null) {
                    dialog.dismiss();
                }
                final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
                // Preselects the button for the stored map type: 1, 2, 3 and 12 map to buttons 1
                // to 4, and any other value leaves none checked. This runs before the listener is
                // attached, so the preselection does not trigger a navigation.
                int trackMode = AppSettings.getInstance(Web.this).getMapType();
                switch (trackMode) {
                    case 1:
                        radioGroup.check(R.id.radio_button_1);
                        break;
                    case 2:
                        radioGroup.check(R.id.radio_button_2);
                        break;
                    case 3:
                        radioGroup.check(R.id.radio_button_3);
                        break;
                    case 12:
                        radioGroup.check(R.id.radio_button_4);
                        break;
                    default:
                        break;
                }
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // dialog already refers to this dialog here, since it is assigned before
                        // show and the listener fires only on user input after that.
                        dialog.dismiss();
                        switch (radioGroup.getCheckedRadioButtonId()) {
                            case R.id.radio_button_1:
                                AppSettings.getInstance(Web.this).setMapType(1);
                                // Locale.toString gives forms like zh_CN; lowercased to zh_cn it
                                // contains both parts and picks provider 4. en_US with Play
                                // services available picks 2; zh_TW lacks cn and also picks 2
                                // unless Play services are missing.
                                if ((Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("cn"))
                                        || !isGooglePlayAvailable()) {
                                    MapFragment2.setMapProvider(4, 1);
                                } else {
                                    MapFragment2.setMapProvider(2, 1);
                                }
                                // Each map choice opens DeviceTracking with the provider just set
                                // and finishes this activity, so back does not return to the web
                                // page.
                                Intent intent = new Intent(Web.this, DeviceTracking.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.radio_button_2:
                                AppSettings.getInstance(Web.this).setMapType(2);
                                MapFragment2.setMapProvider(1, 1);
                                Intent amapIntent = new Intent(Web.this, DeviceTracking.class);
                                startActivity(amapIntent);
                                finish();
                                break;
                            case R.id.radio_button_3:
                                AppSettings.getInstance(Web.this).setMapType(3);
                                MapFragment2.setMapProvider(3, 1);
                                Intent baiduIntent = new Intent(Web.this, DeviceTracking.class);
                                startActivity(baiduIntent);
                                finish();
                                break;
                            case R.id.radio_button_4:
                                // Opens the -tdt page in a new Web with the menu_text_8 title only
                                // when the current page is not already that page. Map type 12 is
                                // saved in either case, and when already on that page the dialog
                                // simply closes.
                                if (!getIntent().getStringExtra("url").contains("-tdt.html")) {
                                    Intent tdtIntent = new Intent(Web.this, Web.class);
                                    tdtIntent.putExtra("url", "http://track.example/webapp/track-tdt.html?did="
                                            + AppSettings.getInstance(Web.this).getDeviceId() + "&tz=China Standard Time&t=zh-Cn&key=YOUR_API_KEY");
                                    tdtIntent.putExtra("title", getResources().getString(R.string.activity_main_menu_text_8));
                                    startActivity(tdtIntent);
                                    finish();
                                }
                                AppSettings.getInstance(Web.this).setMapType(12);
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.setTitle(R.string.activity_device_tracking_text_1);
                builder.setView(view);
                dialog = builder.create();
                dialog.show();

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when no earlier page exists does the activity
        // handle the key and close.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
}
