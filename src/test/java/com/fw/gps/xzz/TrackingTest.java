/*
 * Tests the device-tracking screen. tracking() logs in, grants fine location and starts
 * DeviceTracking, then waits until the info window title reads "Truck 01". Each test therefore
 * begins with the device's window open. The tests cover the address and distance lines, the zoom,
 * target, navigation and command buttons, the refresh command, and switching maps through the
 * chooser, which reopens the screen.
 */
package com.fw.gps.xzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.RadioGroup;

import com.fw.gps.AppTest;
import com.fw.gps.map.MapFragment2;
import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.activity.CommandNew;
import com.fw.gps.xzz.activity.DeviceTracking;
import com.fw.gps.xzz.activity.PanoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

public class TrackingTest extends AppTest {

	/**
	 * Also used by ZoneTest to read the map inside the fence editor.
	 */
	static MapFragment2 map(android.app.Activity activity, int container) {
		return (MapFragment2) activity.getFragmentManager().findFragmentById(container);
	}

	static DeviceTracking tracking() throws Exception {
		LoginTest.loginAccount();
		// The permission is granted before DeviceTracking starts, so location requests made while
		// the screen starts are not refused.
		shadowOf(com.fw.gps.util.Application.getInstance()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		DeviceTracking tracking = start(DeviceTracking.class, null);
		waitForText(tracking, R.id.infowindow_title, "Truck 01");
		return tracking;
	}

	@Test
	public void markerInfoAddressAndDistance() throws Exception {
		final DeviceTracking tracking = tracking();
		assertTrue(text(tracking, R.id.infowindow_snippet).contains(context().getString(R.string.g_running)));
		waitForText(tracking, R.id.text_address, "Truck 01:Farringdon, London");
		assertTrue(text(tracking, R.id.text_countdown).matches("Refresh in \\d+ s"));
		// The distance row stays hidden until a phone position is known.
		assertEquals(View.GONE, tracking.findViewById(R.id.layout_distance).getVisibility());

		// The phone is placed at 51.5007,-0.1246 and the device sits at 51.5137,-0.1026. That is
		// 0.013° north, about 1.45 km, and 0.022° east at cos 51.5°, about 1.52 km, so roughly
		// 2.10 km apart.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5007);
		here.setLongitude(-0.1246);
		here.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(here);
		waitForText(tracking, R.id.text_distance, "Distance to device: 2.10km");
		assertEquals(View.VISIBLE, tracking.findViewById(R.id.layout_distance).getVisibility());
	}

	@Test
	public void buttonsMoveTheMap() throws Exception {
		DeviceTracking tracking = tracking();
		MapFragment2 map = map(tracking, R.id.fragment_map);
		float zoom = map.getMapStatus().getZoom();
		tracking.findViewById(R.id.button_zoom_in).performClick();
		// One zoom-in click raises the level by exactly 1. The two zoom-out clicks that follow
		// leave it 1 below the start.
		assertEquals(zoom + 1, map.getMapStatus().getZoom(), 0.01);
		tracking.findViewById(R.id.button_zoom_out).performClick();
		tracking.findViewById(R.id.button_zoom_out).performClick();
		assertEquals(zoom - 1, map.getMapStatus().getZoom(), 0.01);
		// zooming in reaches the map's highest level, where the button stops
		for (int i = 0; i < 25; i++) {
			tracking.findViewById(R.id.button_zoom_in).performClick();
		}
		// The level is compared with the map's own maximum, not a fixed number, so the check holds
		// whatever map backs MapFragment2.
		assertEquals(map.getMaxZoomLevel(), map.getMapStatus().getZoom(), 0.01);
		assertFalse(tracking.findViewById(R.id.button_zoom_in).isEnabled());
		tracking.findViewById(R.id.button_target).performClick();
		// The target button recentres on the device at zoom 16.
		assertEquals(16, map.getMapStatus().getZoom(), 0.01);
		assertEquals(51.5137, map.getMapStatus().getCenter().getLatitude(), 0.0001);

		tracking.findViewById(R.id.button_map_mode).performClick();
		Intent navigation = shadowOf(tracking).getNextStartedActivity();
		// The button starts an outside activity with a geo URI, using the device position both as
		// the location and as the query.
		assertEquals("geo:51.5137,-0.1026?q=51.5137,-0.1026", navigation.getDataString());
		tracking.findViewById(R.id.button_command).performClick();
		assertEquals(CommandNew.class.getName(), shadowOf(tracking).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refreshSendsTheLocateCommandForItsModels() throws Exception {
		DeviceTracking tracking = tracking();
		tracking.findViewById(R.id.button_refresh).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// serverLog is read under its own lock, because it is written from another thread
				// while waitFor polls. The expected entry is device 101, type CR, with empty
				// params.
				synchronized (serverLog) {
					return serverLog.contains("command device=101 type=CR params=");
				}
			}
		});
	}

	@Test
	public void chooserStoresTheMapAndReopens() throws Exception {
		DeviceTracking tracking = tracking();
		// The panorama button is hidden with the map type in use when the test starts.
		assertEquals(View.GONE, tracking.findViewById(R.id.button_pano).getVisibility());
		tracking.findViewById(R.id.button_refresh2).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) dialog.findViewById(R.id.radioGroup1)).check(R.id.radio_amap);
		assertEquals(2, AppSettings.getInstance(context()).getMapType());
		assertEquals("amap", MapFragment2.getMapName());
		assertTrue(tracking.isFinishing());

		// Changing the map reopens DeviceTracking. With type 2 its panorama layout is shown and
		// leads to PanoView.
		DeviceTracking reopened = next(tracking);
		assertEquals(View.VISIBLE, reopened.findViewById(R.id.layout_pano).getVisibility());
		reopened.findViewById(R.id.button_pano).performClick();
		PanoView pano = next(reopened);
		waitForText(pano, R.id.pano_place, "Farringdon, London");
		// The expected heading is east, taken from the resource string so the check does not
		// depend on language.
		waitForText(pano, R.id.pano_heading, "Direction: " + context().getString(R.string.direction_east));
	}
}
