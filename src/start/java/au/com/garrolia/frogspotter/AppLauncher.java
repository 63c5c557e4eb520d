/*
 * The single test method is a loop that walks the app one screen at a time. Each pass builds the
 * activity named by the last started intent, prints and draws it, then keeps idling the main
 * looper until that activity starts another one or the AsyncTask pool has nothing left to run. A
 * started intent with no component, such as a browser view, is printed and ends the walk, as does
 * a screen that starts nothing.
 */
package au.com.garrolia.frogspotter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import surveyservice.SurveyService;

/**
 * The start: runs the app in Robolectric, its host here. It starts the survey service stand-in,
 * points the app at it, gives the device Wi-Fi and launches MainActivity as a phone's launcher
 * would, then follows each screen the app opens, printing its name and writing its picture under
 * target/screens/, until a screen rests without opening another.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        SurveyService service = new SurveyService();
        // Set before any activity is built, so the app's very first request already goes to the
        // local service.
        System.setProperty("frogspotter.service", service.apiUrl());
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network lets the app's connectivity checks pass; without it the login
        // screen shows its no-connection dialog instead of going on.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        File screens = new File("target/screens");
        screens.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, MainActivity.class);
        // The counter numbers the pictures in the order the screens open, so the first one is
        // written as 1-MainActivity.png.
        for (int screen = 1; intent != null; screen++) {
            // The started intent names its target class only as a string; asSubclass stops the
            // walk with an exception if that class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start and resume, and visible attaches the window so the decor
            // view has a size to draw into.
            Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
            File picture = new File(screens, screen + "-" + type.getSimpleName() + ".png");
            // An activity that started the next screen from onCreate without setting a layout has
            // an empty content view; drawing it would give a blank picture, so it is only printed.
            boolean shown = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0;
            System.out.println("Screen " + screen + ": " + type.getSimpleName()
                    + (shown ? ", picture " + picture : ", which opened the next screen without showing one"));
            if (shown)
                save(activity, picture);
            // Waits while the screen works in the background, as FirstSyncActivity does.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // Each 100 ms sleep lets background threads progress, and idle then runs what they
            // posted to the main thread, such as onPostExecute, which is where the next screen is
            // usually started.
            do {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(activity).getNextStartedActivity();
            } while (intent == null && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()));
            // An intent with no component cannot be turned into a class to build, so it is
            // reported by its action and data and the walk stops there.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("  it asked for " + intent.getAction() + " " + intent.getData());
                intent = null;
            }
        }
        // Stopped after the walk, so every request made by the screens above has already been
        // answered.
        service.stop();
    }

    private static void save(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's full size so the picture includes the window
        // decoration; PNG is lossless, so the quality value of 100 is ignored.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
