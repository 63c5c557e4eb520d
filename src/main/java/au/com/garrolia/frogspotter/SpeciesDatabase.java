/*
 * Stores frog species in an SQLite table, with image urls and region ids held as JSON text,
 * through one shared helper. insertSpecies writes rows, and findSpecies and loadAllSpecies read
 * them back into Species objects. loadAllSpecies keeps a static list, which recreateTable
 * discards. A schema version change in either direction drops and recreates the table.
 */
package au.com.garrolia.frogspotter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SpeciesDatabase extends SQLiteOpenHelper {

	private static SpeciesDatabase instance;
	/**
	 * The list last built by loadAllSpecies; null after recreateTable.
	 */
	private static ArrayList<Species> speciesCache;

	public SpeciesDatabase(Context context) {
		super(context,"Species.db",null,1);
	}

	public static SpeciesDatabase getInstance(Context context) {
		if (instance == null) 
			instance = new SpeciesDatabase(context);
		return instance;
	}

  @Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE species (id integer PRIMARY KEY,sciname text,cmnname text,audio text,desc text,sizerange text,habitat text,calldesc text,confused text,jsonimages text,jsonregions text,map_file text)");
	}

  @Override 
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS species");
		// The CREATE that follows relies on the drop above.
		onCreate(db);
	}

  @Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Delegating to onUpgrade means a downgrade also drops the table and all its rows.
		onUpgrade(db, oldVersion, newVersion);
	}

	public static Species findSpecies(SQLiteDatabase db, int id) {
		// Columns are read by position in CREATE order, with 9 and 10 parsed as JSON arrays. A row
		// whose JSON fails to parse is skipped, and since id is the primary key, that leaves the
		// method returning null.
		Cursor cursor = db.rawQuery("SELECT * FROM species WHERE id = " + id, null);
		if (cursor.moveToFirst()) {
			do {
				try {
					JSONArray images = new JSONArray(cursor.getString(9));
					JSONArray regions = new JSONArray(cursor.getString(10));
					Species result = new Species(cursor.getInt(0), cursor.getString(1), 
												               cursor.getString(2), cursor.getString(3),
												               cursor.getString(4), cursor.getString(5),
												               cursor.getString(6), cursor.getString(7),
												               cursor.getString(8), Utils.jsonToStringList(images),
												               Utils.jsonToIntArray(regions), cursor.getString(11));
					cursor.close();
					return result;
				} catch (JSONException ex) {
					continue;
				}
			} while(cursor.moveToNext());
		}
		cursor.close();
		return null;
 	}

	public static void recreateTable(SQLiteDatabase db) {
		// Clearing the cache makes the next loadAllSpecies read the new table.
		speciesCache = null;
		db.execSQL("DROP TABLE species");
		db.execSQL("CREATE TABLE species (id integer PRIMARY KEY," +
		              "sciname text," +
					        "cmnname text," +
					        "audio text," +
					        "desc text," +
					        "sizerange text," +
					        "habitat text," +
					        "calldesc text," +
					        "confused text," +
					        "jsonimages text," +
					        "jsonregions text," +
					        "map_file text)");
	}

	public static void insertSpecies(SQLiteDatabase db, Species species) {
		ContentValues values = new ContentValues();
		values.put("id", species.getId());
		values.put("sciname", species.getScientificName());
		values.put("cmnname", species.getCommonName());
		values.put("audio", species.getAudioUrl());
		values.put("desc", species.getDescription());
		values.put("sizerange", species.getSizeRange());
		values.put("habitat", species.getHabitat());
		values.put("calldesc", species.getCallDescription());
		values.put("confused", species.getConfusedWith());
		// Lists are stored as JSON text, which the loaders parse back from columns 9 and 10.
		values.put("jsonimages", Utils.toJsonArray(species.getImageUrls()));
		values.put("jsonregions", Utils.intArrayToJson(species.getRegionIds()));
		values.put("map_file", species.getRegionMapUrl());
		db.insert("species", "", values);
	}

	/**
	 * Returns a complete list of species details from the database
	 * @param db The readable species database
	 * @return The ArrayList containing all species in the database
	 */
	public static ArrayList<Species> loadAllSpecies(SQLiteDatabase db) {
		// The cache is reused only when it holds more than 25 species, so a table of 20 species is
		// queried on every call. A cached return is the same list object, so a caller's changes to
		// it show up in later calls.
		if (speciesCache != null && speciesCache.size() > 25)
			return speciesCache;
		ArrayList<Species> species = new ArrayList<Species>();
		Cursor cursor = db.rawQuery("SELECT * FROM species ORDER BY sciname", null);
		if (cursor.moveToFirst()) {
			do {
				try {
					JSONArray images = new JSONArray(cursor.getString(9));
					JSONArray regions = new JSONArray(cursor.getString(10));
					Species result = new Species(cursor.getInt(0), cursor.getString(1), 
												               cursor.getString(2), cursor.getString(3),
												               cursor.getString(4), cursor.getString(5),
												               cursor.getString(6), cursor.getString(7),
												               cursor.getString(8), Utils.jsonToStringList(images),
												               Utils.jsonToIntArray(regions), cursor.getString(11));
					// Rows with JSON that fails to parse are left out, so the list can be shorter
					// than the table.
					species.add(result);
				} catch (JSONException ex) {
					continue;
				}
			} while(cursor.moveToNext());
		}
		cursor.close();
		// The static cache is kept across calls and is cleared by recreateTable, not by
		// insertSpecies.
		speciesCache = species;
		return species;
	}
}
