/*
 * Tests the screen for changing the account password. fill types the old, new and repeated
 * password and presses save. The test walks through three refusals (empty new password, mismatched
 * repeat, wrong old password) and then a real change. It then checks the stored password and logs
 * in with both passwords: the old one must now fail and the new one must reach Main.
 */
package com.fw.gps.xzz;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.fw.gps.AppTest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.activity.Main;
import com.fw.gps.xzz.activity.Password;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AppTest {

	/**
	 * Each call is one complete save attempt, so the caller reads whichever toast that attempt
	 * produces.
	 */
	static void fill(Password screen, String old, String fresh, String repeat) {
		((EditText) screen.findViewById(R.id.password_old)).setText(old);
		((EditText) screen.findViewById(R.id.password_new)).setText(fresh);
		((EditText) screen.findViewById(R.id.password_repeat)).setText(repeat);
		screen.findViewById(R.id.save).performClick();
	}

	@Test
	public void newPasswordLogsInAndTheOldOneNoLonger() throws Exception {
		// Remembering is switched on before login because the check after the change reads the
		// saved password.
		AppSettings.getInstance(context()).setRemember(true);
		LoginTest.loginAccount();
		Password screen = start(Password.class, null);
		fill(screen, "123456", "", "");
		// The first two refusals are asserted at once with no wait, so they come from checks on
		// the screen itself. The wrong old password and the successful change are waited for
		// instead.
		assertEquals("Please fill in: New password", ShadowToast.getTextOfLatestToast());
		fill(screen, "123456", "654321", "654320");
		assertEquals(context().getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());
		fill(screen, "000000", "654321", "654321");
		waitForToast(context().getString(R.string.password_wrong));
		fill(screen, "123456", "654321", "654321");
		waitForToast(context().getString(R.string.password_changed));
		assertEquals("654321", AppSettings.getInstance(context()).getSavedPassword());

		// The old password "123456" must be refused once the change has gone through.
		LoginTest.login(1, "demo", "123456", true);
		waitForToast(context().getString(R.string.toast_login_fail));
		LoginTest.waitForStart(LoginTest.login(1, "demo", "654321", true), Main.class);
	}
}
