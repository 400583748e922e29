/*
 * Drives RecordListAdapter in a bare activity. A tap on the first record downloads its file from
 * the test server into app storage and plays it, a later tap uses the cached file, and a tap while
 * the record plays stops it. Playback is watched through the adapter's private player field.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.ListView;

import com.fw.gps.AppTest;
import com.fw.gps.model.RecordItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The README's example of the voice-record list: two records that the stand-in serves, a tap that
 * downloads and plays the first, and a second tap that stops it.
 */
public class RecordListExample extends AppTest {

	@Test
	public void tapDownloadsOncePlaysAndStops() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<RecordItem> records = Arrays.asList(
				new RecordItem("1", "Sent at 08:10", "2\"", serviceUrl + "records/1.amr", true),
				new RecordItem("2", "Received at 08:12", "3\"", serviceUrl + "records/2.amr", false));
		ListView list = new ListView(activity);
		RecordListAdapter adapter = new RecordListAdapter(activity, records);
		list.setAdapter(adapter);
		activity.setContentView(list);

		// The test expects the adapter to save downloads under this path in the external files
		// directory.
		final File file = new File(activity.getExternalFilesDir("files"), "TestRecord/1.amr");
		// Robolectric's player can't decode AMR; it is told how long this file plays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Read by reflection, so renaming the adapter's player field breaks this test.
		Field field = RecordListAdapter.class.getDeclaredField("player");
		field.setAccessible(true);
		final MediaPlayer player = (MediaPlayer) field.get(adapter);

		// getView with no view to recycle builds a fresh row each time, so each tap goes through a
		// newly bound row.
		adapter.getView(0, null, list).findViewById(com.fw.gps.xzz.R.id.record_container).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return player.isPlaying();
			}
		});
		// The equal length shows that the whole file was downloaded.
		assertEquals(new File("stubs/data/records/1.amr").length(), file.length());
		// the file is cached now: the stand-in no longer has it
		assertTrue(new File("target/test-data/records/1.amr").delete());
		// stopped from outside, the record plays again on the next tap
		adapter.stopPlayback();
		adapter.getView(0, null, list).findViewById(com.fw.gps.xzz.R.id.record_container).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return player.isPlaying();
			}
		});

		// This third tap comes while the record plays, and stops it.
		adapter.getView(0, null, list).findViewById(com.fw.gps.xzz.R.id.record_container).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !player.isPlaying();
			}
		});
		// Stopping leaves the cached file in place.
		assertTrue(file.exists());
	}
}
