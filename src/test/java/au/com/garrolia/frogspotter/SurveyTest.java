/*
 * Drives SurveyActivity under Robolectric with native graphics, so bitmaps are really encoded and
 * decoded and pixel sizes can be asserted. openSurvey builds and shows the activity and stores it
 * in the survey and controller fields, which page, back, textOf and leave then use, so each test
 * must open a survey first. A page is reached by clicking a menu button and reading the fragment
 * in survey_container; back returns to the menu, where tick views mark finished sections. Location
 * fixes, camera and library results and audio timing are injected through shadows and the main
 * looper clock, and the last tests check the kept survey and what the service receives.
 */
package au.com.garrolia.frogspotter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Set;

/** Jobs 10 to 17: a survey's pages, its recording, keeping it and submitting it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurveyTest extends TestSupport {
    /**
     * Activity under test, set by openSurvey and replaced each time a survey is opened again.
     */
    private SurveyActivity survey;
    /**
     * Lifecycle controller for survey; leave uses it to pause, stop and destroy the activity.
     */
    private ActivityController<SurveyActivity> controller;

    private SurveyActivity openSurvey(Intent intent) throws Exception {
        // Sync and login happen here only while AppPrefs reports a full update as needed;
        // otherwise the existing data and login state carry over to the new activity.
        if (AppPrefs.needsFullUpdate()) {
            firstSync();
            logIn();
        }
        // Permissions are granted before the activity is built, so its setup already finds
        // location and recording allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // setup() runs create, start and resume, and visible() attaches the window so clicks and
        // view visibility behave as on a device.
        controller = Robolectric.buildActivity(SurveyActivity.class, intent).setup().visible();
        survey = controller.get();
        // Runs main-looper work posted during setup before the test asserts anything.
        idle();
        return survey;
    }

    /** Back on the menu, and the screen goes. */
    private void leave() {
        // From the menu, back must finish the activity; the controller then runs the rest of the
        // lifecycle so whatever the activity does on pause, stop or destroy happens before the
        // test goes on.
        survey.onBackPressed();
        assertTrue(survey.isFinishing());
        controller.pause().stop().destroy();
    }

    private void back() {
        // From a page, back returns to the menu; idle lets the fragment change and the tick
        // updates run.
        survey.onBackPressed();
        idle();
    }

    private View page(int button) {
        click(survey.findViewById(button));
        // Returns the view of the fragment now in survey_container, which is the page the button
        // just opened.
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
        // Wall time is taken before the clock moves but elapsed realtime after it, so each fix
        // reads as newer than the one delivered before.
        location.setTime(System.currentTimeMillis());
        // Fixes come at least a second apart, as the activity asks for.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A camera app on the device, as the host's part. */
    private void cameraApp() throws Exception {
        // Registers an activity whose filter takes ACTION_IMAGE_CAPTURE with CATEGORY_DEFAULT;
        // implicit intents passed to startActivity only match filters that include the default
        // category, so the camera intent now resolves.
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
        // With GPS off the location page shows a status message instead of waiting for fixes.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        page(R.id.buttonLocation);
        assertTrue(textOf(R.id.position_status).startsWith("GPS appears to be disabled on your device."));
        back();

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page(R.id.buttonLocation);
        assertEquals(View.VISIBLE, survey.findViewById(R.id.progressBar).getVisibility());
        // A fix with 250 m accuracy is not used: the position block stays hidden.
        shadowOf(locations).simulateLocation(fix(-34.9175, 138.6000, 250));
        idle();
        assertEquals(View.GONE, survey.findViewById(R.id.position_information).getVisibility());

        // A 5 m fix away from any known site gives the North West region, no site list and the
        // new-site prompt.
        shadowOf(locations).simulateLocation(fix(-29.0, 135.0, 5));
        idle();
        assertEquals("North West", textOf(R.id.text_region));
        assertEquals("There aren't any existing sites nearby, add a new one?", textOf(R.id.text_new_site));
        assertEquals(View.GONE, survey.findViewById(R.id.group_existing_site).getVisibility());

        shadowOf(locations).simulateLocation(fix(-34.9175, 138.6000, 12.7f));
        idle();
        // 138.6000 shows as 138.6, and 12.7 m accuracy shows as 12m, so the accuracy is cut, not
        // rounded.
        assertEquals("Latitude: -34.9175\nLongitude: 138.6", textOf(R.id.position_coordinates));
        assertEquals("Accuracy: 12m", textOf(R.id.position_accuracy));
        assertEquals("Central Districts, Mt Lofty Ranges & Adelaide Plains", textOf(R.id.text_region));
        Spinner sites = survey.findViewById(R.id.site_spinner);
        assertEquals(2, sites.getCount());
        assertEquals("Botanic Garden Wetland", sites.getItemAtPosition(0));
        // Choosing the second of the two nearby sites stores place id 11 on the survey.
        sites.setSelection(1);
        idle();
        assertEquals(11, survey.getSurvey().getPlaceId());

        shadowOf(locations).simulateLocation(fix(-31.5, 131.0, 9));
        idle();
        // A later fix away from the sites empties the spinner, yet the place id chosen earlier is
        // still there after going back.
        assertEquals(0, sites.getCount());
        back();
        assertEquals(11, survey.getSurvey().getPlaceId());
        assertEquals(View.VISIBLE, survey.findViewById(R.id.tick_place).getVisibility());
        // Once the page is closed further fixes are ignored: the latitude stays at -31.5, the last
        // fix taken on the page, not -35.0.
        shadowOf(locations).simulateLocation(fix(-35.0, 138.6, 5));
        idle();
        assertEquals(-31.5, survey.getSurvey().getLatitude(), 0);
    }

    @Test
    public void newSiteNeedsANameAndHandsItBackWithItsPhoto() throws Exception {
        openSurvey(new Intent());
        survey.getSurvey().setLocation(-34.9175, 138.6000);
        page(R.id.buttonLocation);
        click(survey.findViewById(R.id.button_new_site));
        ShadowActivity.IntentForResult request = shadowOf(survey).getNextStartedActivityForResult();
        assertEquals(NewSiteActivity.class.getName(), request.intent.getComponent().getClassName());

        // Robolectric records an intent started for a result without launching it, so
        // NewSiteActivity is started here from that intent.
        NewSiteActivity site = start(NewSiteActivity.class, request.intent);
        EditText name = site.findViewById(R.id.edit_text_site_name);
        click(site.findViewById(R.id.button_ok));
        assertEquals("You need to enter a site name.", name.getError().toString());
        // 81 characters is refused with the 80-character message; the empty name before it gives
        // its own error.
        name.setText("x".repeat(81));
        click(site.findViewById(R.id.button_ok));
        assertEquals("Site name must be less than 80 characters.", name.getError().toString());

        cameraApp();
        click(site.findViewById(R.id.button_site_photo));
        ShadowActivity.IntentForResult camera = shadowOf(site).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap thumbnail = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The camera's thumbnail comes back as a bitmap in the data extra of the result.
        shadowOf(site).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        name.setText("Home dam");
        click(site.findViewById(R.id.button_ok));
        assertTrue(site.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(site).getResultCode());
        Intent result = shadowOf(site).getResultIntent();
        // Only site_name is checked here; the whole result intent is then handed back to the
        // survey unchanged.
        assertEquals("Home dam", result.getStringExtra("site_name"));

        shadowOf(survey).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals("Home dam", survey.getSurvey().getPlaceName());
        assertEquals("Using new site: Home dam", textOf(R.id.text_pending_message));
        assertEquals(View.GONE, survey.findViewById(R.id.group_new_site).getVisibility());
        // Taking the result sets the place name, hides the new-site group and writes the site
        // photo into the cache as site/<survey id>.jpeg.
        assertTrue(new File(app.getCacheDir(), "site/" + survey.getSurvey().getId() + ".jpeg").length() > 0);
    }

    @Test
    public void frogsPageAsksIfFrogsCallAndTicksSpeciesWithAbundance() throws Exception {
        openSurvey(new Intent());
        survey.getSurvey().setLocation(-34.9175, 138.6000);
        // Opening the frogs page first asks whether frogs are calling; Yes stores 1, and with a
        // position already set the region spinner is hidden.
        View frogs = page(R.id.buttonFrogs);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are Frogs Calling?", shadowOf(ask).getTitle().toString());
        click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, survey.getSurvey().getFrogsCalling());
        assertEquals(View.GONE, frogs.findViewById(R.id.spinner_region).getVisibility());

        RecyclerView list = frogs.findViewById(R.id.species_recycler_view);
        // Seven rows: a Your region header at 0, four species at 1 to 4, an Other regions header
        // at 5 and one more species at 6.
        assertEquals(7, list.getChildCount());
        assertEquals("Your region\n", text(list.getChildAt(0)));
        assertTrue(text(list.getChildAt(4)).startsWith("Litoria ewingii\n"));
        assertEquals("Other regions\n", text(list.getChildAt(5)));
        assertTrue(text(list.getChildAt(6)).startsWith("Litoria raniformis\n"));

        View froglet = list.getChildAt(1);
        Spinner abundance = froglet.findViewById(R.id.frog_abundance);
        // The abundance spinner appears only once its species is ticked.
        assertEquals(View.GONE, abundance.getVisibility());
        click(froglet.findViewById(R.id.checkbox_select));
        assertEquals(View.VISIBLE, abundance.getVisibility());
        abundance.setSelection(2);
        idle();
        // Spinner index 2 stores Many (10-50) under species key 1, the species in row 1.
        assertEquals("Many (10-50)", survey.getSurvey().getSpecies().get(1).abundance);
        click(list.getChildAt(4).findViewById(R.id.checkbox_select));
        idle();
        // Row 4 stores under species key 2; ticked without touching the spinner it gets One.
        assertEquals("One", survey.getSurvey().getSpecies().get(2).abundance);
        click(list.getChildAt(4).findViewById(R.id.checkbox_select));
        // Unticking removes key 2 from the map rather than clearing its abundance.
        assertEquals(Set.of(1), survey.getSurvey().getSpecies().keySet());
        // Ticked again, the label the spinner still shows is stored with no new selection.
        click(list.getChildAt(4).findViewById(R.id.checkbox_select));
        assertEquals("One", survey.getSurvey().getSpecies().get(2).abundance);
        // Leaves only species 1 ticked before going back.
        click(list.getChildAt(4).findViewById(R.id.checkbox_select));

        back();
        // With species 1 still ticked, the frogs tick shows on the menu.
        assertEquals(View.VISIBLE, survey.findViewById(R.id.tick_frogs).getVisibility());
    }

    private static void picture(File file, int width, int height, String orientation) throws Exception {
        // Writes a real JPEG of the given size, then stores the EXIF orientation tag in it; in the
        // EXIF standard 1 is upright and 6 means the image must be turned 90 degrees clockwise to
        // view.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
    }

    /** The habitat photo from the camera, which writes a 40 x 20 picture with the given EXIF orientation. */
    private void takePhoto(View photos, String orientation) throws Exception {
        click(photos.findViewById(R.id.button_photo_habitat));
        // Item 0 of the source chooser is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(survey).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The picture goes where the activity reads the capture, Pictures/frogspotter.jpg in
        // external files, and the result intent is null, so the photo can only come from that
        // file.
        picture(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "frogspotter.jpg"), 40, 20, orientation);
        shadowOf(survey).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void photoPageSavesCameraAndLibraryPicturesTurnedUpright() throws Exception {
        openSurvey(new Intent());
        cameraApp();
        View photos = page(R.id.buttonPhotos);
        // A 40 x 20 capture tagged with orientation 6.
        takePhoto(photos, "6");

        click(photos.findViewById(R.id.button_photo_frog2));
        // Item 1 of the chooser opens ACTION_GET_CONTENT for a library picture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult library = shadowOf(survey).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, library.intent.getAction());
        File picked = new File(app.getCacheDir(), "picked.jpg");
        picture(picked, 2600, 2100, "1");
        // The pick comes back as a file Uri in the result data.
        shadowOf(survey).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        String folder = app.getFilesDir() + "/survey/" + survey.getSurvey().getId() + "/images/";
        Bitmap habitat = BitmapFactory.decodeFile(folder + "0.jpeg");
        // The 40 x 20 habitat capture tagged 6 is saved as 0.jpeg turned upright, 20 wide and 40
        // high.
        assertEquals(20, habitat.getWidth());
        assertEquals(40, habitat.getHeight());
        // The 2600 x 2100 pick is saved as 2.jpeg at 1300 wide, half its width, and the frog2
        // button shows a picture 256 wide.
        assertEquals(1300, BitmapFactory.decodeFile(folder + "2.jpeg").getWidth());
        assertEquals(256, pictureWidth(photos.findViewById(R.id.button_photo_frog2)));

        back();
        assertEquals(View.VISIBLE, survey.findViewById(R.id.tick_photos).getVisibility());
        // Photo paths are indexed by slot, habitat at 0 and frog2 at 2; slot 1 was never filled
        // and stays null.
        assertEquals(folder + "2.jpeg", survey.getSurvey().getPhotoPaths()[2]);
        assertNull(survey.getSurvey().getPhotoPaths()[1]);
    }

    @Test
    public void environmentPageWritesItsChoicesBack() throws Exception {
        openSurvey(new Intent());
        View environment = page(R.id.buttonEnvironment);
        // Index 2 of each spinner; the strings asserted below are what these entries store.
        int[] spinners = { R.id.habitat_type, R.id.spinner_call_type, R.id.rain_today, R.id.wind_level, R.id.cloud_cover, R.id.temperature };
        for (int id : spinners)
            ((Spinner) environment.findViewById(id)).setSelection(2);
        // Two habitat conditions and moon visible are ticked; rain in the last two days is left
        // off.
        for (int id : new int[] { R.id.cond_clear, R.id.cond_muddy, R.id.check_moon_visible })
            click(environment.findViewById(id));
        back();

        Survey values = survey.getSurvey();
        assertEquals("Dam", values.getHabitatType());
        assertEquals("Overlapping calls", values.getCallType());
        assertEquals("Light", values.getRain());
        assertEquals("Light", values.getWind());
        // Cloud cover and temperature keep their en dash as stored; the submission test shows
        // cloud cover sent with a plain hyphen.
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
        // A survey made with local false counts as submitted; it is saved directly and opened
        // through the edit extra.
        Survey sent = new Survey(5001, false);
        sent.setHabitatType("Dam");
        SurveyDatabase.saveSurvey(SurveyDatabase.getInstance(app).getWritableDatabase(), sent);
        openSurvey(new Intent().putExtra("edit", 5001));
        // A submitted survey has no submit button.
        assertEquals(View.GONE, survey.findViewById(R.id.button_submit).getVisibility());

        View environment = page(R.id.buttonEnvironment);
        Spinner habitat = environment.findViewById(R.id.habitat_type);
        // The page still shows the stored Dam, but its fields can't be changed.
        assertEquals("Dam", habitat.getSelectedItem());
        assertFalse(habitat.isEnabled());
        assertFalse(environment.findViewById(R.id.cond_clear).isEnabled());
        back();

        cameraApp();
        View photos = page(R.id.buttonPhotos);
        click(photos.findViewById(R.id.button_photo_habitat));
        // Even with a camera present, the photo button only gives the read-only toast.
        assertEquals("This survey has been submitted and can't be edited", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingStopsPlaysBackDeletesAndStopsItselfAtFiveMinutes() throws Exception {
        openSurvey(new Intent());
        // Idle text before any recording.
        assertEquals("Tap to record 3-5 mins", textOf(R.id.text_count));
        click(survey.findViewById(R.id.button_record));
        assertTrue(AppPrefs.isRecordingInProgress());
        // After 61 seconds of looper time the counter reads elapsed time over the 5:00 cap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("1:01 / 5:00", textOf(R.id.text_count));
        click(survey.findViewById(R.id.button_record));
        // Stopping under 3 minutes warns but still keeps the 61-second recording.
        assertEquals("Minimum recording time for a submission is 3 minutes", ShadowToast.getTextOfLatestToast());
        assertFalse(AppPrefs.isRecordingInProgress());
        Survey recorded = survey.getSurvey();
        assertEquals(61, recorded.getAudioLength());
        // After stopping, the counter shows play position over length, 0:00 / 1:01.
        assertEquals("0:00 / 1:01", textOf(R.id.text_count));
        // The recording change saved the survey.
        assertNotNull(SurveyDatabase.loadSurvey(SurveyDatabase.getInstance(app).getReadableDatabase(), recorded.getId()));

        String audio = recorded.getAudioPath();
        // An empty file at the audio path plus 61000 ms of media info lets ShadowMediaPlayer
        // prepare and play it.
        new FileOutputStream(audio).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(61000, 0));
        click(survey.findViewById(R.id.button_play));
        assertEquals(View.GONE, survey.findViewById(R.id.button_delete).getVisibility());
        // Delete is hidden while playing and shown again after 62 seconds, once the 61-second clip
        // has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertEquals(View.VISIBLE, survey.findViewById(R.id.button_delete).getVisibility());
        click(survey.findViewById(R.id.button_delete));
        // Delete removes the file and clears path and length, which returns the counter to its
        // idle text.
        assertFalse(new File(audio).exists());
        assertNull(recorded.getAudioPath());
        assertEquals(0, recorded.getAudioLength());
        assertEquals("Tap to record 3-5 mins", textOf(R.id.text_count));

        int toasts = ShadowToast.shownToastCount();
        click(survey.findViewById(R.id.button_record));
        // A new recording left for 305 seconds stops itself at 300, with no new toast, and
        // playback becomes available.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(305));
        assertEquals(300, recorded.getAudioLength());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(View.VISIBLE, survey.findViewById(R.id.button_play).getVisibility());
    }

    /** Fills every section: a new site with its photo, two frogs, a photo, the environment and 3 minutes of calls. */
    private void fillSurvey() throws Exception {
        // A camera app is registered first so the photo step can take a picture.
        cameraApp();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page(R.id.buttonLocation);
        shadowOf(locations).simulateLocation(fix(-34.9175, 138.6000, 8));
        idle();
        click(survey.findViewById(R.id.button_new_site));
        ShadowActivity.IntentForResult request = shadowOf(survey).getNextStartedActivityForResult();
        // The new-site result is handed straight to the survey with a name and a photo bitmap,
        // without running NewSiteActivity.
        shadowOf(survey).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("site_name", "Home dam")
                .putExtra("photo", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        back();
        View frogs = page(R.id.buttonFrogs);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        RecyclerView list = frogs.findViewById(R.id.species_recycler_view);
        // Rows 1 and 4, species keys 1 and 2, each ticked with the default One.
        click(list.getChildAt(1).findViewById(R.id.checkbox_select));
        click(list.getChildAt(4).findViewById(R.id.checkbox_select));
        back();
        // Orientation 1 keeps the 40 x 20 habitat picture as it is.
        takePhoto(page(R.id.buttonPhotos), "1");
        back();
        View environment = page(R.id.buttonEnvironment);
        for (int id : new int[] { R.id.habitat_type, R.id.spinner_call_type, R.id.rain_today, R.id.wind_level, R.id.cloud_cover, R.id.temperature })
            ((Spinner) environment.findViewById(id)).setSelection(2);
        back();
        click(survey.findViewById(R.id.button_record));
        // 181 seconds clears the 3-minute minimum.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        click(survey.findViewById(R.id.button_record));
        // What the recorder wrote, and the length the host reads from it.
        String audio = survey.getSurvey().getAudioPath();
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write("frog calls".getBytes());
        }
        // The retriever reports 181000 ms for the file, which is 181 seconds, the length later
        // expected on the stored survey.
        ShadowMediaMetadataRetriever.addMetadata(audio, MediaMetadataRetriever.METADATA_KEY_DURATION, "181000");
    }

    @Test
    public void aLeftSurveyIsKeptAndReopensWithEverything() throws Exception {
        firstSync();
        logIn();
        MainActivity main = start(MainActivity.class, new Intent());
        // The survey is opened with the same intent MainActivity started for a new survey.
        click(main.findViewById(R.id.button_add_survey));
        openSurvey(started(main, SurveyActivity.class));
        fillSurvey();
        int id = survey.getSurvey().getId();
        // Leaving from the menu keeps the filled survey.
        leave();

        main = start(MainActivity.class, new Intent());
        RecyclerView surveys = main.findViewById(R.id.survey_list);
        // The kept survey lists under its new site name as ready for submission.
        assertEquals("Home dam\nReady for submission\n", text(surveys));
        touch(surveys.getChildAt(0), true);
        openSurvey(started(main, SurveyActivity.class));
        assertEquals(id, survey.getSurvey().getId());
        for (int tick : new int[] { R.id.tick_place, R.id.tick_frogs, R.id.tick_photos, R.id.tick_environment })
            assertEquals(View.VISIBLE, survey.findViewById(tick).getVisibility());
        // 181 seconds shows as 3:01.
        assertEquals("0:00 / 3:01", textOf(R.id.text_count));
        assertEquals(View.VISIBLE, survey.findViewById(R.id.button_play).getVisibility());

        page(R.id.buttonLocation);
        assertEquals("Latitude: -34.9175\nLongitude: 138.6", textOf(R.id.position_coordinates));
        assertEquals("Using new site: Home dam", textOf(R.id.text_pending_message));
        back();
        RecyclerView list = page(R.id.buttonFrogs).findViewById(R.id.species_recycler_view);
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox_select)).isChecked());
        assertTrue(((CheckBox) list.getChildAt(4).findViewById(R.id.checkbox_select)).isChecked());
        // Row 2 was never ticked.
        assertFalse(((CheckBox) list.getChildAt(2).findViewById(R.id.checkbox_select)).isChecked());
        back();
        View photos = page(R.id.buttonPhotos);
        // The habitat picture comes back 40 wide, not turned, as its orientation was 1.
        assertEquals(40, pictureWidth(photos.findViewById(R.id.button_photo_habitat)));
        back();
        assertEquals("Cool (10–15°C)", ((Spinner) page(R.id.buttonEnvironment).findViewById(R.id.temperature)).getSelectedItem());
    }

    @Test
    public void anIncompleteSurveyIsRefusedWithTheReason() throws Exception {
        openSurvey(new Intent());
        click(survey.findViewById(R.id.button_submit));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This survey is not complete yet."));
        // Refused before anything is sent: no add_assessment call reaches the service and the
        // screen stays open.
        assertFalse(service.calls().contains("add_assessment"));
        assertFalse(survey.isFinishing());
    }

    @Test
    public void aReadySurveyIsSentWithItsSiteFrogsPhotosAndAudio() throws Exception {
        openSurvey(new Intent());
        fillSurvey();
        int localId = survey.getSurvey().getId();
        SQLiteDatabase db = SurveyDatabase.getInstance(app).getReadableDatabase();

        // With the login gone, submitting ends in the expired-login toast and the survey stays
        // local and unsent.
        AppPrefs.logout();
        click(survey.findViewById(R.id.button_submit));
        await(() -> "Your login has expired, please log in again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(survey.isFinishing());
        assertTrue(SurveyDatabase.loadSurvey(db, localId).isLocal());
        assertTrue(service.assessments().isEmpty());

        logIn();
        click(survey.findViewById(R.id.button_submit));
        await(survey::isFinishing);
        assertEquals("Survey submitted.", ShadowToast.getTextOfLatestToast());
        // The last place posted is the new site, with its name, latitude and a non-empty photo.
        JSONObject place = service.places().get(service.places().size() - 1);
        assertEquals("Home dam", place.getString("name"));
        assertEquals(-34.9175, place.getDouble("latitude"), 0);
        assertTrue(place.getString("photo").length() > 0);
        JSONObject sent = service.assessments().get(0);
        assertEquals(place.getInt("id"), sent.getInt("place_id"));
        // Both ticked species go out with abundance One, keyed by species id.
        assertEquals("{\"1\":\"One\",\"2\":\"One\"}", sent.getJSONObject("species").toString());
        assertEquals("frog calls", new String(Base64.decode(sent.getString("audio"), Base64.DEFAULT)));
        // The stored 25–50% is sent with a plain hyphen.
        assertEquals("25-50%", sent.getString("cloud_cover"));
        assertEquals("Dam", sent.getString("habitat_type"));

        int serverId = sent.getInt("id");
        // After sending, the local row is gone and the survey is stored under the server's id, no
        // longer local, with its 181-second length.
        assertNull(SurveyDatabase.loadSurvey(db, localId));
        Survey stored = SurveyDatabase.loadSurvey(db, serverId);
        assertFalse(stored.isLocal());
        assertEquals(181, stored.getAudioLength());
        // The photo kept on the device matches the bytes the service received as 0.jpeg for this
        // survey.
        assertArrayEquals(Files.readAllBytes(new File(stored.getPhotoPaths()[0]).toPath()), service.photo(serverId, "0.jpeg"));
    }
}
