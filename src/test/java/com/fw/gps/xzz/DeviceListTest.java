/*
 * Robolectric tests for the logged-in Main screen and its DeviceList tab. Each test first logs in
 * through LoginTest.loginAccount and then starts activities with AppTest.start. contentOf reads
 * which activity class a tab's spec launches, so the tab wiring is checked without opening the
 * tabs. Selecting a device is checked by its effect on Main's current tab and on the values stored
 * in AppSettings.
 */
package com.fw.gps.xzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ListView;

import com.fw.gps.AppTest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.activity.DeviceList;
import com.fw.gps.xzz.activity.DeviceMessage;
import com.fw.gps.xzz.activity.Main;
import com.fw.gps.xzz.activity.Monitoring;
import com.fw.gps.xzz.activity.Web;

import org.junit.Test;
import org.robolectric.shadows.ShadowTabHost;

import java.util.concurrent.Callable;

public class DeviceListTest extends AppTest {

	static String contentOf(Main main, String tag) {
		// Reads the spec from the shadow TabHost by its tag and returns the class name of the
		// component in the intent behind the tab's content.
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		return shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent().getComponent().getClassName();
	}

	@Test
	public void mainHasFourTabsAndSelectingADeviceShowsHome() throws Exception {
		LoginTest.loginAccount();
		Main main = start(Main.class, null);
		assertEquals(DeviceList.class.getName(), contentOf(main, "tab_list"));
		assertEquals(Monitoring.class.getName(), contentOf(main, "tab_monitoring"));
		assertEquals(DeviceMessage.class.getName(), contentOf(main, "tab_message"));
		// keys other than back keep their default handling
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Moves Main off its first tab, so the later assertion that a device click brings it back
		// to tab 0 shows a real change.
		main.getTabHost().setCurrentTab(1);

		DeviceList list = start(DeviceList.class, null);
		ListView view = (ListView) list.findViewById(R.id.deviceList);
		// Position 1 is the second device in the list; the id and model asserted below are that
		// device's values as stored after the click.
		view.performItemClick(view, 1, 1);
		// Drains the main looper so that work posted by the click finishes before Main's tab and
		// the settings are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertEquals(102, AppSettings.getInstance(context()).getDeviceId());
		assertEquals(156, AppSettings.getInstance(context()).getDeviceModel());
	}

	@Test
	public void monitoringTabIsAWebPageForTheWebMaps() throws Exception {
		LoginTest.loginAccount();
		AppSettings.getInstance(context()).setMapType(12);
		Main main = start(Main.class, null);
		assertEquals(Web.class.getName(), contentOf(main, "tab_monitoring"));
	}

	@Test
	public void filtersAndRefresh() throws Exception {
		LoginTest.loginAccount();
		DeviceList list = start(DeviceList.class, null);
		final ListView view = (ListView) list.findViewById(R.id.deviceList);
		// All three devices show at first; the online button filters to 2, the offline button to
		// 1, and the all button restores 3.
		assertEquals(3, view.getAdapter().getCount());
		list.findViewById(R.id.onlineBtn).performClick();
		assertEquals(2, view.getAdapter().getCount());
		list.findViewById(R.id.offlineBtn).performClick();
		assertEquals(1, view.getAdapter().getCount());
		list.findViewById(R.id.allBtn).performClick();
		assertEquals(3, view.getAdapter().getCount());

		// prepareRequest runs before the refresh click, and waitFor then polls until the device
		// array is loaded and the list again holds all three rows.
		com.fw.gps.util.Application.getInstance().prepareRequest();
		list.findViewById(R.id.refreshBtn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return com.fw.gps.util.Application.getDeviceArray() != null && view.getAdapter().getCount() == 3;
			}
		});
	}
}
