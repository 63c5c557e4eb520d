package au.com.garrolia.frogspotter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import surveyservice.SurveyService;

/**
 * Base of the tests: a fresh survey service stand-in that the app is pointed at, Wi-Fi on, and the
 * app's singletons and caches cleared, since they outlive a test in Robolectric's sandbox.
 */
public abstract class TestSupport {
    /**
     * These must match a user in the service's data.json, whose login checks email and password.
     */
    protected static final String EMAIL = "surveyor@example.com";
    protected static final String PASSWORD = "bellfrog7";

    protected SurveyService service;
    protected Application app;

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Fields are found by name through reflection; renaming one of them makes every test fail
        // with NoSuchFieldException.
        for (Class<?> type : new Class<?>[] { SiteDatabase.class, SurveyDatabase.class, SpeciesDatabase.class })
            set(type, "instance", null);
        set(SpeciesDatabase.class, "speciesCache", null);
        ((Map<?, ?>) get(SiteDatabase.class, "nameCache")).clear();
        set(FrogListAdapter.class, "currentPlayer", null);
        set(FrogListAdapter.class, "currentPlayingId", 0);
        set(SpecieActivity.class, "imageLoader", null);
        // Cleared before AppPrefs.init so a login from an earlier test is not kept.
        for (String name : new String[] { "apiKey", "user", "email" })
            set(AppPrefs.class, name, null);
        // Each test gets a new service on a new port, and the property is set before the app makes
        // any call.
        service = new SurveyService();
        System.setProperty("frogspotter.service", service.apiUrl());
        AppPrefs.init(app);
        wifi(true);
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * Static fields only: the receiver is null.
     */
    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void wifi(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Subtype 0 and available true; only the states differ between on and off.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 20_000;
        // Runs queued work first, so a condition that work already meets returns without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    /** Runs what is due on the main looper, the next frame's layout included. */
    protected static void idle() {
        // Advances the looper clock 50 ms, so tasks posted with short delays run too.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /** The first start's full sync, through FirstSyncActivity. */
    protected void firstSync() throws InterruptedException {
        Activity sync = Robolectric.buildActivity(FirstSyncActivity.class).setup().get();
        await(sync::isFinishing);
        // Takes the started MainActivity intent off the queue, so a later started() check does not
        // find it.
        shadowOf(sync).getNextStartedActivityForResult();
    }

    /** A login through the app's own client, as LoginActivity stores it. */
    protected void logIn() throws Exception {
        // A real HTTP login, so the service must be running.
        LoginResult result = ApiClient.login(EMAIL, PASSWORD);
        AppPrefs.saveLogin(result.getApiKey(), result.getUserId(), EMAIL);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // visible() attaches the window, and the idle that follows lets the views be laid out.
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        idle();
        return activity;
    }

    /** The next activity the given one started, checked to be of the given class. */
    protected static Intent started(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing was started", intent != null);
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The text a user sees in a view and the views shown inside it. */
    protected static String text(View view) {
        // A hidden view and all it holds count as no text; each shown TextView adds one line.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(text(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    /** The shown view whose text is the given one. */
    protected static View labelled(View view, String label) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // The whole text must equal the label; the first match in depth-first order wins.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = labelled(((ViewGroup) view).getChildAt(i), label);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The width of the picture an image view shows, or 0 for none. */
    protected static int pictureWidth(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Anything but a bitmap, null included, counts as 0.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    /** A finger's tap, or a long press when held, on a view. */
    protected static void touch(View view, boolean hold) {
        View parent = (View) view.getParent();
        // One pixel inside the view's top-left corner, in the parent's coordinates, since the
        // events go to the parent; the view must already be laid out.
        float x = view.getLeft() + 1, y = view.getTop() + 1;
        long down = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The up event keeps the down time of the gesture it ends.
        parent.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
