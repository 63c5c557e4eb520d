/*
 * Static helpers with no shared state: the current time in whole seconds, streaming and
 * downloading from URLs, reading a file as Base64, converting between JSON arrays and Java arrays
 * or lists, moving a file, and checking connectivity. SurveyDatabase uses jsonToStringList,
 * toJsonArray and moveFile to store habitat lists and relocate survey media. Survey uses
 * currentTimeSeconds to stamp new surveys.
 */
package au.com.garrolia.frogspotter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {

    /**
     * Whole seconds since the epoch, truncated: 12999 ms gives 12.
     */
    public static long currentTimeSeconds() {
        return new Date().getTime() / 1000;
    }

    public static InputStream openUrlStream(Uri uri) throws IOException {
        URL url = new URL(uri.toString());
        url.openConnection().connect();
        // Wrapped in an 8192-byte buffer; the caller must close the returned stream.
        return new BufferedInputStream(url.openStream(), 8192);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads the whole file into one array sized from file.length(), then encodes it with
     * Base64.DEFAULT, which wraps the text into lines. A missing or unreadable file, or any read
     * error, gives "" instead of an exception.
     */
    public static String readFileAsBase64(String filePath) {
        File file = new File(filePath);

        if (file.exists() && file.canRead()) {
            try {
                byte[] byteArray = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                in.readFully(byteArray);
                in.close();
                return Base64.encodeToString(byteArray, Base64.DEFAULT);
            } catch (Exception exception) {
                return "";
            }
        }
        return "";
    }

    /**
     * For example, a list of "wet" and "dry" becomes the text ["wet","dry"]; jsonToStringList does
     * the reverse.
     */
    public static String toJsonArray(ArrayList<String> strings) {
        JSONArray array = new JSONArray();

        for (String string : strings) {
            array.put(string);
        }
        return array.toString();
    }

    /**
     * For example, {3, 7} gives "[3,7]"; jsonToIntArray reads it back.
     */
    public static String intArrayToJson(int[] array) {
        JSONArray json = new JSONArray();

        for (int i : array) {
            json.put(i);
        }
        return json.toString();
    }

    /**
     * Copies the URL's body to fileName in 8192-byte chunks, replacing any existing file. An
     * IOException is logged with the URL and then rethrown to the caller.
     */
    public static void downloadFile(String fileUrl, String fileName) throws IOException {
        InputStream input;
        OutputStream output;

        try {
            URL url = new URL(fileUrl);
            url.openConnection().connect();

            // download the file
            input = new BufferedInputStream(url.openStream(), 8192);

            // Output stream
            output = new FileOutputStream(fileName);

            byte data[] = new byte[8192];

            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();
        } catch (IOException exception) {
            Log.e("DOWN", "Error while downloading file: " + fileUrl, exception);
            throw exception;
        }
    }

    /**
     * True when the values differ by strictly less than 0.00005: 1.00004 against 1.0 gives true,
     * and 1.0001 against 1.0 gives false.
     */
    public static boolean isAlmostEqual(double value1, double value2) {
        return Math.abs(value1 - value2) < 0.00005;
    }

    /**
     * A linear scan; an empty array gives false.
     */
    public static boolean containsInt(int[] array, int itemToSearch) {
        for (int i : array) {
            if (i == itemToSearch) {
                return true;
            }
        }

        return false;
    }

    /**
     * Throws JSONException if any element cannot be read as an int.
     */
    public static int[] jsonToIntArray(JSONArray array) throws JSONException {
        int[] results = new int[array.length()];

        for (int i = 0; i < array.length(); i++) {
            results[i] = array.getInt(i);
        }

        return results;
    }

    public static Uri[] toUris(List<String> photos) {
        Uri[] uris = new Uri[photos.size()];

        for (int i = 0; i < photos.size(); i++) {
            uris[i] = Uri.parse(photos.get(i));
        }
        return uris;
    }

    /**
     * Used by SurveyDatabase to rebuild habitat conditions from stored JSON text; a bad element
     * throws JSONException.
     */
    public static ArrayList<String> jsonToStringList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>(array.length());

        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }

        return list;
    }

    /**
     * Moves a file by copying its bytes to outputPath and then deleting inputPath, so the source
     * is removed only after the copy finishes. Any exception, such as a missing source or target
     * folder, ends the call quietly with nothing reported to the caller.
     */
    public static void moveFile(String inputPath, String outputPath) {
        InputStream in;
        OutputStream out;
        try {
            new File(outputPath).createNewFile();

            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();

            // delete the original file
            new File(inputPath).delete();
        } catch (Exception e) {
            // can't access file
        }
    }

    /**
     * True only when a Wi-Fi network exists and is connected.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return (mWifi != null && mWifi.isConnected());
    }

    /**
     * Checks the active network of any type; a network that is still connecting counts as
     * connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        return isConnected;
    }

}
