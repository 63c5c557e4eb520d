/*
 * Runs the species screens against the data that a first sync leaves on the device. The first test
 * reaches the frog list through the main screen's drawer, narrows it by region, drives call
 * playback through Robolectric's media player shadow and checks both ways into a species' details.
 * The second opens the details screen directly and waits for its pictures, then opens and closes
 * the gallery dialog. The expected names and texts all come from the synced data, so they change
 * with that data.
 */
package au.com.garrolia.frogspotter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** Jobs 7 and 8: the frog list and a frog's details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrogsTest extends TestSupport {
    /**
     * The shadow records which resource a drawable was created from, so the play and stop icons
     * are compared by resource id rather than by pixels.
     */
    private static int iconOf(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listFiltersByRegionPlaysCallsAndOpensDetails() throws Exception {
        firstSync();
        MainActivity main = start(MainActivity.class, new Intent().putExtra("skip_login", true));
        ListView drawer = main.findViewById(R.id.navigation_drawer_list);
        // Row 1 of the drawer is the Frogs page; idle then lets the fragment transaction run so
        // the list exists.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        idle();
        RecyclerView list = main.findViewById(R.id.species_recycler_view);
        // Each row gives the scientific name, then the common name followed by "...", and the five
        // species are expected in this order.
        assertEquals("Crinia signifera\nCommon Froglet...\nLimnodynastes dumerilii\nEastern Banjo Frog...\n"
                + "Limnodynastes tasmaniensis\nSpotted Marsh Frog...\nLitoria ewingii\nSouthern Brown Tree Frog...\n"
                + "Litoria raniformis\nGrowling Grass Frog...\n", text(list));
        // Only the fifth row's play button is checked here, and it must be hidden while still
        // taking up its space.
        assertEquals(View.INVISIBLE, list.getChildAt(4).findViewById(R.id.button_play).getVisibility());

        Spinner regions = main.findViewById(R.id.spinner_region);
        // Position 10 of the region spinner is Kangaroo Island, and choosing it leaves two of the
        // five species in the list.
        regions.setSelection(10);
        idle();
        assertEquals("Kangaroo Island", regions.getSelectedItem());
        assertEquals("Crinia signifera\nCommon Froglet...\nLitoria ewingii\nSouthern Brown Tree Frog...\n", text(list));

        // The media player shadow only plays sources it has been told about; this registers the
        // first species' call at files/audio/1.mp3 with a 1500 ms length and no preparation delay.
        String call = app.getFilesDir() + "/audio/1.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(call), new ShadowMediaPlayer.MediaInfo(1500, 0));
        ImageButton play = list.getChildAt(0).findViewById(R.id.button_play);
        // Taps alternate the button: the first starts the call and shows stop, the second stops it
        // and shows play again.
        click(play);
        assertEquals(R.mipmap.icon_stop, iconOf(play));
        click(play);
        assertEquals(R.mipmap.icon_play, iconOf(play));
        // Started a third time, the 1500 ms call ends within the 2 seconds of idling, and
        // completion alone puts the play icon back.
        click(play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.mipmap.icon_play, iconOf(play));
        // A call that can't be opened is dropped, and a later tap tries it afresh.
        ShadowMediaPlayer.addException(DataSource.toDataSource(call), new IOException("unreadable"));
        click(play);
        assertEquals("Error playing audio", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.icon_play, iconOf(play));
        // Clearing the shadow's static state drops the registered exception, so the call can be
        // registered again as playable.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(call), new ShadowMediaPlayer.MediaInfo(1500, 0));
        click(play);
        assertEquals(R.mipmap.icon_stop, iconOf(play));
        // Lets this last playback run to its end before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Both the common name and the picture of the second row open the details screen with
        // extra "specie" set to 2.
        click(list.getChildAt(1).findViewById(R.id.text_common));
        assertEquals(2, started(main, SpecieActivity.class).getIntExtra("specie", 0));
        click(list.getChildAt(1).findViewById(R.id.button_image));
        assertEquals(2, started(main, SpecieActivity.class).getIntExtra("specie", 0));
    }

    @Test
    public void detailsShowTextsPhotosGalleryAndRegions() throws Exception {
        firstSync();
        // Opened directly with species id 2, after the sync has stored that species.
        SpecieActivity details = start(SpecieActivity.class, new Intent().putExtra("specie", 2));
        assertEquals("Litoria ewingii", details.getActionBar().getTitle());
        String shown = text(details.findViewById(R.id.detail_scientific).getRootView());
        // The full screen text is passed as the failure message, so a mismatch shows everything
        // that was drawn.
        assertTrue(shown, shown.contains("Litoria ewingii\nSouthern Brown Tree Frog, Ewing's Tree Frog\n"));
        assertTrue(shown.contains("30-45 mm\n"));
        assertTrue(shown.contains("Reeds and vegetation around dams"));
        assertTrue(shown.contains("'creee-creee-creee'"));
        // This species has no "confused with" text, and its header is removed from the layout
        // rather than left empty.
        assertEquals(View.GONE, details.findViewById(R.id.header_confused_with).getVisibility());
        assertEquals("Regions", ((TextView) details.findViewById(R.id.text_region_title)).getText().toString());
        // Region names are listed in one line, joined by a comma and a space.
        assertEquals("Central Districts, Mt Lofty Ranges & Adelaide Plains, Murray Valley, South East, Kangaroo Island",
                ((TextView) details.findViewById(R.id.text_regions)).getText().toString());

        ImageView photo = details.findViewById(R.id.detail_photo);
        ImageView map = details.findViewById(R.id.image_regions);
        RecyclerView gallery = details.findViewById(R.id.gallery_view);
        ImageView first = gallery.getChildAt(0).findViewById(R.id.gallery_image_view);
        // The stand-in's pictures are 64 pixels wide; the main photo is cropped to a 128 pixel circle.
        await(() -> pictureWidth(photo) == 128 && pictureWidth(map) == 64 && pictureWidth(first) == 64);
        // Two gallery pictures are shown for this species.
        assertEquals(2, gallery.getChildCount());

        // Tapping the second gallery picture opens a dialog fragment added under the tag
        // "gallery".
        click(gallery.getChildAt(1).findViewById(R.id.gallery_image_view));
        DialogFragment galleryScreen = (DialogFragment) details.getFragmentManager().findFragmentByTag("gallery");
        assertNotNull(galleryScreen);
        ViewPager pager = galleryScreen.getView().findViewById(R.id.gallery_pager);
        // Only one page is expected to be built in the pager when the dialog opens.
        assertEquals(1, pager.getChildCount());
        ImageView page = pager.getChildAt(0).findViewById(R.id.image_view);
        await(() -> pictureWidth(page) == 64);
        click(galleryScreen.getView().findViewById(R.id.button_close));
        // The close button removes the dialog fragment from the activity.
        assertFalse(galleryScreen.isAdded());
    }
}
