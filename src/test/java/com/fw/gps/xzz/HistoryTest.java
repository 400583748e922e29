/*
 * Tests the history screens. DeviceHistory picks a time range through a date dialog followed by a
 * time dialog, and its query starts DeviceHistoryView, which draws the track, marks stops and
 * replays the route along a seek bar. pick drives the two dialogs in the order the button opens
 * them, query clicks and waits for the started activity, and mapLayout returns the view whose
 * children are the map's markers. The second test covers an end before the start and a range that
 * has no points.
 */
package com.fw.gps.xzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.fw.gps.AppTest;
import com.fw.gps.xzz.activity.DeviceHistory;
import com.fw.gps.xzz.activity.DeviceHistoryView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.Callable;

public class HistoryTest extends AppTest {

	/** Sets a picker button of DeviceHistory through its date and time dialogs. */
	static void pick(DeviceHistory history, int button, Calendar day, int hour) {
		history.findViewById(button).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the confirmed date dialog open the time dialog, so that getLatestDialog on
		// the next line returns the time dialog and not the date dialog; minutes are always set to
		// 0.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, 0);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static DeviceHistoryView query(DeviceHistory history) throws Exception {
		// Clicks query, polls until DeviceHistory has started another activity, and then returns
		// that activity through AppTest.next.
		history.findViewById(R.id.history_query).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(history).peekNextStartedActivity() != null;
			}
		});
		return next(history);
	}

	static ViewGroup mapLayout(DeviceHistoryView view) {
		// The view of the map_container fragment holds the markers and the info window as its
		// direct children.
		return (ViewGroup) view.getFragmentManager().findFragmentById(R.id.map_container).getView();
	}

	@Test
	public void rangeShowsRouteMarkersStopsAndPlays() throws Exception {
		LoginTest.loginAccount();
		DeviceHistory history = start(DeviceHistory.class, null);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// The start is set to yesterday at hour 0, so its button text ends with 00:00:00; the end
		// keeps its default.
		pick(history, R.id.history_start, yesterday, 0);
		assertTrue(text(history, R.id.history_start).endsWith("00:00:00"));
		final DeviceHistoryView view = query(history);
		waitForText(view, R.id.infowindow_title, "Truck 01");
		assertEquals(14, TrackingTest.map(view, R.id.mapview_baidu).getMapStatus().getZoom(), 0.01);

		// eight points, then the selection marker and the info window
		ViewGroup map = mapLayout(view);
		// The eight point markers, the selection marker and the info window add up to 10 children;
		// child 3 is a parking stop.
		assertEquals(10, map.getChildCount());
		ImageView stop = (ImageView) map.getChildAt(3);
		assertEquals(R.drawable.meaker_parking, shadowOf(stop.getDrawable()).getCreatedFromResId());
		stop.performClick();
		// Tapping the stop fills the snippet with the parking duration label followed by ":35
		// min".
		assertTrue(text(view, R.id.infowindow_snippet).contains(context().getString(R.string.msg_parking_duration) + ":35 min"));
		assertEquals(R.drawable.meaker_history, shadowOf(((ImageView) map.getChildAt(2)).getDrawable()).getCreatedFromResId());

		final SeekBar progress = (SeekBar) view.findViewById(R.id.seekbar_progress);
		// at the highest speed the steps between moving points take 20 ms, not half a second
		((SeekBar) view.findViewById(R.id.seekbar_speed)).setProgress(5);
		// Playback restarts from 0, so the time measured below counts from the first point.
		progress.setProgress(0);
		long started = System.currentTimeMillis();
		((CheckBox) view.findViewById(R.id.checkbox_play)).setChecked(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return progress.getProgress() >= 2;
			}
		});
		// Two steps in under 500 ms show that speed 5 uses the 20 ms step.
		assertTrue(System.currentTimeMillis() - started < 500);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return progress.getProgress() == progress.getMax();
			}
		});
		// Once progress reaches the maximum, the play box unchecks itself.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !((CheckBox) view.findViewById(R.id.checkbox_play)).isChecked();
			}
		});
	}

	@Test
	public void endBeforeStartIsRefusedAndAnEmptyRangeHasNoData() throws Exception {
		LoginTest.loginAccount();
		DeviceHistory history = start(DeviceHistory.class, null);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// With the end set to yesterday and the start left at its default, the query is refused
		// with the range toast.
		pick(history, R.id.history_end, yesterday, 0);
		history.findViewById(R.id.history_query).performClick();
		assertEquals(context().getString(R.string.history_range_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		Calendar before = Calendar.getInstance();
		before.add(Calendar.DAY_OF_MONTH, -3);
		// A start three days ago before an end of yesterday is accepted, but the server has no
		// points in that range, so the view toasts that there is no data and finishes.
		pick(history, R.id.history_start, before, 0);
		final DeviceHistoryView view = query(history);
		waitForToast(context().getString(R.string.toast_info_no_data));
		assertTrue(view.isFinishing());
	}
}
