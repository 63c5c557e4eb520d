package a.a.c;

import android.media.ExifInterface;

import java.io.IOException;

/** Stand-in for the support library's ExifInterface; it hands on to android.media.ExifInterface. */
public class a_2 {
    private final ExifInterface exif;

    public a_2(String path) throws IOException { exif = new ExifInterface(path); }

    /** Reads an integer tag. */
    public int a(String tag, int defaultValue) { return exif.getAttributeInt(tag, defaultValue); }
}
