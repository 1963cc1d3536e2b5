/*
 * Drives one license registration from a key entry screen. The activate button hands the typed key
 * and a listener to AndroidRegistration. The listener's callbacks are moved onto the UI thread,
 * where they show progress and then either finish the activity or show an error. The button stays
 * disabled from an accepted request until that registration finishes.
 */
package com.zaltarix.license.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltarix.license.ILicense;
import com.zaltarix.license.IResult;
import com.zaltarix.license.RegistrationListener;

import java.util.Locale;

/**
 * Lets the user enter a license key and registers it with the license server. Needs the extras
 * "registration_details" (RegistrationDetails) and "fix_language" (a language code, or none).
 * Finishes with RESULT_OK once a valid license is received; errors are shown and the screen stays.
 */
public class RegistrationActivity extends Activity {

	private AndroidRegistration registration;
	private EditText keyField;
	private Button activateButton;
	private TextView statusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale is changed before setContentView, so the inflated layout and later getString
		// calls use the requested language. Without the extra, the device language stays.
		String language = getIntent().getStringExtra("fix_language");
		if (language != null) {
			Resources res = getResources();
			Configuration config = res.getConfiguration();
			config.setLocale(new Locale(language));
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		// AndroidRegistration takes its product and key converter from these details, so the extra
		// has to be present.
		RegistrationDetails details = (RegistrationDetails) getIntent().getSerializableExtra("registration_details");
		registration = new AndroidRegistration(this, details);

		setContentView(R.layout.registration);
		keyField = (EditText) findViewById(R.id.registration_key);
		activateButton = (Button) findViewById(R.id.registration_activate);
		statusText = (TextView) findViewById(R.id.registration_status);
		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled and the old status cleared only when registerProduct
				// accepts the request; onRegistrationFinished enables the button again.
				if (registration.registerProduct(keyField.getText().toString(), listener)) {
					activateButton.setEnabled(false);
					statusText.setText("");
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Detaches the listener, whose callbacks use this activity's views, before the activity is
		// destroyed.
		registration.removeRegistrationListener();
		super.onDestroy();
	}

	/**
	 * Called on the registration thread; the UI is updated on the UI thread.
	 */
	private final RegistrationListener listener = new RegistrationListener() {
		public void onStateChange(final int state) {
			runOnUiThread(new Runnable() {
				public void run() {
					// STATE_CONNECTING shows the connecting text; every other state shows the
					// receiving text.
					statusText.setText(state == STATE_CONNECTING ? R.string.registration_connecting
							: R.string.registration_receiving);
				}
			});
		}

		public void onRegistrationFinished(final IResult result) {
			runOnUiThread(new Runnable() {
				public void run() {
					activateButton.setEnabled(true);
					// Success needs both a result without error and a license whose validity is
					// VALID. Anything else leaves the screen open with a message.
					if (!result.isError() && result.getLicense().getValidity() == ILicense.VALID) {
						setResult(RESULT_OK);
						finish();
					} else {
						statusText.setText(getMessage(result));
					}
				}
			});
		}
	};

	/**
	 * Maps the status code to a localized message. The key and I/O branches put the result's
	 * exception message into the text, so results with those codes have to carry an exception.
	 */
	private String getMessage(IResult result) {
		byte status = result.getStatusCode();
		switch (status) {
		case IResult.ERROR_KEY:
			return getString(R.string.registration_error_key, result.getException().getMessage());
		case IResult.ERROR_NETWORK:
			return getString(R.string.registration_error_network);
		case IResult.ERROR_SIGNATURE:
			return getString(R.string.registration_error_signature);
		case IResult.ERROR_IO:
			return getString(R.string.registration_error, status, result.getException().getMessage());
		// Codes not matched above split by sign: above 0, the license is reported as not valid; 0
		// and below, as a refusal shown with its code.
		default:
			return status > 0 ? getString(R.string.registration_not_valid)
					: getString(R.string.registration_refused, status);
		}
	}
}
