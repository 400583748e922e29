/*
 * Tests the Web screen, which loads the page named in its intent's "url" extra under the "title"
 * extra. web() builds that intent for a fixed tracking page of device 101. The first test checks
 * the header, the loaded URL, the report button's refusal and the map chooser, which stores the
 * map type and moves to DeviceTracking. The second shows that the monitoring title hides both the
 * back button and the chooser.
 */
package com.fw.gps.xzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;

import com.fw.gps.AppTest;
import com.fw.gps.map.MapFragment2;
import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.activity.DeviceTracking;
import com.fw.gps.xzz.activity.Web;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebTest extends AppTest {

	/**
	 * The title is passed as a string resource id, so tests can compare the header with the same
	 * string.
	 */
	static Web web(int title) {
		Intent intent = new Intent(context(), Web.class);
		intent.putExtra("url", "http://track.example/webapp/track-tdt.html?did=101");
		intent.putExtra("title", context().getString(title));
		return start(Web.class, intent);
	}

	@Test
	public void trackingPageReportsAndSwitchesToTheMap() throws Exception {
		LoginTest.loginAccount();
		// The selected device is set to 103 while the page names did=101. The report button acts
		// on the selected device, which the comment below names as offline.
		AppSettings.getInstance(context()).setDeviceId(103);
		Web web = web(R.string.rtls_tracking);
		assertEquals(context().getString(R.string.rtls_tracking), text(web, R.id.textViewTitle));
		assertEquals("http://track.example/webapp/track-tdt.html?did=101", shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		// the offline Car 03 (model 152) takes no command
		web.findViewById(R.id.imageViewReport).performClick();
		waitForToast(context().getString(R.string.activity_driving_record_text_2));

		assertEquals(View.VISIBLE, web.findViewById(R.id.imageViewCricle).getVisibility());
		web.findViewById(R.id.imageViewCricle).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) dialog.findViewById(R.id.radio_group)).check(R.id.radio_button_3);
		assertEquals(3, AppSettings.getInstance(context()).getMapType());
		assertEquals("baidu", MapFragment2.getMapName());
		assertEquals(DeviceTracking.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		assertTrue(web.isFinishing());
	}

	@Test
	public void monitoringPageHasNoBackButton() throws Exception {
		// No login happens here; the test checks only that these buttons hide under the monitoring
		// title.
		Web web = web(R.string.tab_monitoring);
		assertEquals(View.GONE, web.findViewById(R.id.imageviewBack).getVisibility());
		assertEquals(View.GONE, web.findViewById(R.id.imageViewCricle).getVisibility());
	}
}
