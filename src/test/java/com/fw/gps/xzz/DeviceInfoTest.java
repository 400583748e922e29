/*
 * Checks that DeviceInfo shows device 102's details from the test server. It also checks that an
 * edit made through the edit button is saved, shown again by a fresh screen, and leaves the stored
 * icon type at 2.
 */
package com.fw.gps.xzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.fw.gps.AppTest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.activity.DeviceInfo;

import org.junit.Test;

public class DeviceInfoTest extends AppTest {

	@Test
	public void detailsShowAndAnEditIsKeptWithTheIcon() throws Exception {
		// Uses LoginTest's account login before choosing device 102 as the current device.
		LoginTest.loginAccount();
		AppSettings.getInstance(context()).setDeviceId(102);
		DeviceInfo info = start(DeviceInfo.class, null);
		waitForText(info, R.id.imeiField, "Watch 02");
		assertEquals("860000000000102", text(info, R.id.snField));
		assertEquals("HW156", text(info, R.id.protocolField));
		// View iconBox5 stands for icon 2, the watch's icon.
		assertTrue(((CheckBox) info.findViewById(R.id.iconBox5)).isChecked());

		// The first tap switches to the editable fields and the second sends the change, which the
		// success toast confirms.
		info.findViewById(R.id.editBtn).performClick();
		((EditText) info.findViewById(R.id.imeiField1)).setText("Watch Two");
		((EditText) info.findViewById(R.id.contactField1)).setText("Ann");
		info.findViewById(R.id.editBtn).performClick();
		waitForToast(context().getString(R.string.message_success_edit_device));
		assertEquals("Watch Two", text(info, R.id.imeiField));

		// A second screen reads the details again, so these checks show that the edit reached the
		// server, not just the first screen.
		DeviceInfo again = start(DeviceInfo.class, null);
		waitForText(again, R.id.imeiField, "Watch Two");
		assertEquals("Ann", text(again, R.id.contactField));
		assertTrue(((CheckBox) again.findViewById(R.id.iconBox5)).isChecked());
		assertEquals(2, AppSettings.getInstance(context()).getDeviceIconType());
	}
}
