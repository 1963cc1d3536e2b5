/*
 * Stores location fixes and tracks derived from them in SQLite, and serves both through content
 * URIs that sUriMatcher turns into integer codes for query, insert, update and delete to switch
 * on. Locations keep time and updated as epoch-second text. Reads go through formatted views that
 * show these as local datetime text, and the location item update converts such text back. Tracks
 * are built inside SQL: a chain of views finds the next run of consecutive locations whose speed
 * reaches the speedMin stored in the variables table, and the updateall URI inserts those runs one
 * by one until none is left. DatabaseHelper creates the tables, views and seed row on first open.
 */
package com.zaltarix.ixgyro.android.pro;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/*
 * Content provider for recorded locations and the tracks built from them.
 */
public class LocationPersistentProvider extends ContentProvider {

	/**
	 * Identity maps from each exposed column to itself. SQLiteQueryBuilder rejects a plain
	 * projection column not listed here, so a column added to a table must also be added here
	 * before it can be queried.
	 */
	private static HashMap<String,String> sLocationProjections;
	private static HashMap<String, String> sTrackProjections;

	/**
	 * SQLiteOpenHelper opens this file and compares its stored version with DATABASE_VERSION to
	 * decide whether onUpgrade runs.
	 */
	private static final String DATABASE_NAME = "location5.db";
	private static final int DATABASE_VERSION = 1;
	private DatabaseHelper mDatabaseHelper;

	/**
	 * Maps incoming URIs to the integer codes below. match returns UriMatcher.NO_MATCH for
	 * anything else, and each switch sends that to its default arm.
	 */
	private static final UriMatcher sUriMatcher;
	private static final int LOCATION_DIR = 1;
	private static final int LOCATION_ITEM = 2;
	private static final int LOCATION_SIZE = 3;
	private static final int LOCATION_DELETE_UNUSED = 4;
	
	private static final int TRACK_ITEM = 5;
	private static final int TRACK_DIR = 6;
	private static final int TRACK_SIZE = 7;
	
	private static final int TRACK_UPDATE_ALL = 8;
	private static final int TRACK_DELETE_UNUSED = 9;

	/**
	 * Every location column is TEXT, so the track views CAST sped to REAL before comparing;
	 * compared as text, '10' would sort below '2'.
	 */
	private static final String SQL_CREATE_TABLE_LOCATION =
			"CREATE TABLE location (\n" +
					"  _id INTEGER PRIMARY KEY,\n" +
					"  long TEXT,\n" +
					"  lat TEXT,\n" +
					"  alt TEXT,\n" +
					"  accu TEXT,\n" +
					"  bear TEXT,\n" +
					"  sped TEXT,\n" +
					"  time TEXT,\n" +
					"  updated TEXT\n" +
					");";

	/**
	 * start_location and end_location are NOT NULL. Inserting a next_track row with a NULL start
	 * raises the constraint error that stops the updateall loop.
	 */
	private static final String SQL_CREATE_TABLE_TRACK =
			"CREATE TABLE track (\n" +
					"  _id INTEGER PRIMARY KEY,\n" +
					"  start_location INTEGER NOT NULL,\n" +
					"  end_location INTEGER NOT NULL,\n" +
					"  start_time TEXT,\n" +
					"  end_time TEXT,\n" +
					"  FOREIGN KEY(start_location) REFERENCES location(_id),\n" +
					"  FOREIGN KEY(end_location) REFERENCES location(_id)\n" +
					");";

	/**
	 * Turns the stored epoch seconds in time and updated into local datetime text. Location
	 * queries read this view, not the table.
	 */
	private static final String SQL_CREATE_VIEW_FORMATTED_LOC =
			"CREATE VIEW formatted_location AS " +
					"SELECT " +
					"_id, " +
					"long, " +
					"lat, " +
					"alt, " +
					"accu, " +
					"bear, " +
					"sped, " +
					"datetime(time,'unixepoch','localtime') as time, " +
					"datetime(updated,'unixepoch','localtime') as updated " +
					"FROM location";
	/**
	 * Same conversion for track start and end times. Track queries read this view.
	 */
	private static final String SQL_CREATE_VIEW_FORMATTED_TRACK =
			"CREATE VIEW formatted_track AS " +
					"SELECT " +
					"_id, " +
					"start_location, " +
					"end_location, " +
					"datetime(start_time,'unixepoch','localtime') as start_time, " +
					"datetime(end_time,'unixepoch','localtime') as end_time " +
					"FROM track";
	
	/**
	 * This is the first location after the last tracked one whose sped reaches speedMin, both
	 * compared as numbers. It is NULL when there is none, and that ends track building.
	 */
	private static final String SQL_CREATE_VIEW_START_ID =
			"CREATE VIEW start_id AS " +
			"SELECT _id as first_id FROM location " +
			"WHERE CAST(sped AS REAL) >= (SELECT CAST(value AS REAL) FROM variables WHERE key_string='speedMin' LIMIT 1) " +
			"AND _id > (SELECT * FROM last_tracked) " +
			"ORDER BY _id " +
			"LIMIT 1";
	
	/**
	 * This is the last location at or after start_id and below first_fail. Example: ids 1..6 have
	 * speeds 0,3,4,1,5,0 and speedMin is 2. Then start_id is 2, first_fail is 4 and end_id is 3.
	 */
	private static final String SQL_CREATE_VIEW_END_ID =
			"CREATE VIEW end_id AS " +
			"SELECT _id as last_id FROM location " +
			"WHERE _id >= (SELECT * FROM start_id) " +
			"AND _id < (SELECT * FROM first_fail) " +
			"ORDER BY _id DESC " +
			"LIMIT 1";
			
	/**
	 * Highest end_location among all tracks, or 0 when there are none, so start_id then searches
	 * from the first location. Tracks ending at 3 and 5 give 5.
	 */
	private static final String SQL_CREATE_VIEW_LAST_TRACKED =
			"CREATE VIEW last_tracked AS " +
			"SELECT ifnull(max(end_location),0) as last_location FROM track";
	
	/**
	 * This is the lowest row at or after start_id whose sped is below speedMin. When there is
	 * none, it is one past the largest location _id, so end_id reaches the last location.
	 */
	private static final String SQL_CREATE_VIEW_FIRST_FAIL =
			"CREATE VIEW first_fail AS " +
			"SELECT ifnull(min(_id),(SELECT max(_id) FROM location)+1) wrong_id FROM location " +
			"WHERE CAST(sped AS REAL) < (SELECT CAST(value AS REAL) FROM variables WHERE key_string='speedMin' LIMIT 1) " +
			"AND _id >= (SELECT * FROM start_id)" ;
	
	/**
	 * Raw epoch-second time of the start_id location, which next_track copies into the new track's
	 * start_time.
	 */
	private static final String SQL_CREATE_VIEW_START_TIME_LU =
			"CREATE VIEW start_time_lookup AS " +
			"SELECT time FROM location " +
			"WHERE _id = (SELECT * FROM start_id)" ;
	
	/**
	 * Raw epoch-second time of the end_id location, copied into the new track's end_time.
	 */
	private static final String SQL_CREATE_VIEW_END_TIME_LU =
			"CREATE VIEW end_time_lookup AS " +
			"SELECT time FROM location " +
			"WHERE _id = (SELECT * FROM end_id)" ;
	
	/**
	 * One-row preview of the next track. The NULL _id lets SQLite assign a new row id on insert.
	 * The column order must match the track table, because SQL_INSERT_NEXT_TRACK copies it with
	 * SELECT *. When start_id exists, end_id is never below it, because first_fail always lies
	 * past start_id.
	 */
	private static final String SQL_CREATE_VIEW_NEXT_TRACK =
			"CREATE VIEW next_track AS " +
			"SELECT NULL as _id, (SELECT * FROM start_id) as start_location, (SELECT * FROM end_id) as end_location, (SELECT * FROM start_time_lookup) as start_time, (SELECT * FROM end_time_lookup) as end_time" ;
	
	/**
	 * Location rows covered by no track range; the location removeunused URI deletes from this
	 * set.
	 */
	private static final String SQL_CREATE_VIEW_UNTRACKED_LOCATIONS =
			"CREATE VIEW untracked_locations AS " +
			"SELECT * FROM location " +
			"WHERE NOT _id IN " +
			"(SELECT * FROM tracked_locations)" ;
	
	/**
	 * Ids inside some track's inclusive start..end range. Tracks 2..3 and 5..5 give 2, 3 and 5.
	 * Overlapping tracks list an id more than once, which the IN test in untracked_locations
	 * tolerates.
	 */
	private static final String SQL_CREATE_VIEW_TRACKED_LOCATIONS =
			"CREATE VIEW tracked_locations AS " +
			"SELECT loc._id FROM location as loc " +
			"INNER JOIN track as tr ON " +
				"loc._id >= tr.start_location AND " +
				"loc._id <= tr.end_location";
	
	/**
	 * Seeds speedMin with 2, the threshold the views use until updateall overwrites it.
	 */
	private static final String SQL_INSERT_VARIABLES =
			"INSERT INTO variables VALUES (NULL, 'speedMin', 2)";

	/**
	 * Key/value rows that the track views read through key_string='speedMin'.
	 */
	private static final String SQL_CREATE_TABLE_VARIABLES =
			"CREATE TABLE variables (\n" +
					"  _id INTEGER PRIMARY KEY,\n" +
					"  key_string TEXT,\n" +
					"  value TEXT\n" +
					");";
	
	/**
	 * Appends the row next_track computes. Each insert moves last_tracked forward, so the
	 * following insert sees the next run of locations.
	 */
	private static final String SQL_INSERT_NEXT_TRACK = 
			"INSERT INTO track SELECT * FROM next_track";
	
	/**
	 * Deletes by URI and then notifies observers of uri, even when nothing was removed. The count
	 * comes from SQLiteDatabase.delete, so it stays 0 for removeunused, which runs raw SQL.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		int count=0;
		switch(sUriMatcher.match(uri)){
			case LOCATION_DIR:
				count = db.delete(LocationTable.TABLE_NAME, where, whereArgs);
				break;
			// Path segment 1 is the numeric id, so location/7 gives 7. The caller's where is
			// wrapped in parentheses so that an OR inside it cannot reach rows with another id.
			case LOCATION_ITEM:
				where = LocationTable._ID + "=" + uri.getPathSegments().get(1) +
						(TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
				count = db.delete(LocationTable.TABLE_NAME, where, whereArgs);
				break;
			case LOCATION_DELETE_UNUSED:
				// Adds an all-zero location before the delete; last_insert_rowid() in the optional
				// clause below refers to this row.
				db.execSQL("INSERT INTO location values (NULL,0,0,0,0,0,0,0,0)");
				String sql = "DELETE FROM location WHERE _id IN (SELECT _id FROM untracked_locations)";
				// The row just inserted goes whatever the caller's where clause says.
				if(where != null)
					sql += " AND (_id = last_insert_rowid() OR (" + where + "))";
				// whereArgs bind only to placeholders in the caller's where. With no where, an
				// empty array is passed and every untracked location is deleted.
				db.execSQL(sql, whereArgs == null ? new Object[0] : whereArgs);
				break;
			// Same id-plus-where construction as the location item case.
			case TRACK_ITEM:
				where = TrackTable._ID + "=" + uri.getPathSegments().get(1) +
						(TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
				count = db.delete(TrackTable.TABLE_NAME, where, whereArgs);
				break;
			case TRACK_DIR:
				count = db.delete(TrackTable.TABLE_NAME, where, whereArgs);
				break;
			default:
				throw makeIllArgException(uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Builds the error for an unmatched URI with id appended to the message; the one-argument form
	 * passes "not mentioned".
	 */
	private static IllegalArgumentException makeIllArgException(Uri uri, String id){
		return  new IllegalArgumentException("Unknown URI " + uri + "; uri-id:"+id);
	}

	private static IllegalArgumentException makeIllArgException(Uri uri){
		return makeIllArgException(uri, "not mentioned");
	}

	@Override
	public String getType(Uri uri) {
		// Only location dir, location item, track dir and track item have a MIME type. Every other
		// URI throws.
		switch(sUriMatcher.match(uri)){
			case LOCATION_DIR:
				return LocationTable.CONTENT_TYPE_DIR;
			case LOCATION_ITEM:
				return LocationTable.CONTENT_TYPE_ITEM;
			case TRACK_DIR:
				return TrackTable.CONTENT_TYPE_DIR;
			case TRACK_ITEM:
				return TrackTable.CONTENT_TYPE_ITEM;
			default:
				throw makeIllArgException(uri);
		}
	}

	/**
	 * Fills absent columns with defaults, inserts the row, notifies observers of uri and returns
	 * the new row's URI. A null vals becomes an empty set, so every default applies. When
	 * SQLiteDatabase.insert reports failure (-1), nothing is notified and null is returned.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues vals) {
		final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		ContentValues values;
		if (vals != null){
			values = vals;
		}
		else {
			values = new ContentValues();
		}
		switch(sUriMatcher.match(uri)){
			case LOCATION_DIR:
				if (!values.containsKey(LocationTable.COLUMN_NAME_LONGITUDE))
					values.put(LocationTable.COLUMN_NAME_LONGITUDE,
							LocationTable.DEFAULT_LONGITUDE);
				if (!values.containsKey(LocationTable.COLUMN_NAME_LATITUDE))
					values.put(LocationTable.COLUMN_NAME_LATITUDE,
							LocationTable.DEFAULT_LATITUDE);
				if (!values.containsKey(LocationTable.COLUMN_NAME_ALTITUDE))
					values.put(LocationTable.COLUMN_NAME_ALTITUDE,
							LocationTable.DEFAULT_ALTITUDE);
				if (!values.containsKey(LocationTable.COLUMN_NAME_BEARING))
					values.put(LocationTable.COLUMN_NAME_BEARING,
							LocationTable.DEFAULT_BEARING);
				if (!values.containsKey(LocationTable.COLUMN_NAME_ACCURACY))
					values.put(LocationTable.COLUMN_NAME_ACCURACY,
							LocationTable.DEFAULT_ACCURACY);
				if (!values.containsKey(LocationTable.COLUMN_NAME_SPEED))
					values.put(LocationTable.COLUMN_NAME_SPEED,
							LocationTable.DEFAULT_SPEED);
				// A missing time takes the current clock. The cast binds before the division, so
				// long division truncates the milliseconds to whole seconds.
				if (!values.containsKey(LocationTable.COLUMN_NAME_TIME))
					values.put(LocationTable.COLUMN_NAME_TIME, "" + (long) LocationTable.defaultTime() / 1000);
				else {
					// A supplied time must be integer milliseconds, and Long.parseLong throws
					// NumberFormatException on text such as "12.5". For example, 12345 is stored
					// as 12.
					String time = "" + values.get(LocationTable.COLUMN_NAME_TIME);
					Long epochMilis = Long.parseLong(time);
					Long epochS = epochMilis / 1000;
					values.put(LocationTable.COLUMN_NAME_TIME, "" + epochS);
				}
				// updated is stored in seconds as well.
				Long now = Long.valueOf(System.currentTimeMillis() / 1000);
				values.put(LocationTable.COLUMN_NAME_UPDATED, now);
				long rowId = db.insert(LocationTable.TABLE_NAME, null, values);
				if (rowId > 0) {
					Uri locUri = ContentUris.withAppendedId(LocationTable.CONTENT_ID_URI_BASE, rowId);
					getContext().getContentResolver().notifyChange(uri, null);
					return locUri;
				}
				break;
			// Track defaults come from TrackTable, and no time conversion is applied, so start and
			// end times are stored as given.
			case TRACK_DIR:
				if (!values.containsKey(TrackTable.COLUMN_NAME_START)) {
					values.put(TrackTable.COLUMN_NAME_START, TrackTable.DEFAULT_START);
				}
				if (!values.containsKey(TrackTable.COLUMN_NAME_END)) {
					values.put(TrackTable.COLUMN_NAME_END, TrackTable.DEFAULT_END);
				}
				if (!values.containsKey(TrackTable.COLUMN_NAME_TIME_START)) {
					values.put(TrackTable.COLUMN_NAME_TIME_START, TrackTable.DEFAULT_TIME_START);
				}
				if (!values.containsKey(TrackTable.COLUMN_NAME_TIME_END)) {
					values.put(TrackTable.COLUMN_NAME_TIME_END, TrackTable.DEFAULT_TIME_END);
				}
				long track_rowId = db.insert(TrackTable.TABLE_NAME, null, values);
				// If the insert succeeded, the row ID exists.
				if (track_rowId > 0) {
					// Creates a URI with the track ID pattern and the new row ID appended to it.
					Uri trackUri = ContentUris.withAppendedId(TrackTable.CONTENT_ID_URI,
							track_rowId);
					getContext().getContentResolver().notifyChange(uri, null);
					// Returns the item's content URI
					return trackUri;
				}
				break;
			default:
				throw new IllegalArgumentException("unknown URI "+uri);
		}
		return null;
	}

	/**
	 * Only builds the helper; SQLiteOpenHelper opens the database on the first getReadableDatabase
	 * or getWritableDatabase call.
	 */
	@Override
	public boolean onCreate() {
		mDatabaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Item and dir URIs are read through SQLiteQueryBuilder over the formatted views with the
	 * projection maps. Size URIs return a one-row count cursor that ignores projection, selection
	 * and sort order and gets no notification URI.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy;
		switch (sUriMatcher.match(uri)) {
			case LOCATION_DIR:
				qb.setTables(LocationTable.TABLE_NAME_FORMATTED);
				qb.setProjectionMap(sLocationProjections);

				// With no sort order, DEFAULT_SORT_ORDER puts the highest _id first.
				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = LocationTable.DEFAULT_SORT_ORDER;
				} else {
					orderBy = sortOrder;
				}

				break;

			case LOCATION_ITEM:
				qb.setTables(LocationTable.TABLE_NAME_FORMATTED);
				// SQLiteQueryBuilder joins this id restriction to the caller's selection with AND.
				qb.appendWhere(LocationTable._ID + "=" + uri.getPathSegments().get(1));
				qb.setProjectionMap(sLocationProjections);

				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = LocationTable.DEFAULT_SORT_ORDER;
				} else {
					orderBy = sortOrder;
				}

				break;
			case LOCATION_SIZE:
				SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
				Cursor c = db.rawQuery("SELECT count(1) FROM location", null);
				return c;

			case TRACK_DIR:
				qb.setTables(TrackTable.TABLE_NAME_FORMATTED);
				qb.setProjectionMap(sTrackProjections);

				if(TextUtils.isEmpty(sortOrder)) {
					orderBy = TrackTable.DEFAULT_SORT_ORDER;
				}
				else
					orderBy = sortOrder;
				break;
			case TRACK_ITEM:
				qb.setTables(TrackTable.TABLE_NAME_FORMATTED);
				qb.appendWhere(TrackTable._ID + "=" + uri.getPathSegments().get(1));
				qb.setProjectionMap(sTrackProjections);

				if(TextUtils.isEmpty(sortOrder)){
					orderBy = TrackTable.DEFAULT_SORT_ORDER;
				}
				else
					orderBy = sortOrder;
				break;
			case TRACK_SIZE:
				SQLiteDatabase db_track = mDatabaseHelper.getReadableDatabase();
				String sql_track = "SELECT count(1) FROM track";
				Cursor c_track = db_track.rawQuery(sql_track,null);
				return c_track;
			default:
				throw makeIllArgException(uri);
		}
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// Registers the cursor for change notifications on uri, which the notifyChange calls in
		// insert, update and delete fire.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Updates by URI and then notifies observers of uri. Only the location dir, location item and
	 * track item arms return a row count; updateall rebuilds tracks and returns 0.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		int count = 0;
		String sql;
		switch(sUriMatcher.match(uri)){
			// Whole-table location updates write values unchanged, with no updated stamp and no
			// time conversion.
			case LOCATION_DIR:
				count = db.update(LocationTable.TABLE_NAME,values,where,whereArgs);
				break;
			case LOCATION_ITEM:
				String whereTxt = LocationTable._ID + "=" + uri.getPathSegments().get(1);
				whereTxt += TextUtils.isEmpty(where) ? "" : " AND (" + where + ")";
				// strftime('%s', text, 'utc') below reads the text as local time and shifts it to
				// UTC before taking seconds, which reverses the
				// datetime(...,'unixepoch','localtime') of formatted_location.
				Long now = Long.valueOf(System.currentTimeMillis() / 1000);
				// values must be non-null here. The updated column is restamped with the current
				// seconds since the epoch.
				values.put(LocationTable.COLUMN_NAME_UPDATED, now);
				// The editor sends time as the local text that formatted_location shows. It is
				// stored back as seconds since the epoch, as insert() stores it.
				if (values.containsKey(LocationTable.COLUMN_NAME_TIME))
					values.put(LocationTable.COLUMN_NAME_TIME, DatabaseUtils.stringForQuery(db,
							"SELECT strftime('%s', ?, 'utc')",
							new String[] { values.getAsString(LocationTable.COLUMN_NAME_TIME) }));
				count = db.update(LocationTable.TABLE_NAME, values, whereTxt, whereArgs);
				break;
			case TRACK_ITEM:
				whereTxt = TrackTable._ID + "=" + uri.getPathSegments().get(1);
				whereTxt += TextUtils.isEmpty(where) ? "" : " AND (" + where + ")";
				count = db.update(TrackTable.TABLE_NAME, values, whereTxt, whereArgs);
				break;
			case TRACK_UPDATE_ALL:
				// values must carry speedMin as a String under TrackTable.VAR_SPEED_MIN, because
				// the cast throws ClassCastException for other types. The value is bound as a
				// parameter into the variables row keyed speedMin.
				String speedMin = (String)values.get(TrackTable.VAR_SPEED_MIN);
				sql = "UPDATE " + DatabaseHelper.TABLE_VARIABLES + " SET " +
						DatabaseHelper.COLUMN_NAME_VALUE + "=? WHERE "+
						DatabaseHelper.COLUMN_NAME_KEY + "='speedMin'";
				db.execSQL(sql, new Object[]{speedMin});
				// Keep adding tracks until the next one violates a constraint (no more tracks).
				while(true){
					try{
						// Take ids 1..6 with speeds 0,3,4,1,5,0 and speedMin 2. The first insert
						// adds track 2..3 and the second adds 5..5. The third finds no start_id,
						// and its NULL start_location breaks NOT NULL. Existing tracks are kept,
						// so a new speedMin only affects locations after the last tracked end.
						db.execSQL(SQL_INSERT_NEXT_TRACK);
					}
					catch (SQLiteConstraintException scex){
						// Any other SQLite failure is not caught and propagates out of update.
						break;
					}
				}
				break;
			default:
				// The message carries the match code, which is -1 (UriMatcher.NO_MATCH) for an
				// unknown URI.
				throw makeIllArgException(uri, "" + sUriMatcher.match(uri));
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	static {
		// # matches only a numeric segment, so location/size and location/removeunused reach their
		// own codes rather than LOCATION_ITEM.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(LocationTable.AUTHORITY, LocationTable.TABLE_NAME, LOCATION_DIR);
		sUriMatcher.addURI(LocationTable.AUTHORITY, LocationTable.TABLE_NAME + "/#",
				LOCATION_ITEM);
		sUriMatcher.addURI(LocationTable.AUTHORITY, LocationTable.TABLE_NAME + "/" +
				"size", LOCATION_SIZE);
		sUriMatcher.addURI(LocationTable.AUTHORITY, LocationTable.TABLE_NAME + "/" +
				"removeunused", LOCATION_DELETE_UNUSED);

		sUriMatcher.addURI(TrackTable.AUTHORITY, TrackTable.TABLE_NAME + "/#",
				TRACK_ITEM);
		sUriMatcher.addURI(TrackTable.AUTHORITY, TrackTable.TABLE_NAME, TRACK_DIR);
		sUriMatcher.addURI(TrackTable.AUTHORITY, TrackTable.TABLE_NAME + "/" +
				"size", TRACK_SIZE);
		// updateall is handled only in update(); query, insert, delete and getType send it to
		// their default arms.
		sUriMatcher.addURI(TrackTable.AUTHORITY, TrackTable.TABLE_NAME + "/" +
				"updateall", TRACK_UPDATE_ALL);
		sUriMatcher.addURI(TrackTable.AUTHORITY, TrackTable.TABLE_NAME + "/" +
				"removeunused", TRACK_DELETE_UNUSED);

		sLocationProjections = new HashMap<>();
		sLocationProjections.put(LocationTable._ID, LocationTable._ID);
		sLocationProjections.put(LocationTable.COLUMN_NAME_ACCURACY,
				LocationTable.COLUMN_NAME_ACCURACY);
		sLocationProjections.put(LocationTable.COLUMN_NAME_ALTITUDE,
				LocationTable.COLUMN_NAME_ALTITUDE);
		sLocationProjections.put(LocationTable.COLUMN_NAME_BEARING,
				LocationTable.COLUMN_NAME_BEARING);
		sLocationProjections.put(LocationTable.COLUMN_NAME_LATITUDE,
				LocationTable.COLUMN_NAME_LATITUDE);
		sLocationProjections.put(LocationTable.COLUMN_NAME_LONGITUDE,
				LocationTable.COLUMN_NAME_LONGITUDE);
		sLocationProjections.put(LocationTable.COLUMN_NAME_SPEED,
				LocationTable.COLUMN_NAME_SPEED);
		sLocationProjections.put(LocationTable.COLUMN_NAME_UPDATED,
				LocationTable.COLUMN_NAME_UPDATED);
		sLocationProjections.put(LocationTable.COLUMN_NAME_TIME,
				LocationTable.COLUMN_NAME_TIME);

		sTrackProjections = new HashMap<>();
		sTrackProjections.put(TrackTable._ID, TrackTable._ID);
		sTrackProjections.put(TrackTable.COLUMN_NAME_START,
				TrackTable.COLUMN_NAME_START);
		sTrackProjections.put(TrackTable.COLUMN_NAME_END,
				TrackTable.COLUMN_NAME_END);
		sTrackProjections.put(TrackTable.COLUMN_NAME_TIME_START,
				TrackTable.COLUMN_NAME_TIME_START);
		sTrackProjections.put(TrackTable.COLUMN_NAME_TIME_END,
				TrackTable.COLUMN_NAME_TIME_END);
	}
	
	/**
	 * Creates the schema on first open. TABLE_VARIABLES and the column-name constants are also
	 * used by update() to write speedMin.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String TABLE_VARIABLES = "variables";
		private static final String COLUMN_NAME_KEY = "key_string";
		private static final String COLUMN_NAME_VALUE = "value";

		public DatabaseHelper(Context context) {
			// calls the super constructor, requesting the default cursor factory.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs when the database file is first created. It builds the tables and the formatted
		 * views, then the variables table with its speedMin seed, then the track-building views,
		 * each built only on objects created before it.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_TABLE_LOCATION);
			db.execSQL(SQL_CREATE_TABLE_TRACK);
			db.execSQL(SQL_CREATE_VIEW_FORMATTED_LOC);
			db.execSQL(SQL_CREATE_VIEW_FORMATTED_TRACK);
			
			db.execSQL(SQL_CREATE_TABLE_VARIABLES);
			db.execSQL(SQL_INSERT_VARIABLES);
				
			db.execSQL(SQL_CREATE_VIEW_LAST_TRACKED);
			db.execSQL(SQL_CREATE_VIEW_START_ID);
			db.execSQL(SQL_CREATE_VIEW_FIRST_FAIL);
			db.execSQL(SQL_CREATE_VIEW_END_ID);
			
			db.execSQL(SQL_CREATE_VIEW_START_TIME_LU);
			db.execSQL(SQL_CREATE_VIEW_END_TIME_LU);
			db.execSQL(SQL_CREATE_VIEW_NEXT_TRACK);
			
			db.execSQL(SQL_CREATE_VIEW_TRACKED_LOCATIONS);
			db.execSQL(SQL_CREATE_VIEW_UNTRACKED_LOCATIONS);
		}

		/**
		 * SQLiteOpenHelper calls this when the stored version is below DATABASE_VERSION.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS location");
			db.execSQL("DROP TABLE IF EXISTS track");
		}
	}
}
