package com.valravik.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.valravik.android.constants.Constants;
import com.valravik.android.inapp.templates.ui.InAppDialogFragment;
import com.valravik.android.push.PushNotifier;
import com.valravik.android.push.model.PushMessage;
import com.valravik.android.service.PyzeException;

/**
 * The SDK's public entry for the app.
 */
public class Pyze {

    /**
     * Starts the SDK.
     */
    public static void initialize(Application application) {
        PyzeCore.initialize(application);
    }

    /**
     * Shows the unread in-app messages.
     */
    public static void showUnreadInAppMessages(Activity activity, InAppDialogFragment.Listener listener) throws PyzeException {
        // Unread means the back end's messages, less those already shown on this device.
        PyzeCore.showInAppMessage(Constants.PyzeInAppMessageType.PyzeInAppTypeUnread, null, activity, listener);
    }

    /**
     * Dismisses the in-app message dialog.
     */
    public static void dismissInAppDialog(Activity activity) {
        PyzeCore.dismissInAppDialog(activity);
    }

    /**
     * Stores and sends the push registration token, or keeps it until the SDK is set up.
     */
    public static void setRegistrationToken(String registrationToken) {
        // Before initialize there is no context, so the token is kept in PyzeCore; a later call
        // overwrites an earlier one.
        if (PyzeCore.getContext() == null) {
            PyzeCore.pendingRegistrationToken = registrationToken;
            return;
        }
        PyzeCore.sendRegistrationToken(registrationToken);
    }

    /**
     * Acknowledges the push as delivered and shows it.
     */
    public static void handlePushMessage(Context context, PushMessage message) {
        // The delivery acknowledgement is issued before the notification is shown.
        PushNotifier.sendAcknowledgement(message.messageId, message.campaignId, "delivered");
        PushNotifier.deliver(context, message);
    }

    /**
     * Opts the user out of (true) or back into (false) tracking.
     */
    public static void setUserOptOut(boolean userOptOut) {
        PyzeCore.updateOptOut(userOptOut);
    }
}
