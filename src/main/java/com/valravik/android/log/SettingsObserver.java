/*
 * Registers one receiver on the application for locale and time zone change broadcasts, and turns
 * each broadcast into a listener call with forceReload set.
 */
package com.valravik.android.log;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells the listener when the device's locale or time zone changes.
 */
public class SettingsObserver extends BroadcastReceiver {

    public interface Listener {
        void onSettingsChanged(boolean forceReload);
    }

    private final Listener listener;

    /**
     * Private, so register is the only way to create and attach an observer.
     */
    private SettingsObserver(Listener listener) {
        this.listener = listener;
    }

    public static void register(Application application, Listener listener) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        application.registerReceiver(new SettingsObserver(listener), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both broadcasts are handled the same way; the intent's action is not checked.
        listener.onSettingsChanged(true);
    }
}
