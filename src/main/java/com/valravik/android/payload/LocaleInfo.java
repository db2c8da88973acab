/*
 * Serializes the default locale's language and country codes to JSON. Locale.getDefault() is read
 * on every call, so a locale change is picked up by the next body.
 */
package com.valravik.android.payload;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's current locale.
 */
public class LocaleInfo {

    public JSONObject toJson() throws JSONException {
        Locale locale = Locale.getDefault();
        JSONObject json = new JSONObject();
        json.put("language", locale.getLanguage());
        json.put("country", locale.getCountry());
        return json;
    }
}
