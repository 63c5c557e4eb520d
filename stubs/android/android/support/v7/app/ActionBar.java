package android.support.v7.app;

import android.content.Context;

/**
 * Stand-in for the support library's ActionBar under the short names the app calls; it hands on
 * to android.app.ActionBar.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) { this.bar = bar; }

    /** Sets the title. */
    public void a(CharSequence title) { bar.setTitle(title); }

    /** Sets display home as up enabled. */
    public void d(boolean enabled) { bar.setDisplayHomeAsUpEnabled(enabled); }

    /** Sets home button enabled. */
    public void e(boolean enabled) { bar.setHomeButtonEnabled(enabled); }

    /** The themed context. */
    public Context g() { return bar.getThemedContext(); }
}
