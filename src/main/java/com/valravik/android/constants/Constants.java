package com.valravik.android.constants;

/**
 * Holds only static constants and the in-app type enum.
 */
public final class Constants {

    /**
     * Which in-app messages to fetch.
     */
    public enum PyzeInAppMessageType {
        PyzeInAppTypeUnread,
        PyzeInAppTypeRead,
        PyzeInAppTypeAll
    }

    /**
     * The type of the app state body ("s").
     */
    public static final String ACTIVITY_STATE_TYPE = "state";
}
