/*
 * Reads newline-terminated text messages from an input stream on a background thread and turns
 * them into listener callbacks. The reader loop passes each line longer than five characters to
 * the parser. The parser splits the line on commas, selects the message kind from the first token,
 * and reports attitude, error flags or power values. A read failure or the end of the stream ends
 * the loop and reports a disconnect.
 */
package com.zaltarix.ixgyro.levil;

import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class LevilAHRSProtocol {
	private static final String TAG = LevilAHRSProtocol.class.getSimpleName();
	/**
	 * Constant names include the leading "$", so the first token of a line maps straight to a
	 * constant through valueOf.
	 */
	private enum MsgType {
		$RPYL, $APENV1, $APPOWER, $NMEA
	};
	private static final EnumSet<AHRSError> NO_ERRORS = EnumSet.noneOf(AHRSError.class);
	private final AHRSListener listener;
	private DataInputStream dis;
	private ProtocolThread pt;
	private MsgType type;
	private int errorCode;
	private float roll;
	private float pitch;
	private float yaw;
	private float slip;
	private float voltage;
	private int amperage;
	private int battery;

	public LevilAHRSProtocol(final AHRSListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns false for lines not starting with "$", for unknown types and for messages with
	 * missing or non-numeric fields. $APENV1 and $NMEA are accepted as types but read no fields,
	 * so they return true without notifying the listener.
	 */
	private boolean parseAHRSminiMessage(String readMessage) {
		boolean parsed = true;
		if (!readMessage.startsWith("$")) {
			Log.d(TAG, readMessage);
			return !parsed;
		}
		try {
			errorCode = 0;
			StringTokenizer st = new StringTokenizer(readMessage, ",");
			type = MsgType.valueOf(st.nextToken());
			switch (type) {
			case $RPYL:
				// Angles arrive as integer tenths: a field of "123" becomes 12.3 and "-45" becomes
				// -4.5.
				roll = Integer.parseInt(st.nextToken()) / 10f;
				pitch = Integer.parseInt(st.nextToken()) / 10f;
				yaw = Integer.parseInt(st.nextToken()) / 10f;
				slip = Integer.parseInt(st.nextToken()) / 10f;
				// two fields not used here
				st.nextToken();
				st.nextToken();
				errorCode = Integer.parseInt(st.nextToken());
				// Pitch is passed first and roll second, the reverse of their order in the
				// message.
				listener.onGyroSensorChanged(pitch, roll, yaw, slip);
				// A zero code still sends an empty error set, so an earlier error state is
				// cleared.
				if (errorCode == 0) {
					this.listener.onError(NO_ERRORS);
				} else {
					this.listener.onError(parseErrors(errorCode));
					Log.e(TAG, "AHRS error code: " + errorCode);
				}
				break;
			case $APPOWER:
				voltage = Float.parseFloat(st.nextToken());
				amperage = Integer.parseInt(st.nextToken());
				battery = Integer.parseInt(st.nextToken());
				this.listener.onPowerValues(voltage, amperage, battery);
				Log.d(TAG, "Power V:" + voltage + " A:" + amperage + " B:" + battery);
				break;
			}
		} catch (IllegalArgumentException e) {
			// an unknown type or a non-numeric field
			parsed = false;
			Log.e(TAG, "AHRS message: " + readMessage);
		} catch (NoSuchElementException e) {
			parsed = false;
			Log.e(TAG, "AHRS message: " + readMessage);
		}
		return parsed;
	}

	public void connect(InputStream is) {
		dis = new DataInputStream(is);
		if (!isActive()) {
			pt = new ProtocolThread();
			pt.start();
		} else {
			Log.d(TAG, "ProtocolThread allready running");
		}
	}

	public void stop() {
		if (isActive())
			pt.stopProtocol();
	}

	public boolean isActive() {
		return pt != null && pt.isAlive();
	}

	private class ProtocolThread extends Thread {
		private volatile boolean stop;
		private String frame;

		public ProtocolThread() {
			super("LevilAHRS ProtocolThread");
			stop = false;
		}

		@Override
		public void run() {
			try {
				while (!stop) {
					frame = dis.readLine();
					// The end of the stream means the device is gone.
					if (frame == null) {
						throw new EOFException();
					}
					// Very short lines are skipped without parsing.
					if (frame.length() <= 5) {
						continue;
					}
					parseAHRSminiMessage(frame);
				}
			} catch (IOException e) {
				listener.onDeviceDisconnected();
				Log.e(TAG, "Error reading AHRS message", e);
			}
		}

		public void stopProtocol() {
			// The flag is checked only between reads, so the loop ends once the current readLine
			// returns.
			stop = true;
			interrupt();
		}
	}
	private static EnumSet<AHRSError> parseErrors(final int errorCode) {
		EnumSet<AHRSError> errors = EnumSet.noneOf(AHRSError.class);
		for (AHRSError error : AHRSError.values()) {
			// An error is included when the AND of its mask with the code is positive, so a code
			// of 5 selects every error whose mask has bit 1 or bit 4 set.
			if ((error.mask & errorCode) > 0) {
				errors.add(error);
			}
		}
		return errors;
	}
}
