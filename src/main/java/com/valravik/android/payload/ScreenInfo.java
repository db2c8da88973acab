/*
 * Captures the display's width and height in pixels, its density and a size value from DeviceUtils
 * once at construction, and writes those four fields to JSON on request.
 */
package com.valravik.android.payload;

import android.content.Context;
import android.util.DisplayMetrics;

import com.valravik.android.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen's size in pixels, density and size class, read at construction.
 */
public class ScreenInfo {
    private final int width;
    private final int height;
    private final float density;
    private final int size;

    public ScreenInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        // The logical density factor relative to 160 dpi, e.g. 2.0 on a 320 dpi screen, so width
        // divided by density gives the width in dp.
        density = metrics.density;
        size = DeviceUtils.getScreenSize(context);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("width", width);
        json.put("height", height);
        json.put("density", density);
        json.put("size", size);
        return json;
    }
}
