package com.valravik.android.payload;

import android.content.Context;

import com.valravik.android.DeviceUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One body for the back end: a state, an event or traits, with the fields the caller puts in.
 */
public class ActivityState {
    private final String type;
    private final JSONObject json = new JSONObject();

    private ActivityState(String type) {
        this.type = type;
    }

    /**
     * Builds a new empty state on every call; the context is not used.
     */
    public static ActivityState load(Context context, String type) {
        return new ActivityState(type);
    }

    /**
     * The state's own fields.
     */
    public JSONObject getJson() {
        return json;
    }

    /**
     * The body sent: the app key and device ids, the time, the context that PayloadBuilder builds
     * and the state's own fields.
     */
    public JSONObject toJson(Context context) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("type", type);
        body.put("appKey", DeviceUtils.getAppKey(context));
        body.put("uuid", DeviceUtils.getUuid64(context));
        body.put("uuid2", DeviceUtils.getUuid2_64(context));
        body.put("time", DeviceUtils.getTimestamp());
        body.put("relativeTime", DeviceUtils.getRelativeTime());
        body.put("context", PayloadBuilder.getInstance(context).toJson(context));
        // The state's own fields are copied last, so one with the same name, such as "type" or
        // "time", overwrites the common field.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            body.put(key, json.get(key));
        }
        return body;
    }
}
