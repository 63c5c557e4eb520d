/*
 * Lets the user attach up to four photos to a survey, one of the habitat and three of frogs, each
 * shown as a thumbnail on its own button. A button tap opens a dialog offering the camera or the
 * image library; request codes 1 to 4 are camera captures and 5 to 8 are library picks for the
 * same four slots. onActivityResult decodes the chosen image sampled toward 1280x1024 and rotates
 * camera images by their EXIF orientation. It then shows a 256x256 thumbnail, saves the image as a
 * JPEG under the app's private files directory at survey/<id>/images/<slot>.jpeg, and sets that
 * slot's flag. refresh, also run on pause, turns the flags into paths on the survey, and
 * onCreateView reloads thumbnails from those paths.
 */
package au.com.garrolia.frogspotter.views.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import au.com.garrolia.frogspotter.R;
import au.com.garrolia.frogspotter.Survey;
import au.com.garrolia.frogspotter.views.TabbedFragment.Refreshable;
import au.com.garrolia.frogspotter.views.TabbedFragment.SurveyProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoFragment extends Fragment implements View.OnClickListener, Refreshable {

    /**
     * Set in onAttach from the host activity, which must implement SurveyProvider; onCreateView,
     * onActivityResult and onClick use it without a null check.
     */
    private Survey survey;
    private ImageButton habitatButton;
    private ImageButton frog1Button;
    private ImageButton frog2Button;
    private ImageButton frog3Button;
    /**
     * Each flag is true once its slot has a saved image, either loaded from the survey's paths or
     * picked in this session; refresh builds the paths from these flags alone.
     */
    private boolean habitatSet;
    private boolean frog1Set;
    private boolean frog2Set;
    private boolean frog3Set;


    /**
     * Finds an integer subsampling factor from the bounds in options. It starts from the smaller
     * of the rounded height and width ratios, then raises the factor until the sampled pixel count
     * is at most twice the target area; images within the target stay at 1. For example, 4000x3000
     * against 1280x1024 gives ratios round(2.93)=3 and round(3.125)=3, and 12,000,000/9 ≈
     * 1,333,333 is below 2,621,440, so the result is 3.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int xpixels, int ypixels) {

        // Default to no sampling
        int scale = 1;
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > ypixels || width > xpixels) {

            // Calculate reduction factors to scale input lengths
            final int heightRatio = Math.round((float) height / (float) ypixels);
            final int widthRatio = Math.round((float) width / (float) xpixels);

            // Choose smaller of the two as scale factor
            scale = heightRatio < widthRatio ? heightRatio : widthRatio;

            // Total input pixels and the output pixel limit
            final float totalPixels = width * height;
            // The doubled limit lets the smaller-ratio choice overshoot the target by up to a
            // factor of two in area before the loop samples harder.
            final float maxOutputPixels = xpixels * ypixels * 2;

            // Increase sampling until output pixels no longer exceed target * 2
            while (totalPixels / (scale * scale) > maxOutputPixels) {
                scale++;
            }
        }
        return scale;
    }


    /**
     * Rotates about the origin with filtering; createBitmap repositions the result, so a 90 or 270
     * degree turn swaps width and height.
     */
    private static Bitmap rotateBitmap(Bitmap src, int angle) {

        // Rotate decoded bitmap based on camera orientation
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Create rotated bitmap and recycle original
        Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        // The source is recycled, so callers must replace their reference with the returned bitmap
        // and never draw the old one.
        src.recycle();
        return rotated;
    }


    /**
     * Decodes in two passes: the first reads only the image bounds without allocating pixels, and
     * the second decodes with the sample size computed from them.
     */
    private static Bitmap decodeSampledBitmap(String filename, int xpixels, int ypixels) {

        // Get bounds of bitmap
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        // Perform sampling
        options.inSampleSize = calculateSampleSize(options, xpixels, ypixels);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filename, options);
    }


    /**
     * Creates or overwrites the file and writes JPEG at quality 85 through an 8 KB buffer; neither
     * caught exception reaches the caller.
     */
    private static void saveBitmap(Bitmap bmp, String filename) {

        // Save bitmap as JPEG to the given path
        File picture = new File(filename);
        try {

            picture.createNewFile();
            FileOutputStream ostream = new FileOutputStream(picture);
            BufferedOutputStream bos = new BufferedOutputStream(ostream, 8192);
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            bos.flush();
            bos.close();
            ostream.close();
        }
        catch (FileNotFoundException e) {

            e.printStackTrace();
        }
        catch (IOException ignore) {
        }
    }


    // Fragment paused: store the photo paths in the survey
    @Override
    public void onPause() {

        super.onPause();
        // Runs after the superclass pause so the photo paths are stored each time this tab loses
        // the foreground.
        refresh();
    }


    // Inflate the view for the fragment based on layout XML
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_photo, container, false);
        habitatButton = (ImageButton) view.findViewById(R.id.button_photo_habitat);
        habitatButton.setOnClickListener(this);
        frog1Button = (ImageButton) view.findViewById(R.id.button_photo_frog1);
        frog1Button.setOnClickListener(this);
        frog2Button = (ImageButton) view.findViewById(R.id.button_photo_frog2);
        frog2Button.setOnClickListener(this);
        frog3Button = (ImageButton) view.findViewById(R.id.button_photo_frog3);
        frog3Button.setOnClickListener(this);
        // Reload survey data if necessary
        if (savedInstanceState != null) {
            survey = ((SurveyProvider) getActivity()).getSurvey();
        }
        // Load existing thumbnails
        final String[] filenames = survey.getPhotoPaths();
        // The path array is indexed 0 for the habitat and 1 to 3 for the frogs, and when non-null
        // it must hold at least four entries; a null entry keeps the layout's default button
        // image.
        if (filenames != null) {
            if (filenames[0] != null) {
                // Thumbnails use a 256x256 target, so sampling keeps the decoded bitmap small.
                // Setting the flag lets refresh keep this path on the next pause.
                habitatButton.setImageBitmap(decodeSampledBitmap(filenames[0], 256, 256));
                habitatSet = true;
            }
            if (filenames[1] != null) {
                frog1Button.setImageBitmap(decodeSampledBitmap(filenames[1], 256, 256));
                frog1Set = true;
            }
            if (filenames[2] != null) {
                frog2Button.setImageBitmap(decodeSampledBitmap(filenames[2], 256, 256));
                frog2Set = true;
            }
            if (filenames[3] != null) {
                frog3Button.setImageBitmap(decodeSampledBitmap(filenames[3], 256, 256));
                frog3Set = true;
            }
        }
        return view;
    }


    @Override
    public void refresh() {

        if (survey == null || !survey.isLocal()) {

            return;
        }
        // This directory formula must match the one in onActivityResult, where the files are
        // written, so that the stored paths point at the saved images.
        String destDir = getActivity().getFilesDir().getAbsolutePath() + "/survey/" + survey.getId() + "/images/";
        // Unset slots stay null, for example habitat and frog 2 set gives [dir/0.jpeg, null,
        // dir/2.jpeg, null].
        String[] filenames = new String[4];
        if (habitatSet) {
            filenames[0] = destDir + "0.jpeg";
        }
        if (frog1Set) {
            filenames[1] = destDir + "1.jpeg";
        }
        if (frog2Set) {
            filenames[2] = destDir + "2.jpeg";
        }
        if (frog3Set) {
            filenames[3] = destDir + "3.jpeg";
        }
        // Paths are passed even for files saved in this session, because the flags, not the
        // survey, track what the user has picked.
        survey.setPhotoPaths(filenames[0], filenames[1], filenames[2], filenames[3]);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Get working dir and create folder if not exists
        String destDir = getActivity().getFilesDir().getAbsolutePath() + "/survey/" + survey.getId() + "/images/";
        (new File(destDir)).mkdirs();
        // Any result other than RESULT_OK, such as a cancelled camera or picker, changes nothing,
        // though the images directory has already been created.
        if (resultCode == Activity.RESULT_OK) {
            String path = null;
            FileDescriptor fd = null;
            switch (requestCode) {
                // Camera requests for photos 1 to 4
                case 1:
                case 2:
                case 3:
                case 4:
                    // Return from camera, set up path to save image
                    File captured = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "frogspotter.jpg");
                    // The camera writes to the fixed file passed as EXTRA_OUTPUT in onClick; if
                    // the file is absent nothing was captured and the method returns. The same
                    // name is used for every slot.
                    if (!captured.exists()) {
                        return;
                    }
                    path = captured.getAbsolutePath();
                    break;

                // Library requests for photos 1 to 4
                case 5:
                case 6:
                case 7:
                case 8:
                    // Library results carry the content URI in data, opened read-only; if opening
                    // fails, fd stays null and the decode below is skipped.
                    Uri uri = data.getData();
                    try {
                        ParcelFileDescriptor pfd = getContext().getContentResolver().openFileDescriptor(uri, "r");
                        fd = pfd.getFileDescriptor();
                    }
                    catch (FileNotFoundException e) {
                        Log.e("Photo", "Unable to open image: " + e);
                    }

                    break;
            }
            // Proceeds only when a source was obtained; a request code outside 1 to 8 leaves both
            // null.
            if (path != null || fd != null) {
                try {
                    Bitmap fullSize;
                    Bitmap thumbnail;
                    // Get bounds of original bitmap
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // Camera images are measured from their file, library picks from their
                    // descriptor.
                    if (path != null)
                        BitmapFactory.decodeFile(path, options);
                    else
                        BitmapFactory.decodeFileDescriptor(fd, null, options);

                    // Calculate and apply sample size to generate bitmap of correct size,
                    // preserving full quality image
                    options.inSampleSize = calculateSampleSize(options, 1280, 1024);
                    // Full images are sampled toward 1280x1024, for example a 4000x3000 photo gets
                    // a sample size of 3 from calculateSampleSize.
                    options.inJustDecodeBounds = false;
                    if (path != null) {
                        fullSize = BitmapFactory.decodeFile(path, options);
                        ExifInterface exif = new ExifInterface(path);
                        // Only camera files are checked for EXIF orientation; any value other than
                        // the three rotations leaves the bitmap as decoded. Rotating before the
                        // thumbnail and save keeps both the same way up.
                        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {

                            case ExifInterface.ORIENTATION_ROTATE_90:
                                fullSize = rotateBitmap(fullSize, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                fullSize = rotateBitmap(fullSize, 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                fullSize = rotateBitmap(fullSize, 270);
                                break;
                        }
                    }
                    else {

                        // Library images are decoded with the same sample size, but without EXIF
                        // rotation.
                        fullSize = BitmapFactory.decodeFileDescriptor(fd, null, options);
                    }
                    // Create thumbnail
                    thumbnail = Bitmap.createScaledBitmap(fullSize, 256, 256, true);

                    // The thumbnail is forced to exactly 256x256, so non-square images are
                    // stretched. Camera code n and library code n+4 share a branch and save to
                    // slot n-1, for example code 7 is frog 2 and writes 2.jpeg.
                    switch (requestCode) {
                        case 5:
                        case 1:
                            // Set thumbnail
                            habitatButton.setImageBitmap(thumbnail);
                            // Save original image to private storage
                            saveBitmap(fullSize, destDir + "0.jpeg");
                            habitatSet = true;
                            break;

                        case 6:
                        case 2:
                            frog1Button.setImageBitmap(thumbnail);
                            saveBitmap(fullSize, destDir + "1.jpeg");
                            frog1Set = true;
                            break;

                        case 7:
                        case 3:
                            frog2Button.setImageBitmap(thumbnail);
                            saveBitmap(fullSize, destDir + "2.jpeg");
                            frog2Set = true;
                            break;

                        case 8:
                        case 4:
                            frog3Button.setImageBitmap(thumbnail);
                            saveBitmap(fullSize, destDir + "3.jpeg");
                            frog3Set = true;
                            break;
                    }
                }
                catch (Exception e) {

                    // An exception while decoding, reading EXIF or scaling stops before the slot's
                    // button and flag are updated, so that slot keeps its previous state.
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void onAttach(Activity activity) {

        // Runs before onCreate and onCreateView, so the survey is available when thumbnails are
        // loaded.
        super.onAttach(activity);
        // Hook up with parent to access survey
        survey = ((SurveyProvider) activity).getSurvey();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Flags start false on each creation; onCreateView then sets them from the survey's stored
        // paths.
        frog3Set = false;
        frog2Set = false;
        frog1Set = false;
        habitatSet = false;
    }


    @Override
    public void onClick(View view) {

        // -1 marks "no matching button"; the click is ignored if it stays that way.
        int photo = -1;
        // Surveys that are not local cannot change photos, which matches refresh skipping them.
        if (!survey.isLocal()) {

            Toast.makeText(getActivity(), "This survey has been submitted and can't be edited", Toast.LENGTH_LONG).show();
            return;
        }
        // This intent only checks that a camera app exists; without one the dialog is never shown,
        // so the library option is unavailable too.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Make sure there is a camera app before continuing
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {

            // Save which photo was requested
            if (view.getId() == R.id.button_photo_habitat) {
                photo = 1;
            }
            else if (view.getId() == R.id.button_photo_frog1) {
                photo = 2;
            }
            else if (view.getId() == R.id.button_photo_frog2) {
                photo = 3;
            }
            else if (view.getId() == R.id.button_photo_frog3) {
                photo = 4;
            }
            // Only the four photo buttons register this listener, so this return is reached only
            // if another view is wired to it.
            if (photo == -1) {

                return;
            }
            final int fphoto = photo;
            // Popup to select photo from gallery or camera
            final CharSequence[] items = { "Camera", "Choose from Library", "Cancel" };

            // Ensure we can store to external storage, create directory
            getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).mkdirs();
            // Items are matched by their label text in the listener, so renaming an entry in items
            // needs the same change in the equals checks.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Select photo");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {

                    Intent intent;
                    if (items[item].equals("Camera")) {

                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File image;
                        // Camera writes to a fixed file in the external pictures directory
                        image = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "frogspotter.jpg");
                        // The authority is the package name plus ".fileprovider"; getUriForFile
                        // throws IllegalArgumentException when no provider with that authority is
                        // configured.
                        Uri uri = FileProvider.getUriForFile(getContext(),
                                getContext().getPackageName() + ".fileprovider", image);
                        // Allow camera app to write to file
                        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // The camera writes its full image to this URI instead of returning it in
                        // the result intent, which is why onActivityResult reads the file back.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        startActivityForResult(intent, fphoto);
                    }
                    else if (items[item].equals("Choose from Library")) {

                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        // Library requests use the slot's camera code plus 4, for example the frog
                        // 2 button gives 3 + 4 = 7.
                        startActivityForResult(intent, fphoto + 4);
                    }
                    else if (items[item].equals("Cancel")) {

                        // No activity is started, so onActivityResult is not called for this
                        // choice.
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
    }
}
