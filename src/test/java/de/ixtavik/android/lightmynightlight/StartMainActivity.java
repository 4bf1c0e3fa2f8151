/*
 * Renders MainActivity's first screen to a PNG file. The activity is set up and the main looper
 * idled, then the decor view is drawn into an ARGB bitmap of its own size and saved at quality
 * 100.
 */
package de.ixtavik.android.lightmynightlight;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start here: Robolectric stands in for the phone, launches MainActivity and writes its first
 * screen to target/MainActivity.png. Run by `mvn -q test -Dtest=StartMainActivity`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMainActivity {
	/**
	 * Native graphics mode is needed for the drawing to produce real pixels in the bitmap.
	 */
	@Test
	public void start() throws Exception {
		MainActivity curActivity = Robolectric.setupActivity(MainActivity.class);
		// Runs the posted tasks so the screen is complete before it is drawn.
		ShadowLooper.idleMainLooper();
		View curView = curActivity.getWindow().getDecorView();
		// The size comes from the laid-out decor view, and createBitmap throws if either side is
		// zero.
		Bitmap curBitmap = Bitmap.createBitmap(curView.getWidth(), curView.getHeight(), Bitmap.Config.ARGB_8888);
		curView.draw(new Canvas(curBitmap));
		// The relative path is resolved against the working directory, and the target folder must
		// already exist or opening the stream fails.
		try (FileOutputStream curStream = new FileOutputStream("target/MainActivity.png")) {
			curBitmap.compress(Bitmap.CompressFormat.PNG, 100, curStream);
		}
	}
}
