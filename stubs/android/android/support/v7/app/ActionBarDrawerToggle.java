package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

/**
 * Stand-in for the support library's ActionBarDrawerToggle: the action bar's Home button opens
 * and closes the drawer. The framework action bar draws its own Home indicator, so syncing it and
 * configuration changes have nothing to redraw.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final DrawerLayout drawerLayout;

    /**
     * Ignores the descriptions, which the library sets on the Home button.
     */
    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDescription, int closeDescription) {
        this.drawerLayout = drawerLayout;
    }

    @Override
    public void onDrawerOpened(View drawerView) { }

    @Override
    public void onDrawerClosed(View drawerView) { }

    public void syncState() { }

    public void onConfigurationChanged(Configuration newConfig) { }

    /** True when the item was Home and the drawer was toggled. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home)
            return false;
        drawerLayout.toggle();
        return true;
    }
}
