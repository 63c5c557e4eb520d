/*
 * Shows a list of image URIs in a swipeable pager inside a frameless dialog. setImages must be
 * called before the view is created: it stores the URIs and the start URI in static fields.
 * onCreateView then reads those fields to build a GalleryAdapter and choose the first page. The
 * adapter inflates one page per URI and asks its ImageLoader, which caches under the app's images
 * cache folder, to fill the page's ImageView. The close button dismisses the dialog.
 */
package au.com.garrolia.frogspotter;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;

public class ImageGalleryFragment extends DialogFragment {
    /**
     * Each adapter owns its own ImageLoader, so the in-memory bitmap cache lasts only as long as
     * the adapter.
     */
    public class GalleryAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private Uri[] uris;
        private ImageLoader imageLoader;

        private class GalleryImageCallback implements ImageLoader.LoadCallback {
            public final ImageView imageView;
            public final int position;
            public GalleryImageCallback(ImageView imageView, int position) {
                this.imageView = imageView;
                this.position = position;
            }

            @Override
            public void onLoaded(Uri uri, Bitmap bitmap, int pos) {
                if(pos == position)
                    imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onError(int pos) {
                // A failed load shows the warning icon in place of the image.
                imageView.setImageResource(R.mipmap.icon_warning);
            }
        }

        public GalleryAdapter(Context context, Uri[] uris) {
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.uris = uris;
            // A null decoder makes the loader decode with BitmapFactory.decodeFile.
            imageLoader = new ImageLoader(new File(context.getCacheDir(), "images/"), null);
        }

        @Override
        public int getCount() {
            return uris.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.view_gallery_item, container, false);
            ImageView imageView = (ImageView)itemView.findViewById(R.id.image_view);
            // The callback's position and the load index are both 0 here, so onLoaded always sets
            // the bitmap.
            imageLoader.load(uris[position], new GalleryImageCallback(imageView, 0), 0);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast assumes the root of view_gallery_item is a FrameLayout, which is the object
            // instantiateItem returned.
            container.removeView((FrameLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are keyed by their root view, the object instantiateItem returns.
            return view == o;
        }
    }

    /**
     * Static, so the last setImages call is shared by every instance of this fragment in the
     * process.
     */
    private static Uri[] uris;
    private static Uri initialUri;
    private ViewPager pager;

    public void setImages(Uri[] uris, Uri initialUri) {
        ImageGalleryFragment.uris = uris;
        ImageGalleryFragment.initialUri = initialUri;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame plus the platform black theme makes the dialog borderless with a black
        // background.
        this.setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image_gallery, container, false);
        pager = (ViewPager)rootView.findViewById(R.id.gallery_pager);
        GalleryAdapter adapter = new GalleryAdapter(this.getActivity(), uris);
        pager.setAdapter(adapter);

        // Opens at the first URI equal to initialUri. With no match, or a null initialUri, the
        // pager stays on page 0.
        if (initialUri != null) {
            for(int i = 0; i < uris.length; i++) {
                if(uris[i].equals(initialUri)) {
                    pager.setCurrentItem(i);
                    break;
                }
            }
        }
        ((ImageButton)rootView.findViewById(R.id.button_close)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
        return rootView;
    }
}
