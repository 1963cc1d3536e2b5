package com.zaltarix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;

/**
 * STAND-IN for the external Levil AHRS, a device that isn't here. From the values it is given it
 * computes the device's messages: the binary UDP frames of the WiFi link (flags 0x7E, byte
 * stuffing 0x7D/0x20, company 'L' 'E', package 0 power, package 1 raw data with 16-bit big-endian
 * tenths) and the text lines of the Bluetooth link ($RPYL and $APPOWER).
 *
 * Start: java stubs/com/zaltarix/stubs/AhrsDeviceStandIn.java wifi|bluetooth roll pitch yaw slip
 *        volts amps battery error [count]
 * wifi sends a power frame and then raw-data frames to 127.0.0.1:43211, one every 100 ms;
 * bluetooth prints the text lines, to be fed into the RFCOMM socket.
 */
public class AhrsDeviceStandIn {

	public static final int PORT = 43211;
	private static final int FLAG = 0x7E;
	private static final int ESCAPE = 0x7D;

	/** Package 1, version 1: roll, pitch, yaw and slip in degrees; the other five fields are 0. */
	public static byte[] rawDataFrame(float roll, float pitch, float yaw, float slip) {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (float value : new float[] { roll, pitch, yaw, slip, 0, 0, 0, 0, 0 }) {
			int tenths = Math.round(value * 10);
			payload.write(tenths >> 8);
			payload.write(tenths);
		}
		return frame(1, 1, payload.toByteArray());
	}

	/** Package 0, version 1: firmware, battery in %, and the 16-bit error code. */
	public static byte[] powerFrame(int firmware, int battery, int errorCode) {
		return frame(0, 1, new byte[] { (byte) firmware, (byte) battery, (byte) (errorCode >> 8), (byte) errorCode });
	}

	private static byte[] frame(int packageId, int version, byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(FLAG);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write('L');
		body.write('E');
		body.write(packageId);
		body.write(version);
		body.write(payload, 0, payload.length);
		for (byte b : body.toByteArray()) {
			if (b == FLAG || b == ESCAPE) {
				out.write(ESCAPE);
				out.write(b ^ 0x20);
			} else {
				out.write(b);
			}
		}
		out.write(FLAG);
		return out.toByteArray();
	}

	/** "$RPYL,roll,pitch,yaw,slip,0,0,error" with the angles in integer tenths. */
	public static String rpylLine(float roll, float pitch, float yaw, float slip, int errorCode) {
		return "$RPYL," + Math.round(roll * 10) + "," + Math.round(pitch * 10) + "," + Math.round(yaw * 10) + ","
				+ Math.round(slip * 10) + ",0,0," + errorCode + "\n";
	}

	/** "$APPOWER,volts,amps,battery". */
	public static String powerLine(float volts, int amps, int battery) {
		return String.format(Locale.US, "$APPOWER,%.1f,%d,%d\n", volts, amps, battery);
	}

	/** Sends one frame to the app's UDP port on this machine. */
	public static void send(byte[] frame) throws IOException {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), PORT));
		}
	}

	public static void main(String[] args) throws Exception {
		float roll = Float.parseFloat(args[1]), pitch = Float.parseFloat(args[2]);
		float yaw = Float.parseFloat(args[3]), slip = Float.parseFloat(args[4]);
		float volts = Float.parseFloat(args[5]);
		int amps = Integer.parseInt(args[6]), battery = Integer.parseInt(args[7]), error = Integer.parseInt(args[8]);
		int count = args.length > 9 ? Integer.parseInt(args[9]) : 100;
		if (args[0].equals("wifi")) {
			for (int i = 0; i < count; i++) {
				send(i % 10 == 0 ? powerFrame(1, battery, error) : rawDataFrame(roll, pitch, yaw, slip));
				Thread.sleep(100);
			}
		} else {
			System.out.print(powerLine(volts, amps, battery));
			System.out.print(rpylLine(roll, pitch, yaw, slip, error));
		}
	}
}
