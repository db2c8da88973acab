package com.valravik.android.payload;

import android.content.Context;

import com.valravik.android.DeviceUtils;
import com.valravik.android.NetworkType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network the device is on, read each time it is serialized.
 */
public class NetworkInfo2 {

    /**
     * Type and connectivity are both asked again on each call, so each body reflects the network
     * at that moment.
     */
    public JSONObject toJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", NetworkType.getNetworkType(context));
        json.put("connected", DeviceUtils.isNetworkConnected(context));
        return json;
    }
}
