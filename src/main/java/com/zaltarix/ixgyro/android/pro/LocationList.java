/*
 * Lists location rows, newest ID first, showing each row's ID and time. If the intent has no data
 * URI, the location content URI is used. onCreate reads three required extras, a show-all flag and
 * a start and end ID, and turns them into a selection on _ID so the list can be limited to an ID
 * range. The Add menu item opens LocationEditorActivity with no ID so that it inserts. Tapping a
 * row opens the editor with that row's ID, where it can be edited or deleted.
 */
package com.zaltarix.ixgyro.android.pro;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class LocationList extends ListActivity {
    private static final String TAG = "LocationList";
  
   
    /**
     * Every column is queried, but only _ID and time are bound to the list layout below.
     */
    public final static String[] PROJECTION = new String[] { LocationTable._ID,
        LocationTable.COLUMN_NAME_LATITUDE, LocationTable.COLUMN_NAME_LONGITUDE,
        LocationTable.COLUMN_NAME_ALTITUDE, LocationTable.COLUMN_NAME_BEARING,
        LocationTable.COLUMN_NAME_ACCURACY, LocationTable.COLUMN_NAME_SPEED,
        LocationTable.COLUMN_NAME_TIME };

    /**
     * If all locations should be shown, ignoring the ID range
     */
    private boolean showAll = true;

   /** Lower bound of the shown IDs, -1 for no bound */
   private int startID = -1;
   /** Upper bound of the shown IDs, -1 for no bound */
   private int endID = -1;
   
    /**
     * Requires the extras "show_all", "start_id" and "end_id".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.getData() == null) {
            intent.setData(LocationTable.CONTENT_URI);
        }
        // All three extras must be present even when show_all is true, although the range is then
        // ignored.
        if(!intent.hasExtra(LocationTable.EXTRA_SHOW_ALL) || !intent.hasExtra(LocationTable.EXTRA_START_ID) || !intent.hasExtra(LocationTable.EXTRA_END_ID)) {
          throw new RuntimeException("intent does not have the required Extra-variables. Read the LocationList Documentation for more info!");
        }
        showAll = intent.getExtras().getBoolean(LocationTable.EXTRA_SHOW_ALL);
        startID = intent.getExtras().getInt(LocationTable.EXTRA_START_ID);
        endID = intent.getExtras().getInt(LocationTable.EXTRA_END_ID);
       
        Log.i("gps","LocationList;onCreate;start:"+startID+";end:"+endID+";");
        
        // an end ID below the start ID would match no locations; an end ID of -1 is no bound
        if(!showAll && endID>-1 && endID<startID) {
          throw new RuntimeException("the EXTRA_END_ID ("+endID+") is smaller then the EXTRA_START_ID("+startID+"). Read the LocationList Documentation for more info!");
        }
        // For example, start 5 and end 9 give "5 <= _ID AND _ID <= 9", start 5 and end -1 give "5
        // <= _ID", and start -1 and end 9 give "_ID <= 9".
        String locationFilter = "";
        if(!showAll) {
          if(startID>-1) {
            locationFilter+=startID+" <= "+LocationTable._ID;
            locationFilter+=((endID>-1)?" AND ":"");
          }
          if(endID >-1) {
            locationFilter+=LocationTable._ID+" <= "+endID;
          }
        }
        
        // A null selection makes the query apply no filter, so every row is returned.
        if(locationFilter.equals("")) {
          locationFilter = null;
        }
          
        getListView().setOnCreateContextMenuListener(this);

        // managedQuery lets the activity manage the cursor's lifecycle, so it is not closed here.
        Cursor cursor = managedQuery(intent.getData(), PROJECTION,
            locationFilter, null, LocationTable._ID + " DESC");

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.gps_entry,
            cursor, new String[] { LocationTable._ID,
                LocationTable.COLUMN_NAME_TIME }, new int[] { R.id.l_track_id,
                R.id.l_track_time });

        setListAdapter(adapter);

    }

    // menu

    public static final int MENU_ITEM_ADD = Menu.FIRST;
    public static final int MENU_ITEM_DELETE = Menu.FIRST + 1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_ITEM_ADD, 0, R.string.locationlist_add);
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.locationlist_delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case MENU_ITEM_ADD:
            // No location ID extra is passed, so the editor keeps locationId at -1 and its send
            // inserts a new row.
            Intent intentAdd = new Intent(getBaseContext(),
                LocationEditorActivity.class);
            this.startActivity(intentAdd);
            break;

        default:
            Log.e(LocationList.class.toString(), "not yet implemented");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent mapIntent = new Intent(this, LocationEditorActivity.class);
        // The adapter supplies the row's _ID as the item id; it is cast to int because the editor
        // reads the extra with getInt.
        mapIntent.putExtra(LocationTable.EXTRA_LOCATION_ID, (int) id);
        this.startActivity(mapIntent);
    }

}
