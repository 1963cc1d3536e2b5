/*
 * Lets the user edit one track's start and end location ids, then save, delete or view them. The
 * intent's track id extra decides the mode: onResume loads that row into the two fields if the id
 * is not negative, and otherwise trackId stays -1. trackId is shared by the click handler, where
 * Send inserts a new row when it is -1 and updates the row at that id otherwise. Show opens
 * LocationList limited to the typed id range, and Delete removes the row at trackId. onStop resets
 * trackId, and the next onResume reads it again from the same intent.
 */
package com.zaltarix.ixgyro.android.pro;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class TrackEditor extends Activity implements View.OnClickListener {

	/**
	 * Column order matters: onResume reads index 1 as the start id and index 2 as the end id.
	 */
	private static final String[] PROJECTION = new String[] {
		TrackTable._ID,
		TrackTable.COLUMN_NAME_START,
		TrackTable.COLUMN_NAME_END,
		TrackTable.COLUMN_NAME_TIME_START,
		TrackTable.COLUMN_NAME_TIME_END
	};

	/**
	 * -1 stands for a new track, so Send takes the insert branch instead of update.
	 */
	private int trackId = -1;
	/**
	 * Obtained through managedQuery, so the activity ties the cursor's lifecycle to its own.
	 */
	private Cursor cursor;
	
	private Button bSend;
	private Button bDelete;
	private Button bShow;
	private EditText eStart;
	private EditText eEnd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_editor);
		bSend = (Button)findViewById(R.id.b_track_editor_send);
		bDelete = (Button)findViewById(R.id.b_track_editor_delete);
		bShow = (Button)findViewById(R.id.b_track_editor_show);

		eStart = (EditText)findViewById(R.id.e_track_editor_start);
		eEnd = (EditText)findViewById(R.id.e_track_editor_end);

		bSend.setOnClickListener(this);
		bDelete.setOnClickListener(this);
		bShow.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The intent is read again on every resume, which restores trackId after onStop has reset
		// it.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey(TrackTable.EXTRA_ID)) {
			trackId = extras.getInt(TrackTable.EXTRA_ID);
			// A negative id skips the query, and the fields keep their current text.
			if (trackId >= 0) {
				Uri uri = ContentUris.withAppendedId(TrackTable.CONTENT_URI, trackId);
				cursor = managedQuery(uri, PROJECTION, null, null, TrackTable.DEFAULT_SORT_ORDER);
				cursor.moveToFirst();
				// setTextKeepState replaces the text but keeps the field's selection state.
				eStart.setTextKeepState(cursor.getString(1));
				eEnd.setTextKeepState(cursor.getString(2));
			}
		}
	}

	@Override
	public void onClick(View v) {
		Log.i("gps", "TrackEditor:onClick:view:"+v);
		if (v.equals(bSend)) {
			// Empty or non-numeric text leaves the editor open, so the ids can be corrected.
			int startID;
			int endID;
			try {
				startID = Integer.parseInt(eStart.getText().toString());
				endID = Integer.parseInt(eEnd.getText().toString());
			} catch (NumberFormatException e) {
				return;
			}
			ContentValues vals = new ContentValues();
			Log.i("gps", "TrackEditor;onclick;start:"+startID+";end:"+endID+";");
			
			vals.put(TrackTable.COLUMN_NAME_START, startID);
			vals.put(TrackTable.COLUMN_NAME_END, endID);
			// For example, an editor opened with id 7 updates track 7, while one opened with no id
			// inserts a new row.
			if (trackId < 0) {
				getContentResolver().insert(TrackTable.CONTENT_URI, vals);	
			} else {
				Uri uri = ContentUris.withAppendedId(TrackTable.CONTENT_URI, trackId);
				getContentResolver().update(
					uri,
					vals,
					null,
					null);
			}
			// The result is set only after a successful save. A parse failure returns above
			// without finishing.
			setResult(RESULT_OK);
			finish();
		} else if (v.equals(bShow)) {
			int startID;
			int endID;
			try {
				startID = Integer.parseInt(eStart.getText().toString());
				endID = Integer.parseInt(eEnd.getText().toString());
			} catch (NumberFormatException e) {
				return;
			}
			
			Intent intent = new Intent(this, LocationList.class);
			// false makes LocationList use only the start and end ids below.
			intent.putExtra(LocationTable.EXTRA_SHOW_ALL, false);
			intent.putExtra(LocationTable.EXTRA_START_ID, startID);
			intent.putExtra(LocationTable.EXTRA_END_ID, endID);
			startActivity(intent);
		} else if (v.equals(bDelete)) {
			// Deletes by the current trackId and closes without setting a result.
			getContentResolver().delete(
				ContentUris.withAppendedId(TrackTable.CONTENT_URI, trackId),
				null,
				null);
			finish();
		} else {
			throw new RuntimeException("don't know view "+v);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cleared so that the id comes only from the intent when onResume runs again.
		trackId = -1;
	}
}
