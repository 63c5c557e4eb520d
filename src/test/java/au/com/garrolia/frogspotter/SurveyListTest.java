/*
 * Checks, under Robolectric, the main screen's survey list and the actions dialog for one survey.
 * Each test syncs, writes surveys straight into the survey database, starts MainActivity and reads
 * the list back as text, so rows reflect what was stored before the activity started. The db field
 * must be set before save is called.
 */
package au.com.garrolia.frogspotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 5 and 6: the survey list and the actions on a survey. */
@RunWith(RobolectricTestRunner.class)
public class SurveyListTest extends TestSupport {
    /**
     * Writable survey database used by save; each test opens it before its first save.
     */
    private SQLiteDatabase db;

    /**
     * In the first test the local 800000001 with place 11 lists as Torrens Lake, Incomplete, and
     * the non-local 4242 with place 14 lists as Bool Lagoon, Submitted.
     */
    private Survey save(int id, boolean local, int placeId) throws Exception {
        Survey survey = new Survey(id, local);
        survey.setPlaceId(placeId);
        SurveyDatabase.saveSurvey(db, survey);
        return survey;
    }


    @Test
    public void listShowsSurveysWithSiteAndStatusOrTheIntro() throws Exception {
        firstSync();
        // With skip_login and no login the intro text shows, and adding a survey gives a toast and
        // starts LoginActivity instead of a survey.
        MainActivity main = start(MainActivity.class, new Intent().putExtra("skip_login", true));
        assertTrue(text(main.findViewById(R.id.container)).contains("You have no surveys yet"));
        click(main.findViewById(R.id.button_add_survey));
        assertEquals("You need to be logged in to perform surveys.", ShadowToast.getTextOfLatestToast());
        started(main, LoginActivity.class);

        db = SurveyDatabase.getInstance(app).getWritableDatabase();
        save(800000001, true, 11);
        save(4242, false, 14);
        Survey ready = new Survey(800000002);
        ready.setPlaceName("Home dam");
        ready.setFrogsCalling(0);
        ready.setHabitatType("Dam");
        ready.setRain("None");
        ready.setWind("Calm");
        ready.setCloudCover("0–25%");
        ready.setTemperature("Mild (15–20°C)");
        SurveyDatabase.saveSurvey(db, ready);
        // The audio file is created empty before setAudio records its path and a length of 200,
        // then the survey is saved again so the stored row holds them; with this, 800000002 lists
        // as Ready for submission.
        File audio = new File(app.getFilesDir(), "survey/audio/800000002.mp4");
        audio.getParentFile().mkdirs();
        new FileOutputStream(audio).close();
        ready.setAudio(audio.getPath(), 200);
        SurveyDatabase.saveSurvey(db, ready);

        logIn();
        main = start(MainActivity.class, new Intent());
        String list = text(main.findViewById(R.id.survey_list));
        // The expected order is 800000002, then 800000001, then 4242; with rows present the intro
        // is hidden, and adding now starts SurveyActivity with no edit extra.
        assertEquals("Home dam\nReady for submission\nTorrens Lake\nIncomplete\nBool Lagoon\nSubmitted\n", list);
        assertEquals(View.GONE, main.findViewById(R.id.survey_list_intro).getVisibility());
        click(main.findViewById(R.id.button_add_survey));
        assertFalse(started(main, SurveyActivity.class).hasExtra("edit"));
    }

    @Test
    public void tapOpensActionsThatDeleteViewOrCancel() throws Exception {
        firstSync();
        logIn();
        db = SurveyDatabase.getInstance(app).getWritableDatabase();
        save(800000001, true, 11);
        save(800000002, true, 12);
        File photo = new File(app.getFilesDir(), "survey/800000002/images/0.jpeg");
        photo.getParentFile().mkdirs();
        new FileOutputStream(photo).close();
        File audio = new File(app.getFilesDir(), "survey/audio/800000002.mp4");
        audio.getParentFile().mkdirs();
        new FileOutputStream(audio).close();
        MainActivity main = start(MainActivity.class, new Intent());
        RecyclerView list = main.findViewById(R.id.survey_list);

        // With false, touching a row opens the actions dialog; child 0 is survey 800000002.
        touch(list.getChildAt(0), false);
        Dialog actions = ShadowDialog.getLatestDialog();
        assertTrue(actions.isShowing());
        actions.findViewById(R.id.button_cancel).performClick();
        idle();
        assertFalse(actions.isShowing());

        touch(list.getChildAt(0), false);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_delete).performClick();
        idle();
        // Delete removes the stored survey, its image file and its audio file, and the list drops
        // to the one remaining survey.
        assertNull(SurveyDatabase.loadSurvey(db, 800000002));
        assertFalse(photo.exists());
        assertFalse(audio.exists());
        assertEquals("Torrens Lake\nIncomplete\n", text(list));

        touch(list.getChildAt(0), false);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_view).performClick();
        idle();
        assertEquals(800000001, started(main, SurveyActivity.class).getIntExtra("edit", 0));

        // With true the touch skips the dialog and starts SurveyActivity with the same edit extra
        // that View gives.
        touch(list.getChildAt(0), true);
        assertEquals(800000001, started(main, SurveyActivity.class).getIntExtra("edit", 0));
    }
}
