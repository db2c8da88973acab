/*
 * Gets in-app messages from the back end and keeps the ones already shown in a JSON file on the
 * device, shaped {"read": [...]}. fetchAll asks the back end and always answers, with an empty
 * list on failure. fetchUnread builds on it and drops each message whose id is in the read file,
 * while fetchRead answers from the file alone. markRead appends to that file as the dialog shows
 * each message, so later fetchUnread calls leave that message out.
 */
package com.valravik.android.inapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valravik.android.DeviceUtils;
import com.valravik.android.inapp.dto.Metadata;
import com.valravik.android.inapp.dto.MetadataList;
import com.valravik.android.log.PyzeLog;
import com.valravik.android.service.PyzeResponse;
import com.valravik.android.service.client.PyzePost;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app messages: fetched from the back end, and the ones already shown kept on the device.
 * Callbacks come on the main thread.
 */
public class InAppManager {

    /**
     * Answered once per fetch, with a list that may be empty but is never null.
     */
    public interface ListCallback {
        void onMetadataList(MetadataList result);
    }

    public interface MessageCallback {
        /**
         * The message, or null when the back end has none with that id.
         */
        void onMessage(Metadata message);
    }

    /**
     * The single shared instance; markRead's lock is taken on it, so all callers that go through
     * getInstance are serialized there.
     */
    private static final InAppManager instance = new InAppManager();

    public static InAppManager getInstance() {
        return instance;
    }

    /**
     * The messages already shown on this device.
     */
    public void fetchRead(Context context, final ListCallback callback) {
        // The file is read on the caller's thread; only the answer is posted to the main looper.
        final MetadataList read = toList(loadRead(context));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMetadataList(read);
            }
        });
    }

    /**
     * The app's messages from the back end, less those already shown.
     */
    public void fetchUnread(final Context context, String appKey, String uuid, String uuid2,
                            final ListCallback callback) {
        fetchAll(context, appKey, uuid, uuid2, new ListCallback() {
            @Override
            public void onMetadataList(MetadataList result) {
                // Ids are compared as strings, and a message with no messageId has "" as its id,
                // so one read message without an id hides every fetched message without an id.
                Set<String> readIds = new HashSet<>();
                for (Metadata message : toList(loadRead(context))) {
                    readIds.add(message.getMessageId());
                }
                MetadataList unread = new MetadataList();
                for (Metadata message : result) {
                    if (!readIds.contains(message.getMessageId())) {
                        unread.add(message);
                    }
                }
                callback.onMetadataList(unread);
            }
        });
    }

    /**
     * All the app's messages from the back end; an empty list when they could not be fetched.
     */
    public void fetchAll(Context context, String appKey, String uuid, String uuid2, final ListCallback callback) {
        // Each parameter is URL-encoded, so an appKey of "a b&c" goes out as "a+b%26c".
        String path = "/inapp?appKey=" + encode(appKey) + "&uuid=" + encode(uuid) + "&uuid2=" + encode(uuid2);
        PyzePost.get(context, path, new PyzePost.PyzePostCallback() {
            @Override
            public void onResponse(PyzeResponse response) {
                MetadataList messages = new MetadataList();
                if (!response.isError()) {
                    try {
                        // A body that is not a JSON array logs and leaves the list empty; entries
                        // that are not objects are skipped by toList.
                        messages = toList(new JSONArray(response.getBody()));
                    } catch (JSONException e) {
                        PyzeLog.logError("In-app messages are not a JSON array", e);
                    }
                } else {
                    PyzeLog.errorMessage("In-app messages could not be fetched: " + response.getStatusCode());
                }
                // Called on every response, error or not, so the caller always hears back.
                callback.onMetadataList(messages);
            }
        });
    }

    /**
     * Answers null when the response is an error or its body is not a JSON object.
     */
    public void fetchMessage(Context context, String messageId, final MessageCallback callback) {
        PyzePost.get(context, "/inapp/message?messageId=" + encode(messageId), new PyzePost.PyzePostCallback() {
            @Override
            public void onResponse(PyzeResponse response) {
                Metadata message = null;
                if (!response.isError()) {
                    try {
                        message = new Metadata(new JSONObject(response.getBody()));
                    } catch (JSONException e) {
                        PyzeLog.logError("In-app message is not a JSON object", e);
                    }
                }
                callback.onMessage(message);
            }
        });
    }

    /**
     * Keeps the shown message on the device, once.
     */
    public synchronized void markRead(Context context, Metadata message) {
        // Synchronized so that two messages marked at once cannot both load the old file, with the
        // second write then dropping the first.
        JSONArray read = loadRead(context);
        for (Metadata shown : toList(read)) {
            // A known id returns early, so the file holds each message once.
            if (shown.getMessageId().equals(message.getMessageId())) {
                return;
            }
        }
        // The whole array is written back each time, replacing the file's contents.
        read.put(message.toJson());
        try (OutputStream out = new FileOutputStream(readFile(context))) {
            out.write(new JSONObject().put("read", read).toString().getBytes("UTF-8"));
        } catch (IOException | JSONException e) {
            // A failed write only logs; the message is not stored as read, so fetchUnread will
            // return it again.
            PyzeLog.logError("Error while saving read in-app messages", e);
        }
    }

    private static File readFile(Context context) {
        return new File(DeviceUtils.getInAppDir(context, "read"));
    }

    /**
     * A missing file, a file that cannot be read, or one with no "read" array all give an empty
     * array, so callers never handle null.
     */
    private static JSONArray loadRead(Context context) {
        File file = readFile(context);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                JSONObject stored = DeviceUtils.readJson(in);
                if (stored != null && stored.optJSONArray("read") != null) {
                    return stored.optJSONArray("read");
                }
            } catch (IOException e) {
                PyzeLog.logError("Error while reading read in-app messages", e);
            }
        }
        return new JSONArray();
    }

    /**
     * Entries that are not JSON objects are skipped, so the list may be shorter than the array.
     */
    private static MetadataList toList(JSONArray array) {
        MetadataList list = new MetadataList();
        for (int i = 0; i < array.length(); i++) {
            JSONObject message = array.optJSONObject(i);
            if (message != null) {
                list.add(new Metadata(message));
            }
        }
        return list;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(DeviceUtils.nullToEmpty(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached.
            throw new IllegalStateException(e);
        }
    }
}
