/*
 * Posts form-encoded parameters to the tracking server and hands the reply text to a listener.
 * send optionally opens a progress dialog, reads the service address and starts a worker thread
 * that runs post; the outcome goes through a main-looper Handler, which closes the dialog and then
 * either toasts a failure or calls the listener with the method and request id given at
 * construction. The listener is read only when the reply arrives.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fw.gps.xzz.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One call to the tracking server: the parameters are posted form-encoded to the service address
 * plus the method name, off the main thread. The reply text goes unchanged to the listener on the
 * main thread. A failed connection shows a toast and calls no listener.
 */
public class ApiRequest {

	public interface ResponseListener {
		void onResponse(String method, int requestId, String response);
	}

	private Context context;
	private int requestId;
	private String progressText;
	private String method;
	private ResponseListener listener;
	private ProgressDialog progressDialog;

	public ApiRequest(Context context, int requestId, boolean showProgress, String method) {
		// true uses the progressbar string as dialog text; false passes null, so no dialog
		// appears.
		this(context, requestId, showProgress ? context.getString(R.string.progressbar) : null, method);
	}

	/**
	 * A null progressText shows no progress dialog.
	 */
	public ApiRequest(Context context, int requestId, String progressText, String method) {
		this.context = context;
		this.requestId = requestId;
		this.progressText = progressText;
		this.method = method;
	}

	public void setResponseListener(ResponseListener listener) {
		this.listener = listener;
	}

	public void send(final HashMap<String, Object> params) {
		// A progress dialog needs an Activity's window, so any other context sends without one.
		if (progressText != null && context instanceof Activity) {
			progressDialog = ProgressDialog.show(context, null, progressText);
		}
		// Read on every send, so a changed serviceUrl takes effect at the next request; the method
		// name follows the address's trailing slash.
		final String url = AppSettings.getInstance(context).getServiceUrl() + method;
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String reply = null;
				try {
					reply = post(url, params);
				} catch (IOException e) {
					e.printStackTrace();
				}
				final String result = reply;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The dialog closes before either the toast or the listener runs.
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						// A null reply means post threw, a non-200 status included; the listener
						// is then skipped.
						if (result == null) {
							Toast.makeText(context, R.string.request_failed, Toast.LENGTH_SHORT).show();
						} else if (listener != null) {
							listener.onResponse(method, requestId, result);
						}
					}
				});
			}
		}).start();
	}

	private static String post(String url, HashMap<String, Object> params) throws IOException {
		StringBuilder body = new StringBuilder();
		// Each key and value is UTF-8 URL-encoded, values through String.valueOf, and pairs are
		// joined with '&' in the map's iteration order; ID 5 and Phone "1 2" become ID=5 and
		// Phone=1+2.
		for (Map.Entry<String, Object> param : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Both timeouts are in milliseconds.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream os = conn.getOutputStream();
		os.write(body.toString().getBytes("UTF-8"));
		os.close();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// Copies until read reports the end of the stream with -1.
		while ((count = is.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		is.close();
		return out.toString("UTF-8");
	}
}
