/*
 * Builds the traits body by loading the state stored under "traits" and adding the installationId
 * from the DeviceInfo it shares with PayloadBuilder. A lazily created singleton keeps that
 * DeviceInfo reference.
 */
package com.valravik.android.payload;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the traits body "t"; its installationId is set once DeviceIdFetcher has answered.
 */
public class TraitsBuilder {
    private static TraitsBuilder instance;

    public final DeviceInfo deviceInfo;

    private TraitsBuilder(Context context) {
        deviceInfo = PayloadBuilder.getInstance(context).deviceInfo;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized TraitsBuilder getInstance(Context context) {
        if (instance == null) {
            instance = new TraitsBuilder(context);
        }
        return instance;
    }

    public JSONObject build(Context context) throws JSONException {
        JSONObject traits = ActivityState.load(context, "traits").toJson(context);
        // Read at each build, so a body built before the id is set carries whatever the field
        // holds at that moment.
        traits.put("installationId", deviceInfo.identity.installationId);
        return traits;
    }
}
