package com.branelor.fcm;

import com.branelor.analytics.pyze.PyzeManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The app's Firebase service: hands incoming pushes and new tokens to the SDK.
 */
public class FCMMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Every incoming push goes to the SDK, whatever sent it.
        PyzeManager.showPyzePushNotification(this, remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        // Called on each token change, so the SDK always has the current token.
        PyzeManager.setPushToken(token);
    }
}
