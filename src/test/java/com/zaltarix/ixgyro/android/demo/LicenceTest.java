/*
 * Checks that the cockpit stays in demo mode in four cases: with no stored licence, with a stored
 * record that fails its check, after activation attempts that the licence server refuses, and when
 * the server cannot be reached. setUp starts the local licence server once and points the
 * registration code at it through the license.server.port system property; the last test overrides
 * that property with a closed port. The reminder test moves Robolectric's system clock and sends
 * an accelerometer event after each jump, and reads the reminder dialog only after such an event.
 * Activation follows the app's own path: the menu item, the phone-state permission, the
 * registration activity, and its result handed back to the cockpit through Host.
 */
package com.zaltarix.ixgyro.android.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltarix.license.android.RegistrationActivity;
import com.zaltarix.license.android.RegistrationDetails;
import com.zaltarix.stubs.LicenseServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.text.ParseException;
import java.time.Duration;

/**
 * Demo mode, the stored-licence check and activation against the licence-server stand-in, which
 * always refuses. The cockpit's clock is the host's, so that the reminders' minutes can pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zaltarix.ixgyro.android.pro")
public class LicenceTest {

	/**
	 * Menu id of the Activate item, Menu.FIRST plus 6; the first test reads its title "Activate"
	 * from the prepared menu.
	 */
	private static final int ACTIVATE_ID = Menu.FIRST + 6;
	/**
	 * Static, so one server serves every test of this class that shares the field; setUp starts it
	 * only while the field is still null.
	 */
	private static LicenseServerStandIn server;

	@Before
	public void setUp() throws Exception {
		if (server == null) {
			server = new LicenseServerStandIn(0).start();
		}
		// Set before every test, not only when the server starts, because
		// unreadableKeyAndUnreachableServerShowTheirErrors points the property at a closed port
		// and later tests must reach the server again.
		System.setProperty("license.server.port", "" + server.getPort());
		// External sensors off, so the cockpit starts without the external-AHRS handling that
		// AhrsTest exercises.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefExternalSensors", false).commit();
	}

	@Test
	public void withoutStoredLicenceTheAppRunsAsDemo() {
		DemoCockpitActivity cockpit = Host.startCockpit().get();
		assertEquals("IxGyro Demo", cockpit.getTitle().toString());
		// onPrepareOptionsMenu fills the RoboMenu as the cockpit would before showing it; without
		// a stored licence it carries the Activate item.
		RoboMenu menu = new RoboMenu(cockpit);
		cockpit.onPrepareOptionsMenu(menu);
		assertEquals("Activate", menu.findItem(ACTIVATE_ID).getTitle().toString());
	}

	@Test
	public void storedAnswerWithBadSignatureStaysDemo() throws Exception {
		// Builds the stored record with DataOutputStream: a byte 1, a time one day (86,400,000 ms)
		// ahead, the long 42, then 128 bytes in the signature's place; the cockpit must still come
		// up with the demo title.
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(answer);
		out.writeByte(1);
		out.writeLong(System.currentTimeMillis() + 86400000L);
		out.writeLong(42);
		out.write(new byte[128]);
		// Both entries go into the "license" preferences file as Base64 without line breaks,
		// committed synchronously so they exist before the cockpit starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("license", Context.MODE_PRIVATE).edit()
				.putString("IxGyro.answer", Base64.encodeToString(answer.toByteArray(), Base64.NO_WRAP))
				.putString("IxGyro.request", Base64.encodeToString(new byte[] { 1, 2, 3 }, Base64.NO_WRAP)).commit();
		DemoCockpitActivity cockpit = Host.startCockpit().get();
		assertEquals("IxGyro Demo", cockpit.getTitle().toString());
	}

	@Test
	public void keyConverterReadsBaseXxKeysAndRefusesOthers() throws Exception {
		RegistrationDetails.KeyConverter converter = RegistrationDetails.KeyConverter.BASEXX;
		// Worked value: in "12-a" the hyphen is skipped and the digits are 1, 2 and 10 ('a'), so
		// the result is 1·34² + 2·34 + 10 = 1234.
		assertEquals(34 * 34 + 2 * 34 + 10, converter.convert("12-a"));
		// Lower case and blanks read the same as upper case without blanks.
		assertEquals(converter.convert("ZZ9A"), converter.convert("zz 9a"));
		// Each must throw ParseException: an empty key, only separators, a key containing the
		// letter O, and fourteen Z.
		for (String bad : new String[] { "", " - ", "12O4", "ZZZZZZZZZZZZZZ" }) {
			try {
				converter.convert(bad);
				throw new AssertionError("accepted " + bad);
			} catch (ParseException expected) {
			}
		}
	}

	/**
	 * Text of the latest AlertDialog's custom view, or "" when none is showing; the cast expects
	 * the reminder's view to be a TextView.
	 */
	private String reminderText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? ((TextView) shadowOf(dialog).getView()).getText().toString() : "";
	}

	@Test
	public void demoRemindersComeAfterThreeMinutesAndEvery30Seconds() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Location permission, a gyroscope and an accelerometer are given to the app before the
		// cockpit starts.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		shadowOf(gyro).setName("gyro");
		shadowOf(sensors).addSensor(gyro);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(accelerometer).setName("accelerometer");
		shadowOf(sensors).addSensor(accelerometer);
		DemoCockpitActivity cockpit = Host.startCockpit().get();
		Host.acceptEula(cockpit);
		// One accelerometer event with 9.81 on the y axis; it is sent after every clock jump,
		// before the reminder is read.
		Runnable sensorValue = () -> shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0f, 9.81f, 0f }).setTimestamp(1).build());

		// 170 s after start no reminder may show; after 11 s more, at 181 s and past three
		// minutes, the first one must be showing.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(170));
		sensorValue.run();
		assertEquals("", reminderText());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		sensorValue.run();
		boolean sawTimer = false, sawPick = false;
		// Up to 12 reminders, stopping once both kinds were seen: one that closes by itself and
		// one that asks to pick a list item.
		for (int i = 0; i < 12 && !(sawTimer && sawPick); i++) {
			String text = reminderText();
			assertTrue(text, text.startsWith("This is the demo version"));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (text.contains("pick item")) {
				// The digit after "pick item" is one-based: "pick item 3." gives index 2, so the
				// test first clicks index 3, which must leave the dialog open, then index 2, which
				// closes it.
				int item = Integer.parseInt(text.replaceAll(".*pick item (\\d)\\.$", "$1")) - 1;
				shadowOf(dialog).clickOnItem((item + 1) % 5);
				assertTrue(dialog.isShowing());
				shadowOf(dialog).clickOnItem(item);
				sawPick = true;
			} else {
				// Timer kind: two waits of up to ten seconds each give the dialog up to twenty
				// seconds to close by itself.
				assertTrue(Host.waitFor(() -> !dialog.isShowing()) || Host.waitFor(() -> !dialog.isShowing()));
				sawTimer = true;
			}
			assertFalse(dialog.isShowing());
			// the next one comes once 30 s have passed since it closed
			ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
			// 20 s after the close no reminder may show; 11 s later, 31 s in all, the next one
			// must be there for the loop's next round.
			sensorValue.run();
			assertEquals("", reminderText());
			ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
			sensorValue.run();
		}
		// Twelve rounds without both kinds fail here.
		assertTrue(sawTimer && sawPick);
	}

	/** Opens the registration screen through the menu, as the cockpit does. */
	private ActivityController<RegistrationActivity> openRegistration(DemoCockpitActivity cockpit) {
		// Clicking Activate first asks for READ_PHONE_STATE; the test grants it and answers with
		// request code 10, after which the cockpit asks to start the registration activity.
		shadowOf(cockpit).clickMenuItem(ACTIVATE_ID);
		assertEquals(Manifest.permission.READ_PHONE_STATE,
				shadowOf(cockpit).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		cockpit.onRequestPermissionsResult(10, new String[] { Manifest.permission.READ_PHONE_STATE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// peekNextStartedActivity leaves the intent queued, so startNextController can still take
		// it and check its class.
		Intent intent = shadowOf(cockpit).peekNextStartedActivity();
		assertNotNull(intent.getSerializableExtra("registration_details"));
		assertEquals("en", intent.getStringExtra("fix_language"));
		return Host.startNextController(cockpit, RegistrationActivity.class);
	}

	/**
	 * Types the key, clicks Activate, then waits up to ten seconds until the button is enabled
	 * again, taken as the end of the attempt, and returns the status text.
	 */
	private String activate(RegistrationActivity registration, String key) throws Exception {
		((EditText) registration.findViewById(com.zaltarix.license.android.R.id.registration_key)).setText(key);
		registration.findViewById(com.zaltarix.license.android.R.id.registration_activate).performClick();
		TextView status = registration.findViewById(com.zaltarix.license.android.R.id.registration_status);
		assertTrue(Host.waitFor(() -> registration.findViewById(com.zaltarix.license.android.R.id.registration_activate).isEnabled()));
		return status.getText().toString();
	}

	@Test
	public void activationIsRefusedAndTheAppStaysDemo() throws Exception {
		DemoCockpitActivity cockpit = Host.startCockpit().get();
		ActivityController<RegistrationActivity> controller = openRegistration(cockpit);
		RegistrationActivity registration = controller.get();
		// Two different keys get the same refusal with status 0; the screen stays open and sets no
		// OK result.
		assertEquals("The licence server refused the key (status 0).", activate(registration, "7KQ2-9XMA-44PD"));
		assertEquals("The licence server refused the key (status 0).", activate(registration, "ABCD-EFGH-JKLM"));
		assertFalse(registration.isFinishing());
		assertNotEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());

		// Back sets RESULT_CANCELED; handing that result to the cockpit must leave the demo title
		// in place.
		registration.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(registration).getResultCode());
		Host.returnResult(cockpit, registration);
		assertEquals("IxGyro Demo", cockpit.getTitle().toString());
		// Validity plus one equals 1, so the stored licence's validity is 0 after the refused
		// attempts.
		assertEquals(1, new com.zaltarix.license.android.AndroidRegistration(cockpit,
				IxGyroRegistrationDetails.INSTANCE).getProductLicense().getValidity() + 1);
	}

	@Test
	public void unreadableKeyAndUnreachableServerShowTheirErrors() throws Exception {
		DemoCockpitActivity cockpit = Host.startCockpit().get();
		RegistrationActivity registration = openRegistration(cockpit).get();
		// Neither an empty key nor one with '*' converts, so both end with the read error.
		assertTrue(activate(registration, "").startsWith("The licence key can't be read"));
		assertTrue(activate(registration, "AB*D").startsWith("The licence key can't be read"));

		int closedPort;
		// Binding port 0 yields a free port; closing the socket at once leaves nothing listening
		// there, which the test expects to give the connection error.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("license.server.port", "" + closedPort);
		assertEquals("No connection to the licence server.", activate(registration, "7KQ2-9XMA-44PD"));
		// A failed connection also keeps the registration screen open.
		assertFalse(registration.isFinishing());
	}
}
