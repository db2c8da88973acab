package com.valravik.android.push.model;

/**
 * A notification button: its action type ("w" web page, "s" share, "d" deep link, "c" close), the
 * action's address or text, and its title.
 */
public class PushAction {
    public final String type;
    public final String info;
    public final String title;

    /**
     * Fields come from optString in PushMessage, so a key missing from the JSON gives an empty
     * string, not null.
     */
    public PushAction(String type, String info, String title) {
        this.type = type;
        this.info = info;
        this.title = title;
    }
}
