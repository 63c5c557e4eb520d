/*
 * Collects a new site's name and an optional camera photo, then returns both to the caller as a
 * RESULT_OK intent with the extras "site_name" and "photo". The photo button launches the
 * image-capture activity with request code 1, and onActivityResult keeps the returned bitmap in
 * photoBitmap. That bitmap is written to the saved state bundle and read back in onCreate, so a
 * recreated activity still shows and returns the photo taken earlier.
 */
package au.com.garrolia.frogspotter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

public class NewSiteActivity
        extends Activity
{
    private EditText siteNameEdit;
    private ImageButton photoButton;
    private Button okButton;
    private Button cancelButton;

    private Bitmap photoBitmap;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 1 matches the capture started from the photo button; a cancelled capture
        // leaves any earlier photo in place.
        if (requestCode == 1 && resultCode != RESULT_CANCELED) {
            // we have the image
            Bundle extras = intent.getExtras();
            // When no output file is requested, the image-capture activity returns a small preview
            // bitmap under the "data" extra.
            photoBitmap = (Bitmap) extras.get("data");
            photoButton.setImageBitmap(photoBitmap);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
            photoBitmap = savedInstanceState.getParcelable("photo");

        setContentView(R.layout.activity_site);

        siteNameEdit = (EditText) findViewById(R.id.edit_text_site_name);
        photoButton = (ImageButton) findViewById(R.id.button_site_photo);
        okButton = (Button) findViewById(R.id.button_ok);
        cancelButton = (Button) findViewById(R.id.button_cancel);

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With no camera app installed, resolveActivity returns null and the tap does
                // nothing.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, 1);
                }
            }
        });

        // Shows a photo restored from saved state, since the button has just been inflated with
        // its default image.
        if (photoBitmap != null)
            photoButton.setImageBitmap(photoBitmap);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String siteName = siteNameEdit.getText().toString();

                // Names of 1 to 80 characters are accepted; an 81-character name, for example,
                // shows the error and keeps the activity open.
                if (siteName.length() == 0) {
                    siteNameEdit.setError("You need to enter a site name.");
                    return;
                }

                if (siteName.length() > 80) {
                    siteNameEdit.setError("Site name must be less than 80 characters.");
                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("site_name", siteName);
                // This is null when no photo was taken, so the caller must allow a missing photo.
                intent.putExtra("photo", photoBitmap);

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo", photoBitmap);
    }
}
