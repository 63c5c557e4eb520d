package android.support.v7.app;

/** Stand-in for the support library's activity base as the app names it: an ActionBarActivity. */
public class e extends ActionBarActivity {
}
