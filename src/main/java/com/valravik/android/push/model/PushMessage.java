/*
 * Copies each plain field straight from the push's string map, so an absent key leaves that field
 * null. The "actions" string is parsed into PushAction buttons in array order.
 */
package com.valravik.android.push.model;

import com.valravik.android.log.PyzeLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message read from the push's data map. "actions" holds a JSON array of
 * {"type", "info", "title"} objects, one per button.
 */
public class PushMessage {
    public final String messageId;
    public final String campaignId;
    public final String title;
    public final String text;
    public final String imageUrl;
    public final String actionType;
    public final String actionInfo;
    public final List<PushAction> actions = new ArrayList<>();

    public PushMessage(Map<String, String> data) {
        messageId = data.get("messageId");
        campaignId = data.get("campaignId");
        title = data.get("title");
        text = data.get("text");
        imageUrl = data.get("imageUrl");
        actionType = data.get("actionType");
        actionInfo = data.get("actionInfo");
        String actionsJson = data.get("actions");
        // Without an actions key the list stays empty.
        if (actionsJson != null) {
            try {
                JSONArray array = new JSONArray(actionsJson);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject action = array.getJSONObject(i);
                    // optString gives an empty string for a missing key, so the close button in
                    // {"type":"c","title":"Dismiss"} gets info "" rather than null.
                    actions.add(new PushAction(action.optString("type"), action.optString("info"),
                            action.optString("title")));
                }
            } catch (JSONException e) {
                // Malformed JSON, or an element that is not an object, ends parsing here. Any
                // buttons added before the failing element stay in the list.
                PyzeLog.logError("Push actions are not a JSON array", e);
            }
        }
    }
}
