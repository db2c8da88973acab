/*
 * Serializes the OS as the fixed name "Android" together with the version string and SDK level
 * from DeviceUtils, which are read on each call.
 */
package com.valravik.android.payload;

import com.valravik.android.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Android version.
 */
public class OsInfo {

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", "Android");
        json.put("version", DeviceUtils.getOsVersion());
        json.put("sdk", DeviceUtils.getSdkVersion());
        return json;
    }
}
