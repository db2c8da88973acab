/*
 * Reads the app's label, package name, version code and version name once, through DeviceUtils,
 * when an instance is built. toJson turns those four values into a JSON object with the keys name,
 * package, versionCode and versionName.
 */
package com.valravik.android.payload;

import android.content.Context;

import com.valravik.android.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's name, package and version, read at construction.
 */
public class ApplicationInfo2 {
    private final String name;
    private final String packageName;
    private final int versionCode;
    private final String versionName;

    public ApplicationInfo2(Context context) {
        name = DeviceUtils.getAppLabel(context);
        packageName = DeviceUtils.getPackageName(context);
        versionCode = DeviceUtils.getVersionCode(context);
        versionName = DeviceUtils.getVersionName(context);
    }

    /**
     * Builds a new object on each call from the values fixed at construction, so a later version
     * change is not seen by an existing instance.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("package", packageName);
        json.put("versionCode", versionCode);
        json.put("versionName", versionName);
        return json;
    }
}
