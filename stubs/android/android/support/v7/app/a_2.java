package android.support.v7.app;

/** Stand-in for the support library's action bar class as the app names it: an ActionBar. */
public class a_2 extends ActionBar {
    a_2(android.app.ActionBar bar) { super(bar); }
}
