/*
 * Sends one named event with its attributes to the back end: an "event" body from ActivityState
 * gets the name and the attributes as a JSON object, then goes to the "e" endpoint.
 */
package com.valravik.android;

import android.content.Context;

import com.valravik.android.log.PyzeLog;
import com.valravik.android.payload.ActivityState;
import com.valravik.android.service.client.PyzePost;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts named events ("e") with their attributes.
 */
public class EventTracker {

    public static void track(String eventName, HashMap<String, Object> attributes) {
        Context context = PyzeCore.getContext();
        // With no context from PyzeCore the event is dropped silently, not queued for later.
        if (context == null) {
            return;
        }
        try {
            JSONObject body = ActivityState.load(context, "event").toJson(context);
            body.put("event", eventName);
            body.put("attributes", new JSONObject(attributes));
            PyzePost.send(context, "e", body, null, false);
        } catch (JSONException e) {
            // A JSON failure only logs; the event is lost.
            PyzeLog.logError("Error while sending event " + eventName, e);
        }
    }
}
