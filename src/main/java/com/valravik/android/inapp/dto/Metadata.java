/*
 * Wraps one message's JSON object and reads its fields on demand; it travels between components as
 * a Parcel holding the JSON text.
 */
package com.valravik.android.inapp.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app message as the back end serves it: messageId, title, text, imageUrl and up to three
 * buttons, each {"title", "type", "info"}.
 */
public class Metadata implements Parcelable {
    private final JSONObject json;

    public Metadata(JSONObject json) {
        this.json = json;
    }

    /**
     * optString gives "" for a missing field, so these getters never return null.
     */
    public String getMessageId() {
        return json.optString("messageId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getText() {
        return json.optString("text");
    }

    public String getImageUrl() {
        return json.optString("imageUrl");
    }

    public JSONArray getButtons() {
        JSONArray buttons = json.optJSONArray("buttons");
        return buttons == null ? new JSONArray() : buttons;
    }

    /**
     * The wrapped object itself, not a copy: markRead stores it in the read array as it is.
     */
    public JSONObject toJson() {
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written; createFromParcel parses it back, and text that fails to
        // parse throws IllegalStateException.
        dest.writeString(json.toString());
    }

    public static final Creator<Metadata> CREATOR = new Creator<Metadata>() {
        @Override
        public Metadata createFromParcel(Parcel source) {
            try {
                return new Metadata(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Metadata[] newArray(int size) {
            return new Metadata[size];
        }
    };
}
