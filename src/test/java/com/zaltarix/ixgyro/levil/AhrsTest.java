/*
 * Exercises the cockpit's external AHRS link over WiFi frames and Bluetooth text lines, both built
 * by the AhrsDeviceStandIn helper. Most tests turn external sensors on with a type in the default
 * preferences, start the cockpit through Host and accept the EULA, then feed data and wait for its
 * effect: a toast, the horizon's roll, pitch and bearing, or the texts HorizonView draws.
 * Bluetooth data goes in through the Robolectric socket's input feeder, reached by reflection into
 * the cockpit's navigation controller. tearDown destroys the cockpit so its links close before the
 * next test; the last three tests use LevilAHRSConnector on its own.
 */
package com.zaltarix.ixgyro.levil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.zaltarix.ixgyro.android.HorizonView;
import com.zaltarix.ixgyro.android.demo.DemoCockpitActivity;
import com.zaltarix.ixgyro.android.demo.Host;
import com.zaltarix.ixgyro.bluetooth.LevilAHRSConnector;
import com.zaltarix.stubs.AhrsDeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The external AHRS over WiFi and Bluetooth, with the device stand-in as the AHRS.
 */
@RunWith(RobolectricTestRunner.class)
public class AhrsTest {

	private android.app.Application app;
	private SharedPreferences prefs;
	/**
	 * Kept so tearDown can destroy whichever cockpit the test started.
	 */
	private ActivityController<DemoCockpitActivity> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Location permission is granted before every start.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void tearDown() {
		// closes the UDP port and the Bluetooth link
		if (controller != null) {
			// Runs only when a test started a cockpit.
			controller.pause().stop().destroy();
		}
	}

	private DemoCockpitActivity start() {
		controller = Host.startCockpit();
		Host.acceptEula(controller.get());
		return controller.get();
	}

	/**
	 * Turns external sensors on with the given type, "WiFi" or "Bluetooth", before the cockpit
	 * starts.
	 */
	private DemoCockpitActivity startWith(String type) {
		prefs.edit().putBoolean("prefExternalSensors", true).putString("prefExternalSensorType", type).commit();
		return start();
	}

	/**
	 * Reports a connected WiFi network and its SSID; the connected toast names that SSID.
	 */
	private void wifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("AHRS-Net");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/**
	 * Quotes are removed before comparing, so a toast naming the SSID in quotes still matches the
	 * plain text.
	 */
	private static boolean toast(String text) {
		String latest = ShadowToast.getTextOfLatestToast();
		return latest != null && latest.replace("\"", "").equals(text);
	}

	@Test
	public void firstStartOffersTheDeviceAndSavesTheChoice() throws Exception {
		wifiConnected();
		controller = Host.startCockpit();
		// With WiFi up and no saved choice, the first start shows an "External AHRS" dialog; its
		// positive button saves WiFi and turns external sensors on.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("External AHRS", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.acceptEula(controller.get());
		assertTrue(Host.waitFor(() -> "WiFi".equals(prefs.getString("prefExternalSensorType", null))));
		assertTrue(prefs.getBoolean("prefExternalSensors", false));
		// the search has started: the stand-in's frames connect
		assertTrue(Host.waitFor(() -> send(AhrsDeviceStandIn.powerFrame(1, 90, 0)) && toast("Connected to AHRS-Net")));
		// Destroying closes the link before the second start.
		controller.pause().stop().destroy();

		// a later start reconnects by itself, without the dialog
		ShadowAlertDialog.reset();
		ShadowToast.reset();
		start();
		// The latest alert dialog is no longer the External AHRS offer, since the choice was
		// saved.
		assertFalse("External AHRS".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertTrue(Host.waitFor(() -> send(AhrsDeviceStandIn.powerFrame(1, 90, 0)) && toast("Connected to AHRS-Net")));
	}

	/**
	 * Wraps IOException in AssertionError so it can be called inside BooleanSupplier lambdas,
	 * which cannot throw checked exceptions.
	 */
	private static boolean send(byte[] frame) {
		try {
			AhrsDeviceStandIn.send(frame);
			return true;
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void wifiFramesMoveTheHorizonAndSetPowerAndErrors() throws Exception {
		wifiConnected();
		DemoCockpitActivity cockpit = startWith("WiFi");
		HorizonView horizon = Host.horizon(cockpit);
		assertTrue(Host.waitFor(() -> send(AhrsDeviceStandIn.powerFrame(1, 90, 0)) && toast("Connected to AHRS-Net")));

		// Roll 12.5, pitch -4.2 and bearing 270.3 reach the horizon; the wait is on roll, the
		// others are then compared within 0.001.
		send(AhrsDeviceStandIn.rawDataFrame(12.5f, -4.2f, 270.3f, 1.5f));
		assertTrue(Host.waitFor(() -> horizon.getRoll() == 12.5f));
		assertEquals(-4.2f, horizon.getPitch(), 0.001f);
		assertEquals(270.3f, horizon.getBearing(), 0.001f);
		send(AhrsDeviceStandIn.rawDataFrame(-30f, 8.1f, 10f, -2f));
		assertTrue(Host.waitFor(() -> horizon.getRoll() == -30f));
		assertEquals(8.1f, horizon.getPitch(), 0.001f);

		// Battery 64 with code 0x0800 shows err_volt; the next frame with code 0 must clear it.
		send(AhrsDeviceStandIn.powerFrame(2, 64, 0x0800));
		assertTrue(Host.waitFor(() -> Host.drawn(horizon).contains("Batt: 64%")));
		assertTrue(Host.drawn(horizon).contains(app.getString(com.zaltarix.ixgyro.android.pro.R.string.err_volt)));
		send(AhrsDeviceStandIn.powerFrame(2, 63, 0));
		assertTrue(Host.waitFor(() -> Host.drawn(horizon).contains("Batt: 63%")));
		assertFalse(Host.drawn(horizon).contains(app.getString(com.zaltarix.ixgyro.android.pro.R.string.err_volt)));
		// a code with its low byte at 0x80 selects init (and protocol), nothing else
		send(AhrsDeviceStandIn.powerFrame(2, 62, 0x0080));
		// After code 0x0080, err_init is the only one of the four error texts drawn.
		assertTrue(Host.waitFor(() -> Host.drawn(horizon).contains("Batt: 62%")));
		String screen = Host.drawn(horizon);
		assertTrue(screen, screen.contains(app.getString(com.zaltarix.ixgyro.android.pro.R.string.err_init)));
		for (int error : new int[] { com.zaltarix.ixgyro.android.pro.R.string.err_excess,
				com.zaltarix.ixgyro.android.pro.R.string.err_temp, com.zaltarix.ixgyro.android.pro.R.string.err_volt }) {
			assertFalse(screen, screen.contains(app.getString(error)));
		}
	}

	@Test
	public void wifiWithoutDeviceToastsOnce() throws Exception {
		wifiConnected();
		startWith("WiFi");
		// Five seconds of sleep plus up to ten of waiting; exactly one toast may have been shown
		// in all that time.
		Thread.sleep(5000);
		assertTrue(Host.waitFor(() -> toast("No external device found")));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/**
	 * One bonded device; its name is the one the connected toast shows.
	 */
	private BluetoothDevice pairFireFly() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("FireFly-7C2A");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/**
	 * Path by reflection: the cockpit's mNavigationController, its mLevilBluetoothAHRS, that
	 * connection's socket; bytes written to the feeder are what the app reads from the socket.
	 */
	private OutputStream bluetoothFeed(DemoCockpitActivity cockpit) {
		Object navigation = ReflectionHelpers.getField(cockpit, "mNavigationController");
		LevilAHRSBluetoothConnection connection = ReflectionHelpers.getField(navigation, "mLevilBluetoothAHRS");
		return ((ShadowBluetoothSocket) org.robolectric.shadow.api.Shadow.extract(connection.socket)).getInputStreamFeeder();
	}

	/**
	 * US-ASCII bytes, flushed so the reader gets them at once.
	 */
	private static void write(OutputStream feed, String lines) throws Exception {
		feed.write(lines.getBytes(StandardCharsets.US_ASCII));
		feed.flush();
	}

	@Test
	public void bluetoothLinesMoveTheHorizonAndSetPowerAndErrors() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		pairFireFly();
		DemoCockpitActivity cockpit = startWith("Bluetooth");
		HorizonView horizon = Host.horizon(cockpit);
		assertTrue(Host.waitFor(() -> toast("Connected to FireFly-7C2A")));

		OutputStream feed = bluetoothFeed(cockpit);
		// a line of an unknown type is passed over
		write(feed, "$GPRMC,1,2,3\n" + AhrsDeviceStandIn.rpylLine(15f, -3.5f, 181.2f, 0.5f, 0));
		// The rpyl line after the skipped one sets roll 15 and pitch -3.5.
		assertTrue(Host.waitFor(() -> horizon.getRoll() == 15f));
		assertEquals(-3.5f, horizon.getPitch(), 0.001f);
		// Code 0x1000 shows err_temp; the power line's 12.4, 350 and 77 are drawn as "V: 12.4",
		// "A: 350" and "Batt: 77%".
		write(feed, AhrsDeviceStandIn.rpylLine(-7f, 2f, 10f, 0f, 0x1000) + AhrsDeviceStandIn.powerLine(12.4f, 350, 77));
		assertTrue(Host.waitFor(() -> Host.drawn(horizon).contains("Batt: 77%")));
		assertEquals(-7f, horizon.getRoll(), 0.001f);
		String screen = Host.drawn(horizon);
		assertTrue(screen, screen.contains("V: 12.4") && screen.contains("A: 350"));
		assertTrue(screen, screen.contains(app.getString(com.zaltarix.ixgyro.android.pro.R.string.err_temp)));

		// the end of the stream is a lost device
		feed.close();
		Object navigation = ReflectionHelpers.getField(cockpit, "mNavigationController");
		// After the feed closes, isExternalDeviceConnected must report NONE.
		assertTrue(Host.waitFor(() -> "NONE".equals(ReflectionHelpers.callInstanceMethod(navigation, "isExternalDeviceConnected").toString())));
	}

	@Test
	public void bluetoothSwitchedOnThroughTheEnableRequest() throws Exception {
		pairFireFly();
		DemoCockpitActivity cockpit = startWith("Bluetooth");
		// Bluetooth starts off, so the cockpit asks for ACTION_REQUEST_ENABLE; switching the
		// adapter on and returning RESULT_OK lets it connect.
		Intent enable = shadowOf(cockpit).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(cockpit).receiveResult(enable, Activity.RESULT_OK, null);
		assertTrue(Host.waitFor(() -> toast("Connected to FireFly-7C2A")));
	}

	@Test
	public void bluetoothWithoutDeviceToasts() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		startWith("Bluetooth");
		// A short pause before the finished broadcast.
		Thread.sleep(200);
		// the host ends the discovery, which found nothing
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertTrue(Host.waitFor(() -> toast("No external device found")));
	}

	/** An adapter whose discovery does not start, as when Bluetooth is switched off meanwhile. */
	@Implements(BluetoothAdapter.class)
	public static class AdapterThatCannotDiscover extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean startDiscovery() {
			return false;
		}
	}

	@Test
	@Config(shadows = AdapterThatCannotDiscover.class)
	public void bluetoothDiscoveryThatCannotStartToasts() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		startWith("Bluetooth");
		// With discovery refused, the same "No external device found" toast must appear.
		assertTrue(Host.waitFor(() -> toast("No external device found")));
	}

	@Test
	public void switchingExternalSensorsOffDisconnects() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		pairFireFly();
		DemoCockpitActivity cockpit = startWith("Bluetooth");
		assertTrue(Host.waitFor(() -> toast("Connected to FireFly-7C2A")));
		Object navigation = ReflectionHelpers.getField(cockpit, "mNavigationController");
		assertEquals("BLUETOOTH", ReflectionHelpers.callInstanceMethod(navigation, "isExternalDeviceConnected").toString());
		// Clearing the preference and then delivering request code 100 with RESULT_OK makes the
		// cockpit drop the Bluetooth link, reported as NONE.
		prefs.edit().putBoolean("prefExternalSensors", false).commit();
		cockpit.onActivityResult(100, Activity.RESULT_OK, null);
		assertTrue(Host.waitFor(() -> "NONE".equals(ReflectionHelpers.callInstanceMethod(navigation, "isExternalDeviceConnected").toString())));
	}

	@Test
	public void legacyConnectorsEnableRequestLeavesTheAppADemo() {
		prefs.edit().putBoolean("prefExternalSensors", false).commit();
		DemoCockpitActivity cockpit = start();
		// With the adapter off, the connector asks for ACTION_REQUEST_ENABLE; after RESULT_OK the
		// cockpit keeps its demo title and the Activate item at Menu.FIRST + 6.
		new LevilAHRSConnector(cockpit);
		Intent enable = shadowOf(cockpit).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(cockpit).receiveResult(enable, Activity.RESULT_OK, null);
		assertEquals("IxGyro Demo", cockpit.getTitle().toString());
		RoboMenu menu = new RoboMenu(cockpit);
		cockpit.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(android.view.Menu.FIRST + 6) != null);
	}

	@Test
	public void legacyConnectorWithoutBluetoothTakesListeners() {
		// Without Bluetooth support the connector shows "Bluetooth is not available" and still
		// accepts a gyro listener without throwing.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LevilAHRSConnector connector = new LevilAHRSConnector(activity);
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		connector.addGyroListener((pitch, roll, yaw, slip) -> { });
	}

	@Test
	public void legacyConnectorHandsRpylLinesToItsListeners() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		pairFireFly();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LevilAHRSConnector connector = new LevilAHRSConnector(activity);
		AtomicReference<float[]> received = new AtomicReference<>();
		// The listener gets pitch, roll, yaw, slip in that order; rpylLine(20, -5, 45, 1, 0)
		// arrives as pitch -5, roll 20, yaw 45.
		connector.addGyroListener((pitch, roll, yaw, slip) -> received.set(new float[] { pitch, roll, yaw, slip }));
		assertTrue(Host.waitFor(connector::isConnected));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("FireFly-7C2A"));

		// Reaches the socket through the connector's mChatService, its mThread and that thread's
		// mSocket, then writes one line into its input.
		Object service = ReflectionHelpers.getField(connector, "mChatService");
		Object thread = ReflectionHelpers.getField(service, "mThread");
		android.bluetooth.BluetoothSocket socket = ReflectionHelpers.getField(thread, "mSocket");
		OutputStream feed = ((ShadowBluetoothSocket) org.robolectric.shadow.api.Shadow.extract(socket)).getInputStreamFeeder();
		write(feed, AhrsDeviceStandIn.rpylLine(20f, -5f, 45f, 1f, 0));
		assertTrue(Host.waitFor(() -> received.get() != null));
		assertEquals(-5f, received.get()[0], 0.001f);
		assertEquals(20f, received.get()[1], 0.001f);
		assertEquals(45f, received.get()[2], 0.001f);
	}
}
