/*
 * Constants for the location table: column names, text defaults, content URIs, MIME types and the
 * default sort order, shared by the provider and its callers. The class cannot be instantiated,
 * and defaultTime supplies the clock value the provider falls back on when an insert has no time.
 */
package com.zaltarix.ixgyro.android.pro;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * location table definition
 *
 */
public class LocationTable implements BaseColumns {

    public static final String AUTHORITY = "com.zaltarix.ixgyro.gps";
    public static final String SCHEME = "content://";
    public static final String PATH_LOCATION = "/location";
    public static final String PATH_LOCATION_ID = "/location/#";
    public static final String PATH_SIZE = "/location/size";
    public static final String PATH_REMOVE_UNUSED = "/location/removeunused";

    public static final String TABLE_NAME = "location";
    public static final String TABLE_NAME_FORMATTED = "formatted_location";
    public static final String EXTRA_LOCATION_ID = "location_id";
    public static final String EXTRA_SHOW_ALL = "show_all";
    public static final String EXTRA_START_ID = "start_id";
    public static final String EXTRA_END_ID = "end_id";
    /**
     * Column names as stored in SQL. formatted_location exposes the same names, with time and
     * updated shown there as local datetime text.
     */
    public static final String COLUMN_NAME_LONGITUDE = "long";
    public static final String COLUMN_NAME_LATITUDE = "lat";
    public static final String COLUMN_NAME_ALTITUDE = "alt";
    public static final String COLUMN_NAME_ACCURACY = "accu";
    public static final String COLUMN_NAME_BEARING = "bear";
    public static final String COLUMN_NAME_SPEED = "sped";
    public static final String COLUMN_NAME_UPDATED = "updated";
    public static final String COLUMN_NAME_TIME = "time";

    /**
     * Text defaults the provider inserts for columns an insert leaves out.
     */
    public static final String DEFAULT_LONGITUDE = "0.0";
    public static final String DEFAULT_LATITUDE = "0.0";
    public static final String DEFAULT_ALTITUDE = "0.0";
    public static final String DEFAULT_ACCURACY = "0.0";
    public static final String DEFAULT_BEARING = "0.0";
    public static final String DEFAULT_SPEED = "0.0";

    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_LOCATION);
    public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_LOCATION_ID);
    public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_LOCATION_ID);
    public static final Uri SIZE_URI = Uri.parse(SCHEME + AUTHORITY + PATH_SIZE);
    public static final Uri REMOVE_UNUSED_URI = Uri.parse(SCHEME + AUTHORITY + PATH_REMOVE_UNUSED);

    /**
     * Returned by the provider's getType for location item and dir URIs.
     */
    public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.zaltarix.location";
    public static final String CONTENT_TYPE_DIR="vnd.android.cursor.dir/vnd.zaltarix.location";

    /**
     * Applied when a location query gives no sort order, so the highest _id comes first.
     */
    public static final String DEFAULT_SORT_ORDER = "_id DESC";

    /**
     * Returns the current time in milliseconds as a double. The provider stores it in seconds
     * when an insert gives no time.
     */
    public static double defaultTime(){
        return System.currentTimeMillis();
    }

    /**
     * Private, so the class is used only for its constants and defaultTime.
     */
    private LocationTable() {}

}
