/*
 * Launches the manifest's launcher activity as a test, draws its whole window into a PNG and
 * prints the texts a user would see. Replacement shadows let tab screens render, and the fixed
 * screen qualifiers give the window a size to draw.
 */
package com.fw.gps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see the README): launches the manifest's launcher activity against the
 * tracking-server stand-in, saves target/start-screen.png and prints the screen's visible texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { StartApp.RealTabActivity.class, StartApp.RealTabHost.class, StartApp.RealTabSpec.class })
public class StartApp extends AppTest {

	/** Robolectric's own TabHost shadows keep tabs off the screen; these let TabHost draw them. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	// Has no body: the base shadow class supplies the ViewGroup behaviour, and listing this class
	// in @Config replaces the built-in TabHost shadow.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Test
	public void start() throws Exception {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		// The class comes from the launch intent, so a change of launcher activity needs no change
		// here.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().visible().get();
		// Runs posted work, such as replies from the test server, before the screen is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// The qualifiers give a 360 by 640 dp screen, which is 720 by 1280 pixels at xhdpi; a root
		// with zero size would make createBitmap fail.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(file);
		// The quality value 100 has no effect for PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Started " + activity.getClass().getName() + "; picture: " + file.getAbsolutePath());
		printTexts(root);
	}

	private static void printTexts(View view) {
		// Skips the whole subtree of a hidden or gone view, since its children can't show either.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty EditText prints its hint instead. Other empty views reach the length check
			// below and print nothing.
			CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
