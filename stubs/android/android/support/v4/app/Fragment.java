package android.support.v4.app;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's Fragment as NavigationDrawerFragment names it. The framework
 * lifecycle reaches the short names, and their default bodies hand on to android.app.Fragment.
 */
public class Fragment extends android.app.Fragment {
    /** The host activity. */
    public ActionBarActivity b() { return (ActionBarActivity) getActivity(); }

    @Override
    public void onAttach(Activity activity) { a(activity); }

    public void a(Activity activity) { super.onAttach(activity); }

    @Override
    public void onCreate(Bundle savedInstanceState) { c(savedInstanceState); }

    public void c(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) { b(savedInstanceState); }

    public void b(Bundle savedInstanceState) { super.onActivityCreated(savedInstanceState); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() { H(); }

    public void H() { super.onDetach(); }

    @Override
    public void onSaveInstanceState(Bundle outState) { d(outState); }

    public void d(Bundle outState) { super.onSaveInstanceState(outState); }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { return b(item); }

    public boolean b(MenuItem item) { return super.onOptionsItemSelected(item); }

    public Resources r() { return getResources(); }

    public boolean z() { return isAdded(); }

    public void f(boolean hasMenu) { setHasOptionsMenu(hasMenu); }
}
