/*
 * Builds the install body by loading the state stored under "install" and serializing it.
 * getInstance returns one shared instance and does not use its context.
 */
package com.valravik.android.payload;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the install body "i".
 */
public class InstallTraitsBuilder {
    private static final InstallTraitsBuilder instance = new InstallTraitsBuilder();

    public static InstallTraitsBuilder getInstance(Context context) {
        return instance;
    }

    public JSONObject build(Context context) throws JSONException {
        return ActivityState.load(context, "install").toJson(context);
    }
}
