package au.com.garrolia.frogspotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;

/** Jobs 10 to 14: the pages of a survey. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurveyPagesTest extends TestSupport {
    private SurveyActivity survey;

    private SurveyActivity openSurvey(Intent intent) throws Exception {
        firstSync();
        logIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        survey = start(SurveyActivity.class, intent);
        return survey;
    }

    private View page(int button) {
        click(survey.findViewById(button));
        return survey.getFragmentManager().findFragmentById(R.id.survey_container).getView();
    }

    private String textOf(int id) {
        return ((TextView) survey.findViewById(id)).getText().toString();
    }

    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Fixes come at least a second apart, as the activity asks for.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A camera app on the device, as the host's part. */
    private void cameraApp() throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    @Test
    public void locationPageWaitsForAGoodFixAndOffersNearbySites() throws Exception {
        openSurvey(new Intent());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        page(R.id.buttonLocation);
        assertTrue(textOf(R.id.position_status).startsWith("GPS appears to be disabled on your device."));
        survey.onBackPressed();
        idle();

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page(R.id.buttonLocation);
        assertEquals(View.VISIBLE, survey.findViewById(R.id.progressBar).getVisibility());
        shadowOf(locations).simulateLocation(fix(-34.9175, 138.6000, 250));
        idle();
        assertEquals(View.GONE, survey.findViewById(R.id.position_information).getVisibility());

        shadowOf(locations).simulateLocation(fix(-29.0, 135.0, 5));
        idle();
        assertEquals("North West", textOf(R.id.text_region));
        assertEquals("There aren't any existing sites nearby, add a new one?", textOf(R.id.text_new_site));
        assertEquals(View.GONE, survey.findViewById(R.id.group_existing_site).getVisibility());

        shadowOf(locations).simulateLocation(fix(-34.9175, 138.6000, 12.7f));
        idle();
        assertEquals("Latitude: -34.9175\nLongitude: 138.6", textOf(R.id.position_coordinates));
        assertEquals("Accuracy: 12m", textOf(R.id.position_accuracy));
        assertEquals("Central Districts, Mt Lofty Ranges & Adelaide Plains", textOf(R.id.text_region));
        Spinner sites = survey.findViewById(R.id.site_spinner);
        assertEquals(2, sites.getCount());
        assertEquals("Botanic Garden Wetland", sites.getItemAtPosition(0));
        sites.setSelection(1);
        idle();
        assertEquals(11, survey.getSurvey().getPlaceId());

        survey.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, survey.findViewById(R.id.tick_place).getVisibility());
        shadowOf(locations).simulateLocation(fix(-35.0, 138.6, 5));
        idle();
        assertEquals(-34.9175, survey.getSurvey().getLatitude(), 0);
    }

    @Test
    public void newSiteNeedsANameAndHandsItBackWithItsPhoto() throws Exception {
        openSurvey(new Intent());
        survey.getSurvey().setLocation(-34.9175, 138.6000);
        page(R.id.buttonLocation);
        click(survey.findViewById(R.id.button_new_site));
        ShadowActivity.IntentForResult request = shadowOf(survey).getNextStartedActivityForResult();
        assertEquals(NewSiteActivity.class.getName(), request.intent.getComponent().getClassName());

        NewSiteActivity site = start(NewSiteActivity.class, request.intent);
        EditText name = site.findViewById(R.id.edit_text_site_name);
        click(site.findViewById(R.id.button_ok));
        assertEquals("You need to enter a site name.", name.getError().toString());
        name.setText("x".repeat(81));
        click(site.findViewById(R.id.button_ok));
        assertEquals("Site name must be less than 80 characters.", name.getError().toString());

        cameraApp();
        click(site.findViewById(R.id.button_site_photo));
        ShadowActivity.IntentForResult camera = shadowOf(site).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap thumbnail = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(site).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        name.setText("Home dam");
        click(site.findViewById(R.id.button_ok));
        assertTrue(site.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(site).getResultCode());
        Intent result = shadowOf(site).getResultIntent();
        assertEquals("Home dam", result.getStringExtra("site_name"));

        shadowOf(survey).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals("Home dam", survey.getSurvey().getPlaceName());
        assertEquals("Using new site: Home dam", textOf(R.id.text_pending_message));
        assertEquals(View.GONE, survey.findViewById(R.id.group_new_site).getVisibility());
        assertTrue(new File(app.getCacheDir(), "site/" + survey.getSurvey().getId() + ".jpeg").length() > 0);
    }

    @Test
    public void frogsPageAsksIfFrogsCallAndTicksSpeciesWithAbundance() throws Exception {
        openSurvey(new Intent());
        survey.getSurvey().setLocation(-34.9175, 138.6000);
        View frogs = page(R.id.buttonFrogs);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are Frogs Calling?", shadowOf(ask).getTitle().toString());
        click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, survey.getSurvey().getFrogsCalling());
        assertEquals(View.GONE, frogs.findViewById(R.id.spinner_region).getVisibility());

        RecyclerView list = frogs.findViewById(R.id.species_recycler_view);
        assertEquals(7, list.getChildCount());
        assertEquals("Your region\n", text(list.getChildAt(0)));
        assertTrue(text(list.getChildAt(4)).startsWith("Litoria ewingii\n"));
        assertEquals("Other regions\n", text(list.getChildAt(5)));
        assertTrue(text(list.getChildAt(6)).startsWith("Litoria raniformis\n"));

        View froglet = list.getChildAt(1);
        Spinner abundance = froglet.findViewById(R.id.frog_abundance);
        assertEquals(View.GONE, abundance.getVisibility());
        click(froglet.findViewById(R.id.checkbox_select));
        assertEquals(View.VISIBLE, abundance.getVisibility());
        abundance.setSelection(2);
        idle();
        assertEquals("Many (10-50)", survey.getSurvey().getSpecies().get(1).abundance);
        click(list.getChildAt(4).findViewById(R.id.checkbox_select));
        idle();
        assertEquals("One", survey.getSurvey().getSpecies().get(2).abundance);
        click(list.getChildAt(4).findViewById(R.id.checkbox_select));
        assertEquals(Set.of(1), survey.getSurvey().getSpecies().keySet());

        survey.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, survey.findViewById(R.id.tick_frogs).getVisibility());
    }

    private static void picture(File file, int width, int height, String orientation) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
    }

    @Test
    public void photoPageSavesCameraAndLibraryPicturesTurnedUpright() throws Exception {
        openSurvey(new Intent());
        cameraApp();
        View photos = page(R.id.buttonPhotos);
        click(photos.findViewById(R.id.button_photo_habitat));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(survey).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        picture(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "frogspotter.jpg"), 40, 20, "6");
        shadowOf(survey).receiveResult(camera.intent, Activity.RESULT_OK, null);

        click(photos.findViewById(R.id.button_photo_frog2));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult library = shadowOf(survey).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, library.intent.getAction());
        File picked = new File(app.getCacheDir(), "picked.jpg");
        picture(picked, 30, 10, "1");
        shadowOf(survey).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        String folder = app.getFilesDir() + "/survey/" + survey.getSurvey().getId() + "/images/";
        Bitmap habitat = BitmapFactory.decodeFile(folder + "0.jpeg");
        assertEquals(20, habitat.getWidth());
        assertEquals(40, habitat.getHeight());
        assertEquals(30, BitmapFactory.decodeFile(folder + "2.jpeg").getWidth());
        assertTrue(((ImageButton) photos.findViewById(R.id.button_photo_frog2)).getDrawable() instanceof BitmapDrawable);

        survey.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, survey.findViewById(R.id.tick_photos).getVisibility());
        assertEquals(folder + "2.jpeg", survey.getSurvey().getPhotoPaths()[2]);
        assertNull(survey.getSurvey().getPhotoPaths()[1]);
    }

    @Test
    public void environmentPageWritesItsChoicesBack() throws Exception {
        openSurvey(new Intent());
        View environment = page(R.id.buttonEnvironment);
        int[] spinners = { R.id.habitat_type, R.id.spinner_call_type, R.id.rain_today, R.id.wind_level, R.id.cloud_cover, R.id.temperature };
        for (int id : spinners)
            ((Spinner) environment.findViewById(id)).setSelection(2);
        for (int id : new int[] { R.id.cond_clear, R.id.cond_muddy, R.id.check_moon_visible })
            click(environment.findViewById(id));
        survey.onBackPressed();
        idle();

        Survey values = survey.getSurvey();
        assertEquals("Dam", values.getHabitatType());
        assertEquals("Overlapping calls", values.getCallType());
        assertEquals("Light", values.getRain());
        assertEquals("Light", values.getWind());
        assertEquals("25–50%", values.getCloudCover());
        assertEquals("Cool (10–15°C)", values.getTemperature());
        assertEquals(List.of("Clear", "Muddy"), values.getHabitatConditions());
        assertTrue(values.isMoonVisible());
        assertFalse(values.isRainLast2Days());
        assertEquals(View.VISIBLE, survey.findViewById(R.id.tick_environment).getVisibility());
    }

    @Test
    public void aSubmittedSurveyIsReadOnly() throws Exception {
        firstSync();
        Survey sent = new Survey(5001, false);
        sent.setHabitatType("Dam");
        SurveyDatabase.saveSurvey(SurveyDatabase.getInstance(app).getWritableDatabase(), sent);
        openSurvey(new Intent().putExtra("edit", 5001));
        assertEquals(View.GONE, survey.findViewById(R.id.button_submit).getVisibility());

        View environment = page(R.id.buttonEnvironment);
        Spinner habitat = environment.findViewById(R.id.habitat_type);
        assertEquals("Dam", habitat.getSelectedItem());
        assertFalse(habitat.isEnabled());
        assertFalse(environment.findViewById(R.id.cond_clear).isEnabled());
        survey.onBackPressed();
        idle();

        cameraApp();
        View photos = page(R.id.buttonPhotos);
        click(photos.findViewById(R.id.button_photo_habitat));
        assertEquals("This survey has been submitted and can't be edited", ShadowToast.getTextOfLatestToast());
    }
}
