package com.valravik.android.service.client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.valravik.android.log.PyzeLog;
import com.valravik.android.service.PyzeResponse;
import com.valravik.android.storage.PrefsStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Talks to the back end, whose address is the manifest meta-data "serverUrl". Requests run one at
 * a time, in the order they were made, off the main thread.
 */
public class PyzePost {

    public interface PyzePostCallback {
        void onResponse(PyzeResponse response);
    }

    /**
     * A single worker thread is what keeps queued requests in order and one at a time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * POSTs the body to the back end under the type ("i", "t", "s", "n", ...) and answers on the
     * main thread, or on the calling thread when synchronous. The callback may be null. Nothing is
     * sent while the user has opted out ("setUserOptOut" stored true).
     */
    public static void send(final Context context, final String type, final JSONObject body,
                            final PyzePostCallback callback, boolean synchronous) {
        // The flag is checked when a request is made, so one queued before the user opted out is
        // still sent.
        if (PrefsStore.getInstance().get("setUserOptOut", false)) {
            PyzeLog.debugMessage("User opted out, not sending " + type);
            return;
        }
        // A synchronous send blocks the caller for the whole request; on the main thread Android
        // refuses the network call, which surfaces here as status -1.
        if (synchronous) {
            // The path is "/" plus the type, e.g. type "t" goes to serverUrl + "/t".
            PyzeResponse response = request(context, "POST", "/" + type, body.toString());
            if (callback != null) {
                callback.onResponse(response);
            }
        } else {
            enqueue(context, "POST", "/" + type, body.toString(), callback);
        }
    }

    /**
     * GETs the path from the back end and answers on the main thread.
     */
    public static void get(Context context, String path, PyzePostCallback callback) {
        // Unlike send, this does not consult the opt-out flag; the path is appended as given, so
        // it must start with "/".
        enqueue(context, "GET", path, null, callback);
    }

    private static void enqueue(final Context context, final String method, final String path,
                                final String body, final PyzePostCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; the callback is posted to the main looper so it may
                // touch views.
                final PyzeResponse response = request(context, method, path, body);
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response);
                        }
                    });
                }
            }
        });
    }

    /**
     * One blocking request to the back end; status -1 when it could not be made.
     */
    private static PyzeResponse request(Context context, String method, String path, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getServerUrl(context) + path).openConnection();
            connection.setRequestMethod(method);
            // Connecting and reading are each capped at 10 000 ms.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            // For 4xx and 5xx the body comes from the error stream, which may be null;
            // getInputStream would throw for those statuses.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new PyzeResponse(status, in == null ? "" : readAll(in));
        } catch (IOException | RuntimeException e) {
            PyzeLog.logError("Request to " + path + " failed", e);
            return new PyzeResponse(-1, "");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The stream is closed even when reading fails. Bytes are decoded only after all are read, so
     * a multi-byte UTF-8 character split across reads stays intact.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The back end's address from the manifest meta-data "serverUrl", without a trailing "/".
     */
    private static String getServerUrl(Context context) throws IOException {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A missing meta-data bundle or key becomes an IOException, which request reports as
            // status -1.
            String url = ai.metaData == null ? null : ai.metaData.getString("serverUrl");
            if (url == null) {
                throw new IOException("No serverUrl meta-data in the manifest");
            }
            return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        } catch (PackageManager.NameNotFoundException e) {
            // Wrapped so request handles it with the other I/O failures.
            throw new IOException(e);
        }
    }
}
