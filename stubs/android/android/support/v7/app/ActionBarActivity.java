package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActionBarActivity under the short names the app calls; it
 * hands on to the framework's action bar.
 */
public class ActionBarActivity extends Activity {
    /** The action bar. */
    public a_2 k() { return new a_2(getActionBar()); }

    /** Invalidates the options menu. */
    public void i() { invalidateOptionsMenu(); }
}
