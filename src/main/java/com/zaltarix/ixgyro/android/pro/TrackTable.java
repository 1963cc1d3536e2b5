/*
 * Holds the constants that define the track content provider contract: the authority, URIs, column
 * names, defaults, sort order, the update variable key and the MIME types shared by TrackList and
 * TrackEditor.
 */
package com.zaltarix.ixgyro.android.pro;

import android.net.Uri;
import android.provider.BaseColumns;

public class TrackTable implements BaseColumns {

	/**
	 * Constants only; the class cannot be instantiated.
	 */
	private TrackTable() {}

	/**
	 * TrackList passes the clicked row id under this key, and TrackEditor reads it.
	 */
	public static final String EXTRA_ID = "track_id";

	public static final String AUTHORITY = "com.zaltarix.ixgyro.gps";
	public static final String TABLE_NAME = "track";
	public static final String TABLE_NAME_FORMATTED = "formatted_" + TABLE_NAME;
	public static final String SCHEME = "content://";
	public static final String PATH_TRACK = "/"+TABLE_NAME;
	public static final String PATH_TRACK_ID = "/"+TABLE_NAME+"/#";
	public static final String PATH_SIZE = "/"+TABLE_NAME+"/size";
	public static final String PATH_UPDATE_ALL = "/"+TABLE_NAME+"/updateall";
	public static final String PATH_REMOVE_UNUSED = "/"+TABLE_NAME+"/"+"/removeunused";
	public static final Uri CONTENT_URI = Uri.parse(SCHEME+AUTHORITY+PATH_TRACK);
	/**
	 * The "#" is the UriMatcher wildcard for a numeric row id.
	 */
	public static final Uri CONTENT_ID_URI = Uri.parse(SCHEME+AUTHORITY+PATH_TRACK_ID);
	public static final Uri SIZE_URI = Uri.parse(SCHEME+AUTHORITY+PATH_SIZE);
	public static final Uri UPDATE_ALL_URI = Uri.parse(SCHEME+AUTHORITY+PATH_UPDATE_ALL);
	public static final Uri REMOVE_UNUSED_URI = Uri.parse(SCHEME+AUTHORITY+PATH_REMOVE_UNUSED);


	public static final String COLUMN_NAME_START = "start_location";
	public static final String COLUMN_NAME_END = "end_location";
	public static final String COLUMN_NAME_TIME_START = "start_time";
	public static final String COLUMN_NAME_TIME_END = "end_time";

	/**
	 * Defaults are kept as strings; -1 marks an unset location id.
	 */
	public static final String DEFAULT_START = "-1";
	public static final String DEFAULT_END = "-1";
	public static final String DEFAULT_TIME_START = "0";
	public static final String DEFAULT_TIME_END = "0";

	/**
	 * Rows with larger start location ids come first.
	 */
	public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_START + " DESC";

	/**
	 * The ContentValues key under which TrackList sends the minimum speed to UPDATE_ALL_URI.
	 */
	public static final String VAR_SPEED_MIN = "speed_min";

	/**
	 * MIME types for a set of tracks and for a single track row.
	 */
	public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.zaltarix.track";
	public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.zaltarix.track";
}
