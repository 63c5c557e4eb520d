/*
 * Stores survey sites in an SQLite table of id, name, latitude and longitude, opened through one
 * shared helper instance. The static helpers take an open database handle, while getSiteName opens
 * its own readable one. Site names are kept in a static cache that insertSite and getSiteName
 * fill.
 */
package au.com.garrolia.frogspotter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiteDatabase extends SQLiteOpenHelper {

	/**
	 * getInstance keeps the helper built from the first context it is given.
	 */
	private static SiteDatabase instance;
	private static Map<Integer, String> nameCache = new HashMap<Integer, String>();

	public SiteDatabase(Context context) {
		super(context,"Sites.db",null,1);
	}

	public static SiteDatabase getInstance(Context context) {
		if (instance == null) 
			instance = new SiteDatabase(context);
		return instance;
	}

  @Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE sites (id integer PRIMARY KEY, name text, latitude float, longitude float)");
	}

  @Override 
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS sites");
		// The CREATE that follows relies on the drop above.
		onCreate(db);
	}

	public static List<SiteLocation> findNearby(SQLiteDatabase db, double lat, double lng) {
		// Matches sites whose latitude and longitude differences add up to less than 0.03 degrees:
		// a site 0.02 north and 0.02 east sums to 0.04 and is left out. Results are sorted by
		// lowercase name and capped at 1000.
		Cursor cursor = db.rawQuery("SELECT * FROM sites WHERE (abs(latitude - ?) + abs(longitude - ?)) < 0.03 ORDER BY lower(name) LIMIT 1000", 
		                            new String[] { Double.toString(lat), Double.toString(lng) } );

		List<SiteLocation> results = new ArrayList<SiteLocation>();
		if (cursor.moveToFirst()) {
			do {
				// Columns are read by position in table order; the description is left empty.
				results.add(new SiteLocation(cursor.getInt(0), cursor.getString(1), "", cursor.getDouble(2), cursor.getDouble(3)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return results;
 	}

	public static void recreateTable(SQLiteDatabase db) {
		// nameCache is not cleared here, so getSiteName goes on returning names cached before the
		// drop.
		db.execSQL("DROP TABLE sites");
		db.execSQL("CREATE TABLE sites (id integer PRIMARY KEY, name text, latitude float, longitude float)");
	}

	public static void insertSite(SQLiteDatabase db, SiteLocation site) {
		ContentValues values = new ContentValues();
		values.put("id", site.getId());
		values.put("name", site.getName());
		values.put("latitude", site.getLatitude());
		values.put("longitude", site.getLongitude());
		db.insert("sites", "", values);
		// The name is cached whatever insert returns.
		nameCache.put(site.getId(), site.getName());
	}

	/**
	 * An unknown id yields "Unspecified site", which is not cached, so each such call queries
	 * again.
	 */
	public String getSiteName(int id) {
		if (nameCache.containsKey(id))
			return nameCache.get(id);
		Cursor cursor = getReadableDatabase().rawQuery("SELECT name FROM sites WHERE id = ?", new String[] { Integer.toString(id) } );
		String name;
		if (cursor.moveToFirst()) {
			name = cursor.getString(0);
			nameCache.put(id, name);
		}
		else
			name = "Unspecified site";
		cursor.close();
		return name;
	}
}
