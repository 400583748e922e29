/*
 * Tests Monitoring, which shows every device of the account on a map held by the map_container
 * fragment. framed polls until the fragment's view holds exactly the given number of markers, each
 * placed by its left and top margins inside the map's width and height, and then returns that
 * view. The tests tap markers and read the shared info window, or change the server's replies to
 * check refreshing and centring.
 */
package com.fw.gps.xzz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fw.gps.AppTest;
import com.fw.gps.xzz.activity.Monitoring;

import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.Callable;

public class MonitoringTest extends AppTest {

	/** Waits until the map holds the markers, each inside the map's view, and returns the map. */
	static ViewGroup framed(final Monitoring monitoring, final int markers) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewGroup map = (ViewGroup) monitoring.getFragmentManager().findFragmentById(R.id.map_container).getView();
				boolean inside = map != null && map.getChildCount() == markers;
				for (int i = 0; inside && i < markers; i++) {
					FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) map.getChildAt(i).getLayoutParams();
					// A negative margin, or one at or past the map's size, puts a marker off the
					// map; the loop stops at the first such marker.
					inside = p.leftMargin >= 0 && p.leftMargin < map.getWidth() && p.topMargin >= 0 && p.topMargin < map.getHeight();
				}
				return inside;
			}
		});
		return (ViewGroup) monitoring.getFragmentManager().findFragmentById(R.id.map_container).getView();
	}

	@Test
	public void everyDeviceIsOnTheMapAndATapOpensItsInfo() throws Exception {
		LoginTest.loginAccount();
		final Monitoring monitoring = start(Monitoring.class, null);
		ViewGroup map = framed(monitoring, 3);
		String[] names = new String[3];
		for (int i = 0; i < 3; i++) {
			map.getChildAt(i).performClick();
			names[i] = text(monitoring, R.id.infowindow_title);
		}
		// Sorted, so the check does not depend on the order of the markers.
		java.util.Arrays.sort(names);
		assertEquals("[Car 03, Truck 01, Watch 02]", java.util.Arrays.toString(names));
		assertEquals(true, text(monitoring, R.id.infowindow_snippet).length() > 0);
	}

	/** Taps each marker until Car 03's, and returns the text of its info window. */
	static String carInfo(Monitoring monitoring, ViewGroup map) {
		// Returns null if none of the three markers is titled Car 03.
		for (int i = 0; i < 3; i++) {
			map.getChildAt(i).performClick();
			if (text(monitoring, R.id.infowindow_title).equals("Car 03")) {
				return text(monitoring, R.id.infowindow_snippet);
			}
		}
		return null;
	}

	@Test
	public void aTapAfterARefreshShowsTheNewPosition() throws Exception {
		LoginTest.loginAccount();
		final Monitoring monitoring = start(Monitoring.class, null);
		final ViewGroup map = framed(monitoring, 3);
		final String before = carInfo(monitoring, map);
		// Car 03 reports again, 5 minutes ago instead of 2000
		startServer("{\"ago\":2000,", "{\"ago\":5,");
		pointAtServer();
		try {
			// Moves the main looper's clock on 10 seconds so the periodic refresh runs, then polls
			// until Car 03's info text changes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !before.equals(carInfo(monitoring, map));
				}
			});
		} finally {
			startServer();
		}
	}

	@Test
	public void devicesWithoutAPositionLeaveTheLocatedOneCentred() throws Exception {
		// Renames the positions key in two devices' entries, so only one device has a position;
		// the map shows one marker and zooms to 16 around it.
		startServer("\"89860000000000000102\",\"hireExpireTime\":\"2027-12-31\",\"positions\"", "\"89860000000000000102\",\"hireExpireTime\":\"2027-12-31\",\"none\"",
				"\"89860000000000000103\",\"hireExpireTime\":\"2027-12-31\",\"positions\"", "\"89860000000000000103\",\"hireExpireTime\":\"2027-12-31\",\"none\"");
		pointAtServer();
		try {
			LoginTest.loginAccount();
			Monitoring monitoring = start(Monitoring.class, null);
			framed(monitoring, 1);
			assertEquals(16, TrackingTest.map(monitoring, R.id.monitoring_map).getMapStatus().getZoom(), 0.01);
		} finally {
			startServer();
		}
	}
}
