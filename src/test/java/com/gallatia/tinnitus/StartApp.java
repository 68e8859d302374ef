/*
 * Builds the activity through its lifecycle, runs the main looper's posted work, then reports the
 * action bar, prints visible texts from the decor view tree and renders that same tree into a PNG
 * under target.
 */
package com.gallatia.tinnitus;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatia.tinnitus.ui.TinnitusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of starting the app (README): launches TinnitusActivity, lets the splash pass,
 * prints what the screen shows and writes a screenshot. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TinnitusActivity activity = Robolectric.buildActivity(TinnitusActivity.class).setup().get();
		// Only work posted within 2500 ms runs here, so anything delayed longer is not yet shown
		// in the printout or screenshot.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

		View bar = activity.getSupportActionBar().getCustomView();
		// A hidden bar wins. A shown bar prints "(logo)" unless its custom view is a TextView,
		// which includes having no custom view at all.
		System.out.println("Action bar: " + (!activity.getSupportActionBar().isShowing() ? "(hidden)"
				: bar instanceof TextView ? ((TextView) bar).getText() : "(logo)"));
		View decor = activity.getWindow().getDecorView();
		printTexts(decor);

		// Measures at the decor's current size, which must be non-zero or createBitmap throws.
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}

	/**
	 * Skips hidden subtrees entirely, prints non-empty TextViews, and recurses depth-first into
	 * children in index order.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
