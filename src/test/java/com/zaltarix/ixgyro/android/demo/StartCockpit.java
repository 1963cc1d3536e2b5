/*
 * Launches the cockpit with a launcher intent, as the home screen would, and prints to standard
 * output its title, any dialog still showing with its texts, and the activity the cockpit asked to
 * start next. It then draws the window's decor view into a bitmap and saves it as a PNG. Native
 * graphics mode makes that drawing produce real pixels, and the qualifiers fix a 360 by 640 dp
 * screen at hdpi.
 */
package com.zaltarix.ixgyro.android.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start command (see README): Robolectric, the host, creates and resumes
 * DemoCockpitActivity as the manifest's launcher, then prints what is on the screen and writes
 * a PNG of it. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartCockpit {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.zaltarix.ixgyro.android.demo", DemoCockpitActivity.class.getName());
		// setup() runs create, start and resume, so any dialog or start request of the first
		// launch already exists below.
		DemoCockpitActivity activity = Robolectric.buildActivity(DemoCockpitActivity.class, launcher).setup().get();
		System.out.println("title: " + activity.getTitle());

		// Only a dialog that is still showing is reported; for an AlertDialog its title is printed
		// as well.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			CharSequence title = dialog instanceof AlertDialog
					? shadowOf((AlertDialog) dialog).getTitle() : "";
			System.out.println("dialog: " + title + " - " + texts(dialog.getWindow().getDecorView()));
		} else {
			System.out.println("dialog: none");
		}
		// getNextStartedActivity takes the intent off the queue; here it is only printed, with its
		// extras when there are any.
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("asked to start: " + (next == null ? "nothing" : next.getComponent().getClassName()
				+ " " + (next.getExtras() == null ? "" : next.getExtras())));

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; at hdpi, 1.5 px per dp, a full 360 by
		// 640 dp screen is 540 by 960 px.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Path from the system property screen.png, else target/cockpit.png under the working
		// directory; made absolute so the printed path can be opened directly.
		File png = new File(System.getProperty("screen.png", "target/cockpit.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png);
	}

	/**
	 * Unlike Host.texts, skips empty TextViews and puts each text in brackets; ViewGroups are
	 * walked depth first in child order.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			return text.length() == 0 ? "" : "[" + text + "] ";
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				all.append(texts(group.getChildAt(i)));
			}
		}
		return all.toString();
	}
}
