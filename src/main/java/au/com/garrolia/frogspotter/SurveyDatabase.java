/*
 * Stores surveys in a local SQLite table and their media as files under the app's files directory,
 * and converts between rows and Survey objects. One helper is shared through getInstance. Its
 * constructor records the context in a static field that the static load, delete and id-change
 * methods use to build file paths, so an instance must exist before they run. Photos and audio
 * live only as files named after the survey id, which is why changing an id also moves them. Rows
 * are read by column position, so the column order in onCreate is part of the format.
 */
package au.com.garrolia.frogspotter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyDatabase extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call; later calls return it and ignore the context they
     * pass.
     */
    private static SurveyDatabase instance = null;
    /**
     * Set by the constructor and read by loadSurveys, loadSurvey, deleteSurvey and changeSurveyId
     * to locate survey photos and audio.
     */
    private static Context appContext;

    public static SurveyDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new SurveyDatabase(context);
        }

        return instance;
    }

    public SurveyDatabase(Context context) {
        super(context, "Surveys.db", null, 1);

        SurveyDatabase.appContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The column order fixes the indexes the loaders use: id is 0, local 1, place_id 3, and so
        // on to moon_visible 20. user_id (2) and temp_c (11) are never read back, saveSurvey
        // writes 0 to user_id, and nothing writes temp_c. habitat_conditions holds a JSON array of
        // strings, and species holds a JSON array of objects.
        sqLiteDatabase.execSQL("" +
                "CREATE TABLE surveys (" +
                "id integer PRIMARY KEY," +
                "local integer," +
                "user_id integer," +
                "place_id integer," +
                "latitude real," +
                "longitude real," +
                "rain text," +
                "rain_2days integer," +
                "wind text," +
                "cloud_cover text," +
                "temp text," +
                "temp_c integer," +
                "frogs_calling integer," +
                "call_type text," +
                "habitat_type text," +
                "habitat_conditions text," +
                "species text," +
                "audio_length integer," +
                "place_name text," +
                "time_added bigint," +
                "moon_visible integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("");
        onCreate(db);
    }

    /**
     * A version decrease is handled the same way as an increase.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Returns at most the 50 rows with the highest ids, highest first. Any row whose habitat or
     * species JSON cannot be parsed is skipped, and an empty table gives an empty list.
     */
    public static ArrayList<Survey> loadSurveys(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM surveys ORDER BY id DESC LIMIT 50", null);
        ArrayList<Survey> surveys = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                try {
                    int id = cursor.getInt(0);
                    boolean local = cursor.getInt(1) != 0;
                    Survey survey = new Survey(id, local);

                    survey.setPlaceId(cursor.getInt(3));
                    survey.setLocation(cursor.getDouble(4), cursor.getDouble(5));
                    survey.setRain(cursor.getString(6));
                    survey.setRainLast2Days(cursor.getInt(7) != 0);
                    survey.setWind(cursor.getString(8));
                    survey.setCloudCover(cursor.getString(9));
                    survey.setTemperature(cursor.getString(10));
                    survey.setFrogsCalling(cursor.getInt(12));
                    survey.setCallType(cursor.getString(13));
                    survey.setHabitatType(cursor.getString(14));
                    survey.setHabitatConditions(Utils.jsonToStringList(new JSONArray(cursor.getString(15))));

                    JSONArray species = new JSONArray(cursor.getString(16));
                    Map<Integer, Survey.SpeciesAbundance> speciesAbundances = new HashMap<>();

                    for (int i = 0; i < species.length(); i++) {
                        JSONObject object = species.getJSONObject(i);
                        // Each element has the form {"specie": int, "abundance": string}; if a
                        // specie id repeats, the last entry replaces the earlier one.
                        Survey.SpeciesAbundance abundance = new Survey.SpeciesAbundance(object.getInt("specie"), object.getString("abundance"));
                        speciesAbundances.put(abundance.specieId, abundance);
                    }
                    survey.setSpecies(speciesAbundances);

                    // Photo slots come from files on disk, not from the row. Slot i is filled only
                    // if survey/<id>/images/<i>.jpeg exists, so a missing 0.jpeg alongside an
                    // existing 1.jpeg leaves slot 0 null.
                    String[] photoPaths = new String[4];

                    for (int i = 0; i < photoPaths.length; i++) {
                        String filePath = appContext.getFilesDir().getAbsolutePath() + "/survey/" + id + "/images/" + i + ".jpeg";
                        File file = new File(filePath);
                        if (file.exists()) {
                            photoPaths[i] = filePath;
                        }
                    }
                    survey.setPhotoPaths(photoPaths[0], photoPaths[1], photoPaths[2], photoPaths[3]);

                    // audio_length is applied only when the audio file exists. Otherwise the path
                    // stays null and the length 0, so such a survey never passes
                    // isReadyForSubmission.
                    String audioPath = appContext.getFilesDir().getAbsolutePath() + "/survey/audio/" + id + ".mp4";
                    File audioFile = new File(audioPath);
                    if (audioFile.exists()) {
                        survey.setAudio(audioFile.getAbsolutePath(), cursor.getInt(17));
                    }

                    // setPlaceName resets placeId to 0, so a row with a place_name loads with
                    // placeId 0 whatever place_id holds; this is why place_id is applied first.
                    String placeName = cursor.getString(18);
                    if (placeName != null) {
                        survey.setPlaceName(placeName);
                    }

                    survey.setTimeAdded(cursor.getLong(19));
                    survey.setMoonVisible(cursor.getInt(20) != 0);

                    surveys.add(survey);
                } catch (JSONException exception) {
                    // ignore survey if it has invalid format
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return surveys;
    }

    /**
     * Loads the survey before deleting the row, because its photo paths come from loadSurvey,
     * which finds nothing once the row is gone. Photo files are removed only when the images
     * folder exists, the folders themselves are left in place, and the audio file is removed by
     * its id-based path.
     */
    public static void deleteSurvey(SQLiteDatabase db, int id) {
        Survey survey = loadSurvey(db, id);
        db.execSQL("DELETE FROM surveys WHERE id = " + id);

        // remove photos
        File directory = new File(appContext.getFilesDir().getAbsolutePath() + "/survey/" + id + "/images/");

        if (directory.exists()) {
            for (int i = 0; i < 4; i++) {
                String path = survey.getPhotoPaths()[i];
                if (path != null && !path.isEmpty()) {
                    File photo = new File(path);

                    if (photo.exists()) {
                        photo.delete();
                    }
                }
            }
        }

        // remove audio
        String audioPath = appContext.getFilesDir().getAbsolutePath() + "/survey/audio/" + id + ".mp4";
        File audio = new File(audioPath);

        if (audio.exists()) {
            audio.delete();
        }
    }

    /**
     * Renumbers a survey: the row's id changes, then each photo moves to the same slot under the
     * new id and the audio file is renamed. For example, oldId 5 and newId 42 move
     * survey/5/images/1.jpeg to survey/42/images/1.jpeg and survey/audio/5.mp4 to
     * survey/audio/42.mp4. The survey is loaded first because afterwards no row has oldId, and the
     * old images folder is left behind.
     */
    public static void changeSurveyId(SQLiteDatabase db, int oldId, int newId) {
        Survey survey = loadSurvey(db, oldId);
        db.execSQL("UPDATE surveys SET id = " + newId + " WHERE id = " + survey.getId());

        File directory = new File(appContext.getFilesDir().getAbsolutePath() + "/survey/" + newId + "/images/");
        // The target folder must exist before moveFile creates files in it, or each move would end
        // silently.
        directory.mkdirs();

        for (int i = 0; i < 4; i++) {
            String path = survey.getPhotoPaths()[i];
            if (path != null && !path.isEmpty()) {
                Utils.moveFile(path, appContext.getFilesDir().getAbsolutePath() + "/survey/" + newId + "/images/" + i + ".jpeg");
            }
        }

        String audioPath = appContext.getFilesDir().getAbsolutePath() + "/survey/audio/" + oldId + ".mp4";
        File audio = new File(audioPath);

        if (audio.exists()) {
            Utils.moveFile(audioPath, appContext.getFilesDir().getAbsolutePath() + "/survey/audio/" + newId + ".mp4");
        }
    }

    /**
     * Inserts or updates by id. If a row with this id exists it is updated in place; otherwise a
     * new row is inserted with the survey's own id as the key. No media files are written here,
     * only audio_length.
     */
    public static void saveSurvey(SQLiteDatabase db, Survey survey) {
        Cursor cursor = db.rawQuery("SELECT * FROM surveys WHERE id = " + survey.getId(), null);

        ContentValues values = new ContentValues();

        values.put("local", survey.isLocal() ? 1 : 0);
        values.put("user_id", 0);
        values.put("place_id", survey.getPlaceId());
        values.put("latitude", survey.getLatitude());
        values.put("longitude", survey.getLongitude());
        values.put("rain", survey.getRain());
        values.put("rain_2days", survey.isRainLast2Days());
        values.put("wind", survey.getWind());
        values.put("cloud_cover", survey.getCloudCover());
        values.put("temp", survey.getTemperature());
        values.put("frogs_calling", survey.getFrogsCalling());
        values.put("call_type", survey.getCallType());
        values.put("habitat_type", survey.getHabitatType());
        // Copied into an ArrayList because toJsonArray takes that type; stored as JSON text that
        // the loaders parse back with jsonToStringList.
        values.put("habitat_conditions", Utils.toJsonArray(new ArrayList<String>(survey.getHabitatConditions())));
        values.put("audio_length", survey.getAudioLength());
        values.put("time_added", survey.getTimeAdded());
        values.put("moon_visible", survey.isMoonVisible() ? 1 : 0);

        // Written only when non-null; on update, a key absent from values leaves that column's
        // stored value as it was.
        if (survey.getPlaceName() != null) {
            values.put("place_name", survey.getPlaceName());
        }

        try {
            // Written as a JSON array of {"specie", "abundance"} objects, the shape the loaders
            // read back.
            JSONArray species = new JSONArray();

            for (Survey.SpeciesAbundance abundance : survey.getSpecies().values()) {
                JSONObject object = new JSONObject();
                object.put("specie", abundance.specieId);
                object.put("abundance", abundance.abundance);
                species.put(object);
            }
            values.put("species", species.toString());
        } catch (JSONException exception) {
        }

        if (cursor.moveToFirst()) {
            String where = "id = ?";
            String[] selectionArgs = { String.valueOf(survey.getId()) };

            db.update("surveys", values, where, selectionArgs);
        } else {
            values.put("id", survey.getId());
            db.insert("surveys", "", values);
        }
        cursor.close();
    }

    /**
     * Uses the same row-to-Survey mapping as loadSurveys, for one id. Returns null when no row has
     * that id or when its JSON cannot be parsed.
     */
    public static Survey loadSurvey(SQLiteDatabase db, int id) {
        Cursor cursor = db.rawQuery("SELECT * FROM surveys WHERE id = " + id, null);

        if (cursor.moveToFirst()) {
            try {
                int surveyId = cursor.getInt(0);
                boolean local = cursor.getInt(1) != 0;
                Survey survey = new Survey(surveyId, local);

                survey.setPlaceId(cursor.getInt(3));
                survey.setLocation(cursor.getDouble(4), cursor.getDouble(5));
                survey.setRain(cursor.getString(6));
                survey.setRainLast2Days(cursor.getInt(7) != 0);
                survey.setWind(cursor.getString(8));
                survey.setCloudCover(cursor.getString(9));
                survey.setTemperature(cursor.getString(10));
                survey.setFrogsCalling(cursor.getInt(12));
                survey.setCallType(cursor.getString(13));
                survey.setHabitatType(cursor.getString(14));
                survey.setHabitatConditions(Utils.jsonToStringList(new JSONArray(cursor.getString(15))));

                JSONArray species = new JSONArray(cursor.getString(16));
                Map<Integer, Survey.SpeciesAbundance> speciesAbundances = new HashMap<>();

                for (int i = 0; i < species.length(); i++) {
                    JSONObject object = species.getJSONObject(i);
                    Survey.SpeciesAbundance abundance = new Survey.SpeciesAbundance(object.getInt("specie"), object.getString("abundance"));
                    speciesAbundances.put(abundance.specieId, abundance);
                }
                survey.setSpecies(speciesAbundances);

                String[] photoPaths = new String[4];

                for (int i = 0; i < photoPaths.length; i++) {
                    String filePath = appContext.getFilesDir().getAbsolutePath() + "/survey/" + surveyId + "/images/" + i + ".jpeg";
                    File file = new File(filePath);
                    if (file.exists()) {
                        photoPaths[i] = filePath;
                    }
                }
                survey.setPhotoPaths(photoPaths[0], photoPaths[1], photoPaths[2], photoPaths[3]);

                String audioPath = appContext.getFilesDir().getAbsolutePath() + "/survey/audio/" + surveyId + ".mp4";
                File audioFile = new File(audioPath);
                if (audioFile.exists()) {
                    survey.setAudio(audioFile.getAbsolutePath(), cursor.getInt(17));
                }

                String placeName = cursor.getString(18);
                if (placeName != null) {
                    survey.setPlaceName(placeName);
                }

                survey.setTimeAdded(cursor.getLong(19));
                survey.setMoonVisible(cursor.getInt(20) != 0);

                // Closed here because this path returns before the close at the end.
                cursor.close();
                return survey;
            } catch (JSONException exception) {
                // ignore survey if it has invalid format
            }
        }

        cursor.close();
        return null;
    }
}
