/*
 * Serializes latitude, longitude and altitude from the LocationStore that DeviceUtils returns into
 * a JSON object.
 */
package com.valravik.android.payload;

import android.content.Context;

import com.valravik.android.DeviceUtils;
import com.valravik.android.model.LocationStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last known location; latitude -1 when none is known.
 */
public class LocationInfo {

    public LocationInfo(Context context) {
    }

    public JSONObject toJson(Context context) throws JSONException {
        // Read on every call rather than at construction, unlike ApplicationInfo2 and ScreenInfo,
        // so each body carries the values the store holds at that moment.
        LocationStore location = DeviceUtils.getLocation(context);
        JSONObject json = new JSONObject();
        json.put("latitude", location.getLatitude());
        json.put("longitude", location.getLongitude());
        json.put("altitude", location.getAltitude());
        return json;
    }
}
