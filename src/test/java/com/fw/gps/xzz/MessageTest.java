/*
 * Tests DeviceMessage's warning list: the first page holds 30 rows, scrolling to the end loads 5
 * more, a long press deletes one after confirmation, and refresh reloads from the first page. A
 * device without warnings shows a toast instead. waitForCount polls the adapter count, because the
 * rows load after the calls that ask for them return.
 */
package com.fw.gps.xzz;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fw.gps.AppTest;
import com.fw.gps.xzz.activity.DeviceMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

public class MessageTest extends AppTest {

	static void waitForCount(final ListView list, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == count;
			}
		});
	}

	@Test
	public void pagesRefreshesAndDeletes() throws Exception {
		LoginTest.loginAccount();
		DeviceMessage messages = start(DeviceMessage.class, null);
		ListView list = (ListView) messages.findViewById(R.id.mymsg_list);
		waitForCount(list, 30);

		// scrolled to the last row: the second page follows
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// Calls the scroll listener directly with first visible 0, 30 visible and 30 in total,
		// then idle, which counts as reaching the last row.
		scroll.onScroll(list, 0, 30, 30);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForCount(list, 35);

		// A long press on row 0 and a confirmation drop the count from 35 to 34.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForCount(list, 34);

		messages.findViewById(R.id.refresh).performClick();
		// Refresh reloads only the first 30; scrolling again gives 34, since the deleted warning
		// is gone.
		waitForCount(list, 30);
		scroll.onScroll(list, 0, 30, 30);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForCount(list, 34);
	}

	@Test
	public void deviceWithoutWarningsSaysSo() throws Exception {
		LoginTest.loginAccount();
		com.fw.gps.util.AppSettings.getInstance(context()).setDeviceId(103);
		start(DeviceMessage.class, null);
		waitForToast(context().getString(R.string.tips_no_alarm));
	}
}
