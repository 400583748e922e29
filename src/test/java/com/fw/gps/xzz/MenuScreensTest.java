/*
 * Tests for screens reached from the menu: the Alert service's notifications and the channel that
 * AlarmSet chooses for them, the CommandNew form, and HealthCenter. waitForNotification polls the
 * notification manager's shadow until a given id is posted. The command tests find a field by its
 * place in the command_form layout: the form's second child, then the row by index, then that
 * row's first child as the EditText, so a change to that layout breaks them.
 */
package com.fw.gps.xzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.AppTest;
import com.fw.gps.util.AppSettings;
import com.fw.gps.xzz.activity.AlarmSet;
import com.fw.gps.xzz.activity.CommandNew;
import com.fw.gps.xzz.activity.HealthCenter;
import com.fw.gps.xzz.service.Alert;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class MenuScreensTest extends AppTest {

	static Notification waitForNotification(final int id) throws Exception {
		final NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls until a notification with this id is posted, so the return below is not
				// null.
				return shadowOf(manager).getNotification(id) != null;
			}
		});
		return shadowOf(manager).getNotification(id);
	}

	@Test
	public void alertNotifiesOnTheChannelThatAlarmSetChooses() throws Exception {
		LoginTest.loginAccount();
		// Creates the service and sends it a start command with flags 0 and start id 1.
		ServiceController<Alert> alert = Robolectric.buildService(Alert.class).create().startCommand(0, 1);
		// the foreground notification needs a small icon, or posting it is refused
		assertTrue(shadowOf(alert.get()).getLastForegroundNotification().getSmallIcon() != null);
		// The first alarm, SOS for Watch 02, is posted as id 100001 on the channel with sound and
		// vibration.
		Notification first = waitForNotification(100001);
		assertEquals("Notification_Sound_Vibration", first.getChannelId());
		assertEquals("Watch 02SOS alarm", first.extras.getString(Notification.EXTRA_TITLE));

		AlarmSet settings = start(AlarmSet.class, null);
		((CompoundButton) settings.findViewById(R.id.switch_sound)).setChecked(false);
		// After sound is switched off in AlarmSet, a broadcast of the package's MService action
		// triggers another poll; notification 100002 then uses the vibration-only channel, and the
		// vibration switch is still on.
		context().sendBroadcast(new Intent(context().getPackageName() + ".MService"));
		assertEquals("Notification_Vibration", waitForNotification(100002).getChannelId());
		assertTrue(((CompoundButton) start(AlarmSet.class, null).findViewById(R.id.switch_vibration)).isChecked());

		// after logout it polls no more
		AppSettings.getInstance(context()).setLoggedIn(false);
		context().sendBroadcast(new Intent(context().getPackageName() + ".MService"));
		// Waits and then drains the looper, so that a poll, had one run, would have posted 100003
		// by now.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(null, shadowOf(manager).getNotification(100003));
		alert.destroy();
	}

	@Test
	public void commandFormIsCheckedAndSent() throws Exception {
		LoginTest.loginAccount();
		CommandNew command = start(CommandNew.class, null);
		ListView list = (ListView) command.findViewById(R.id.command_list);
		// There are five commands; row 0 is SOS numbers with the sos icon.
		assertEquals(5, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("SOS numbers", ((TextView) row.findViewById(R.id.command_name)).getText().toString());
		assertEquals(R.drawable.sos_icon, shadowOf(((android.widget.ImageView) row.findViewById(R.id.command_icon))
				.getDrawable()).getCreatedFromResId());

		list.performItemClick(row, 0, 0);
		// Sending while the first field is empty toasts that field's label.
		command.findViewById(R.id.send).performClick();
		assertEquals("Please check: SOS number 1", ShadowToast.getTextOfLatestToast());
		EditText first = (EditText) ((ViewGroup) ((ViewGroup) ((LinearLayout) command.findViewById(R.id.command_form))
				.getChildAt(1)).getChildAt(0)).getChildAt(0);
		first.setText("12345");
		command.findViewById(R.id.send).performClick();
		waitForToast(context().getString(R.string.command_sent));
		// serverLog is read while holding its monitor; the logged params begin with 12345 followed
		// by a comma.
		synchronized (serverLog) {
			assertTrue(serverLog.toString(), serverLog.contains("command device=101 type=SOS params=12345,"));
		}

		// a number outside the form's range is refused
		list.performItemClick(null, 1, 1);
		EditText seconds = (EditText) ((ViewGroup) ((ViewGroup) ((LinearLayout) command.findViewById(R.id.command_form))
				.getChildAt(1)).getChildAt(0)).getChildAt(0);
		seconds.setText("5");
		command.findViewById(R.id.send).performClick();
		assertEquals("Please check: Seconds", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPasswordFieldHidesWhatIsTyped() throws Exception {
		// the second SOS number becomes a field of input type 3, a password
		startServer("SOS number 2-90-1-1-", "SOS number 2-90-1-3-");
		pointAtServer();
		try {
			LoginTest.loginAccount();
			CommandNew command = start(CommandNew.class, null);
			((ListView) command.findViewById(R.id.command_list)).performItemClick(null, 0, 0);
			EditText second = (EditText) ((ViewGroup) ((ViewGroup) ((LinearLayout) command.findViewById(R.id.command_form))
					.getChildAt(1)).getChildAt(1)).getChildAt(0);
			assertEquals("SOS number 2", second.getHint().toString());
			assertTrue(second.getTransformationMethod() instanceof PasswordTransformationMethod);
		} finally {
			// Restores the plain server replies even if an assertion fails.
			startServer();
		}
	}

	@Test
	public void healthReadingsShow() throws Exception {
		LoginTest.loginAccount();
		// Device 102 has three readings, the first a heart rate of 72; device 101 has none, so
		// after a refresh one row shows the health_none text.
		AppSettings.getInstance(context()).setDeviceId(102);
		final HealthCenter health = start(HealthCenter.class, null);
		final LinearLayout rows = (LinearLayout) health.findViewById(R.id.health_rows);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() == 3;
			}
		});
		assertTrue(((TextView) rows.getChildAt(0)).getText().toString().startsWith("Heart rate: 72 bpm"));

		AppSettings.getInstance(context()).setDeviceId(101);
		health.findViewById(R.id.refresh).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() == 1 && ((TextView) rows.getChildAt(0)).getText().toString()
						.equals(context().getString(R.string.health_none));
			}
		});
	}
}
