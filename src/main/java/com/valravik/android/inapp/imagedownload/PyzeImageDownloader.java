/*
 * Downloads one image per call on its own thread and decodes it into a Bitmap, which can be kept
 * in a map shared by every downloader. The worker thread reads the HTTP body in chunks of up to 8
 * KB, posting a percentage after each chunk when the server gave a length, and then posts the
 * bitmap or an error. Every listener call goes through the main-thread handler, cache hits
 * included.
 */
package com.valravik.android.inapp.imagedownload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads an image off the main thread and answers on the main thread: progress in percent
 * while the size is known, then the bitmap or the error.
 */
public class PyzeImageDownloader {

    public interface ImageDownloadListener {
        void onProgress(int progress);

        void onImageReady(Bitmap bitmap, int requestId);

        void onError(ImageError imageError);
    }

    /**
     * Why an image could not be had.
     */
    public static class ImageError {
        private final String message;

        public ImageError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Static, so all downloaders share it; access is guarded by synchronizing on the map itself,
     * and nothing in this class removes entries.
     */
    private static final Map<String, Bitmap> cache = new HashMap<>();

    private final ImageDownloadListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PyzeImageDownloader(ImageDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * With useCache, an image downloaded before under the same url is answered from memory, and a
     * new one is kept there.
     */
    public void download(final String url, final boolean useCache, final int requestId) {
        final Bitmap cached;
        synchronized (cache) {
            // Looked up only when useCache is set; otherwise a fresh download always starts.
            cached = useCache ? cache.get(url) : null;
        }
        if (cached != null) {
            // Even a cached image is answered through a post, so the listener runs on the main
            // thread and only after download has returned.
            answer(cached, requestId, null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = fetch(url);
                    if (useCache) {
                        synchronized (cache) {
                            cache.put(url, bitmap);
                        }
                    }
                    answer(bitmap, requestId, null);
                } catch (IOException e) {
                    answer(null, requestId, new ImageError("Image " + url + " could not be downloaded: " + e.getMessage()));
                }
            }
        }, "pyze-image").start();
    }

    private Bitmap fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Ten seconds each to connect and between reads; a timeout surfaces as an IOException
            // and reaches onError.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status but 200 fails the download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            int length = connection.getContentLength();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    // getContentLength is -1 when the length is unknown, and then no progress is
                    // sent; with 16384 bytes expected, a first read of 8192 posts 50 and the
                    // second posts 100.
                    if (length > 0) {
                        progress(out.size() * 100 / length);
                    }
                }
            }
            // A body that does not decode gives null, which becomes an IOException so that it
            // reaches onError like a network failure.
            Bitmap bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
            if (bitmap == null) {
                throw new IOException("not an image");
            }
            return bitmap;
        } finally {
            // Runs on success and on failure, releasing the connection.
            connection.disconnect();
        }
    }

    private void progress(final int percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(percent);
            }
        });
    }

    /**
     * error picks the branch: null delivers the bitmap with its requestId, otherwise only the
     * error is passed on, without the requestId.
     */
    private void answer(final Bitmap bitmap, final int requestId, final ImageError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onImageReady(bitmap, requestId);
                } else {
                    listener.onError(error);
                }
            }
        });
    }
}
