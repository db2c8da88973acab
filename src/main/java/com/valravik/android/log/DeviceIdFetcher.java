package com.valravik.android.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.valravik.android.DeviceUtils;

/**
 * Finds the device's id off the main thread: the platform's ANDROID_ID, else the SDK's own stored
 * device id. The answer comes on the main thread.
 */
public class DeviceIdFetcher {

    public interface Callback {
        void onDeviceId(String id);
    }

    public static void fetch(final Context context, final Callback callback) {
        // Each call starts a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // An empty or missing ANDROID_ID falls back to the SDK's own device id.
                final String deviceId = TextUtils.isEmpty(id) ? DeviceUtils.getDeviceId(context).toString() : id;
                // The callback runs on the main thread, whichever thread called fetch.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeviceId(deviceId);
                    }
                });
            }
        }, "pyze-device-id").start();
    }
}
