/*
 * Loads bitmaps for URIs in AsyncTasks and hands them to callbacks, keeping decoded bitmaps in an
 * in-memory LRU cache. load returns a cached bitmap at once. Otherwise it records one pending
 * callback per URI and starts a task: file URIs are decoded directly, and other URIs are
 * downloaded, into cacheDir when one is given, then decoded. The three maps are shared by load and
 * the tasks, guarded by the loader's own monitor. onPostExecute clears the pending entry, caches a
 * non-null bitmap and notifies the stored callback.
 */
package au.com.garrolia.frogspotter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {
    public interface LoadCallback {
        public void onLoaded(Uri uri, Bitmap bitmap, int index);
        public void onError(int index);
    }

    /**
     * Optional replacement for BitmapFactory.decodeFile, used when decoding a local path.
     */
    public interface BitmapDecoder {
        public Bitmap decode(String filepath);
    }

    private static class PendingRequest {
        public final LoadCallback callback;
        public final int index;

        public PendingRequest(LoadCallback callback, int index) {
            this.callback = callback;
            this.index = index;
        }
    }

    /**
     * Holds at most one callback per URI; a newer request for the same URI replaces the older one.
     */
    private final Map<Uri, PendingRequest> pendingRequests = new HashMap<Uri, PendingRequest>();
    /**
     * Maps a requested URI to the local file URI it is decoded from: the URI itself for file URIs,
     * and the downloaded copy otherwise.
     */
    private final Map<Uri, Uri> localFiles = new HashMap<Uri, Uri>();
    /**
     * Capacity is in bytes because sizeOf returns each bitmap's byte count. A 1000×1000 ARGB_8888
     * bitmap takes 4,000,000 of the 4,194,304 bytes.
     */
    private final LruCache<Uri, Bitmap> memoryCache = new LruCache<Uri, Bitmap>(4194304) {
        @Override
        protected int sizeOf(final Uri key, final Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    private final File cacheDir;
    private final BitmapDecoder decoder;

    public ImageLoader(File cacheDir, BitmapDecoder decoder) {
        this.cacheDir = cacheDir;
        // mkdir creates only the last folder, so the parent must already exist.
        if(cacheDir != null)
            cacheDir.mkdir();
        this.decoder = decoder;
    }

    private Bitmap decode(String path) {
        return decoder != null ? decoder.decode(path) : BitmapFactory.decodeFile(path);
    }

    private AsyncTask<Uri, Void, Bitmap> createFileTask(final Uri requestUri) {
        return new AsyncTask<Uri, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Uri... params) {
                Uri uri = params[0];
                Uri localUri;
                synchronized (ImageLoader.this) {
                    localUri = localFiles.get(uri);
                }
                // The local file was registered by load or by an earlier download before this task
                // was started.
                return ImageLoader.this.decode(localUri.getPath());
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                PendingRequest result;
                synchronized(ImageLoader.this) {
                    result = pendingRequests.get(requestUri);
                    pendingRequests.remove(requestUri);
                    // A null result is not cached; the callback then receives a null bitmap
                    // rather than onError.
                    if (bitmap != null)
                        memoryCache.put(requestUri, bitmap);
                }
                result.callback.onLoaded(requestUri, bitmap, result.index);
            }
        };
    }

    private AsyncTask<Uri, Void, Bitmap> createDownloadTask(final Uri requestUri) {
        return new AsyncTask<Uri, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Uri... params) {
                Uri uri = params[0];
                try {
                    if (cacheDir == null) {
                        InputStream stream = Utils.openUrlStream(uri);
                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                        stream.close();
                        return bitmap;
                    } else {
                        // The cache file name is the URI path with slashes replaced, e.g.
                        // /img/a.jpg becomes _img_a.jpg. Host and query are not part of it, so
                        // URIs that differ only there share one file.
                        File localPath = new File(cacheDir, uri.getPath().replace('/', '_'));
                        // An existing file is reused without downloading it again.
                        if (!localPath.exists()) {
                            Utils.downloadFile(uri.toString(), localPath.toString());
                            synchronized(ImageLoader.this) {
                                localFiles.put(uri, Uri.fromFile(localPath));
                            }
                            return decode(localPath.getAbsolutePath());
                        } else {
                            synchronized(ImageLoader.this) {
                                localFiles.put(uri, Uri.fromFile(localPath));
                            }
                            return decode(localPath.getPath());
                        }
                    }
                } catch(Exception ex) {
                    // Any failure, including a download that cannot be decoded, ends as null,
                    // which onPostExecute turns into onError.
                    Log.e("CACHE", "Exception fetching image " + uri.toString(), ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                PendingRequest pending;
                synchronized (ImageLoader.this) {
                    pending = pendingRequests.get(requestUri);
                    pendingRequests.remove(requestUri);
                    if(bitmap != null)
                        memoryCache.put(requestUri, bitmap);
                }
                if(bitmap != null)
                    pending.callback.onLoaded(requestUri, bitmap, pending.index);
                else
                    pending.callback.onError(pending.index);
            }
        };
    }

    /**
     * Returns true only when the bitmap was cached and the callback has already been called on
     * this thread. False means the callback runs later, or never, if another request for the same
     * URI replaces it before the task finishes.
     */
    public boolean load(Uri uri, LoadCallback callback, int index) {
        Bitmap bitmap;
        synchronized (ImageLoader.this) {
            bitmap = memoryCache.get(uri);
            if(bitmap == null) {
                // When a task for this URI is already running, only the callback is swapped and no
                // second task starts.
                boolean alreadyLoading = pendingRequests.containsKey(uri);
                pendingRequests.put(uri, new PendingRequest(callback, index));
                if (alreadyLoading)
                    return false;
                AsyncTask<Uri, Void, Bitmap> task;
                // A URI seen before reuses its local file. A new non-file URI needs a download,
                // and a new file URI maps to itself.
                if (!localFiles.containsKey(uri)) {
                    if (!uri.getScheme().equals("file")) {
                        task = createDownloadTask(uri);
                    }
                    else {
                        localFiles.put(uri, uri);
                        task = createFileTask(uri);
                    }
                } else {
                    task = createFileTask(uri);
                }
                task.execute(uri);
            }
        }
        // The callback runs after the lock is released.
        if(bitmap != null) {
            callback.onLoaded(uri, bitmap, index);
            return true;
        }
        return false;
    }
}
