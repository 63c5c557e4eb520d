/*
 * Runs the first-start sync and the daily refresh against a local survey service, then checks the
 * databases, media files and preferences they leave. The first test follows the sync from the
 * launcher to MainActivity on Wi-Fi. The second turns Wi-Fi off, stops the service to make the
 * sync fail, then restarts it and retries on the same screen. The third back-dates the stored
 * update times so MainActivity refreshes, checks that a later start within the day stays quiet,
 * then checks that a failed site fetch keeps the site timestamp.
 */
package au.com.garrolia.frogspotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Jobs 1 and 4: the first start's full sync and the daily refresh. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends TestSupport {
    /**
     * Lists the scientific names of all stored species in the order loadAllSpecies returns them.
     */
    private List<String> speciesNames() {
        List<String> names = new ArrayList<>();
        for (Species species : SpeciesDatabase.loadAllSpecies(SpeciesDatabase.getInstance(app).getReadableDatabase()))
            names.add(species.getScientificName());
        return names;
    }

    @Test
    public void onWifiTheSyncFillsTheDatabasesAndMediaThenOpensMain() throws Exception {
        // A fresh install must still need the full update, or the launcher would not hand over to
        // FirstSyncActivity.
        assertTrue(AppPrefs.needsFullUpdate());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's own intent is reused to start the sync screen, so the screen gets exactly
        // what the launcher sent.
        FirstSyncActivity sync = start(FirstSyncActivity.class, started(launcher, FirstSyncActivity.class));
        // The sync screen finishes itself when done, and await keeps the main looper turning while
        // the download runs in the background.
        await(sync::isFinishing);
        started(sync, MainActivity.class);

        assertFalse(AppPrefs.needsFullUpdate());
        assertEquals(List.of("Crinia signifera", "Limnodynastes dumerilii", "Limnodynastes tasmaniensis",
                "Litoria ewingii", "Litoria raniformis"), speciesNames());
        // Ids 1 to 5 each need a non-empty image, but id 4 must have no audio file.
        for (int id = 1; id <= 5; id++) {
            assertTrue(new File(app.getFilesDir(), "images/" + id + ".jpeg").length() > 0);
            assertEquals(id != 4, new File(app.getFilesDir(), "audio/" + id + ".mp3").exists());
        }
        assertEquals("Bool Lagoon", SiteDatabase.getInstance(app).getSiteName(14));
    }

    @Test
    public void offWifiContinueSyncsAnywayAndAFailedSyncLeavesTheScreen() throws Exception {
        // With Wi-Fi off, the screen waits for the user instead of syncing and shows the no-Wi-Fi
        // text and Continue.
        wifi(false);
        FirstSyncActivity sync = start(FirstSyncActivity.class, new Intent());
        assertEquals(app.getString(R.string.sync_no_wifi), ((TextView) sync.findViewById(R.id.text_status)).getText().toString());
        assertEquals(View.VISIBLE, sync.findViewById(R.id.button_continue).getVisibility());

        // Stopping the server makes the sync's requests fail. A failure starts no activity, so the
        // completed-task count of AsyncTask's shared pool is what shows the background work has
        // ended.
        service.stop();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        click(sync.findViewById(R.id.button_continue));
        await(() -> pool.getCompletedTaskCount() > done);
        // A failure must leave the screen open, start nothing and keep the full-update flag, so
        // that a later start syncs again.
        assertFalse(sync.isFinishing());
        assertNull(shadowOf(sync).getNextStartedActivity());
        assertTrue(AppPrefs.needsFullUpdate());
        assertEquals(app.getString(R.string.sync_failed), ((TextView) sync.findViewById(R.id.text_status)).getText().toString());
        assertEquals(View.GONE, sync.findViewById(R.id.progress_sync).getVisibility());
        assertEquals(View.VISIBLE, sync.findViewById(R.id.button_continue).getVisibility());

        // Continue again retries on the same screen once the service is back.
        startService();
        click(sync.findViewById(R.id.button_continue));
        // The status switches to the active text as soon as Continue is pressed, before the
        // download ends.
        assertEquals(app.getString(R.string.sync_active), ((TextView) sync.findViewById(R.id.text_status)).getText().toString());
        await(sync::isFinishing);
        started(sync, MainActivity.class);
        assertEquals(5, speciesNames().size());
    }

    @Test
    public void aStaleDayRefreshesSpeciesMediaSitesAndSurveys() throws Exception {
        // A login is needed because update_assessments answers only with a token that login has
        // issued.
        firstSync();
        logIn();
        // The sixth species' media are a PNG and a WAV, yet the await below expects them stored as
        // images/6.jpeg and audio/6.mp3.
        service.addSpecies(new JSONObject("{id: 6, scientific_name: 'Neobatrachus pictus', common_name: 'Painted Frog',"
                + " description: 'A burrowing frog.', size_range: '40-60 mm', habitat: 'Temporary pools.',"
                + " call_description: 'A long low trill.', easily_confused_with: '', images: ['/media/froglet.png'],"
                + " audio: '/media/call.wav', bio_regions: [4, 7], map_file: ''}"));
        // A place without an id takes the service's next free id, which the test expects to be 16.
        service.addPlace(new JSONObject("{name: 'Tolderol', photo: '', latitude: -35.37, longitude: 139.15}"));
        // 90000 seconds is 25 hours, so all three stored times are more than a day old.
        long dayAgo = Utils.currentTimeSeconds() - 90000;
        app.getSharedPreferences("frogspotter_pref", Context.MODE_PRIVATE).edit().putLong("last_update", dayAgo)
                .putLong("species_update", dayAgo).putLong("site_update", dayAgo).commit();

        MainActivity main = start(MainActivity.class, new Intent());
        // The refresh runs in the background, so the test waits for every part it checks: the
        // assessments call, both media files and a newer site timestamp.
        await(() -> service.calls().contains("update_assessments") && new File(app.getFilesDir(), "audio/6.mp3").exists()
                && new File(app.getFilesDir(), "images/6.jpeg").exists() && AppPrefs.getSiteUpdate() > dayAgo);
        assertTrue(speciesNames().contains("Neobatrachus pictus"));
        assertEquals("Tolderol", SiteDatabase.getInstance(app).getSiteName(16));
        assertTrue(AppPrefs.getLastUpdate() > dayAgo);

        // Within the day a resume does not refresh again.
        int calls = service.calls().size();
        // A second start within the day must make no service call at all.
        Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        idle();
        assertEquals(calls, service.calls().size());

        // A failed site fetch leaves the site timestamp, so the next refresh asks for the same sites.
        service.stop();
        // species_update is not reset and keeps the fresh value the refresh above stored.
        app.getSharedPreferences("frogspotter_pref", Context.MODE_PRIVATE).edit().putLong("last_update", dayAgo)
                .putLong("site_update", dayAgo).commit();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        // Waits until at least three more pool tasks have completed, then idles so their results
        // reach the main thread before the site timestamp is read.
        await(() -> pool.getCompletedTaskCount() >= done + 3);
        idle();
        assertEquals(dayAgo, AppPrefs.getSiteUpdate());
    }
}
