/*
 * Drives DemoCockpitActivity under Robolectric. The tests feed it shadow sensor events, simulated
 * GPS fixes, permission answers and preference edits, then check the HorizonView, the dialogs and
 * the activities it starts. setUp gives each test default preferences with external sensors off,
 * plus an accelerometer and a magnetic sensor. The gyroscope is added only by tests that want one,
 * so the others take the no-gyro warning path. runningCockpit is the usual start: location
 * permission granted, cockpit started and the EULA accepted through Host.
 */
package com.zaltarix.ixgyro.android.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zaltarix.ixgyro.android.HorizonView;
import com.zaltarix.ixgyro.android.pro.DialogActivity;
import com.zaltarix.ixgyro.android.pro.HelpActivity;
import com.zaltarix.ixgyro.android.pro.R;
import com.zaltarix.ixgyro.android.pro.SettingsActivity;
import com.zaltarix.ixgyro.units.AltitudeUnit;
import com.zaltarix.ixgyro.units.SpeedUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The cockpit screens: EULA, sensors, GPS, calibration, settings, help, about, DialogActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class CockpitTest {

	/**
	 * Reset by setUp for each test; gyro stays null unless the test itself calls addSensor for it.
	 */
	private SharedPreferences prefs;
	private SensorManager sensors;
	private Sensor gyro, accelerometer, magnetic;

	@Before
	public void setUp() {
		Context app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// no external AHRS: the first-start device dialog stays away
		prefs.edit().putBoolean("prefExternalSensors", false).commit();
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	/**
	 * Registers the sensor with the shadow SensorManager so the cockpit can find it by type. Its
	 * name is set to "sensor" followed by the type number.
	 */
	private Sensor addSensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensor).setName("sensor " + type);
		shadowOf(sensors).addSensor(sensor);
		return sensor;
	}

	/**
	 * Delivers one event to every listener registered with the SensorManager. The timestamp is in
	 * nanoseconds, so steps of 20000000L are 20 ms apart.
	 */
	private void send(Sensor sensor, long timestamp, float... values) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(values).setTimestamp(timestamp).build());
	}

	/** The cockpit after the EULA was accepted and the location permission granted. */
	private DemoCockpitActivity runningCockpit() {
		// Granted before the cockpit starts. acceptedEulaAsksForTheLocationPermission grants
		// nothing, and so it sees the permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		DemoCockpitActivity cockpit = Host.startCockpit().get();
		Host.acceptEula(cockpit);
		return cockpit;
	}

	@Test
	public void acceptedEulaAsksForTheLocationPermission() {
		DemoCockpitActivity cockpit = Host.startCockpit().get();
		// The EULA is the first activity the cockpit starts, as the "licence agreement" text
		// shows.
		Activity eula = Host.startNext(cockpit, HelpActivity.class);
		assertTrue(((TextView) eula.findViewById(R.id.help_text)).getText().toString().contains("licence agreement"));
		eula.findViewById(R.id.b_help_confirm).performClick();
		// 10001 is HelpActivity.RESULT_CONFIRMED.
		assertEquals(10001, shadowOf(eula).getResultCode());
		// Handing the EULA result back to the cockpit is what leads to the permission request
		// checked next.
		Host.returnResult(cockpit, eula);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
				shadowOf(cockpit).getLastRequestedPermission().requestedPermissions[0]);
	}

	/** Starts the cockpit, accepts the EULA and gives the answer to the location request. */
	private void answerLocationRequest(int answer) {
		DemoCockpitActivity cockpit = Host.startCockpit().get();
		Host.acceptEula(cockpit);
		// Calls the permission callback directly with request code 1 and the given answer, in
		// place of the system dialog.
		cockpit.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { answer });
		// Sensor listeners must be registered whether the answer was a grant or a denial.
		assertTrue(shadowOf(sensors).getListeners().size() > 0);
	}

	@Test
	public void locationAnswerChoosesFullOrRestrictedGps() {
		gyro = addSensor(Sensor.TYPE_GYROSCOPE);
		answerLocationRequest(PackageManager.PERMISSION_GRANTED);
		assertEquals("", Host.dialogText());
		// setUp is not rerun for this second cockpit, so the gyroscope added above is still
		// registered.
		answerLocationRequest(PackageManager.PERMISSION_DENIED);
		assertTrue(Host.dialogText().contains("GPS is switched off"));
	}

	@Test
	public void declinedEulaClosesTheCockpit() {
		DemoCockpitActivity cockpit = Host.startCockpit().get();
		Activity eula = Host.startNext(cockpit, HelpActivity.class);
		// Only the EULA page shows the decline button, and clicking it sets RESULT_CANCELED.
		eula.findViewById(R.id.b_help_decline).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(eula).getResultCode());
		Host.returnResult(cockpit, eula);
		// A declined EULA must finish the cockpit once the result is returned.
		assertTrue(cockpit.isFinishing());
	}

	@Test
	public void sensorEventsMoveTheHorizon() {
		// A gyroscope is registered here, so no warning dialog is expected, as the last assertion
		// checks.
		gyro = addSensor(Sensor.TYPE_GYROSCOPE);
		DemoCockpitActivity cockpit = runningCockpit();
		HorizonView horizon = Host.horizon(cockpit);
		// lying level, then tilted to the side while the gyro turns
		send(accelerometer, 1000000L, 0f, 9.81f, 0f);
		send(magnetic, 1000000L, 20f, 0f, -40f);
		send(gyro, 1000000L, 0f, 0f, 0f);
		// The roll after the level readings is the baseline that the tilted sequence must move
		// away from.
		float roll = horizon.getRoll();
		// Sends 38 samples, from t = 40 ms to 780 ms. The accelerometer now has an x component of
		// 3 while the gyro turns about z at -0.3. Roll must end more than 1 away from the
		// baseline, and the bearing more than 0.01 away from zero.
		for (long t = 2; t < 40; t++) {
			send(accelerometer, t * 20000000L, 3f, 9.3f, 0f);
			send(gyro, t * 20000000L, 0f, 0f, -0.3f);
		}
		assertNotEquals(roll, horizon.getRoll(), 1f);
		assertNotEquals(0f, horizon.getBearing(), 0.01f);
		assertEquals("", Host.dialogText());
	}

	@Test
	public void withoutGyroTheWarningOpens() {
		runningCockpit();
		// No gyroscope was added, so the cockpit opens the gyro alert, whose title and text come
		// from the app's resources.
		assertEquals(cockpitString(R.string.gyro_alert_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(Host.dialogText().contains(cockpitString(R.string.gyro_alert_text)));
	}

	private String cockpitString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void gpsFixesGiveSpeedsAltitudeAndLight() {
		// Units are chosen before start: knots for ground speed, hft/min for vertical speed,
		// metres for altitude.
		prefs.edit().putString("prefGyroGS", "kn").putString("prefGyroVS", "hft/min").putString("prefGyroALT", "m").commit();
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before the cockpit starts, and isGpsOn is checked right after.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gyro = addSensor(Sensor.TYPE_GYROSCOPE);
		DemoCockpitActivity cockpit = runningCockpit();
		HorizonView horizon = Host.horizon(cockpit);
		assertTrue(horizon.isGpsOn());

		// Two fixes 1 s apart; the second is 5 m higher and reports 20 m/s.
		shadowOf(locations).simulateLocation(fix(1000, 48.0, 11.0, 100, 10f));
		shadowOf(locations).simulateLocation(fix(2000, 48.0001, 11.0, 105, 20f));
		Host.idle();
		assertEquals(SpeedUnit.kn, horizon.getUnitGS());
		// 20 m/s is 72 km/h; divided by 1.852 that gives about 38.88 kn.
		assertEquals(20f * 3.6f / 1.852f, horizon.getGpsGS(), 0.01f);
		// Climb comes from the two fixes: 5 m in 1 s is 5 m/s. Times 3.280948 that is about 16.40
		// ft/s, and times 0.6 (60 s per minute over 100 ft) about 9.84 hft/min.
		assertEquals(5f * 3.280948f * 0.6f, horizon.getGpsVS(), 0.01f);
		assertEquals(AltitudeUnit.m, horizon.getUnitAlt());
		assertEquals(105f, horizon.getGpsAlt(), 0.01f);

		// Switching the provider off must turn the GPS display off and open the GPS dialog.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Host.idle();
		assertFalse(horizon.isGpsOn());
		assertTrue(Host.dialogText().contains("GPS is switched off"));
	}

	private static Location fix(long time, double lat, double lon, double alt, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setTime(time);
		// Elapsed realtime is derived in nanoseconds from the same milliseconds, so both clocks
		// put the fixes 1 s apart.
		location.setElapsedRealtimeNanos(time * 1000000L);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(alt);
		location.setSpeed(speed);
		return location;
	}

	@Test
	public void calibrateLongPressAndResetZeroTheAttitude() {
		gyro = addSensor(Sensor.TYPE_GYROSCOPE);
		DemoCockpitActivity cockpit = runningCockpit();
		HorizonView horizon = Host.horizon(cockpit);
		// A tilted reading; pitch must end more than 5 away from zero.
		send(accelerometer, 20000000L, 2f, 9f, 3f);
		send(gyro, 20000000L, 0f, 0f, 0f);
		assertNotEquals(0f, horizon.getPitch(), 5f);

		// Calibrate makes the same reading the new zero, so pitch and roll both fall within 1 of
		// zero.
		shadowOf(cockpit).clickMenuItem(R.id.action_calibrate);
		send(accelerometer, 40000000L, 2f, 9f, 3f);
		assertEquals(0f, horizon.getPitch(), 1f);
		assertEquals(0f, horizon.getRoll(), 1f);

		// Ten gyro samples turning about x, from t = 60 ms to 240 ms, move pitch away again before
		// the long click zeroes it once more.
		for (long t = 3; t < 13; t++) {
			send(gyro, t * 20000000L, 1f, 0f, 0f);
		}
		assertNotEquals(0f, horizon.getPitch(), 5f);
		horizon.performLongClick();
		// At 280 ms, after the last gyro sample, so the events stay in time order.
		send(accelerometer, 14 * 20000000L, 2f, 9f, 3f);
		assertEquals(0f, horizon.getPitch(), 1f);

		// A nonzero bias is saved and read in, so that reset has something to clear back to "0.0".
		prefs.edit().putString("prefGyroBiasX", "0.25").commit();
		cockpit.readPreferences();
		shadowOf(cockpit).clickMenuItem(R.id.action_reset);
		assertEquals("0.0", prefs.getString("prefGyroBiasX", null));
	}

	@Test
	public void settingsAreReadBackAndABadValueAlerts() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The controller is kept so the test can pause, stop, restart and resume the cockpit
		// around the settings screen.
		org.robolectric.android.controller.ActivityController<DemoCockpitActivity> controller = Host.startCockpit();
		DemoCockpitActivity cockpit = controller.get();
		Host.acceptEula(cockpit);
		shadowOf(cockpit).clickMenuItem(R.id.action_settings);
		// Pause and stop, as when the settings screen covers the cockpit. The restart and resume
		// below must then pick up the new units.
		controller.pause().stop();
		SettingsActivity settings = Host.startNext(cockpit, SettingsActivity.class);
		// Each of these keys must be declared in the preferences resource that SettingsActivity
		// loads.
		for (String key : new String[] { "prefSlipAgility", "prefRelaxationGyro", "prefGpsCoupling", "prefGyroBiasX",
				"prefGyroTrackMinSpeed", "prefGpsAttitude", "prefGyroDelay", "prefExternalSensors", "prefGyroVS" }) {
			assertTrue(key, settings.findPreference(key) != null);
		}
		((android.preference.ListPreference) settings.findPreference("prefGyroALT")).setValue("m");
		((android.preference.ListPreference) settings.findPreference("prefGyroGS")).setValue("mph");
		settings.finish();
		Host.returnResult(cockpit, settings);
		controller.restart().resume();
		assertEquals(AltitudeUnit.m, Host.horizon(cockpit).getUnitAlt());
		assertEquals(SpeedUnit.mph, Host.horizon(cockpit).getUnitGS());

		shadowOf(cockpit).clickMenuItem(R.id.action_settings);
		settings = Host.startNext(cockpit, SettingsActivity.class);
		((android.preference.EditTextPreference) settings.findPreference("prefSlipAgility")).setText("fast");
		settings.finish();
		Host.returnResult(cockpit, settings);
		assertTrue(Host.dialogText().contains(cockpitString(R.string.input_error_alert_text)));
	}

	@Test
	public void helpAndAbout() {
		DemoCockpitActivity cockpit = runningCockpit();
		shadowOf(cockpit).clickMenuItem(R.id.action_help);
		Activity help = Host.startNext(cockpit, HelpActivity.class);
		// The help menu passes no page extra, so HelpActivity falls back to its default help page.
		assertNull(help.getIntent().getStringExtra("requested_page_key"));
		assertTrue(((TextView) help.findViewById(R.id.help_text)).getText().toString().contains("Calibrate"));
		help.findViewById(R.id.b_help_confirm).performClick();
		assertEquals(10001, shadowOf(help).getResultCode());

		shadowOf(cockpit).clickMenuItem(R.id.action_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(about).getMessage().toString().startsWith("Version 1.0"));
		// The about dialog's positive button must start an ACTION_VIEW intent for ixgyro_url.
		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent browser = shadowOf(cockpit).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(cockpitString(R.string.ixgyro_url), browser.getDataString());
	}

	@Test
	public void dialogActivityShowsItsAlertText() {
		// Built on its own with no intent extras. The first child of its content view is the text
		// that is checked.
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class).setup().get();
		TextView text = (TextView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(cockpitString(R.string.gyro_alert_text), text.getText().toString());
		assertEquals("IxGyro Demo", dialog.getSupportActionBar().getTitle().toString());
	}
}
