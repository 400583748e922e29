package com.fw.gps.xzz;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.fw.gps.AppTest;
import com.fw.gps.xzz.activity.Monitoring;

import org.junit.Test;

import java.util.concurrent.Callable;

public class MonitoringTest extends AppTest {

	@Test
	public void everyDeviceIsOnTheMapAndATapOpensItsInfo() throws Exception {
		LoginTest.loginAccount();
		final Monitoring monitoring = start(Monitoring.class, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewGroup map = (ViewGroup) monitoring.getFragmentManager().findFragmentById(R.id.map_container).getView();
				return map != null && map.getChildCount() == 3;
			}
		});
		ViewGroup map = (ViewGroup) monitoring.getFragmentManager().findFragmentById(R.id.map_container).getView();
		String[] names = new String[3];
		for (int i = 0; i < 3; i++) {
			map.getChildAt(i).performClick();
			names[i] = text(monitoring, R.id.infowindow_title);
		}
		java.util.Arrays.sort(names);
		assertEquals("[Car 03, Truck 01, Watch 02]", java.util.Arrays.toString(names));
		assertEquals(true, text(monitoring, R.id.infowindow_snippet).length() > 0);
	}
}
