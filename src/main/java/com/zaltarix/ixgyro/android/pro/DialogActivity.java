/*
 * Shows the shared alert_text layout as a plain activity, with the launcher icon and title in the
 * action bar and the standard alert icon set as the window's left feature icon.
 */
package com.zaltarix.ixgyro.android.pro;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

/**
 * Generic dialog activity
 *
 */
public class DialogActivity extends AppCompatActivity {

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setIcon(R.drawable.launcher_icon);
		setContentView(R.layout.alert_text);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_dialog_alert);
	}
}
