/*
 * Wraps the Pyze analytics SDK in static helpers for initialisation, in-app messages, push token
 * registration, incoming push messages and user opt-out. Every helper except the opt-out catches
 * any exception and logs it, so SDK failures do not reach callers. The only shared state is the
 * log tag and a verbose switch that gates the success logs.
 */
package com.branelor.analytics.pyze;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.valravik.android.InAppHandlers;
import com.valravik.android.Pyze;
import com.valravik.android.inapp.templates.ui.InAppDialogFragment;
import com.valravik.android.push.model.PushMessage;
import com.branelor.fcm.FCMMessagingService;

import java.util.Map;

import org.json.JSONObject;

public class PyzeManager {
    /**
     * Uses the class's toString, so the tag reads "class " followed by the fully qualified class
     * name.
     */
    private static String logTag = PyzeManager.class.toString();
    // Verbose logging switch; never set, so it stays off.
    private static boolean loggingEnabled;

    public static void initPyzeIfNeeded(Application application) {
        try {
            Pyze.initialize(application);
            if (loggingEnabled)
                Log.v(logTag, "Pyze was init");
        } catch (Exception e) {
            Log.e(logTag, "init Pyze throw exception:", e);
        }
    }

    public static void initPyzeInAppNotificationIfNeeded(Activity activity) {
        try {
            // The in-app template callback re-registers the same activity with Pyze.
            Pyze.showUnreadInAppMessages(activity, new InAppDialogFragment.Listener() {
                @Override
                public void setListener(InAppHandlers.ClickListener listener) {
                    // Each time the template supplies a click listener, the in-app dialog on this
                    // activity is dismissed; the supplied listener is not used.
                    Pyze.dismissInAppDialog(activity);
                }
            });
            if (loggingEnabled)
                Log.v(logTag, "Pyze in app notifications was initialized");
        } catch (Exception e) {
            Log.e(logTag, "init Pyze in app notifications throw exception:", e);
        }
    }

    public static void setPushToken(String registrationId) {
        try {
            Pyze.setRegistrationToken(registrationId);
            if (loggingEnabled)
                Log.v(logTag, "success setPushToken=>" + registrationId);
        } catch (Exception e) {
            Log.e(logTag, "setPushToken throw exception:", e);
        }
    }

    /**
     * Returns true only when handlePushMessage finishes without throwing; success is set before
     * the debug logging, so a failure there cannot change the result.
     */
    public static boolean showPyzePushNotification(FCMMessagingService fcmMessagingService, RemoteMessage remoteMessage) {
        boolean success = false;
        try {
            Pyze.handlePushMessage(fcmMessagingService, new PushMessage(remoteMessage.getData()));
            success = true;
            if (loggingEnabled) {
                // Placeholder that stays in the log if converting the data map to JSON throws.
                String pyzeMessageContent = "Can't be parsed";
                try {
                    Map<String, String> mp = remoteMessage.getData();
                    JSONObject jsonObject = new JSONObject(mp);
                    pyzeMessageContent = jsonObject.toString();
                } catch (Exception e) {
                    Log.e(logTag, "showPyzePushNotification parsing RemoteMessage throw new error:\r\n", e);
                }
                Log.v(logTag, "Pyze Push notifications shown message " + pyzeMessageContent);
            }
        } catch (Exception e) {
            Log.e(logTag, "showPyzePushNotification throw exception:", e);
        }
        return success;
    }

    public static void stopPyze() {
        // Has no try/catch, so unlike the other helpers, any exception from the SDK reaches the
        // caller.
        Pyze.setUserOptOut(true);
    }
}
