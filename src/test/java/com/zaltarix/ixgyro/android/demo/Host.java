package com.zaltarix.ixgyro.android.demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltarix.ixgyro.android.HorizonView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part for the tests: starts the app's activities the way Android does, hands
 * results back, and reads what is on the screen.
 */
public final class Host {

	private Host() {
	}

	public static ActivityController<DemoCockpitActivity> startCockpit() {
		return Robolectric.buildActivity(DemoCockpitActivity.class).setup();
	}

	/** Starts the activity the given one asked for last, with its intent. */
	public static <T extends Activity> T startNext(Activity from, Class<T> type) {
		return startNextController(from, type).get();
	}

	public static <T extends Activity> ActivityController<T> startNextController(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup();
	}

	/** Hands the finished activity's result back to the one that started it for a result. */
	public static void returnResult(Activity caller, Activity finished) {
		Intent request = finished.getIntent();
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** Shows the EULA page that the cockpit asked for and accepts it. */
	public static void acceptEula(Activity cockpit) {
		Activity help = startNext(cockpit, com.zaltarix.ixgyro.android.pro.HelpActivity.class);
		help.findViewById(com.zaltarix.ixgyro.android.pro.R.id.b_help_confirm).performClick();
		returnResult(cockpit, help);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static HorizonView horizon(Activity cockpit) {
		return (HorizonView) ((ViewGroup) cockpit.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The texts the view draws, as Robolectric's canvas records them. */
	public static String drawn(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		view.layout(0, 0, 480, 800);
		ReflectionHelpers.callInstanceMethod(view, "onDraw", ReflectionHelpers.ClassParameter.from(Canvas.class, canvas));
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			texts.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
		}
		return texts.toString();
	}

	/** Waits up to ten seconds, running the main looper, until the condition holds. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		// runs what was posted just before the condition came true
		idle();
		return condition.getAsBoolean();
	}

	/** The texts of the latest dialog, when it is showing. */
	public static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
	}

	public static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "|";
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}
}
