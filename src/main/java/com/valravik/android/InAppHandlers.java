package com.valravik.android;

/**
 * Handlers of the in-app message dialog.
 */
public class InAppHandlers {

    /**
     * The click handler that PyzeCore.setInAppListener hands to the in-app listener.
     */
    public interface ClickListener {
    }
}
