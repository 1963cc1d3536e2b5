/*
 * Edits one row of the location table through the content resolver, using seven text fields for
 * longitude, latitude, altitude, speed, bearing, accuracy and time. When the launching intent
 * carries a location ID, onResume loads that row into the fields and the send button updates it.
 * Without the ID the fields are left as they are and send inserts a new row. The delete button
 * removes the row named by the current ID and closes the screen. locationId is the shared state
 * that chooses between insert and update, and onStop resets it to -1.
 */
package com.zaltarix.ixgyro.android.pro;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class LocationEditorActivity extends AppCompatActivity implements View.OnClickListener {

    private Button bSend, bDelete;
    private EditText[] eTexts;
    private Cursor cursor;
    private int locationId;
    /**
     * Index 0 is the row ID and indexes 1 to 7 match eTexts[0] to eTexts[6], so these columns must
     * stay in the same order as the fields filled in onCreate.
     */
    private static final String[] PROJECTION = { LocationTable._ID,
        LocationTable.COLUMN_NAME_LONGITUDE, LocationTable.COLUMN_NAME_LATITUDE,
        LocationTable.COLUMN_NAME_ALTITUDE, LocationTable.COLUMN_NAME_SPEED,
        LocationTable.COLUMN_NAME_BEARING, LocationTable.COLUMN_NAME_ACCURACY,
        LocationTable.COLUMN_NAME_TIME
    };

    public LocationEditorActivity() {
        eTexts = new EditText[7];
        // -1 marks that no existing row is loaded, which makes onClick insert instead of update.
        locationId = -1;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_editor);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setIcon(R.drawable.launcher_icon);


        bSend = (Button)  this.findViewById(R.id.b_send);
        bSend.setOnClickListener(this);

        View v = this.findViewById(R.id.b_loc_delete);
        bDelete = (Button) v;
        Log.i("gps", "LocationEditor-onCreate. v:" + v + ";b:" + bDelete + ";");
        // Deletes whatever row locationId names at click time, then closes without setting a
        // result.
        bDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getContentResolver().delete(
                        ContentUris.withAppendedId(
                                LocationTable.CONTENT_URI, locationId),
                        null, null);
                finish();
            }

        });

        // The order here must follow PROJECTION columns 1 to 7, because both onResume and onClick
        // map field i to column i + 1.
        eTexts[0] = (EditText) this.findViewById(R.id.e_long);
        eTexts[1] = (EditText) this.findViewById(R.id.e_lat);
        eTexts[2] = (EditText) this.findViewById(R.id.e_alt);
        eTexts[3] = (EditText) this.findViewById(R.id.e_speed);
        eTexts[4] = (EditText) this.findViewById(R.id.e_bear);
        eTexts[5] = (EditText) this.findViewById(R.id.e_acc);
        eTexts[6] = (EditText) this.findViewById(R.id.e_time);

    }

    /**
     * Called when the activity is about to start interacting with the user.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = this.getIntent().getExtras();
        // With no ID extra, locationId keeps its current value, which is -1 on a fresh start or
        // after onStop, so a later send inserts.
        if (bundle == null || !bundle.containsKey(LocationTable.EXTRA_LOCATION_ID))
            return;

        this.locationId = bundle.getInt(LocationTable.EXTRA_LOCATION_ID);
        Uri uri = ContentUris.withAppendedId(LocationTable.CONTENT_URI, locationId);
        // The URI carries the ID appended to the content URI; moveToFirst positions the cursor on
        // the first returned row before the fields are read.
        cursor = managedQuery(uri, PROJECTION, null, null, LocationTable._ID
                + " DESC");
        cursor.moveToFirst();
        String s;
        // column 0 is the ID, the edit fields follow from column 1
        for (int i = 0; i < eTexts.length; i++) {
            s = cursor.getString(i + 1);
            // setTextKeepState replaces the text while keeping the field's other view state.
            eTexts[i].setTextKeepState(s);
        }

    }

    @Override
    public void onClick(View view) {
        ContentValues values = new ContentValues();

        // edit field i belongs to projection column i + 1
        for (int i = 0; i < eTexts.length; i++) {
            // Every column is stored as the raw field text, so a speed typed as 12.5 is put as the
            // string "12.5".
            values.put(PROJECTION[i + 1], eTexts[i].getText().toString());
        }

        // INSERT
        if (locationId < 0) {
            getContentResolver().insert(LocationTable.CONTENT_URI, values);
        } else {
            Uri uri = ContentUris.withAppendedId(LocationTable.CONTENT_URI,
                    locationId);
            getContentResolver().update(uri, values, null, null);
        }

        // Reports success to a caller that started this screen for a result.
        setResult(RESULT_OK);
        finish();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // After a stop, a resume without the ID extra treats the screen as new; a resume with the
        // extra reads the ID again.
        locationId = -1;
    }

}
