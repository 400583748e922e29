/*
 * Tests Login and the helpers other tests use to reach a logged-in state. login starts a fresh
 * Login, picks tab 0 for a device name or tab 1 for an account name, fills in name and password,
 * sets the agreement box and clicks login. waitForStart then polls until Login has started an
 * activity and checks its class. An account login opens Main and a device login opens Home, and
 * AppSettings shows which one was made.
 */
package com.fw.gps.xzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.AppTest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.util.Application;
import com.fw.gps.xzz.activity.BindPhoneAct;
import com.fw.gps.xzz.activity.Home;
import com.fw.gps.xzz.activity.Login;
import com.fw.gps.xzz.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class LoginTest extends AppTest {

	static Login login(int tab, String name, String password, boolean agree) {
		// Returns right after the click, while a server request may still be running, so callers
		// wait with waitForStart or waitForToast.
		Login login = start(Login.class, null);
		login.getTabHost().setCurrentTab(tab);
		((EditText) login.findViewById(R.id.loginName)).setText(name);
		((EditText) login.findViewById(R.id.loginPass)).setText(password);
		((CheckBox) login.findViewById(R.id.agreements_check)).setChecked(agree);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	static void waitForStart(final Login login, final Class<?> type) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Peeking leaves the intent in the queue, so the assertion below can take it with
				// getNextStartedActivity.
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		assertEquals(type.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/** Logs in with the demo account and returns once Main would open. */
	public static void loginAccount() throws Exception {
		// Tab 1 is the account tab; the agreement box is checked because without it a dialog stops
		// the login.
		waitForStart(login(1, "demo", "123456", true), Main.class);
	}

	@Test
	public void accountLoginLoadsDevicesAndOpensMain() throws Exception {
		loginAccount();
		assertEquals(3, Application.getDeviceArray().length());
		assertEquals(101, AppSettings.getInstance(context()).getDeviceId());
		assertEquals("Truck 01", AppSettings.getInstance(context()).getDeviceName());
		// An account login stores login tab type 0 and a device login stores 1, so the stored type
		// is not the tab index.
		assertEquals(0, AppSettings.getInstance(context()).getLoginTabType());
	}

	@Test
	public void deviceLoginOpensHome() throws Exception {
		waitForStart(login(0, "Watch 02", "123456", true), Home.class);
		assertEquals(102, AppSettings.getInstance(context()).getDeviceId());
		assertEquals(156, AppSettings.getInstance(context()).getDeviceModel());
		assertEquals(1, AppSettings.getInstance(context()).getLoginTabType());
	}

	@Test
	public void missingInputsAreNamed() throws Exception {
		// An empty name asks for a user name on tab 1 and a plate number on tab 0; the password is
		// checked only after a name is given.
		login(1, "", "123456", true);
		assertEquals(context().getString(R.string.toast_login_userName), ShadowToast.getTextOfLatestToast());
		login(0, "", "123456", true);
		assertEquals(context().getString(R.string.toast_login_plateNumber), ShadowToast.getTextOfLatestToast());
		login(1, "demo", "", true);
		assertEquals(context().getString(R.string.toast_login_password), ShadowToast.getTextOfLatestToast());
		// With every field filled but the agreement unchecked, a dialog shows and no activity
		// starts.
		Login login = login(1, "demo", "123456", false);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// dialogs are light, so their text is dark
		int color = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getCurrentTextColor();
		// A sum of the three channels below 384, about half of the 765 maximum, counts as dark
		// text.
		assertTrue(Color.red(color) + Color.green(color) + Color.blue(color) < 384);
		assertTrue(shadowOf(login).getNextStartedActivity() == null);
	}

	@Test
	public void refusedConnectionToastsAndTheScreenStaysUsable() throws Exception {
		// serviceUrl in the settings preferences points at port 1 on the local host, where the
		// connection is refused, so a failure toast shows and nothing starts; after pointAtServer
		// the same screen's button logs in.
		context().getSharedPreferences("settings", 0).edit().putString("serviceUrl", "http://127.0.0.1:1/").commit();
		Login login = login(1, "demo", "123456", true);
		waitForToast(context().getString(R.string.request_failed));
		assertTrue(shadowOf(login).getNextStartedActivity() == null);
		pointAtServer();
		login.findViewById(R.id.login_btn).performClick();
		waitForStart(login, Main.class);
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		// A wrong password gives a different toast on each tab.
		login(1, "demo", "wrong", true);
		waitForToast(context().getString(R.string.toast_login_fail));
		login(0, "Truck 01", "wrong", true);
		waitForToast(context().getString(R.string.bangdingzhanghao_msg));
	}

	@Test
	public void rememberRefillsTheFieldsAndTheMapChoiceIsStored() throws Exception {
		Login first = start(Login.class, null);
		((android.widget.Spinner) first.findViewById(R.id.languageSpinner)).setSelection(1);
		((CheckBox) first.findViewById(R.id.loginRemember)).setChecked(true);
		first.getTabHost().setCurrentTab(1);
		((EditText) first.findViewById(R.id.loginName)).setText("demo");
		((EditText) first.findViewById(R.id.loginPass)).setText("123456");
		((CheckBox) first.findViewById(R.id.agreements_check)).setChecked(true);
		first.findViewById(R.id.login_btn).performClick();
		waitForStart(first, Main.class);
		// The language item and the remember box were set before the login, and map type 2 is
		// stored after it; a new Login then refills the name, the password, the agreement and the
		// language.
		assertEquals(2, AppSettings.getInstance(context()).getMapType());

		Login again = start(Login.class, null);
		assertEquals("demo", text(again, R.id.loginName));
		assertEquals("123456", text(again, R.id.loginPass));
		assertTrue(((CheckBox) again.findViewById(R.id.agreements_check)).isChecked());
		assertEquals(1, ((android.widget.Spinner) again.findViewById(R.id.languageSpinner)).getSelectedItemPosition());
	}

	@Test
	public void newerServerVersionOffersTheUpdate() throws Exception {
		// The server is restarted to report version 2.0 where it reported 1.0; startServer with no
		// arguments at the end restores the plain replies for later tests.
		startServer("\"version\":\"1.0\"", "\"version\":\"2.0\"");
		pointAtServer();
		login(1, "demo", "123456", true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && context().getString(R.string.updateversion)
						.equals(shadowOf(dialog).getMessage().toString());
			}
		});
		startServer();
	}

	@Test
	public void unboundPhoneIsBoundThenLoginGoesAhead() throws Exception {
		// This user has no bound phone: login asks to bind one, and confirming opens BindPhoneAct
		// with ID 2.
		Login login = login(1, "newuser", "123456", true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && context().getString(R.string.dialog_message_bangdingshouji)
						.equals(String.valueOf(shadowOf(dialog).getMessage()));
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BindPhoneAct bind = next(login);
		assertEquals(2, bind.getIntent().getIntExtra("ID", 0));
		// Binding with an empty phone field toasts and stays open; with a number entered the
		// screen finishes.
		bind.findViewById(R.id.bind).performClick();
		assertEquals(context().getString(R.string.bind_phone_empty), ShadowToast.getTextOfLatestToast());
		((EditText) bind.findViewById(R.id.phone)).setText("13911112222");
		bind.findViewById(R.id.bind).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bind.isFinishing();
			}
		});
		// Clears the recorded dialogs so that the earlier bind dialog cannot count as the latest
		// one; the second login must reach Main without asking again.
		ShadowAlertDialog.reset();
		waitForStart(login(1, "newuser", "123456", true), Main.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog == null || !dialog.isShowing());
	}
}
