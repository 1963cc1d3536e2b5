/*
 * Drives the track screens as a user would: setUp sets a minimum track speed of 2, starts the
 * cockpit, accepts the EULA and opens the track list from the menu. Locations are typed into the
 * location editor, tracks are rebuilt by taking the track list through stop and resume, and
 * results are read from the list adapters' cursors or straight from the location content provider.
 * FIVE gives tracks 1..2 and 4..5, so the editor, cleanup and KML export tests start from a known
 * state.
 */
package com.zaltarix.ixgyro.android.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zaltarix.ixgyro.android.demo.DemoCockpitActivity;
import com.zaltarix.ixgyro.android.demo.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Tracks, locations and KML export, reached from the cockpit's "browse tracks" menu item.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {

	private DemoCockpitActivity cockpit;
	/**
	 * Kept as a controller so tracks() can take the list through its lifecycle.
	 */
	private ActivityController<TrackList> trackList;

	@Before
	public void setUp() {
		// The minimum speed is stored as the string "2"; a location below it ends a track.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefExternalSensors", false).putString("prefGyroTrackMinSpeed", "2").commit();
		cockpit = Host.startCockpit().get();
		Host.acceptEula(cockpit);
		// action_debug is the menu item that opens the track list here.
		shadowOf(cockpit).clickMenuItem(R.id.action_debug);
		trackList = Host.startNextController(cockpit, TrackList.class);
	}

	/**
	 * Enters locations through "show all", Add and the location editor: longitude, latitude and
	 * speed per row, one second apart. Speed "0" lies below the minimum speed 2.
	 */
	private LocationList enterLocations(String[][] rows) {
		shadowOf(trackList.get()).clickMenuItem(TrackList.MENU_ITEM_ALL);
		LocationList locations = Host.startNext(trackList.get(), LocationList.class);
		// Base time in ms; each row adds 1000 before use, so the first location gets 1700000001000
		// and the fifth 1700000005000.
		long time = 1700000000000L;
		for (String[] row : rows) {
			shadowOf(locations).clickMenuItem(LocationList.MENU_ITEM_ADD);
			Activity editor = Host.startNext(locations, LocationEditorActivity.class);
			set(editor, R.id.e_long, row[0]);
			set(editor, R.id.e_lat, row[1]);
			set(editor, R.id.e_alt, "500");
			set(editor, R.id.e_speed, row[2]);
			set(editor, R.id.e_bear, "90");
			set(editor, R.id.e_acc, "5");
			set(editor, R.id.e_time, "" + (time += 1000));
			editor.findViewById(R.id.b_send).performClick();
			// Send saves the location and finishes the editor.
			assertTrue(editor.isFinishing());
		}
		// the open list shows the new rows by itself
		Host.idle();
		assertEquals(rows.length, locations.getListAdapter().getCount());
		// back to the tracks, and "show all" again
		shadowOf(trackList.get()).clickMenuItem(TrackList.MENU_ITEM_ALL);
		// A LocationList started anew from the track list is what callers get.
		return Host.startNext(trackList.get(), LocationList.class);
	}

	private static void set(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Speeds 5, 6, 0, 7, 8: the 0 in row 3 is below 2, so ids 1..2 and 4..5 form two tracks and 3
	 * belongs to none.
	 */
	private static final String[][] FIVE = { { "11.5612", "48.1374", "5" }, { "11.5620", "48.1380", "6" },
			{ "11.6000", "48.2000", "0" }, { "11.7001", "48.3002", "7" }, { "11.7005", "48.3007", "8" } };

	/** Comes back to the track list, which builds the tracks on resume. */
	private ListAdapter tracks() {
		// The full pause, stop, restart and resume makes onResume run again, which rebuilds the
		// tracks.
		trackList.pause().stop().restart().resume();
		Host.idle();
		return trackList.get().getListAdapter();
	}

	/**
	 * Track rows: column 1 is the start id, 2 the end id, 3 and 4 the start and end times;
	 * location rows hold their time in column 7, as the tests below use them.
	 */
	private String row(ListAdapter adapter, int position, int column) {
		return ((Cursor) adapter.getItem(position)).getString(column);
	}

	@Test
	public void tracksAreBuiltFromEnteredLocationsAndListed() {
		LocationList locations = enterLocations(FIVE);
		assertEquals(5, locations.getListAdapter().getCount());
		// a phone without a menu key opens both lists' menus from the action bar
		for (Activity list : new Activity[] { trackList.get(), locations }) {
			assertTrue(list.getActionBar() != null && list.getActionBar().isShowing());
		}

		ListAdapter tracks = tracks();
		assertEquals(2, tracks.getCount());
		// newest first: ids 4..5, then 1..2; location 3 is too slow
		assertEquals("4", row(tracks, 0, 1));
		assertEquals("5", row(tracks, 0, 2));
		assertEquals("1", row(tracks, 1, 1));
		assertEquals("2", row(tracks, 1, 2));
		assertTrue(row(tracks, 1, 3).startsWith("2023-11-14 "));

		// Position 1 is the older track; clicking it opens the editor on ids 1 and 2.
		trackList.get().getListView().performItemClick(null, 1, tracks.getItemId(1));
		TrackEditor editor = Host.startNext(trackList.get(), TrackEditor.class);
		assertEquals("1", ((TextView) editor.findViewById(R.id.e_track_editor_start)).getText().toString());
		assertEquals("2", ((TextView) editor.findViewById(R.id.e_track_editor_end)).getText().toString());
	}

	@Test
	public void minimumSpeedSettingSplitsTracks() {
		// Speeds 12, 15, 0, 1, 10 against "2": compared as text, "12" and "15" would fall below
		// "2"; as numbers they pass, 0 ends the first track at 1..2, 1 is still too slow, and 5
		// starts the second.
		enterLocations(new String[][] { { "11.5", "48.1", "12" }, { "11.6", "48.2", "15" }, { "11.7", "48.3", "0" },
				{ "11.8", "48.4", "1" }, { "11.9", "48.5", "10" } });
		// speeds are compared as numbers, and a track ends at its first stop
		ListAdapter tracks = tracks();
		assertEquals(2, tracks.getCount());
		assertEquals("5", row(tracks, 0, 1));
		assertEquals("1", row(tracks, 1, 1));
		assertEquals("2", row(tracks, 1, 2));
	}

	@Test
	public void trackEditorSavesInsertsDeletesAndShows() {
		enterLocations(FIVE);
		ListAdapter tracks = tracks();
		// Position 0 is the newer track 4..5; its start is changed to 3.
		trackList.get().getListView().performItemClick(null, 0, tracks.getItemId(0));
		TrackEditor editor = Host.startNext(trackList.get(), TrackEditor.class);
		set(editor, R.id.e_track_editor_start, "3");
		editor.findViewById(R.id.b_track_editor_show).performClick();
		Intent show = shadowOf(editor).getNextStartedActivity();
		assertFalse(show.getBooleanExtra("show_all", true));
		// Show sends show_all false with start_id 3 and end_id 5, so ids 3, 4 and 5 give three
		// rows.
		assertEquals(3, show.getIntExtra("start_id", 0));
		assertEquals(5, show.getIntExtra("end_id", 0));
		LocationList range = org.robolectric.Robolectric.buildActivity(LocationList.class, show).setup().get();
		assertEquals(3, range.getListAdapter().getCount());
		// an end of -1 is no upper bound
		show.putExtra("end_id", -1);
		range = org.robolectric.Robolectric.buildActivity(LocationList.class, show).setup().get();
		// With end -1 the range is every id from 3 up, which is still 3, 4 and 5.
		assertEquals(3, range.getListAdapter().getCount());

		// the editor stays open on an empty id
		set(editor, R.id.e_track_editor_end, "");
		editor.findViewById(R.id.b_track_editor_send).performClick();
		assertFalse(editor.isFinishing());
		set(editor, R.id.e_track_editor_end, "5");
		// With end 5 the edit saves; the track 3..5 stays first in the list.
		editor.findViewById(R.id.b_track_editor_send).performClick();
		tracks = tracks();
		assertEquals("3", row(tracks, 0, 1));

		// An intent without extras opens the editor for a new track; 2..2 lands between 3..5 and
		// 1..2, making three rows.
		Intent create = new Intent(trackList.get(), TrackEditor.class);
		TrackEditor newTrack = org.robolectric.Robolectric.buildActivity(TrackEditor.class, create).setup().get();
		set(newTrack, R.id.e_track_editor_start, "2");
		set(newTrack, R.id.e_track_editor_end, "2");
		newTrack.findViewById(R.id.b_track_editor_send).performClick();
		tracks = tracks();
		assertEquals(3, tracks.getCount());
		assertEquals("2", row(tracks, 1, 1));

		// Deleting that middle track finishes the editor and leaves two.
		trackList.get().getListView().performItemClick(null, 1, tracks.getItemId(1));
		editor = Host.startNext(trackList.get(), TrackEditor.class);
		editor.findViewById(R.id.b_track_editor_delete).performClick();
		assertTrue(editor.isFinishing());
		assertEquals(2, tracks().getCount());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the location at this list position in the editor, changes one field and sends it. */
	private Activity edit(LocationList locations, int position, int field, String text) {
		// Clicks the row with its adapter id so the editor opens that location; send saves the
		// changed field.
		locations.getListView().performItemClick(null, position, locations.getListAdapter().getItemId(position));
		Activity editor = Host.startNext(locations, LocationEditorActivity.class);
		set(editor, field, text);
		editor.findViewById(R.id.b_send).performClick();
		return editor;
	}

	/**
	 * Reads one column of one location straight from the content provider, not through a list.
	 */
	private String column(long id, String column) {
		Cursor cursor = trackList.get().getContentResolver().query(LocationTable.CONTENT_URI, new String[] { column }, "_id=" + id, null, null);
		cursor.moveToFirst();
		return cursor.getString(0);
	}

	@Test
	public void locationEditorSavesAndDeletes() {
		LocationList locations = enterLocations(FIVE);
		ListAdapter rows = locations.getListAdapter();
		// newest first
		long id = rows.getItemId(0);
		String time = row(rows, 0, 7);
		// added and edited rows both carry the local time of their last change
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		assertTrue(column(id, "updated"), column(id, "updated").startsWith(today));
		// Changing only the latitude keeps the longitude and time as they were and stamps
		// "updated" with today's local date.
		Activity editor = edit(locations, 0, R.id.e_lat, "48.5");
		assertEquals("11.7005", text(editor, R.id.e_long));
		assertEquals(time, text(editor, R.id.e_time));
		assertEquals("48.5", column(id, "lat"));
		assertEquals(time, column(id, "time"));
		assertTrue(column(id, "updated"), column(id, "updated").startsWith(today));
		// a new time, typed in the form the editor shows
		edit(locations, 1, R.id.e_time, "2023-11-15 08:30:00");
		assertEquals("2023-11-15 08:30:00", column(rows.getItemId(1), "time"));
		// both reopen, and the track 4..5 takes their times
		assertEquals(time, text(edit(locations, 0, R.id.e_alt, "510"), R.id.e_time));
		ListAdapter tracks = tracks();
		assertEquals("2023-11-15 08:30:00", row(tracks, 0, 3));
		assertEquals(time, row(tracks, 0, 4));

		// Deleting location 4 leaves four of the five rows.
		locations.getListView().performItemClick(null, 1, rows.getItemId(1));
		editor = Host.startNext(locations, LocationEditorActivity.class);
		editor.findViewById(R.id.b_loc_delete).performClick();
		assertEquals(4, editor.getContentResolver().query(LocationTable.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void cleanUpRemovesLocationsInNoTrack() {
		LocationList locations = enterLocations(FIVE);
		tracks();
		// Removes location 3, the only one in no track; sorted by _id the rest are 1, 2, 4, 5, so
		// position 2 holds id 4.
		shadowOf(trackList.get()).clickMenuItem(TrackList.MENU_ITEM_REMOVE_UNUSED);
		Host.idle();
		Cursor left = locations.getContentResolver().query(LocationTable.CONTENT_URI, new String[] { "_id" }, null, null, "_id");
		assertEquals(4, left.getCount());
		left.moveToPosition(2);
		assertEquals(4, left.getInt(0));
	}

	/**
	 * Clicks Export and returns the dialog it opens.
	 */
	private Dialog export() {
		shadowOf(trackList.get()).clickMenuItem(TrackList.MENU_ITEM_EXPORT);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void exportWritesOnePlacemarkPerTrackWithExactCoordinates() throws Exception {
		// External storage is reported mounted; the files are then looked for in getFilesDir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		enterLocations(FIVE);
		tracks();
		File files = trackList.get().getFilesDir();

		Dialog dialog = export();
		TextView title = dialog.findViewById(android.R.id.title);
		assertTrue(title != null && title.isShown());
		assertEquals(trackList.get().getString(R.string.dialog_export_title), title.getText().toString());
		((EditText) dialog.findViewById(R.id.e_dialog_export)).setText("");
		// An empty name makes the export use DEFAULT_FILENAME.
		dialog.findViewById(R.id.b_export_okay).performClick();
		String kml = new String(Files.readAllBytes(new File(files, TrackList.DEFAULT_FILENAME).toPath()), StandardCharsets.UTF_8);
		// split with limit -1 keeps trailing empty pieces, so n occurrences give n + 1 pieces; 2
		// means one placemark per track.
		assertEquals(2, kml.split("<Placemark>", -1).length - 1);
		// Coordinates come out as longitude,latitude,0.0 with the typed digits; location 3, typed
		// 11.6000 and 48.2000, must not appear as 11.6,48.2.
		assertTrue(kml, kml.contains("11.7001,48.3002,0.0"));
		assertTrue(kml, kml.contains("11.5612,48.1374,0.0"));
		assertFalse(kml, kml.contains("11.6,48.2"));
		// names keep their blanks
		assertTrue(kml, kml.contains(com.zaltarix.ixgyro.util.KMLOutputGenerator.DEFAULT_NAME));

		dialog = export();
		((EditText) dialog.findViewById(R.id.e_dialog_export)).setText("flights.kml");
		dialog.findViewById(R.id.b_export_okay).performClick();
		// A typed name is used as the file name.
		assertTrue(new File(files, "flights.kml").exists());

		dialog = export();
		((EditText) dialog.findViewById(R.id.e_dialog_export)).setText("cancelled.kml");
		// Cancel writes no file.
		dialog.findViewById(R.id.b_export_cancel).performClick();
		assertFalse(new File(files, "cancelled.kml").exists());
	}
}
