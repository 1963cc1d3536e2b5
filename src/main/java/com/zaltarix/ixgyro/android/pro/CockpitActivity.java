package com.zaltarix.ixgyro.android.pro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltarix.ixgyro.android.ControllerListener;
import com.zaltarix.ixgyro.android.HorizonView;
import com.zaltarix.ixgyro.android.NavigationController;
import com.zaltarix.ixgyro.levil.AHRSError;

import java.util.EnumSet;
import java.util.Random;

/**
 * Main activity showing the cockpit with horizon and other elements
 * 
 */
public abstract class CockpitActivity extends AppCompatActivity {

	public CockpitActivity(boolean demo) {
        demoVersion = demo;
        // Called with demo mode on or off; the handler created here is what callback threads post
        // their toasts through. The time base starts 150000 ms ahead (now + 180000 - 30000), so
        // the first reminder check, which fires once 30000 ms have passed since the base, comes
        // after 180000 ms.
        handler = new Handler();
        // start demo reminder after 180 seconds
        mDemoTimeBase = System.currentTimeMillis() + DEMO_DIALOG_INITIAL - DEMO_DIALOG_INTERVAL;
    }

    private static final long DEMO_DIALOG_INITIAL  = 180000; // 3 minutes
    private static final long DEMO_DIALOG_INTERVAL =  30000; // 30 seconds
    private static final long DEMO_DIALOG_PERIOD   =  10000; // 10 seconds
    /**
     * Number of items offered in the single-choice demo dialog.
     */
    private static final int  DEMO_CHOICE_LENGTH   =      5; // #items in dialog
    private static final String PREF_USE_EXTERNAL_SENSORS = "prefExternalSensors";
    private static final String PREF_EXTERNAL_SENSOR_TYPE = "prefExternalSensorType";

    /**
     * Request codes share one onActivityResult switch and must stay distinct.
     */
    private static final int REQUEST_ENABLE_BT = 102;
    private static final String LOG_TAG = CockpitActivity.class.getSimpleName();
    private static final int REQUEST_CODE_SETTINGS = 100;
    private static final int REQUEST_CODE_HELP = 101;
    private static final int GPS_PERMISSON_CODE = 1;

    private HorizonView mHorizonView;
    private NavigationController mNavigationController;
    private long mDemoTimeBase;
    private Dialog mDemoDialog;
    private Handler handler;

    private static final String DEMO_VERSION = "DEMO";

    private boolean demoVersion = false;

    /*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v7.app.AppCompatActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setIcon(R.drawable.launcher_icon);
		mHorizonView = new HorizonView(this);
		mNavigationController = new NavigationController(this, controllerListener);

		// Needs both the view and the controller created above, because it configures both and may
		// show dialogs.
		readPreferences();
        setContentView(mHorizonView);
        mHorizonView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(final View view) {
		        // Returning false leaves the long click unconsumed.
		        mNavigationController.calibrate(true, getSurfaceRotation());				
				return false;
			}
		});
		// keep screen active
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The EULA page comes first. Sensors are only initialised once it returns
		// HelpActivity.RESULT_CONFIRMED, and a cancel ends the activity.
		startHelpActivity("eula.html");
		
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Recalibrates on every resume with the current screen rotation, because the rotation may
        // have changed while paused.
        mNavigationController.calibrate(false, getSurfaceRotation());
        mHorizonView.onUpdateSettings();
    }

    @Override
    protected void onStop() {
        // Saves the current bias whenever the activity leaves the foreground.
        writePreferences();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mNavigationController.onDestroy();
        super.onDestroy();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Find out what the user selected and react
		int itemId= item.getItemId();
		if(itemId==R.id.action_calibrate) {
			// calibrate
	        mNavigationController.calibrate(true, getSurfaceRotation());
		}
		else if(itemId==R.id.action_settings) {
	        // Stored first so the settings screen sees the current bias. readPreferences reads it
	        // back when that screen returns.
	        writePreferences();
			// preferences
			Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
			startActivityForResult(intent, REQUEST_CODE_SETTINGS);
		}
		else if(itemId==R.id.action_reset) {
			// reset to factory bias values
			if (mNavigationController != null) {
				mNavigationController.resetAutocalibration();
			}
			// Persists the bias after the reset, subject to the same validity check as every
			// write.
			writePreferences();
		}
		else if(itemId==R.id.action_help) {
			startHelpActivity(null);
		}
		else if(itemId==R.id.action_about) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_about);
			String version = "";
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				// If the package lookup fails, the version stays empty and the message starts with
				// the blank lines.
				version = "Version " + pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// silently ignore, should never happen
			}
			builder.setMessage(version + "\n\n"
			        + getString(R.string.msg_about1) + "\n\n"
			        +getString(R.string.msg_about2) + "\n\n"
			        +getString(R.string.msg_about3) + "\n\n"
			        +getString(R.string.ixgyro_url) + "\n");
			builder.setIcon(R.drawable.launcher_icon);
			builder.setPositiveButton(R.string.button_open_browser, mAboutListener);
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.show();
		}
		else if(itemId==R.id.action_debug) {
			// --- just for debugging ---
			// browse tracks
			Intent intent = new Intent(getBaseContext(), TrackList.class );
			startActivity(intent);
		}
		// Always defers to the superclass, even for items handled above.
		return super.onOptionsItemSelected(item);
	}
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
    	Log.d(LOG_TAG, "onActivityResult("+requestCode+","+resultCode+")");
        switch(requestCode) {
        	case REQUEST_CODE_SETTINGS:
        		// settings activity closed - reread preferences and calibrate
                readPreferences();
                mNavigationController.calibrate(false, getSurfaceRotation());
        		break;
        	case REQUEST_CODE_HELP:
        		// help closed - activity return code defines post-action
        		switch (resultCode) {
        		// Sensors are initialised now if location permission is held; otherwise this
        		// happens later in onRequestPermissionsResult.
        		case HelpActivity.RESULT_CONFIRMED:
        			// help confirmed - check GPS permission
        			if (ActivityCompat.checkSelfPermission(CockpitActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        				// get permission
        				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
        					// explain in dialog
        					AlertDialog.Builder builder = new AlertDialog.Builder(CockpitActivity.this)
                    		.setTitle(R.string.gps_alert_title)
                    		.setIcon(android.R.drawable.ic_dialog_alert);
        					LayoutInflater inflater = (LayoutInflater)CockpitActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        					TextView permissionView = (TextView) inflater.inflate(R.layout.alert_text, null);
        					permissionView.setText(R.string.gps_permission_msg);
        					builder.setView(permissionView);
        					// The answer comes back in onRequestPermissionsResult under
        					// GPS_PERMISSON_CODE, which initialises the sensors.
        					builder.setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                // trigger request, initialize sensors in callback
                                ActivityCompat.requestPermissions(CockpitActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        GPS_PERMISSON_CODE);
        					}
        					);
        					Dialog alert = builder.create();
        					alert.show();
        				}
        				else {
        					// same procedure, but dialog comes up directly
                            ActivityCompat.requestPermissions(CockpitActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    GPS_PERMISSON_CODE);
        				}
        			}
        			else {
        				// GPS permission granted
        				mNavigationController.initializeSensors((SensorManager)getSystemService(SENSOR_SERVICE),
        						(LocationManager)getSystemService(LOCATION_SERVICE), true);
        				if (!mNavigationController.hasGyro()) {
        					noGyroWarningDialog();
        				}
        			}
        			break;
        		// Cancelling the help page ends the activity.
        		case RESULT_CANCELED:
        			// user pressed cancel - close Ixgyro program
        			finish();
        			break;
        		}
        		break;
        	case REQUEST_ENABLE_BT:
                // Make sure the request was successful
                if (resultCode == RESULT_OK) {
                    // Posted through the handler because searchExternalBluetoothDevice can reach
                    // here from a worker thread through its direct call.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    R.string.search_ext_device, Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                    // Runs on the caller's thread immediately, while the toast is only queued.
                    mNavigationController.onBluetoothStateChange(true);
                }
                break;
        }
    }

	@Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
        	case GPS_PERMISSON_CODE:
                // An empty result array, as for an interrupted request, counts as a denial.
                // Sensors still start, in restricted GPS mode.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mNavigationController.initializeSensors((SensorManager)getSystemService(SENSOR_SERVICE),
                        (LocationManager)getSystemService(LOCATION_SERVICE), true);
                }
                else {
                	// restricted GPS mode - allow it to continue anyway
                    mNavigationController.initializeSensors((SensorManager)getSystemService(SENSOR_SERVICE),
                            (LocationManager)getSystemService(LOCATION_SERVICE), false);
                }
    			// Only checked after initializeSensors, since the gyro check follows sensor setup.
    			if (!mNavigationController.hasGyro()) {
    				noGyroWarningDialog();
    			}
    			break;
        }
	}

    /**
     * Runs the help activity, for a given URL
     * @param requested_page page to show, or null for the default page
     */
    private void startHelpActivity(String requested_page) {
    	Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
        myIntent.setClassName(this, HelpActivity.class.getName());
    	// Uses the clear-when-task-reset flag, so the help screen is dropped if the task is reset.
    	myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);  
    	if (requested_page != null) {
    		myIntent.putExtra("requested_page_key", requested_page);
    	}
        // Every help page returns under the same request code. Closing any help page with
        // HelpActivity.RESULT_CONFIRMED or a cancel runs the same post-actions, and a cancel closes
        // the cockpit.
        startActivityForResult(myIntent, REQUEST_CODE_HELP);
    }
    
    /**
     * Show the "no gyro" warning dialog
     */
	public void noGyroWarningDialog()
	{
		AlertDialog.Builder gyroDialog = new AlertDialog.Builder(this)
    		.setTitle(R.string.gyro_alert_title)
    		.setIcon(android.R.drawable.ic_dialog_alert);
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView gyroDialogView = (TextView) inflater.inflate(R.layout.alert_text, null);
		gyroDialog.setView(gyroDialogView);
		gyroDialog.setPositiveButton(R.string.button_ok, null);
		Dialog alert = gyroDialog.create();
		alert.show();
	}

	/**
	 * Enables or disables the demo mode
	 * in demo mode, demo dialogs will be shown
	 * @param demo
	 */
	protected void setDemoVersion(boolean demo) {
		// Switching demo mode off also closes a reminder that is currently showing.
		demoVersion = demo;
		if (!demo) {
			// kill dialog if running
			if (mDemoDialog != null && mDemoDialog.isShowing()) {
				mDemoDialog.dismiss();
			}
		}
	}

	/**
	 * Returns true if in demo mode
	 * @return
	 */
	protected boolean isDemoVersion() {
		return demoVersion;
	}
	
	/**
	 * Prepares the search for the external calibration device.
	 * Checks if Bluetooth is on; if not, asks the user to turn it on.
	 */
	private void searchExternalBluetoothDevice() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no adapter: no device can be found.
		if (btAdapter == null) {
			mNavigationController.onNoDeviceFound();
			return;
		}
		if (!btAdapter.isEnabled()) {
		    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    // The outcome arrives in onActivityResult under REQUEST_ENABLE_BT. Only RESULT_OK
		    // starts the search.
		    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		else {
			// trivial success, call result handler directly
			onActivityResult(REQUEST_ENABLE_BT, RESULT_OK, null);
		}
	}
	
	/**
	 * Searches and connects the external calibration device via Wifi.
	 */
	private void searchExternalWiFiDevice() {
    	mNavigationController.wiFiConnect();
	}

	/**
	 * Dialog for missing GPS access
	 */
	public void showGpsAlert() {
		AlertDialog.Builder gpsDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.gps_alert_title)
				.setIcon(android.R.drawable.ic_dialog_alert);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView gpsDialogView = (TextView) inflater.inflate(R.layout.alert_text, null);
		gpsDialogView.setText(R.string.gps_alert_msgoff);
		// Buttons: Permission, Settings or OK
		gpsDialog.setNeutralButton(R.string.button_settings, (dialog, which) -> {
                    // go to settings
                    Intent callGPSSettingIntent = new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(callGPSSettingIntent);
                }
		);
		// alternatively turn GPS access on
		gpsDialog.setNegativeButton(R.string.button_permission, (dialog, which) -> {
                    // request explicit permission
                    ActivityCompat.requestPermissions(CockpitActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            GPS_PERMISSON_CODE);
                }
		);
		gpsDialog.setView(gpsDialogView);
		gpsDialog.setPositiveButton(R.string.button_ok, null);
		Dialog alert = gpsDialog.create();
		alert.show();
	}
	
	/**
	 * Dialog for Input error: illegal values in preferences
	 */
	public void showInputErrorAlert() {
		AlertDialog.Builder errorDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.input_error_alert_title)
				.setIcon(android.R.drawable.ic_dialog_alert);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView errorDialogView = (TextView) inflater.inflate(R.layout.alert_text,
				null);
		errorDialogView.setText(R.string.input_error_alert_text);
		errorDialog.setView(errorDialogView);
		errorDialog.setPositiveButton(R.string.button_ok, null);
		Dialog alert = errorDialog.create();
		alert.show();
	}

	/**
	 * Dialog for demo version restrictions
	 */
	public void showDemoVersionDialog() {
		// only in demo version
		if ((mDemoDialog == null || !mDemoDialog.isShowing()) && demoVersion) {
			Random generator = new Random();
			// 50 percent chance to pester user by timer
			boolean timerControlled = generator.nextBoolean();
			// timed version has "OK" dialog, non-timed version single-choice, decide now
			final int choice = Math.abs(generator.nextInt()) % DEMO_CHOICE_LENGTH;

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView demoDialogView = (TextView) inflater.inflate(R.layout.alert_text,
					null);
			demoDialogView.setText(this.getString(R.string.dialog_demo_text));
	    	if (timerControlled) {
				demoDialogView.append(" " + this.getString(R.string.dialog_demo_hint_timer));
			}
			else {
				demoDialogView.append(" " + this.getString(R.string.dialog_demo_hint_checkbox)
				    + " " + (choice+1) + ".");
			}
			AlertDialog.Builder demoDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_demo_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setView(demoDialogView);
							
			if (!timerControlled) {
				// control by check box
				demoDialog.setSingleChoiceItems(R.array.select_dialog_items, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// Any other item leaves the dialog open.
								if (item == choice) {
									dialog.dismiss();
									// restart demo period again
									mDemoTimeBase = System.currentTimeMillis();
								}
							}
						});
			}
	
			mDemoDialog = demoDialog.create();
			mDemoDialog.show();
			
			if (timerControlled) {
				// Closes the dialog after DEMO_DIALOG_PERIOD (10 s). The next reminder can follow
				// 30 s after the restart below.
				new Thread() {
					public void run() {
						// burn some time
						try {
							sleep(DEMO_DIALOG_PERIOD);
						} catch (InterruptedException e) {
						} // ignore, we don't care if wait gets interrupted
						mDemoDialog.dismiss();
	
						// restart demo period again
						mDemoTimeBase = System.currentTimeMillis();
					}
				}.start();
	
			}
		}
	}

	/**
	 * Builds a dialog asking for search of external device or WiFi
	 */
	public void showExternalDeviceDialog()
	{
		AlertDialog.Builder extDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_ext_title)
			.setCancelable(true);
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView extDialogView = (TextView) inflater.inflate(
				R.layout.alert_text, null);
		extDialogView.setText(R.string.dialog_ext_text);
		extDialog.setView(extDialogView);

		// --- Bluetooth ---
    	extDialog.setNeutralButton(R.string.search_bt,
    			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// commit() writes to storage synchronously, so it runs on a worker thread.
						// The search that follows also starts from this thread.
						new Thread() {
							public void run() {
								PreferenceManager
										.getDefaultSharedPreferences(
												getBaseContext()).edit()
										.putBoolean(PREF_USE_EXTERNAL_SENSORS, true).commit();
								PreferenceManager
										.getDefaultSharedPreferences(
												getBaseContext()).edit()
										.putString(PREF_EXTERNAL_SENSOR_TYPE, "Bluetooth").commit();
								searchExternalBluetoothDevice();
								mHorizonView.setUseExternalDevice(true);
								}
						}.start();
						}
				});
				
		// --- WiFi ---
		extDialog.setPositiveButton(R.string.search_wifi,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new Thread() {
							public void run() {
								PreferenceManager
										.getDefaultSharedPreferences(
												getBaseContext()).edit()
										.putBoolean(PREF_USE_EXTERNAL_SENSORS, true).commit();
								PreferenceManager
										.getDefaultSharedPreferences(
												getBaseContext()).edit()
										.putString(PREF_EXTERNAL_SENSOR_TYPE, "WiFi").commit();
								searchExternalWiFiDevice();
								mHorizonView.setUseExternalDevice(true);
								}
						}.start();
					}
				});
		extDialog.setNegativeButton(R.string.no, null);
		extDialog.show();
	}

	/**
	 * Fetches and translates the saved preferences at startup
	 * or when closing settings dialog
	 */
	public void readPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

		try {
			// slip angle agility
			float mRelaxSlip = Float.parseFloat(prefs.getString("prefSlipAgility", "0.3"));
			// gyro agility
			float mRelaxGyro = Float.parseFloat(prefs.getString("prefRelaxationGyro", "0.05"));
			// GPS attitude
			boolean mUseGpsAttitude = prefs.getBoolean ("prefGpsAttitude",false);
			// active GPS aid
			float mGpsCoupling = Float.parseFloat(prefs.getString("prefGpsCoupling", "1.0"));
			// gyro bias, as stored by writePreferences
			float[] mGyroBias = {
					Float.parseFloat (prefs.getString("prefGyroBiasX", "0")),
					Float.parseFloat (prefs.getString("prefGyroBiasY", "0")),
					Float.parseFloat (prefs.getString("prefGyroBiasZ", "0"))
			};
			boolean useGyroMaxRate = prefs.getBoolean("prefGyroDelay", false);

			mNavigationController.setPreferences (mRelaxSlip, mRelaxGyro, mUseGpsAttitude, mGpsCoupling, mGyroBias, useGyroMaxRate);

			// If the key is missing, it is set to false and the device dialog is shown once. Both
			// of that dialog's search buttons store true plus a type, so later reads reconnect by
			// themselves.
			if (prefs.contains(PREF_USE_EXTERNAL_SENSORS)) {
				boolean useExternalSensors = prefs.getBoolean(PREF_USE_EXTERNAL_SENSORS, false);
				String preferredType = prefs.getString(PREF_EXTERNAL_SENSOR_TYPE, "");
				mHorizonView.setUseExternalDevice(useExternalSensors);

				if (useExternalSensors) {
					if (preferredType.equals("Bluetooth")) {
						// Only one external link is kept. A connection of the other type is
						// dropped before searching for the preferred one.
						if (mNavigationController.isExternalDeviceConnected() == NavigationController.ExternalDeviceType.WIFI) {
							mNavigationController.disconnectExternalDevice();
						}
						searchExternalBluetoothDevice();
					} else if (preferredType.equals("WiFi")) {
						if (mNavigationController.isExternalDeviceConnected() == NavigationController.ExternalDeviceType.BLUETOOTH) {
							mNavigationController.disconnectExternalDevice();
						}
						searchExternalWiFiDevice();
					}
				}
				// Turning external sensors off drops any existing connection, whatever its type.
				if (!useExternalSensors && mNavigationController.isExternalDeviceConnected() != NavigationController.ExternalDeviceType.NONE) {
					mNavigationController.disconnectExternalDevice();
				}
			} else {
				prefs.edit().putBoolean(PREF_USE_EXTERNAL_SENSORS, false).commit();
				showExternalDeviceDialog();
			}
		} 
		catch (Exception e) {
			// some error in parsing input, maybe number format or empty string
			showInputErrorAlert();
		}
		Log.d(LOG_TAG, "Preferences read");
	}

	/**
	 * Controller callbacks. The ones that show toasts post them through the handler rather than
	 * building them in place.
	 */
	private ControllerListener controllerListener = new ControllerListener() {
		public void onGyroValues(float bearing, float pitch, float roll,
								 float slipAngle, float gps_track, float gps_velocity, float gps_vario, float gps_altitude) {
			long now = System.currentTimeMillis(); // current time in msec.
			// Demo time restrictions
			if (now - mDemoTimeBase > DEMO_DIALOG_INTERVAL) {
				showDemoVersionDialog();
				mDemoTimeBase = now;
			}

			// forward data to view

			mHorizonView.setBearing(bearing);
			mHorizonView.setPitch(pitch);
			mHorizonView.setRoll(roll);
			mHorizonView.setSlip(slipAngle);
			mHorizonView.setGpsBearing(gps_track);
			mHorizonView.setGpsGS(gps_velocity);
			mHorizonView.setGpsVS(gps_vario);
			mHorizonView.setGpsAlt(gps_altitude);
			mHorizonView.invalidate();
		}

		public void onExternalDeviceNotFound() {
			// show toast message (this is called from other thread)
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(
							CockpitActivity.this,
							R.string.no_ext_device, Toast.LENGTH_LONG).show();
				}
			});
		}

		public void onPowerValues(float volts, int current, int charge) {
			mHorizonView.setExternalPower(volts, current, charge);
		}

		public void onExternalErrors(EnumSet<AHRSError> errors) {
			mHorizonView.setExternalErrors(errors);
		}

		// Fires on each change to inactive, so the GPS alert appears again every time GPS drops.
		public void onGPSStateChanged(boolean active) {
			if (active) {
				mHorizonView.setGpsOn(true);
			} else {
				mHorizonView.setGpsOn(false);
				showGpsAlert();
			}
		}

		public void onExternalDeviceConnected(String address, final String name) {
			mHorizonView.setExternalState(true);
			// move UI code to main thread via handler
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(CockpitActivity.this,
							getString(R.string.connected_to, name), Toast.LENGTH_SHORT).show();
				}
			});
		}

		public void onExternalDeviceDisconnected() {
			mHorizonView.setExternalState(false);
		}
	};

	// responds to listener choices on About page
	// selects button to launch browser with IxGyro URL
	private final DialogInterface.OnClickListener mAboutListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ixgyro_url)));
			startActivity(intent);
		}
	};
    /**
     * Returns the rotation of the screen from its natural (portrait)
     * orientation.
     * @return rotation constant (see Surface class)
     */
	@SuppressLint("NewApi")
    private int getSurfaceRotation() {
		// getRotation exists from FROYO on; older releases use getOrientation.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				? getWindowManager().getDefaultDisplay().getRotation()
				:  getWindowManager().getDefaultDisplay().getOrientation();
    }

	public void writePreferences() {
        // Nothing is written until the controller exists.
        if (mNavigationController != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
            SharedPreferences.Editor editor = prefs.edit();

            float[] bias = mNavigationController.getGyroBias();
            // Only valid components are stored. An invalid one leaves the previously saved value
            // in place.
            if (NavigationController.isValidBias(bias[0])) {
                editor.putString("prefGyroBiasX", "" + bias[0]);
            }
            if (NavigationController.isValidBias(bias[1])) {
                editor.putString("prefGyroBiasY", "" + bias[1]);
            }
            if (NavigationController.isValidBias(bias[2])) {
                editor.putString("prefGyroBiasZ", "" + bias[2]);
            }
            editor.commit();
            Log.d(LOG_TAG, "Preferences written");
        }
    }
}
