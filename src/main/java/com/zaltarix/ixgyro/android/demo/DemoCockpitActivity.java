/*
 * Switches the cockpit screen between demo and full mode based on the product license, and offers
 * an activation menu entry while in demo mode. onCreate reads the license and sets the mode.
 * Choosing the entry first secures phone-state permission, then opens the registration screen. Its
 * result ends demo mode on success, and every mode change also updates the window title.
 */
package com.zaltarix.ixgyro.android.demo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.zaltarix.ixgyro.android.pro.CockpitActivity;
import com.zaltarix.license.ILicense;
import com.zaltarix.license.android.AndroidRegistration;
import com.zaltarix.license.android.RegistrationActivity;

public class DemoCockpitActivity extends CockpitActivity {

	private final static int ACTIVATE_ID = Menu.FIRST + 6;
	private final static int REQUEST_CODE_ACTIVATION = 1003;
	private final static int PHONE_STATE_PERMISSON_CODE = 10;

	private ILicense license;

	public DemoCockpitActivity() {
		super( true );
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		if (license == null) {
			license = new AndroidRegistration( this, IxGyroRegistrationDetails.INSTANCE ).getProductLicense();
		}

		// validity 1 means a registered full version
		setDemoVersion( license.getValidity() != 1 );
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if ( isDemoVersion() ) {
			// The menu is prepared each time it is shown, so this check keeps repeated showings
			// from adding a duplicate activation entry.
			if ( menu.findItem( ACTIVATE_ID ) == null ) {
				menu.add(Menu.NONE, ACTIVATE_ID, Menu.NONE, R.string.menu_activate).setIcon(R.drawable.ic_menu_login);
			}
		} else {
			// Removes an entry added earlier in demo mode once activation succeeds; nothing
			// happens if it was never added.
			menu.removeItem( ACTIVATE_ID );
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean _handled;

		if ( item.getItemId() == ACTIVATE_ID ) {
			_handled = true;
			if (ActivityCompat.checkSelfPermission( this, Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED) {
				// Without the permission the registration screen is not opened here;
				// onRequestPermissionsResult opens it once the user grants access.
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.READ_PHONE_STATE }, PHONE_STATE_PERMISSON_CODE );
			} else {
				Intent regIntent = new Intent( this, RegistrationActivity.class );
				regIntent.putExtra( "registration_details", IxGyroRegistrationDetails.INSTANCE );
				regIntent.putExtra( "fix_language", "en" );
				startActivityForResult( regIntent, REQUEST_CODE_ACTIVATION );
			}
		} else {
			_handled = super.onOptionsItemSelected( item );
		}

		return _handled;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch ( requestCode ) {
			case PHONE_STATE_PERMISSON_CODE:
				// An empty result array means the request was interrupted; that and a denial both
				// leave the app in demo mode with nothing launched.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					Intent regIntent = new Intent( this, RegistrationActivity.class );
					regIntent.putExtra( "registration_details", IxGyroRegistrationDetails.INSTANCE );
					regIntent.putExtra( "fix_language", "en" );
					startActivityForResult( regIntent, REQUEST_CODE_ACTIVATION );
				}
				break;
		}

		super.onRequestPermissionsResult( requestCode, permissions, grantResults );
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == REQUEST_CODE_ACTIVATION ) {
			// Any result other than RESULT_OK, such as a cancelled registration, keeps the app in
			// demo mode.
			setDemoVersion( resultCode != RESULT_OK );
		} else {
			super.onActivityResult( requestCode, resultCode, data );
		}
	}

	@Override
	protected void setDemoVersion(boolean _isDemoVersion) {
		// The base class is updated first so its demo flag matches the title set below.
		super.setDemoVersion( _isDemoVersion );
		if ( !_isDemoVersion ) {
			setTitle( getString( R.string.app_name ) );
		} else {
			setTitle( getString( R.string.app_name_demo ) );
		}
	}
}
