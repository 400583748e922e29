/*
 * Base class for tests that drive the app under Robolectric against a local Python tracking
 * server. The first test of each class starts the server process from a fresh copy of the data
 * files and reads the server's address from its first output line. That address is stored as
 * serviceUrl in the app's settings before every test. Helpers run the main looper until a
 * condition holds, start activities through ActivityControllers that are torn down after each
 * test, and follow the intents that one activity starts.
 */
package com.fw.gps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against the tracking-server stand-in, which each test class starts
 * on a free port with a fresh copy of the shipped data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * There is one process for the whole JVM, and startServer replaces it. Tests of one class
	 * therefore share the server and any data they changed on it.
	 */
	private static Process server;
	private static String serverClass;
	protected static String serviceUrl;
	/**
	 * Filled by a background thread, so code that reads it should hold its lock, as the writer
	 * does.
	 */
	protected static final List<String> serverLog = new ArrayList<String>();
	private static final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	/** Starts the stand-in with the data file, edited by the replacement pairs. */
	protected static void startServer(String... replacements) throws Exception {
		if (server != null) {
			server.destroy();
		}
		String data = new String(Files.readAllBytes(new File("stubs/data/tracking.json").toPath()), "UTF-8");
		// Arguments come in pairs, search text then replacement, applied in order to the whole
		// file; each pair replaces every occurrence.
		for (int i = 0; i < replacements.length; i += 2) {
			data = data.replace(replacements[i], replacements[i + 1]);
		}
		File copy = new File("target/test-data/tracking.json");
		copy.getParentFile().mkdirs();
		Files.write(copy.toPath(), data.getBytes("UTF-8"));
		new File("target/test-data/records").mkdirs();
		for (String name : new String[] { "1.amr", "2.amr" }) {
			Files.copy(new File("stubs/data/records/" + name).toPath(), new File("target/test-data/records/" + name).toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		// Error output is merged into standard output, so one reader thread drains both.
		server = new ProcessBuilder("python3", "stubs/tracking_server.py", copy.getPath(), "0").redirectErrorStream(true).start();
		final Process started = server;
		// The hook stops the last process when the JVM exits, since no later class replaces it.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				started.destroy();
			}
		}));
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		String first = out.readLine();
		serviceUrl = "http://" + first.substring(first.indexOf("127.0.0.1")) + "/";
		serverLog.clear();
		// Keeps reading so the process never stalls on a full output pipe, and collects each line
		// for the tests.
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String line;
					while ((line = out.readLine()) != null) {
						synchronized (serverLog) {
							serverLog.add(line);
						}
					}
				} catch (Exception e) {
					// the stand-in stopped
				}
			}
		});
		// Made a daemon so that a reader blocked on a live server doesn't keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	@Before
	public void pointAtServer() throws Exception {
		// Comparing class names restarts the server when a new test class begins, so each class
		// starts from the unedited data.
		if (server == null || !getClass().getName().equals(serverClass)) {
			startServer();
			serverClass = getClass().getName();
		}
		// commit() writes synchronously, so the app already sees the new address on its first
		// request.
		context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("serviceUrl", serviceUrl).commit();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while replies arrive from the stand-in. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 10 seconds. Each pass runs everything queued on the main looper and then
		// sleeps 20 ms, so that network threads can post their replies.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The condition is checked before the deadline, so a condition that already holds
			// returns even when time is up.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected static void waitForText(final Activity activity, final int id, final String part) throws Exception {
		try {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					View view = activity.findViewById(id);
					return view != null && ((TextView) view).getText().toString().contains(part);
				}
			});
		} catch (AssertionError e) {
			// Rethrows the timeout with the view's current text, so a failure shows what was there
			// instead.
			View view = activity.findViewById(id);
			throw new AssertionError("no \"" + part + "\" in " + (view == null ? null : ((TextView) view).getText()));
		}
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume; the controller is kept so
		// that closeActivities can tear it down.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** Pauses what the test started, so that no screen keeps polling into the next test. */
	@After
	public void closeActivities() {
		for (ActivityController<?> controller : controllers) {
			try {
				// Pausing first stops screens such as Monitoring, whose handler reposts itself.
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished
			}
		}
		controllers.clear();
	}

	/** The activity that the given one started last, created and resumed. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity consumes the intent, so two calls to next follow two different
		// starts.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		return (T) start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
