/*
 * Tests for Home, the menu screen that a device login opens. Home shows a status line, a warning
 * and a news item that arrive after it starts, a ViewFlipper of menu pages and a row of shortcuts.
 * menuButtons flattens the pages into one ordered list by walking each page depth-first with
 * collect, so a test can name a menu entry by its index. Each click is checked through the next
 * activity Home started, which getNextStartedActivity takes off the shadow's queue in order.
 */
package com.fw.gps.xzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.ViewFlipper;

import com.fw.gps.AppTest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.activity.AlarmSet;
import com.fw.gps.xzz.activity.CommandNew;
import com.fw.gps.xzz.activity.DeviceHistory;
import com.fw.gps.xzz.activity.DeviceInfo;
import com.fw.gps.xzz.activity.DeviceMessage;
import com.fw.gps.xzz.activity.DeviceTracking;
import com.fw.gps.xzz.activity.DeviceZone;
import com.fw.gps.xzz.activity.HealthCenter;
import com.fw.gps.xzz.activity.Home;
import com.fw.gps.xzz.activity.Login;
import com.fw.gps.xzz.activity.Password;
import com.fw.gps.xzz.activity.Web;
import com.fw.gps.xzz.service.Alert;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class HomeTest extends AppTest {

	/** The menu's buttons, page by page, in order. */
	static List<Button> menuButtons(Home home) {
		List<Button> buttons = new ArrayList<Button>();
		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.viewFlipper);
		for (int p = 0; p < flipper.getChildCount(); p++) {
			collect((ViewGroup) flipper.getChildAt(p), buttons);
		}
		return buttons;
	}

	static void collect(ViewGroup group, List<Button> buttons) {
		// Depth-first: a Button is added and not searched any further, and any other ViewGroup is
		// walked in child order, so the list follows layout order.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button) {
				buttons.add((Button) child);
			} else if (child instanceof ViewGroup) {
				collect((ViewGroup) child, buttons);
			}
		}
	}

	static Home loggedInHome() throws Exception {
		// Logs in with the account, whose login opens Main, and then starts Home directly.
		LoginTest.loginAccount();
		return start(Home.class, null);
	}

	@Test
	public void statusLineWarningAndNewsShow() throws Exception {
		final Home home = loggedInHome();
		// The status line is the device name, a space, and the running status string.
		waitForText(home, R.id.statusText, "Truck 01 " + context().getString(R.string.rtls_running));
		waitForText(home, R.id.warnText, "Geofence exit");
		assertEquals(View.VISIBLE, home.findViewById(R.id.warnLayout).getVisibility());
		waitForText(home, R.id.newsText, "Winter service check");
		home.findViewById(R.id.newsLayout).performClick();
		// The news item opens Web with a url ending in news.html, and the warning opens
		// DeviceMessage.
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").endsWith("news.html"));
		home.findViewById(R.id.warnLayout).performClick();
		assertEquals(DeviceMessage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void everyEntryOpensItsScreen() throws Exception {
		final Home home = loggedInHome();
		// Waits for the news text so that loading has finished before any menu entry is clicked.
		waitForText(home, R.id.newsText, "Winter");
		// Index 4 starts an ACTION_VIEW intent and not an app class. The array covers the first
		// eight of the nine buttons, and the ninth is logout, which has its own test.
		Class<?>[] screens = { AlarmSet.class, CommandNew.class, DeviceInfo.class, Password.class, null,
				DeviceMessage.class, Web.class, Web.class };
		List<Button> buttons = menuButtons(home);
		assertEquals(9, buttons.size());
		for (int i = 0; i < screens.length; i++) {
			buttons.get(i).performClick();
			Intent intent = shadowOf(home).getNextStartedActivity();
			if (screens[i] == null) {
				assertEquals(Intent.ACTION_VIEW, intent.getAction());
			} else {
				assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			}
		}
		Class<?>[] shortcuts = { DeviceTracking.class, DeviceHistory.class, DeviceZone.class };
		ViewGroup row = (ViewGroup) home.findViewById(R.id.shortcutRow);
		for (int i = 0; i < shortcuts.length; i++) {
			((ViewGroup) row.getChildAt(i)).getChildAt(0).performClick();
			assertEquals(shortcuts[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void onlineServiceOpensTheServicePage() throws Exception {
		Home home = loggedInHome();
		waitForText(home, R.id.newsText, "Winter");
		// Button 6 is the first of the two Web entries, the online service page, with its url and
		// title passed as extras.
		menuButtons(home).get(6).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertTrue(intent.getStringExtra("url").endsWith("service.html"));
		assertEquals(context().getString(R.string.rtls_online_service_title), intent.getStringExtra("title"));
	}

	@Test
	public void logoutReturnsToLoginAndStopsAlert() throws Exception {
		Home home = loggedInHome();
		// Starting Home also started the Alert service, which logout must stop.
		assertEquals(Alert.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
		menuButtons(home).get(8).performClick();
		// Confirming the logout dialog finishes Home, starts Login, stops Alert and clears the
		// logged-in flag.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return home.isFinishing();
			}
		});
		assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Alert.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
		assertFalse(AppSettings.getInstance(context()).isLoggedIn());
	}

	@Test
	public void backAsksBeforeExit() throws Exception {
		Home home = loggedInHome();
		// Back shows a confirmation dialog instead of finishing, while other keys return false and
		// keep their default handling.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(context().getString(R.string.rtls_exit_tip2), shadowOf(dialog).getMessage().toString());
		assertFalse(home.isFinishing());
		assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void healthEntryMovesTheMenuOntoASecondPage() throws Exception {
		// Device login as Watch 02 opens Home; for this device the menu has ten buttons on two
		// pages, the second page's table holds one row, and button 3 opens HealthCenter.
		LoginTest.waitForStart(LoginTest.login(0, "Watch 02", "123456", true), Home.class);
		Home home = start(Home.class, null);
		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.viewFlipper);
		assertEquals(2, flipper.getChildCount());
		assertEquals(1, ((TableLayout) home.findViewById(R.id.tableLayout2)).getChildCount());
		List<Button> buttons = menuButtons(home);
		assertEquals(10, buttons.size());
		buttons.get(3).performClick();
		assertEquals(HealthCenter.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// A fling from x 300 to x 100 with a velocity of -500 moves the flipper to page 1.
		home.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0),
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0), -500, 0);
		assertEquals(1, flipper.getDisplayedChild());
	}
}
