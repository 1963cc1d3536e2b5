/*
 * Lists tracks from the track content provider, one row per track showing its start and end times.
 * On every resume it asks the provider to recompute all tracks, passing the minimum speed from
 * preferences. The options menu opens every location, removes unused locations, or opens an export
 * dialog that writes a KML file into app-private storage. Export runs getTracks, which reads each
 * track row and calls getPath to collect the locations whose ids fall between the track's start
 * and end ids. Clicking a row opens TrackEditor for that row's id.
 */
package com.zaltarix.ixgyro.android.pro;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.zaltarix.ixgyro.util.AbstractLocationOutputGenerator;
import com.zaltarix.ixgyro.util.GeoPath;
import com.zaltarix.ixgyro.util.GeoPoint;
import com.zaltarix.ixgyro.util.KMLOutputGenerator;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;

public class TrackList extends ListActivity {

	/**
	 * Pre-fills the export field and is used when that field is left empty.
	 */
	public static final String DEFAULT_FILENAME = "ixgyro_export.kml";

	private static final String TAG = TrackList.class.getName();
	/**
	 * getTracks reads indexes 1 to 4 as start id, end id, start time and end time.
	 */
	public static final String[] PROJECTION = {
		TrackTable._ID,
		TrackTable.COLUMN_NAME_START,
		TrackTable.COLUMN_NAME_END,
		TrackTable.COLUMN_NAME_TIME_START,
		TrackTable.COLUMN_NAME_TIME_END};

	public static final int MENU_ITEM_ALL = Menu.FIRST; // 1
	public static final int MENU_ITEM_REMOVE_UNUSED = Menu.FIRST+1; // 2
	public static final int MENU_ITEM_EXPORT = Menu.FIRST+2; // 3

	public static final int DIALOG_EXPORT = 1; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Without a data URI the activity falls back to all tracks, so the query always has a
		// target.
		if (intent.getData() == null) {
			intent.setData(TrackTable.CONTENT_URI);
		}
		getListView().setOnCreateContextMenuListener(this);
		Cursor cursor = managedQuery(
			intent.getData(),
			PROJECTION,
			null,
			null,
			TrackTable.DEFAULT_SORT_ORDER);
		// Only the two time columns are bound to the row layout.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
			this, 
			R.layout.gps_track_entry, 
			cursor,
			new String[] {TrackTable.COLUMN_NAME_TIME_START, TrackTable.COLUMN_NAME_TIME_END},
			new int[] {R.id.l_start, R.id.l_end});
		setListAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs before the list is shown each time, so the tracks reflect the current speed
		// setting.
		updateTracks();
	}
	
	private void updateTracks() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// For example, a stored value of "3" parses to 3.0 and is sent as "3.0". Text that is not
		// a number throws NumberFormatException.
		double speedMin = Double.parseDouble(prefs.getString("prefGyroTrackMinSpeed", "0"));
		ContentValues values = new ContentValues();
		values.put(TrackTable.VAR_SPEED_MIN, ""+speedMin);
		// Only the speed value is sent with no selection, and the provider decides what the update
		// does with it.
		getContentResolver().update(TrackTable.UPDATE_ALL_URI, values, null, null);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0,MENU_ITEM_ALL, 0, R.string.tracklist_show_all);
		menu.add(0,MENU_ITEM_REMOVE_UNUSED, 0, R.string.tracklist_cleanup);
		menu.add(0,MENU_ITEM_EXPORT, 0, R.string.tracklist_export);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_ALL:
			Intent intent = new Intent(this, LocationList.class);
			intent.putExtra(LocationTable.EXTRA_SHOW_ALL, true);
			// With show-all set to true, the -1 range ids are passed only as placeholders.
			intent.putExtra(LocationTable.EXTRA_START_ID, -1);
			intent.putExtra(LocationTable.EXTRA_END_ID, -1);
			startActivity(intent);
			break;
		case MENU_ITEM_REMOVE_UNUSED:
			// Removal goes through LocationTable's URI, not the track table.
			getContentResolver().delete(LocationTable.REMOVE_UNUSED_URI, null, null);
			break;
		case MENU_ITEM_EXPORT:
			showDialog(DIALOG_EXPORT);
			break;
		default:
			// Any item not added in onCreateOptionsMenu throws.
			throw new RuntimeException("don't know item "+item);
		} 
		return true;
	}

	/**
	 * Managed dialogs are created once per id and reused. Because of that, the file name is reset
	 * to the default only on first creation.
	 */
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
		case DIALOG_EXPORT:
			final EditText efile;
			Button bOkay;
			Button bCancel;
			final Dialog dial = new Dialog(this);
			dial.setContentView(R.layout.export_dialog);
			dial.setTitle(R.string.dialog_export_title);
			
			efile = (EditText)dial.findViewById(R.id.e_dialog_export);
			efile.setText(DEFAULT_FILENAME);
			bOkay = (Button)dial.findViewById(R.id.b_export_okay);
			bCancel = (Button)dial.findViewById(R.id.b_export_cancel);

			Log.i("gps", efile+":"+bOkay+":"+bCancel);
			bOkay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Export runs only when external storage is mounted; otherwise the dialog just
					// closes.
					if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						String name = DEFAULT_FILENAME;
						// An empty field falls back to the default name.
						if (efile.getText() != null && efile.getText().toString().length() > 0)
							name = efile.getText().toString();
						try {
							AbstractLocationOutputGenerator gen = getTracks();
							// MODE_PRIVATE writes into the app's own files directory and replaces
							// any existing file with that name.
							BufferedWriter out = new BufferedWriter(new OutputStreamWriter(openFileOutput(
								name,
								MODE_PRIVATE)));
							// The inner finally closes the writer even if generating or writing
							// throws, and the outer catch then reports it.
							try {
								String output = gen.getOutput();
								Log.i("gps", "output:"+output);
								out.write(output);
							} finally {
								out.close();
							}
						} catch (Exception e) {
							// Any exception from the queries, output generation or file writing
							// ends up here and shows a toast.
							e.printStackTrace();
							Toast.makeText(TrackList.this, R.string.export_failed, Toast.LENGTH_LONG).show();
						}
					}
					// Runs whether the export succeeded, failed or was skipped; a failure is told
					// in a toast.
					dial.dismiss();
				}
			});
			bCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dial.cancel();
				}
			});
			return dial;
		default:
			throw new IllegalArgumentException("unknown Dialog "+dialogId);
		}
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, TrackEditor.class);
		// The row id is narrowed to int.
		intent.putExtra(TrackTable.EXTRA_ID, (int)id);
		startActivity(intent);
	}

	public AbstractLocationOutputGenerator getTracks() {
		// Uses KML unless the caller passes another generator.
		return getTracks(new KMLOutputGenerator());
	}

	public AbstractLocationOutputGenerator getTracks(AbstractLocationOutputGenerator gen) {
		int startID;
		int endID;
		String startTime;
		String endTime;
		GeoPath path;
		// No selection and no sort order, so every track is exported in the provider's default
		// order.
		Cursor cur = getContentResolver().query(TrackTable.CONTENT_URI , PROJECTION, null, null, null);
		// An empty table returns the generator with no paths added.
		if (cur.moveToFirst()) {
			while (!cur.isAfterLast()) {
				//iterate
				startID = cur.getInt(1);
				endID = cur.getInt(2);
				startTime = cur.getString(3);
				endTime = cur.getString(4);
				// Each track becomes one path, added to the generator in cursor order.
				path = getPath(startID, endID);
				Log.i("gps", "getPath("+startID+", "+endID+");");
				gen.addPath(path);
				cur.moveToNext();
			}
		}
		cur.close();
		return gen;
	}

	public GeoPath getPath(long startID, long endID) {
		GeoPath path = new GeoPath();
		GeoPoint point;

		int id;
		double longVal;
		double latVal;
		
		// For example, start 10 and end 15 select location ids 10 through 15, both ends included.
		String where = LocationTable._ID + ">=" + startID +
			" AND " + LocationTable._ID + "<=" + endID;
	Cursor cur = getContentResolver().query(LocationTable.CONTENT_URI , LocationList.PROJECTION, where, null, null);
		// A range with no locations is logged, and an empty path is still returned and added by
		// getTracks.
		if (!cur.moveToFirst()) {
			Log.e("ixGyro", "TrackList.getPath() tries to retrieve Locations for the Path("+startID+","+endID+") but can't find any locations.");
		} else {
			do {
				id = cur.getInt(0);
				// LocationList.PROJECTION order: 0 id, 1 latitude value, 2 longitude value.
				// GeoPoint gets them as (lat, long).
				latVal = cur.getDouble(1);
				longVal = cur.getDouble(2);
				Log.i("gps", "Location("+id+","+longVal+","+latVal+")");
				point = new GeoPoint(latVal, longVal);
				path.add(point);
				cur.moveToNext();
			} while (!cur.isAfterLast());
		}
		cur.close();
		return path;
	}
}
