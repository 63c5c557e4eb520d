/*
 * Checks the rules that the screens rest on by calling the classes directly, without starting any
 * activity. Each test feeds fixed inputs and compares exact results, so a changed rule shows up as
 * a changed number or string here. API calls go to the service from TestSupport; one test stops
 * that service part way to reach the messages for a request that cannot connect. Files and
 * databases live in the Robolectric application's own directories.
 */
package au.com.garrolia.frogspotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import au.com.garrolia.frogspotter.views.RecordFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends TestSupport {
    @Test
    public void regionLookupInsideOutsideAndOnAnEdge() {
        // A point in Adelaide falls inside the central districts region.
        assertEquals("Central Districts, Mt Lofty Ranges & Adelaide Plains", RegionLookup.findRegion(-34.92, 138.60).getName());
        assertEquals(10, RegionLookup.findRegion(-37.133, 140.688).getId());
        // A point lying in no region gives null rather than an exception.
        assertNull(RegionLookup.findRegion(-37.81, 144.96));
        assertNull(RegionLookup.findRegion(-37.5, 137.0));
        // The middle of Kangaroo Island's first edge, then just across it.
        assertEquals(11, RegionLookup.findRegion(-35.52396462215788, 137.17117309570312).getId());
        // Moving 0.001 degrees of latitude north of that edge point leaves the region, so the edge
        // itself counts as inside.
        assertNull(RegionLookup.findRegion(-35.52296462215788, 137.17117309570312));
        // Looking up id 6 directly gives null.
        assertNull(RegionLookup.getRegion(6));
    }

    @Test
    public void surveyCompletenessAndReadiness() {
        Survey survey = new Survey(1);
        // A new survey has nothing filled in, so every check starts false.
        assertFalse(survey.isComplete() || survey.hasFrogsCalling() || survey.hasPlace() || survey.hasPhotos());
        survey.setHabitatType("Dam");
        survey.setRain("None");
        survey.setWind("Calm");
        survey.setCloudCover("0–25%");
        survey.setTemperature("Mild (15–20°C)");
        // With frogs calling set to 1 the survey is not complete even though every environment
        // field is set; setting it to 0 makes it complete.
        survey.setFrogsCalling(1);
        assertFalse(survey.isComplete());
        survey.setFrogsCalling(0);
        assertTrue(survey.isComplete());
        // The recording limit is 180 seconds: 179 fails and 180 passes, matching the three minutes
        // the submit message asks for.
        survey.setAudio("a.mp4", 179);
        assertFalse(survey.isReadyForSubmission());
        survey.setAudio("a.mp4", 180);
        assertTrue(survey.isReadyForSubmission());
        // Setting frogs calling to -1 takes readiness away again, although the recording is long
        // enough.
        survey.setFrogsCalling(-1);
        assertFalse(survey.isReadyForSubmission());

        // Coordinates alone do not make a place; a place name does, and so does a site id, which
        // also clears any typed name.
        survey.setLocation(-34.9, 138.6);
        assertFalse(survey.hasPlace());
        survey.setPlaceName("Home dam");
        assertTrue(survey.hasPlace());
        survey.setPlaceId(11);
        assertNull(survey.getPlaceName());
        assertTrue(survey.hasPlace());
    }

    /**
     * Unlike Runnable, this lets each lambda below throw the checked exceptions that ApiClient
     * declares.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Returns the message of an ApiException; any other exception fails the test with its own
     * text, and a call that succeeds fails with "no ApiException".
     */
    private static String failure(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof ApiClient.ApiException);
            return e.getMessage();
        }
        throw new AssertionError("no ApiException");
    }

    @Test
    public void apiClientErrorsCarryTheServiceMessageOrAPlainOne() throws Exception {
        assertEquals("Incorrect email or password.", failure(() -> ApiClient.login(EMAIL, "wrong")));
        Survey survey = new Survey(1);
        survey.setAudio("missing.mp4", 0);
        // An unknown token on addAssessment yields the expired-login message; the recording file
        // is not there and has length 0.
        assertEquals("Your login has expired, please log in again.", failure(() -> ApiClient.addAssessment("stale", "device", survey)));
        // An unknown token is answered with an object where a list is due.
        assertEquals("Received a malformed response from the server, please try again.", failure(() -> ApiClient.fetchAssessments("stale")));
        // With the service stopped the next calls cannot connect at all.
        service.stop();
        // fetchPlaces gives the plain connection message, while fetchSpecies appends the exception
        // after it, so only the java.net prefix is checked.
        assertEquals("There was an error while making the request, please try again.", failure(() -> ApiClient.fetchPlaces(0)));
        assertTrue(failure(() -> ApiClient.fetchSpecies(0)).startsWith("There was an error while making the request, please try again. java.net."));
    }

    /**
     * Creates an empty file under the app's files directory, making its parent folders first.
     */
    private File file(String path) throws Exception {
        File file = new File(app.getFilesDir(), path);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void surveyDatabaseKeepsEveryFieldAndMovesTheFilesToANewId() throws Exception {
        SQLiteDatabase db = SurveyDatabase.getInstance(app).getWritableDatabase();
        // Id 800000001 is used as a survey kept only on the device, later moved to the id 77 that
        // a submission would receive.
        Survey survey = new Survey(800000001);
        survey.setLocation(-34.9, 138.6);
        survey.setPlaceName("Home dam");
        survey.setRain("Light");
        survey.setRainLast2Days(true);
        survey.setWind("Calm");
        survey.setCloudCover("25–50%");
        survey.setTemperature("Warm (20–25°C)");
        survey.setFrogsCalling(1);
        survey.setCallType("Full chorus");
        survey.setHabitatType("Dam");
        survey.setHabitatConditions(List.of("Clear", "Oily"));
        survey.setMoonVisible(true);
        survey.getSpecies().put(3, new Survey.SpeciesAbundance(3, "Few (2-9)"));
        // A photo named 2.jpeg sits in slot 2 of the photo paths; slots with no file stay null.
        File photo = file("survey/800000001/images/2.jpeg");
        File audio = file("survey/audio/800000001.mp4");
        survey.setAudio(audio.getPath(), 200);
        SurveyDatabase.saveSurvey(db, survey);
        // Moves both the stored row and the survey's files from the old id to 77.
        SurveyDatabase.changeSurveyId(db, 800000001, 77);

        // Nothing is left under the old id.
        assertNull(SurveyDatabase.loadSurvey(db, 800000001));
        Survey back = SurveyDatabase.loadSurvey(db, 77);
        // Moving a survey to a new id keeps it local; only the submit step clears that flag.
        assertTrue(back.isLocal());
        assertEquals("Home dam", back.getPlaceName());
        assertEquals(-34.9, back.getLatitude(), 0);
        assertEquals(138.6, back.getLongitude(), 0);
        // All loaded fields are joined with "|" into one string, so a single failure shows every
        // value at once.
        assertEquals("Light|true|Calm|25–50%|Warm (20–25°C)|1|Full chorus|Dam|[Clear, Oily]|true|Few (2-9)|" + survey.getTimeAdded(),
                back.getRain() + "|" + back.isRainLast2Days() + "|" + back.getWind() + "|" + back.getCloudCover() + "|"
                        + back.getTemperature() + "|" + back.getFrogsCalling() + "|" + back.getCallType() + "|"
                        + back.getHabitatType() + "|" + back.getHabitatConditions() + "|" + back.isMoonVisible() + "|"
                        + back.getSpecies().get(3).abundance + "|" + back.getTimeAdded());
        // The files are moved, not copied: nothing is left at the old paths.
        assertFalse(photo.exists() || audio.exists());
        // The photo keeps its slot and name under the new id's folder.
        assertEquals(new File(app.getFilesDir(), "survey/77/images/2.jpeg").getPath(), back.getPhotoPaths()[2]);
        assertNull(back.getPhotoPaths()[0]);
        assertEquals(new File(app.getFilesDir(), "survey/audio/77.mp4").getPath(), back.getAudioPath());
        assertEquals(200, back.getAudioLength());
    }

    @Test
    public void nearbySitesAreThoseInTheBoxSortedByName() {
        // The search point is Torrens Lake itself: Zoo Pond lies 0.0035 degrees north and 0.011
        // east, botanic pond 0.015 east, while Far Creek is 0.035 east and South Dam 0.027 south,
        // so those two fall outside.
        SQLiteDatabase db = SiteDatabase.getInstance(app).getWritableDatabase();
        SiteDatabase.insertSite(db, new SiteLocation(1, "Torrens Lake", "", -34.918, 138.595));
        SiteDatabase.insertSite(db, new SiteLocation(2, "botanic pond", "", -34.917, 138.610));
        SiteDatabase.insertSite(db, new SiteLocation(3, "Zoo Pond", "", -34.9145, 138.606));
        SiteDatabase.insertSite(db, new SiteLocation(4, "Far Creek", "", -34.918, 138.630));
        SiteDatabase.insertSite(db, new SiteLocation(5, "South Dam", "", -34.945, 138.600));
        List<String> names = new ArrayList<>();
        for (SiteLocation site : SiteDatabase.findNearby(db, -34.918, 138.595))
            names.add(site.getName());
        // Sorting ignores case: a plain character comparison would put "Torrens Lake" before
        // "botanic pond", because capital T sorts before small b.
        assertEquals(List.of("botanic pond", "Torrens Lake", "Zoo Pond"), names);
    }

    @Test
    public void speciesRoundTripThroughTheDatabase() {
        // A database left by another version is dropped and made anew.
        app.getDatabasePath("Species.db").getParentFile().mkdirs();
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Species.db"), null);
        other.execSQL("CREATE TABLE species (id integer PRIMARY KEY)");
        // Version 2 with a species table that has only an id column; opening through the helper
        // must drop it and build the current schema, or the insert below would fail.
        other.setVersion(2);
        other.close();
        SQLiteDatabase db = SpeciesDatabase.getInstance(app).getWritableDatabase();
        // Every field gets a distinct value, so any field saved into the wrong column shows up in
        // the comparison.
        SpeciesDatabase.insertSpecies(db, new Species(9, "Litoria ewingii", "Southern Brown Tree Frog", "http://x/9.mp3",
                "Slender.", "30-45 mm", "Reeds.", "Creee.", "Whistling Tree Frog",
                new ArrayList<>(List.of("http://x/1.png", "http://x/2.png")), new int[] { 7, 11 }, "http://x/map.png"));
        Species back = SpeciesDatabase.findSpecies(db, 9);
        assertEquals("Litoria ewingii|Southern Brown Tree Frog|http://x/9.mp3|Slender.|30-45 mm|Reeds.|Creee.|Whistling Tree Frog|http://x/map.png",
                back.getScientificName() + "|" + back.getCommonName() + "|" + back.getAudioUrl() + "|" + back.getDescription()
                        + "|" + back.getSizeRange() + "|" + back.getHabitat() + "|" + back.getCallDescription() + "|"
                        + back.getConfusedWith() + "|" + back.getRegionMapUrl());
        assertEquals(List.of("http://x/1.png", "http://x/2.png"), back.getImageUrls());
        // Region ids come back in the order they were saved.
        assertEquals("[7, 11]", java.util.Arrays.toString(back.getRegionIds()));
        // An id that was never saved gives null.
        assertNull(SpeciesDatabase.findSpecies(db, 10));
    }

    @Test
    public void recordTimesAreMinutesAndPaddedSeconds() {
        // 75 seconds is 1:15 and 300 is 5:00; seconds are always two digits.
        assertEquals("1:15 / 5:00", RecordFragment.formatTime(75, 300));
        // Minutes are not carried into hours, so 3600 seconds is 60:00, and 5 seconds is 0:05.
        assertEquals("60:00 / 0:05", RecordFragment.formatTime(3600, 5));
    }

    /**
     * Builds a minimal species whose only varying parts are its id and the regions given.
     */
    private static Species frog(int id, int... regions) {
        return new Species(id, "Frog " + id, "Frog, also", "", "", "", "", "", "", new ArrayList<>(), regions, "");
    }

    @Test
    public void frogListSectionsByRegionAndRestoredAbundance() {
        FrogListAdapter.FrogListener listener = new FrogListAdapter.FrogListener() {
            public void onImageClick(Species frog) { }
            public void onAbundanceChanged(Species frog, Survey.SpeciesAbundance abundance) { }
            public void onPlayClick(Species frog) { }
            public void onDetailsClick(Species frog) { }
        };
        List<Species> frogs = List.of(frog(1, 7), frog(2, 9), frog(3, 7, 9));
        String dir = app.getFilesDir().getPath();
        // With region 9 the frogs whose region ids include 9, here 2 and 3, go under "Your region"
        // and frog 1 under "Other regions"; row 0 is the first header, so frog 3 sits at row 2.
        FrogListAdapter adapter = new FrogListAdapter(listener, frogs, 9, dir, true, false);
        Map<Integer, Survey.SpeciesAbundance> chosen = new HashMap<>();
        // A saved abundance for frog 3 must tick its box and set its spinner when the list is
        // drawn.
        chosen.put(3, new Survey.SpeciesAbundance(3, "Lots (more than 50)"));
        adapter.setAbundanceSelections(chosen);
        RecyclerView list = new RecyclerView(app, null);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        assertEquals("Your region\nFrog 2\nFrog...\n\nFrog 3\nFrog...\n\nOther regions\nFrog 1\nFrog...\n\n", text(list));
        CheckBox tick = list.getChildAt(2).findViewById(R.id.checkbox_select);
        Spinner abundance = list.getChildAt(2).findViewById(R.id.frog_abundance);
        assertTrue(tick.isChecked());
        // "Lots (more than 50)" is position 3 of the abundance spinner.
        assertEquals(3, abundance.getSelectedItemPosition());
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox_select)).isChecked());

        // With region 4 no frog matches, yet both headers are still drawn, one right after the
        // other.
        list.setAdapter(new FrogListAdapter(listener, frogs, 4, dir, true, false));
        assertEquals("Your region\n", text(list.getChildAt(0)));
        assertEquals("Other regions\n", text(list.getChildAt(1)));
        // With region -1 and the fifth argument false, the list has just the three frog rows and
        // no headers.
        list.setAdapter(new FrogListAdapter(listener, frogs, -1, dir, false, false));
        assertEquals(3, list.getChildCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageLoaderAnswersTheNewestCallerThenFromMemoryAndCachesDownloads() throws Exception {
        File file = new File(app.getCacheDir(), "frog.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<Integer> answered = new ArrayList<>();
        ImageLoader.LoadCallback callback = new ImageLoader.LoadCallback() {
            public void onLoaded(Uri uri, Bitmap bitmap, int index) { answered.add(index); }
            public void onError(int index) { answered.add(-index); }
        };
        // A loader with no cache directory keeps decoded pictures only in memory.
        ImageLoader loader = new ImageLoader(null, null);
        Uri uri = Uri.fromFile(file);
        // false means the picture was not ready in memory; two requests for the same picture
        // before it loads are answered once, for the newest index 2.
        assertFalse(loader.load(uri, callback, 1));
        assertFalse(loader.load(uri, callback, 2));
        await(() -> !answered.isEmpty());
        assertEquals(List.of(2), answered);
        // Now in memory, the picture is answered at once and load returns true, so index 3 is
        // already recorded on return.
        assertTrue(loader.load(uri, callback, 3));
        assertEquals(List.of(2, 3), answered);
        // A file that decodes to nothing is answered with no picture, and is not cached.
        File broken = new File(app.getCacheDir(), "broken.png");
        new FileOutputStream(broken).close();
        assertFalse(loader.load(Uri.fromFile(broken), callback, 6));
        await(() -> answered.contains(6));
        // The broken file was not remembered, so a second request again returns false and reads it
        // once more.
        assertFalse(loader.load(Uri.fromFile(broken), callback, 7));
        await(() -> answered.contains(7));

        File cache = new File(app.getCacheDir(), "images");
        // Given a cache directory, the loader writes pictures it downloads there.
        ImageLoader remote = new ImageLoader(cache, null);
        String media = service.apiUrl().replace("/api", "/media/");
        remote.load(Uri.parse(media + "map.png"), callback, 4);
        remote.load(Uri.parse(media + "none.png"), callback, 5);
        await(() -> answered.size() == 6);
        // A picture the service has answers through onLoaded with 4; a missing one reaches
        // onError, recorded as -5.
        assertTrue(answered.containsAll(List.of(4, -5)));
        // The cache file is named after the URL's path with each slash turned into an underscore:
        // /media/map.png becomes _media_map.png.
        assertTrue(new File(cache, "_media_map.png").exists());
    }
}
