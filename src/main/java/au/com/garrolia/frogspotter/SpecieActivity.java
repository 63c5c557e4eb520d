/*
 * Shows the details of one species, found in SpeciesDatabase by the integer "specie" extra of the
 * launching intent. Its image URLs fill a horizontal RecyclerView whose cards load through one
 * static ImageLoader shared by every instance of this activity. Tapping a card opens
 * ImageGalleryFragment on that image. The main photo, an optional region map and the comma-joined
 * region names are filled in by onCreate after the text fields.
 */
package au.com.garrolia.frogspotter;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class SpecieActivity
        extends Activity
{
    /**
     * Adapter over a fixed array of image URIs, one card per URI, each image arriving
     * asynchronously.
     */
    private class GalleryAdapter
            extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder>
    {
        private Context context;
        private Uri[]   uris;

        public class GalleryViewHolder
                extends RecyclerView.ViewHolder
                implements ImageLoader.LoadCallback, View.OnClickListener
        {
            private ImageView imageView;
            /**
             * Identifies the latest load started for this holder, so results from earlier bindings
             * can be recognised and dropped.
             */
            private int       requestId;
            private Uri       uri;

            public GalleryViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.gallery_image_view);
                imageView.setOnClickListener(this);
            }

            @Override
            public void onError(int requestId) {
                // A recycled holder may get an error for a URI it no longer shows, so only the
                // current request changes the image: a warning icon when online, a no-wifi icon
                // when offline.
                if (this.requestId == requestId) {
                    if (Utils.isNetworkConnected(context))
                        imageView.setImageResource(R.mipmap.icon_warning);
                    else
                        imageView.setImageResource(R.drawable.icon_no_wifi);
                }
            }

            public void bind(Uri uri) {
                // Each bind takes a new id from the static counter shared by all holders; a holder
                // bound to URI A with id 5 and then rebound to URI B with id 6 ignores A's result
                // when it arrives carrying 5.
                requestId   = requestCounter++;
                this.uri    = uri;

                // The logo stays as a placeholder until the loader reports back.
                imageView.setImageResource(R.drawable.frogspotter_logo);
                imageLoader.load(uri, this, requestId);
            }

            @Override
            public void onLoaded(Uri uri, Bitmap bitmap, int requestId) {
                if (this.requestId == requestId)
                    imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                ImageGalleryFragment galleryFragment = new ImageGalleryFragment();
                // Passes the whole URI array along with the tapped one, so the gallery can start
                // at the tapped image.
                galleryFragment.setImages(uris, uri);
                galleryFragment.show(fm, "gallery");
            }
        }

        public GalleryAdapter(Context context, Uri[] uris) {
            this.context = context;

            // The loader is created once, caching under the "images/" folder of the app cache
            // directory, and later adapters reuse it because the field is static.
            if (imageLoader == null)
                imageLoader = new ImageLoader(new File(context.getCacheDir(), "images/"), null);

            this.uris = uris;
        }

        @Override
        public int getItemCount() {
            return uris.length;
        }

        @Override
        public void onBindViewHolder(GalleryViewHolder holder, int position) {
            holder.bind(uris[position]);
        }

        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_gallery_image, parent, false);
            return new GalleryViewHolder(v);
        }
    }

    private Species species;
    private RecyclerView galleryView;
    private TextView scientificNameView;
    private TextView commonNameView;
    private ImageView photoView;
    private TextView descriptionView;
    private TextView sizeRangeView;
    private TextView habitatView;
    private TextView callDescriptionView;
    private TextView confusedWithView;
    private static ImageLoader imageLoader;
    private static int requestCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_specie);

        SpeciesDatabase speciesDb   = SpeciesDatabase.getInstance(this);
        SQLiteDatabase db           = speciesDb.getReadableDatabase();

        // The launching intent must carry an int "specie" extra naming the species to show.
        int speciesId = getIntent().getExtras().getInt("specie");
        species = SpeciesDatabase.findSpecies(db, speciesId);

        galleryView = (RecyclerView) findViewById(R.id.gallery_view);
        galleryView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        galleryView.setHasFixedSize(true);
        Uri[] uris = Utils.toUris(species.getImageUrls());
        GalleryAdapter adapter = new GalleryAdapter(this, uris);
        galleryView.setAdapter(adapter);

        ActionBar ab = getActionBar();
        ab.setTitle(species.getScientificName());

        scientificNameView  = (TextView) findViewById(R.id.detail_scientific);
        commonNameView      = (TextView) findViewById(R.id.detail_common);
        photoView           = (ImageView) findViewById(R.id.detail_photo);
        descriptionView     = (TextView) findViewById(R.id.detail_description);
        sizeRangeView       = (TextView) findViewById(R.id.detail_size_range);
        habitatView         = (TextView) findViewById(R.id.detail_habitat);
        callDescriptionView = (TextView) findViewById(R.id.detail_call_description);
        confusedWithView    = (TextView) findViewById(R.id.detail_confused_with);

        scientificNameView.setText(species.getScientificName());
        commonNameView.setText(species.getCommonName());

        String path = getFilesDir().getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;

        // The main photo is read from a local file named after the species image name, in the
        // "images" folder of the app files directory, through the loader owned by FrogListAdapter.
        // Request id 0 is passed because this callback ignores ids, and a failed load leaves the
        // view unchanged.
        FrogListAdapter.getImageLoader().load(Uri.fromFile(new File(path + "/images/" + species.getImageName() + ".jpeg")), new ImageLoader.LoadCallback() {
            @Override
            public void onLoaded(Uri uri, Bitmap bitmap, int requestId) {
                photoView.setImageBitmap(bitmap);
            }

            @Override
            public void onError(int requestId) {
            }
        }, 0);

        descriptionView.setText(species.getDescription());
        sizeRangeView.setText(species.getSizeRange());
        habitatView.setText(species.getHabitat());
        callDescriptionView.setText(species.getCallDescription());

        // With no look-alike species, both the header and the text are hidden, so no empty section
        // is left on screen.
        if (species.getConfusedWith().isEmpty()) {
            View confusedHeader = findViewById(R.id.header_confused_with);
            confusedHeader.setVisibility(View.GONE);
            confusedWithView.setVisibility(View.GONE);
        }
        else
            confusedWithView.setText(species.getConfusedWith());

        // The region map is fetched only for a non-empty URL, through a new loader each time;
        // errors are ignored and the layout's own image stays.
        if (species.getRegionMapUrl() != null && !species.getRegionMapUrl().isEmpty()) {
            ImageLoader loader = new ImageLoader(null, null);
            Uri uri = Uri.parse(species.getRegionMapUrl());
            loader.load(uri, new ImageLoader.LoadCallback() {
                @Override
                public void onLoaded(Uri uri, Bitmap bitmap, int requestId) {
                    ((ImageView) findViewById(R.id.image_regions)).setImageBitmap(bitmap);
                }

                @Override
                public void onError(int requestId) {

                }
            }, 0);
        }

        StringBuilder sb = new StringBuilder();

        // Places ", " between entries only; ids [a, b, c] give "A, B, C", and a single id gives
        // just its name.
        for(int i = 0; i < species.getRegionIds().length; i++) {
            sb.append(RegionLookup.getRegion(species.getRegionIds()[i]).getName());

            if (i < species.getRegionIds().length - 1)
                sb.append(", ");
        }

        // Only more than one region switches the title to the plural; with one or none, the
        // layout's own title is kept.
        if (species.getRegionIds().length > 1)
            ((TextView) findViewById(R.id.text_region_title)).setText("Regions");

        ((TextView) findViewById(R.id.text_regions)).setText(sb.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar home button acts like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
