package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/** Stand-in for the support library's FileProvider: the content Uri that names a file. */
public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        // Raw absolute path, unlike the library's configured-root mapping.
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }
}
