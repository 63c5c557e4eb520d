/*
 * Checks MainActivity's navigation drawer and the pages it switches between, both as a guest and
 * as a logged-in user. Each test first runs a sync, starts the main screen, then picks drawer rows
 * by position through pick and reads the fragment in the container, the action bar title and any
 * intent that was started. The row positions used here are the drawer's order: 1 Frogs, 2 About
 * Us, 3 privacy policy, 4 Login or logout.
 */
package au.com.garrolia.frogspotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import au.com.garrolia.frogspotter.views.AboutUsFragment;
import au.com.garrolia.frogspotter.views.SpeciesListFragment;
import au.com.garrolia.frogspotter.views.SurveyListFragment;

/** Jobs 3 and 9: the main screen, its drawer, and the About Us page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestSupport {
    /**
     * The row index is passed as both position and id; idle then runs the fragment transaction
     * that the pick commits.
     */
    private static void pick(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.navigation_drawer_list);
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    @Test
    public void drawerSwitchesPagesAndBackReturnsToSurveys() throws Exception {
        firstSync();
        MainActivity main = start(MainActivity.class, new Intent().putExtra("skip_login", true));
        View drawer = main.findViewById(R.id.navigation_drawer);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        // Started with skip_login, the drawer header shows the guest name instead of an account.
        assertEquals("Guest User", ((TextView) main.findViewById(R.id.navigation_drawer_user_full_name)).getText().toString());
        ListView list = main.findViewById(R.id.navigation_drawer_list);
        // A guest sees five drawer rows, the last one offering Login.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Login", list.getAdapter().getItem(4));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof SurveyListFragment);

        pick(main, 1);
        // Picking a row closes the drawer.
        assertEquals(View.GONE, drawer.getVisibility());
        assertEquals("Frogs", main.getActionBar().getTitle());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof SpeciesListFragment);
        // The action bar's Home button opens the drawer again.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertEquals(View.VISIBLE, drawer.getVisibility());

        // The first Back returns from any other page to the survey list; only a second Back leaves
        // the app.
        main.onBackPressed();
        idle();
        assertEquals("Surveys", main.getActionBar().getTitle());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof SurveyListFragment);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutUsPrivacyAndLogout() throws Exception {
        firstSync();
        // Logging in before the start means no skip_login is needed, and the drawer header then
        // shows the account's name and email.
        logIn();
        MainActivity main = start(MainActivity.class, new Intent());
        assertEquals("Sam Surveyor", ((TextView) main.findViewById(R.id.navigation_drawer_user_full_name)).getText().toString());
        assertEquals(EMAIL, ((TextView) main.findViewById(R.id.navigation_drawer_user_email)).getText().toString());

        // Row 2 puts About Us in the container and sets the title.
        pick(main, 2);
        assertEquals("About Us", main.getActionBar().getTitle());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof AboutUsFragment);
        assertTrue(text(main.findViewById(R.id.container)).contains("South Australian frog census"));

        // Row 3 opens the privacy policy in a browser rather than a page of its own.
        pick(main, 3);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://survey-app.example/privacy-policy", browser.getDataString());

        // For a logged-in user row 4 logs out, clears the stored login and returns to the login
        // screen.
        pick(main, 4);
        assertFalse(AppPrefs.isLoggedIn());
        started(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }
}
