package com.zaltarix.ixgyro.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.zaltarix.ixgyro.bluetooth.BluetoothHelper;
import com.zaltarix.ixgyro.levil.AHRSError;
import com.zaltarix.ixgyro.levil.AHRSListener;
import com.zaltarix.ixgyro.levil.LevilAHRSBluetoothConnection;
import com.zaltarix.ixgyro.levil.LevilAHRSWiFiConnection;
import com.zaltarix.ixgyro.util.AffineTransform;
import com.zaltarix.ixgyro.util.Geodetics;
import com.zaltarix.ixgyro.util.Geometry;
import com.zaltarix.ixgyro.util.PitchRoll;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * This is the main navigation controller of the gyro sensor.
 * <p>
 * All extra logic like missing GPS receivers or sensors is handled here. It
 * hides all data acquisition, preprocessing and navigation data calculation
 * from the application. The final data is chosen and optimized during
 * preprocessing so the application can rely on a final value.
 * 
 */
public class NavigationController implements SensorEventListener,
		LocationListener, AHRSListener {

	private static final String TAG = NavigationController.class
			.getSimpleName();

	/** Relax (filter) rate for the calculated gyro attitude. */
	public static final float RELAX_GYRO = 0.05f;

	/**
	 * Higher values mean faster reaction but less stability (for only-gyro
	 * calculation).
	 */
	public static final float RELAX_BEARING = 1.0f;

	public static final float RELAX_TILT = 0.3f;

	public static final float RELAX_SLIP = RELAX_TILT;

	/**
	 * Maximum relative GPS accuracy which is accepted for attitude correction.
	 */
	private static final float MAX_RELATIVE_GPS_ACCURACY = 1.2f;

	/** Weight of GPS corrected acceleration and calculated gyro values. */
	public static final float GPS_COUPLING = 1.0f;

	/**
	 * Point on recognizing a gyro input as corrupted (while use gravity acc for
	 * correction).
	 */
	public static final float GRAVITY_TOLERANCE = 0.6f;

	/** The accuracy assumed for GPS fixes without accuracy information. */
	private static final float DEFAULT_GPS_ACCURACY = 1.0f;

	private static final float MAX_GPS_ACCELERATION = 100.0f;

	/** The start value indicating no attitude is available yet. */
	private static final float START_VALUE = -10000.0f;

	/** The maximum plausible gyro bias. */
	private static final float MAX_GYRO_BIAS = 1.0f;
	public static final float RELAX_GYRO_BEARING = 0.05f;

	public static final float RELAX_GPS = 0.9f;

	/** Axis indices. */
	private static final int X = 0;
	private static final int Y = 1;
	private static final int Z = 2;

	private Context context;

	// all sensor event listeners
	private ControllerListener listener;
	private SensorManager mSensorManager;
	private LocationManager mLocationManager;

	/** The external Bluetooth device. */
	private LevilAHRSBluetoothConnection mLevilBluetoothAHRS;

	/** The external Wi-Fi device. */
	private LevilAHRSWiFiConnection mLevilWiFiAHRS;

	private boolean hasGPS = false;

	/** To be used as access to Sensor Gyroscope. */
	private Sensor intGyro = null;

	private long lastGyroEvent = 0;

	/** Which surface rotation is currently active. */
	private int surfaceRotation;

	// Sensor processing variables

	private boolean isGyroInitialized = false;

	private boolean isMagneticFieldInitialized = false;

	/**
	 * Starts at 1 s until a sensor interval is measured, so the first relaxed angles take the new
	 * value almost fully.
	 */
	private float mDeltaT = 1.0f;

	/** For orientation data from Android */
	private float[] mOrientationValues = new float[3];

	/** For magnetic field data */
	private float[] mMagneticValues = new float[3];

	/** The determined bias values from auto calibration. */
	private float[] mGyroBias = new float[3];

	/** calculated gyro acceleration (without bias) in local coordinates. */
	private float[] mGyroAcc = new float[3];

	/** Difference of gyro acc. to pseudo acc. */
	private float[] mGyroDelta = new float[3];

	private float[] mGyroBearing = new float[3];

	private boolean useOptimumRate;

	/** The used relax constant for the gyro device. */
	private float mRelaxGyro = RELAX_GYRO;
	private float mRelaxGyroBias = getOptimumSpringCoefficient(mRelaxGyro);

	private boolean mUseGpsAttitude = false;
	private float mGpsCoupling = GPS_COUPLING;

	// relative accuracy of last GPS acceleration calculation
	private float mRelativeGpsAccuracy = Float.MAX_VALUE;

	/** Build from accelerometer values for compensating */
	private float[] mPseudoAcc = new float[3];

	private float mRelaxSlip = RELAX_SLIP;

	private float mTotalPseudoAcc = 0.0f;

	/**
	 * Build from GPS values for receiving GS acceleration in its line
	 */
	private float[] mTrueAcc = new float[3];

	/** Build from GPS values for receiving speed values */
	private float[] mSpeed = new float[3];

	private float[] mRelativeAcc = new float[3];

	private float mPitchOffset = 0.0f;
	private float mRollOffset = 0.0f;
	private float mSlipOffset = 0.0f;

	/** headings in degrees */
	private float mMagneticBearing = START_VALUE;

	/** angles in degrees from ENU (absolute) to BFS */
	private float mPitch = START_VALUE;
	private float mRoll = START_VALUE;
	private float mSlip = START_VALUE;

	/** ground speed in m/s */
	private float mGpsGS = 0.0f;
	private float mGpsGS2 = 0.0f;

	/** Vertical speed in m/s */
	private float mGpsVS = 0.0f;

	/** Altitude above sea level in m */
	private float mGpsAlt = 0.0f;

	/** Bearing in degrees */
	private float mGpsBearing = START_VALUE;
	private float mGpsBearing2 = START_VALUE;

	private float mGpsAngularVelocity = 0.0f;

	private float mGpsAbsoluteAcc = 0.0f;

	/** Time of last retrieved GPS fix */
	private long mGpsTime = 0;

	private double mGpsLatitude = 0.0;
	private double mGpsLongitude = 0.0;

	private long mGyroTime;

	private long mAccTime;

	private float mGyroScalingFactor;

	private boolean mUseExternalGyro;

	private int gyroCounter;

	/**
	 * Creates an instance for this controller.
	 * 
	 * NOTES: Call initializeSensors to actually make it mobile
	 * 
	 * @param context
	 *            The associated context.
	 * @param listener
	 *            The associated controller listener which receives
	 *            callback-events.
	 */
	public NavigationController(Context context, ControllerListener listener) {
		// Must be an Activity, because onGyroSensorChanged casts it to post view updates on the UI
		// thread.
		this.context = context;
		this.listener = listener;
		mLevilBluetoothAHRS = new LevilAHRSBluetoothConnection(
				new BluetoothHelper(context), this);
		mLevilWiFiAHRS = new LevilAHRSWiFiConnection(context, this);

		// Workaround: Make scaling factor device specific.
		if (Build.MODEL.equalsIgnoreCase("GT-P1000")) {
			// This model reports degrees instead of radians.
			mGyroScalingFactor = 0.017453292f;
		} else {
			mGyroScalingFactor = 1.0f;
		}
	}

	/**
	 * Initializes all associated sensors and creates data holders.
	 * 
	 * @param sensorManager
	 *            The sensor manager which administrates all sensors.
	 * @param allowGPS
	 *            If this is TRUE, GPS location information are used to correct
	 *            the inertial state. Else it's not.
	 */
	public void initializeSensors(SensorManager sensorManager,
			LocationManager locationManager, boolean allowGPS) {
		mSensorManager = sensorManager;
		mLocationManager = locationManager;

		List<Sensor> sensors = new ArrayList<Sensor>();
		sensors.addAll(mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER));
		sensors.addAll(mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION));
		sensors.addAll(mSensorManager
				.getSensorList(Sensor.TYPE_MAGNETIC_FIELD));

		for (Sensor s : sensors) {
			Log.d(TAG, "Registering sensor " + s.getName());
			mSensorManager.registerListener(this, s,
					SensorManager.SENSOR_DELAY_UI);
		}
		
		registerGyro();

		if (allowGPS) {
			try {
				// 50 ms minimum interval, no minimum distance.
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
						50L, 0, this);
				hasGPS = mLocationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (hasGPS) {
					listener.onGPSStateChanged(hasGPS);
				}
			} catch (IllegalArgumentException e) {
				// Thrown when the device has no GPS provider.
				listener.onGPSStateChanged(false);
			}
		} else {
			listener.onGPSStateChanged(false);
		}
	}

	private void registerGyro() {
		if (intGyro == null) {
			List<Sensor> gyroList = mSensorManager
					.getSensorList(Sensor.TYPE_GYROSCOPE);
			for (Sensor gyro : gyroList) {
				Log.d(TAG, "Gyro sensor " + gyro.getName() + " by "
						+ gyro.getVendor() + " found with maxRange="
						+ gyro.getMaximumRange() + " and resolution="
						+ gyro.getResolution() + " in model " + Build.MODEL);
				if (intGyro == null) {
					// Prefers the first gyro whose name does not start with "Corrected".
					if (!gyro.getName().startsWith("Corrected")) {
						intGyro = gyro;
					}
				}
			}
			// Otherwise falls back to the first listed gyro.
			if (intGyro == null && gyroList.size() > 0) {
				intGyro = gyroList.get(0);
			}
		}
		if (intGyro != null) {
			Log.d(TAG, "Registering " + intGyro.getName() + " with "
					+ (useOptimumRate ? "maximum rate" : "game rate"));
			mSensorManager.registerListener(this, intGyro,
					useOptimumRate ? SensorManager.SENSOR_DELAY_FASTEST
							: SensorManager.SENSOR_DELAY_GAME);
		}
	}

	private void unregisterGyro() {
		if (hasGyro()) {
			Log.d(TAG, "Unregistering gyro sensor " + intGyro.getName());
			mSensorManager.unregisterListener(this, intGyro);
		}
	}

	/**
	 * Reevaluates all values and sets the currently existing attitude as zero.
	 * May be called at any time.
	 * 
	 */
	@TargetApi(8)
	public synchronized void calibrate(boolean includingPitchRollSlip,
			int surfaceRotation) {
		Log.d(TAG, "calibrate(" + includingPitchRollSlip + ")");

		this.surfaceRotation = surfaceRotation;

		// Bring gyro in sync with current SH / attitude
		for (int i = 0; i < 3; i++) {
			// Clearing the GPS acceleration and resetting both gyro vectors to the latest
			// accelerometer and magnetic readings drops accumulated drift before the new offsets
			// are taken.
			mTrueAcc[i] = 0.0f;
			mGyroAcc[i] = mPseudoAcc[i];
			mGyroBearing[i] = mMagneticValues[i];
		}
		if (includingPitchRollSlip) {
			if (mUseExternalGyro) {
				// External pitch and roll already have the offsets subtracted, so the offsets
				// accumulate and the current attitude becomes zero.
				mPitchOffset += mPitch;
				mPitch = 0.0f;
				mRollOffset += mRoll;
				mRoll = 0.0f;
				mSlipOffset = mSlip;
			} else {
				// For internal sensors the offsets are the raw accelerometer pitch and roll, since
				// mGyroAcc was just reset to that vector.
				PitchRoll pseudoPR = new PitchRoll(mPseudoAcc);
				mPitchOffset = pseudoPR.getPitch();
				mPitch = 0.0f;
				mRollOffset = pseudoPR.getRoll();
				mRoll = 0.0f;
				mSlipOffset = mSlip;
			}
			updateOrientation();
		}
	}

	/**
	 * Calculates a relaxation (filtering) of the value based on the relaxation
	 * rate. (Average value weighted by the rate).
	 * 
	 * @param oldAngle
	 *            The old angle to be corrected.
	 * @param newAngle
	 *            The new angle for correction.
	 * @param rate
	 *            The rate for that angle in Hz.
	 * @return The new angle in range [-180, 180] degree.
	 */
	private float calculateRelaxedAngle(float oldAngle, float newAngle,
			float rate) {
		// START_VALUE marks "no previous angle", so the first sample is returned as given, without
		// wrapping. Otherwise the new angle is shifted by a multiple of 360 to lie within 180 of
		// the old one, then blended with weight mDeltaT * rate, which must stay at or below 1 to
		// avoid overshooting. Example: old 170, new -170, mDeltaT 0.02, rate 1: new becomes 190,
		// and 0.98 * 170 + 0.02 * 190 = 170.4, already inside [-180, 180].
		if (oldAngle != START_VALUE) {
			// make angle difference [-180, 180]
			newAngle += (float) (Math.round((oldAngle - newAngle) / 360.0f) * 360);
			// calculate relaxed angle value
			newAngle = (1.0f - mDeltaT * rate) * oldAngle + mDeltaT * rate
					* newAngle;
			// make my angle to be in range [-180, 180]
			newAngle -= (float) (Math.round(newAngle / 360.0f) * 360);
		}
		return newAngle;
	}

	private float getBearingFromField(float[] field) {
		// atan2 yields (-180, 180], so the result lies in (0, 360].
		return (float) Math.toDegrees(Math.atan2(field[0], field[2])) + 180.0f;
	}

	/**
	 * Calculates bearing (and pitch, roll, slip) angles from the given direction
	 * (magnetic), the absolute angle and the gyro bearing in local coordinates
	 */
	private void updateOrientation() {
		PitchRoll pseudoPR = new PitchRoll(mPseudoAcc);
		float pseudoPitch = pseudoPR.getPitch();
		float newSlip = pseudoPR.getRoll();

		// Slip
		mSlip = calculateRelaxedAngle(mSlip, newSlip, mRelaxSlip);

		// Pitch & Roll
		if (hasGyro() && isGyroInitialized) {
			// The offsets are removed by rotating a copy, which leaves the integrated mGyroAcc
			// untouched.
			for (int i = 0; i < 3; i++) {
				mRelativeAcc[i] = mGyroAcc[i];
			}
			AffineTransform.rotateX(mRelativeAcc, mPitchOffset);
			AffineTransform.rotateZ(mRelativeAcc, -mRollOffset);
			PitchRoll truePR = new PitchRoll(mRelativeAcc);
			mPitch = truePR.getPitch();
			mRoll = truePR.getRoll();
		} else {
			// Use adjusted slip (!) for roll.
			float newPitch = pseudoPitch - mPitchOffset;
			// Without a gyro, roll comes from the accelerometer's lateral tilt, the same value
			// used for slip.
			float newRoll = newSlip - mRollOffset;
			if (mPitch == START_VALUE) {
				mPitch = newPitch;
			} else {
				// Fixed 0.7 / 0.3 low-pass, independent of mDeltaT.
				mPitch = 0.7f * mPitch + 0.3f * newPitch;
			}
			mRoll = calculateRelaxedAngle(mRoll, newRoll, RELAX_TILT);
		}

		// Bearing
		float newBearing;
		if (hasGyro() && isGyroInitialized) {
			float[] vector = new float[3];
			for (int i = 0; i < 3; i++) {
				vector[i] = mGyroBearing[i];
			}
			// Undoes roll, then pitch, to level the bearing vector before taking its heading.
			AffineTransform.rotateZ(vector, -mRoll);
			AffineTransform.rotateX(vector, mPitch);
			newBearing = getBearingFromField(vector);
		} else {
			newBearing = mOrientationValues[0];
		}
		mMagneticBearing = calculateRelaxedAngle(mMagneticBearing, newBearing,
				RELAX_BEARING);

		// calculateRelaxedAngle returns [-180, 180]; this shifts it into [0, 360).
		if (mMagneticBearing < 0) {
			mMagneticBearing += 360.0f;
		}
	}

	/**
	 * Passes the current values to the listener.
	 */
	private synchronized void updateView() {
		listener.onGyroValues(mMagneticBearing, mPitch, mRoll, mSlip
				- mSlipOffset, mGpsBearing, mGpsGS, mGpsVS, mGpsAlt);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent se) {
		int i;
		boolean doGpsCorrection = true;

		synchronized (this) {

			Sensor sensor = se.sensor;
			synchronized (this) {
				// Align the sensor axes with the current surface rotation.
				if (surfaceRotation != Surface.ROTATION_0) {
					// Values are remapped in place for every sensor type, the gyro included,
					// before any use.
					remapCoordinates(se.values);
				}
				switch (sensor.getType()) {
				case Sensor.TYPE_ORIENTATION:
					// we receive these events at a rate of delay set in
					// registerListener()
					for (i = 0; i < 3; i++) {
						mOrientationValues[i] = se.values[i];
					}
					break;

				case Sensor.TYPE_GYROSCOPE:
					if (!mUseExternalGyro) {
						// The first gyro event only records its timestamp. Integration starts once
						// a previous time exists and the accelerometer has seeded mGyroAcc.
						if (mGyroTime != 0 && isGyroInitialized) {
							// Events not newer than the last are dropped without updating
							// mGyroTime. Orientation and view are still refreshed after the
							// switch.
							if (se.timestamp <= mGyroTime) {
								break;
							}

							// Time interval in s.
							float sensorDeltaT = (float) (se.timestamp - mGyroTime) / 1.0e9f;
							mDeltaT = sensorDeltaT;

							// Gyro Data
							for (int j = 0; j < 3; j++) {
								// In place on the already remapped event values: scale to rad/s,
								// add the learned bias, then convert to degrees per second
								// (57.295776 = 180 / pi), so the angle steps below are in degrees.
								se.values[j] *= mGyroScalingFactor;
								se.values[j] += mGyroBias[j];
								se.values[j] *= 57.295776f;
							}

							// Rotate by angular speed vector
							AffineTransform.rotateX(mGyroAcc,
									-se.values[0] * sensorDeltaT);
							AffineTransform.rotateY(mGyroAcc,
									-se.values[1] * sensorDeltaT);
							AffineTransform.rotateZ(mGyroAcc,
									-se.values[2] * sensorDeltaT);

							// Rotate magnetic bearing vector instead of
							// using ambiguous absolute angles to get
							// pitch-roll dependent bearing.
							AffineTransform.rotateX(mGyroBearing,
									-se.values[0] * sensorDeltaT);
							// Same axes and angles as for mGyroAcc, so both vectors stay in the
							// same body frame.
							AffineTransform.rotateY(mGyroBearing,
									-se.values[1] * sensorDeltaT);
							AffineTransform.rotateZ(mGyroBearing,
									-se.values[2] * sensorDeltaT);

							float[] centrifugalAcc = mTrueAcc;
							// GPS corrects the gravity estimate only when enabled, a provider is
							// on, and the last fix was accurate relative to the distance moved.
							doGpsCorrection = hasGPS
									&& mUseGpsAttitude
									&& mRelativeGpsAccuracy < MAX_RELATIVE_GPS_ACCURACY;
							if (doGpsCorrection) {
								centrifugalAcc = calculateCentrifugalAcc(
										se.values, sensorDeltaT);
							}

							// Correct by gyro and gravity difference.
							for (i = 0; i < 3; i++) {
								if (doGpsCorrection) {
									// With correction, the target is the measured acceleration
									// minus the GPS-derived motion acceleration, weighted by
									// mGpsCoupling.
									mGyroDelta[i] = mPseudoAcc[i]
											- mGpsCoupling * centrifugalAcc[i]
											- mGyroAcc[i];
								} else {
									mGyroDelta[i] = mPseudoAcc[i]
											- mGyroAcc[i];
								}

								// Return the relaxed acc calculated by gyro
								// speed vector AND the relative correction
								// vector.
								mGyroAcc[i] += mRelaxGyro * mGyroDelta[i]
										* sensorDeltaT;
								// Return the relaxed gyro bearing
								// calculated by gyro and the magnetic
								// vector (fixed).
								mGyroBearing[i] += mRelaxGyro
										* (mMagneticValues[i] - mGyroBearing[i])
										* sensorDeltaT;
							}

							// Update the gyro bias once, from the whole delta vector.
							updateGyroBias(sensorDeltaT);
						}
						mGyroTime = se.timestamp;
					}
					break;

				case Sensor.TYPE_ACCELEROMETER:

					double sum = 0.0;
					for (i = 0; i < 3; i++) {
						mPseudoAcc[i] = se.values[i];
						sum += mPseudoAcc[i] * mPseudoAcc[i];
					}
					mTotalPseudoAcc = (float) Math.sqrt(sum);

					// Seeds the gyro gravity vector only from a reading whose magnitude lies
					// within GRAVITY_TOLERANCE of 9.81 m/s². This keeps a moving device from starting
					// integration with a distorted vector.
					if (!isGyroInitialized && 9.81f - GRAVITY_TOLERANCE < mTotalPseudoAcc
							&& mTotalPseudoAcc < 9.81f + GRAVITY_TOLERANCE) {
						for (i = 0; i < 3; i++) {
							mGyroAcc[i] = mPseudoAcc[i];
						}
						isGyroInitialized = true;
					}

					// The accelerometer interval drives mDeltaT only when no gyro exists.
					// Otherwise the gyro interval drives all relaxation.
					if (se.timestamp > mAccTime) {
						float sensorDeltaT = (float) (se.timestamp - mAccTime)
								/ 1.0e9f;

						if (!hasGyro()) {
							mDeltaT = sensorDeltaT;
						}

						mAccTime = se.timestamp;
					}
					break;

				case Sensor.TYPE_MAGNETIC_FIELD:

					for (i = 0; i < 3; i++) {
						mMagneticValues[i] = se.values[i];
					}
					// The first magnetic reading seeds the gyro bearing vector so it need not
					// converge from zero.
					if (!isMagneticFieldInitialized) {
						for (i = 0; i < 3; i++) {
							mGyroBearing[i] = mMagneticValues[i];
						}
						isMagneticFieldInitialized = true;
					}
					break;

				}

				// update view and other listeners
				if (!mUseExternalGyro) {
					// An external device delivers finished angles through onGyroSensorChanged, and
					// they must not be overwritten here.
					updateOrientation();
				}
				updateView();
			}
		}
	}

	@Override
	public void onGyroSensorChanged(float pitch, float roll, float bearing,
			float slip) {
		synchronized (this) {
			// Setting this stops onSensorChanged from recomputing orientation.
			mUseExternalGyro = true;
			mMagneticBearing = bearing;
			// Calibration offsets apply to pitch and roll. Slip is stored raw, and updateView
			// subtracts its offset.
			mPitch = pitch - mPitchOffset;
			mRoll = roll - mRollOffset;
			mSlip = slip;
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateView();
				}
			});
		}
	}

	@Override
	public void onError(EnumSet<AHRSError> errors) {
		listener.onExternalErrors(errors);
	}

	/**
	 * This method allows the rotation of the other sensors.
	 */
	private void remapCoordinates(float[] values) {
		// Swaps and negates X and Y for the display rotation; Z is never changed. Example for
		// ROTATION_90: (x, y) becomes (-y, x).
		switch (surfaceRotation) {
		case Surface.ROTATION_90:
			final float tmp1 = values[0];
			values[0] = -values[1];
			values[1] = tmp1;
			break;

		case Surface.ROTATION_180:
			values[0] = -values[0];
			values[1] = -values[1];
			break;

		case Surface.ROTATION_270:
			final float tmp2 = values[0];
			values[0] = values[1];
			values[1] = -tmp2;
			break;

		default:
			// nothing to do here
			break;
		}
	}

	/**
	 * Calculate acceleration derived from GPS data minus local acc meas (to
	 * match local coor.sys)
	 */
	private float[] calculateCentrifugalAcc(float[] rotation, float deltaT) {
		float[] speed = new float[3];
		float[] acc = new float[3];

		// Forward speed now and one step later, both turned to the current attitude. The later one
		// is also turned by this gyro step. Their difference over deltaT is the motion
		// acceleration in body coordinates.
		speed[2] = -mGpsGS;
		acc[2] = -(mGpsGS + mGpsAbsoluteAcc * deltaT);

		// Rotate by GPS' TRUE orientation
		AffineTransform.rotateX(speed, -mPitch);
		AffineTransform.rotateZ(speed, mRoll);
		// cautionary use of full acceleration. Only about ground speed and
		// theoretical ground speed to check plausibility
		AffineTransform.rotateX(acc, -mPitch);
		AffineTransform.rotateZ(acc, mRoll);
		// Also apply last rotation to this new vector.
		AffineTransform.rotateX(acc, rotation[0] * deltaT);
		AffineTransform.rotateY(acc, rotation[1] * deltaT);
		AffineTransform.rotateZ(acc, rotation[2] * deltaT);

		// relative acceleration (difference of GS and predicted GS).
		int i;
		for (i = 0; i < 3; i++) {
			acc[i] = (acc[i] - speed[i]) / deltaT;
		}

		// One component outside ±100 discards the whole vector, so an implausible GPS step adds
		// nothing.
		if (!isValidAcceleration(acc)) {
			for (i = 0; i < 3; i++) {
				acc[i] = 0.0f;
			}
		}
		return acc;
	}

	private boolean isValidAcceleration(float[] acc) {
		return -MAX_GPS_ACCELERATION < acc[0] && acc[0] < MAX_GPS_ACCELERATION
				&& -MAX_GPS_ACCELERATION < acc[1]
				&& acc[1] < MAX_GPS_ACCELERATION
				&& -MAX_GPS_ACCELERATION < acc[2]
				&& acc[2] < MAX_GPS_ACCELERATION;
	}

	/**
	 * A simple autocalibration. It caculates the cross product of the
	 * acceleratica-delta-vector and the current one to estimate the deviation
	 * of the gyro bias.
	 */
	private void updateGyroBias(float sensorDeltaT) {
		// The cross product of the corrected gravity vector and the correction gives the axis the
		// gyro missed. The bias moves along it, scaled by 1 / |reference|² and the step time.
		// Components that come out NaN leave that axis unchanged.
		float squareLength = 0.0f;

		// normal vector for correction of gyro bias
		float[] reference = new float[3];

		int i;
		for (i = 0; i < 3; i++) {
			reference[i] = mGyroDelta[i] + mGyroAcc[i];
			squareLength += reference[i] * reference[i];
		}

		float[] biasCorrection = Geometry.crossProduct(reference, mGyroDelta,
				null);
		for (i = 0; i < 3; i++) {
			if (!Float.isNaN(biasCorrection[i])) {
				mGyroBias[i] -= mRelaxGyroBias * biasCorrection[i]
						/ squareLength * sensorDeltaT;
			}
		}
	}

	@Override
	public synchronized void onLocationChanged(Location location) {

		float trueBearing = location.getBearing();
		float newSpeed = location.getSpeed();
		float alt = (float) location.getAltitude();
		final long time = location.getTime();
		final double lat = location.getLatitude();
		final double lng = location.getLongitude();

		// Only fixes newer than the last are used. This drops duplicate and out-of-order fixes and
		// keeps the millisecond deltas below positive.
		if (time > mGpsTime) {

			// Mutates the caller's Location so that getAccuracy always has a value.
			if (!location.hasAccuracy()) {
				location.setAccuracy(DEFAULT_GPS_ACCURACY);
			}
			if (newSpeed > 0) {
				// Accuracy in metres over the distance travelled since the last fix (milliseconds
				// / 1000 times speed). Example: 5 m accuracy, fixes 1000 ms apart, 10 m/s gives 5
				// / 10 = 0.5, below MAX_RELATIVE_GPS_ACCURACY, so GPS may correct the gyro.
				mRelativeGpsAccuracy = 1000.0f * location.getAccuracy()
						/ (time - mGpsTime) / newSpeed;
			} else {
				// At standstill the ratio has no meaning, so MAX_VALUE switches GPS correction
				// off.
				mRelativeGpsAccuracy = Float.MAX_VALUE;
			}

			mGpsAbsoluteAcc = ((newSpeed - mGpsGS) / (time - mGpsTime)) * 1000;
			mGpsGS = newSpeed;

			mGpsAngularVelocity = ((trueBearing - mGpsBearing) / (time - mGpsTime))
					* 1000;

			mGpsBearing = trueBearing;

			mGpsVS = mSpeed[1] = ((alt - mGpsAlt) / (time - mGpsTime)) * 1000;
			mGpsAlt = alt;

			trueBearing = (float) Geodetics.calculateBearing(mGpsLatitude,
					mGpsLongitude, lat, lng);
			mGpsBearing2 = calculateRelaxedAngle(mGpsBearing2, trueBearing,
					RELAX_GPS);

			float gS = (float) Geodetics.calculateDistance(mGpsLatitude,
					mGpsLongitude, lat, lng);
			gS = 1000.0f * gS / (time - mGpsTime);
			mGpsGS2 = 0.7f * mGpsGS2 + 0.3f * gS;

			// Must run before mGpsTime changes, since it divides by the interval since the
			// previous fix.
			calculateHorizontalSpeedAndAcceleration(time, mGpsBearing,
					mGpsGS);
			// Uses the horizontal components just computed to fill in the vertical one.
			adaptTrueAndPseudoAcceleration();

			AffineTransform.rotateX(mTrueAcc, -mPitch);
			AffineTransform.rotateZ(mTrueAcc, mRoll);

			// Updated only after every delta above has used the previous time.
			mGpsTime = time;
			mGpsLatitude = lat;
			mGpsLongitude = lng;

			if (!mUseExternalGyro) {
				updateOrientation();
			}
			updateView();
		}
	}

	private void calculateHorizontalSpeedAndAcceleration(long time,
			float bearing, float speed) {
		// Calculate a new speed array.
		float vx = (float) (speed * Math.sin(Math.toRadians(bearing)));
		float vz = -(float) (speed * Math.cos(Math.toRadians(bearing)));
		// Assume, current acc. is linear change of drift (small differences)
		// corrected by consequent rotation angle.
		mTrueAcc[0] = (vx - mSpeed[0]) / (time - mGpsTime) * 1000;
		mTrueAcc[2] = (vz - mSpeed[2]) / (time - mGpsTime) * 1000;

		mSpeed[0] = vx;
		mSpeed[2] = vz;
	}

	/*
	 * If the pseudo acceleration vector is from the transition and curvature,
	 * it has a minimum bound by the forces given by quadratic bank angle. It's
	 * not valid to use a new vector with no quadratic relation to the pseudo
	 * acceleration. If this is the case, the new acceleration must be shrunk to
	 * match current orientation/situation.
	 */
	private void adaptTrueAndPseudoAcceleration() {
		// Sets the vertical part so the vector's length matches the measured total acceleration.
		// Example: total 10, horizontal 6 and 0 gives sqrt(100 - 36) = 8. If the horizontal part
		// already exceeds the total, the vertical part is 0.
		double temp = mTotalPseudoAcc * mTotalPseudoAcc - mTrueAcc[0]
				* mTrueAcc[0] - mTrueAcc[2] * mTrueAcc[2];
		if (temp > 0) {
			mTrueAcc[1] = (float) Math.sqrt(temp);
		} else {
			mTrueAcc[1] = 0.0f;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		hasGPS = false;
		listener.onGPSStateChanged(false);
	}

	@Override
	public void onProviderEnabled(String provider) {
		hasGPS = true;
		listener.onGPSStateChanged(true);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(TAG, "Status changed: " + provider + "(" + status + ")");
	}

	private float getOptimumSpringCoefficient(float relax) {
		// Example: relax 0.05 gives 0.000625.
		return relax * relax / 4.0f;
	}

	/**
	 * Resets the gyro bias values from auto calibration.
	 */
	public void resetAutocalibration() {
		for (int i = 0; i < 3; i++) {
			mGyroBias[i] = 0.0f;
		}
	}

	/**
	 * Sets the used preferences.
	 */
	public void setPreferences(float relaxSlip, float relaxGyro,
			boolean useGpsAttitude, float maxGpsCoupling, float[] gyroBias,
			boolean useMaximumRate) {

		mRelaxSlip = relaxSlip;

		mRelaxGyro = relaxGyro;
		mRelaxGyroBias = getOptimumSpringCoefficient(relaxGyro);

		mUseGpsAttitude = useGpsAttitude;
		mGpsCoupling = maxGpsCoupling;

		// The caller's array is kept by reference, so autocalibration updates it and getGyroBias
		// returns that same array.
		mGyroBias = gyroBias;
		
		boolean oldUseOptimumRate = useOptimumRate;
		useOptimumRate = useMaximumRate;
		// Re-registers only when the rate flag flipped and the internal gyro is in use.
		if (useOptimumRate ^ oldUseOptimumRate && intGyro != null && !mUseExternalGyro) {
			unregisterGyro();
			registerGyro();
		}
	}

	/**
	 * Open interval: exactly ±1 is rejected.
	 */
	public static boolean isValidBias(double bias) {
		return -MAX_GYRO_BIAS < bias && bias < MAX_GYRO_BIAS;
	}

	public void onBluetoothStateChange(boolean isOn) {
		if (isOn) {
			// Each call connects on a new thread rather than the caller's.
			new Thread() {
				@Override
				public void run() {
					mLevilBluetoothAHRS.connect();
				}
			}.start();
		}
	}

	public void wiFiConnect() {
		new Thread() {
			@Override
			public void run() {
				mLevilWiFiAHRS.connect();
			}
		}.start();
	}

	@Override
	public void onDeviceConnected(String address, String name) {
		// The internal gyro stays unregistered while an external device supplies attitude.
		mUseExternalGyro = true;
		unregisterGyro();
		listener.onExternalDeviceConnected(address, name);
	}

	@Override
	public void onDeviceDisconnected() {
		mUseExternalGyro = false;
		registerGyro();
		listener.onExternalDeviceDisconnected();
	}

	public float[] getGyroBias() {
		return mGyroBias;
	}

	@Override
	public void onNoDeviceFound() {
		listener.onExternalDeviceNotFound();
	}

	/**
	 * To be called on destroying the related context.
	 */
	public void onDestroy() {
		// The managers stay null until initializeSensors runs.
		mLevilBluetoothAHRS.disconnect();
		mLevilWiFiAHRS.disconnect();
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
		}
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}

	@Override
	public void onPowerValues(float voltage, int amperage, int battery) {
		listener.onPowerValues(voltage, amperage, battery);
	}

	public ExternalDeviceType isExternalDeviceConnected() {
		// Bluetooth wins when both report active.
		return (mLevilBluetoothAHRS.isActive() ? ExternalDeviceType.BLUETOOTH
				: (mLevilWiFiAHRS.isActive() ? ExternalDeviceType.WIFI
						: ExternalDeviceType.NONE));
	}

	public enum ExternalDeviceType {
		WIFI, BLUETOOTH, NONE
	}

	public void disconnectExternalDevice() {
		// The internal gyro resumes before the external links close.
		registerGyro();
		mLevilBluetoothAHRS.disconnect();
		mLevilWiFiAHRS.disconnect();
	}

	public boolean hasGyro() {
		return intGyro != null;
	}
}
