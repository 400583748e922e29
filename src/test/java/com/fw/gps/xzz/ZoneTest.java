/*
 * Tests the fence list DeviceZone and its editor DeviceZonePoint. Robolectric does not pass the
 * editor's result back by itself, so save() presses save, waits until the editor finishes and then
 * delivers RESULT_OK to the list, which reloads its rows. The tests add a fence after two
 * refusals, edit one, and delete one through the long-press menu. They also show that an account
 * with no fences opens the editor by itself, and that a web map type sends add to a page instead.
 */
package com.fw.gps.xzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.AppTest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.activity.DeviceZone;
import com.fw.gps.xzz.activity.DeviceZonePoint;
import com.fw.gps.xzz.activity.Home;
import com.fw.gps.xzz.activity.Web;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class ZoneTest extends AppTest {

	/**
	 * A passed-in null asks the adapter for a fresh row, so its text can be read whether or not
	 * the ListView has laid it out.
	 */
	static String row(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Saves the editor and hands its result back to the list, as Android does. */
	static void save(final DeviceZone zones, final DeviceZonePoint editor) throws Exception {
		// The editor finishes only after its save completes, so the result is delivered only then.
		// getNextStartedActivity also removes the intent that started the editor, so it cannot be
		// reused.
		editor.findViewById(R.id.save).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return editor.isFinishing();
			}
		});
		shadowOf(zones).receiveResult(shadowOf(zones).getNextStartedActivity(), Activity.RESULT_OK, null);
	}

	@Test
	public void addEditAndDelete() throws Exception {
		LoginTest.loginAccount();
		final DeviceZone zones = start(DeviceZone.class, null);
		final ListView list = (ListView) zones.findViewById(R.id.device_zone_list);
		MessageTest.waitForCount(list, 2);
		assertEquals("Depot", row(list, 0, R.id.name));

		zones.findViewById(R.id.add).performClick();
		// peek leaves the intent in place for save(), which takes it with getNextStartedActivity.
		final DeviceZonePoint editor = start(DeviceZonePoint.class, shadowOf(zones).peekNextStartedActivity());
		editor.findViewById(R.id.save).performClick();
		assertEquals(context().getString(R.string.fence_name_empty), ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.fence_name)).setText("School");
		((EditText) editor.findViewById(R.id.fence_radius)).setText("-5");
		editor.findViewById(R.id.save).performClick();
		assertEquals(context().getString(R.string.fence_radius_error), ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.fence_radius)).setText("250");
		// a new fence starts on the device's latest position
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The test waits until the centre is within 1e-6 of 51.5137 before saving. The
				// saved fence carries that latitude, as the row check below shows.
				com.fw.gps.map.CameraUpdate status = TrackingTest.map(editor, R.id.zone_map).getMapStatus();
				return status.getCenter() != null && Math.abs(status.getCenter().getLatitude() - 51.5137) < 1e-6;
			}
		});
		save(zones, editor);
		MessageTest.waitForCount(list, 3);
		assertEquals("School", row(list, 2, R.id.name));
		assertTrue(row(list, 2, R.id.lat).contains("51.5137"));
		assertTrue(row(list, 2, R.id.radius).contains("250"));

		// A tap on row 0 opens the editor filled from that fence: its name, and a radius of "300".
		list.performItemClick(list, 0, 0);
		Intent edit = shadowOf(zones).peekNextStartedActivity();
		assertEquals("Depot", edit.getStringExtra("name"));
		final DeviceZonePoint editor2 = start(DeviceZonePoint.class, edit);
		assertEquals("300", ((EditText) editor2.findViewById(R.id.fence_radius)).getText().toString());
		((EditText) editor2.findViewById(R.id.fence_name)).setText("Main depot");
		// The test waits for a centre before saving. The edited fence keeps its own latitude,
		// 51.5007, rather than moving to the device's 51.5137.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TrackingTest.map(editor2, R.id.zone_map).getMapStatus().getCenter() != null;
			}
		});
		save(zones, editor2);
		// The rows change in place while the count stays at 3, so the test polls the name instead
		// of the count.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return row(list, 0, R.id.name).equals("Main depot");
			}
		});
		assertTrue(row(list, 0, R.id.lat).contains("51.5007"));

		// The long-click listener is called directly. Menu item 1 and the positive button delete
		// the Depot row, which moves School from row 2 to row 1.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(context().getString(R.string.tips_delete_fence_succ));
		MessageTest.waitForCount(list, 2);
		assertEquals("School", row(list, 1, R.id.name));
	}

	@Test
	public void withoutFencesTheEditorOpensAndItsFenceIsListedOnReturn() throws Exception {
		// With no fences on this account the list starts the editor by itself, so the test waits
		// for that start instead of clicking add.
		LoginTest.waitForStart(LoginTest.login(0, "Watch 02", "123456", true), Home.class);
		final DeviceZone zones = start(DeviceZone.class, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(zones).peekNextStartedActivity() != null;
			}
		});
		final DeviceZonePoint editor = start(DeviceZonePoint.class, shadowOf(zones).peekNextStartedActivity());
		((EditText) editor.findViewById(R.id.fence_name)).setText("School");
		((EditText) editor.findViewById(R.id.fence_radius)).setText(" 420 ");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the map leaves its start at 0,0 for the device's latest position
				com.fw.gps.map.GeoPoint center = TrackingTest.map(editor, R.id.zone_map).getMapStatus().getCenter();
				return center != null && center.getLatitude() > 1;
			}
		});
		save(zones, editor);
		ListView list = (ListView) zones.findViewById(R.id.device_zone_list);
		MessageTest.waitForCount(list, 1);
		assertEquals("420", row(list, 0, R.id.radius));
	}

	@Test
	public void webMapsEditFencesOnAPage() throws Exception {
		LoginTest.loginAccount();
		// Map type 12 makes add open the Web screen with the fence page instead of the editor.
		AppSettings.getInstance(context()).setMapType(12);
		DeviceZone zones = start(DeviceZone.class, null);
		zones.findViewById(R.id.add).performClick();
		Intent intent = shadowOf(zones).getNextStartedActivity();
		assertEquals(Web.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getStringExtra("url").contains("fence-tdt.html"));
	}
}
