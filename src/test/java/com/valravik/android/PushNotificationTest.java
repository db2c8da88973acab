/*
 * Robolectric tests of incoming pushes delivered through FCMMessagingService. They check the
 * posted notification's channel, texts, icon and tap target, and the delivered acknowledgement.
 * They also check hand-off to a registered listener, buttons on a push without ids, and
 * big-picture versus big-text style depending on whether the image downloads. push and
 * notifications are static so NotificationTapTest can reuse them.
 */
package com.valravik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Bundle;

import com.branelor.analytics.pyze.PyzeManager;
import com.branelor.fcm.FCMMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valravik.android.push.PushNotifier;
import com.valravik.android.push.PyzePushTrackingReceiver;
import com.valravik.android.push.model.PushMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushNotificationTest extends SdkTestSupport {

    /**
     * Builds a RemoteMessage from alternating keys and values. An odd count throws
     * ArrayIndexOutOfBoundsException when the last key has no value.
     */
    static RemoteMessage push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    /**
     * Every notification currently posted, read through the shadow NotificationManager.
     */
    static List<Notification> notifications(android.content.Context context) {
        return shadowOf((NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /**
     * Polls every 10 ms for up to 10 s, since a push with an image is posted only after the
     * download. It then requires exactly one notification.
     */
    private Notification awaitNotification() throws Exception {
        for (long end = System.currentTimeMillis() + 10000; notifications(app).isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
        }
        assertEquals(1, notifications(app).size());
        return notifications(app).get(0);
    }

    @Test
    public void pushShowsNotificationAndIsAcknowledgedAsDelivered() throws Exception {
        PyzeManager.initPyzeIfNeeded(app);
        drain();
        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        service.onMessageReceived(push("messageId", "m-1", "campaignId", "c-1", "title", "Sale", "text", "Half price"));

        // Read without waiting, so a push without an image is expected to be posted within
        // onMessageReceived.
        Notification notification = notifications(app).get(0);
        // The channel id is the app's package name followed by ".pyze".
        assertEquals(app.getPackageName() + ".pyze", notification.getChannelId());
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(notification.getSmallIcon().getResId(), DeviceUtils.getNotificationIcon(null));
        // A tap goes to PyzePushTrackingReceiver, which acknowledges and cancels as
        // NotificationTapTest checks.
        assertEquals(PyzePushTrackingReceiver.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The delivered acknowledgement is sent asynchronously, so it is awaited instead of read
        // at once.
        JSONObject ack = awaitPost("n", "attributes").getJSONObject("attributes");
        assertEquals("delivered", ack.getString("action"));
        assertEquals("m-1", ack.getJSONObject("campaign").getString("messageId"));
        assertEquals("c-1", ack.getJSONObject("campaign").getString("campaignId"));
        // showPyzePushNotification reports true for a push that has a messageId but no campaignId.
        assertTrue(PyzeManager.showPyzePushNotification(service, push("messageId", "m-2", "title", "t", "text", "x")));
    }

    @Test
    public void registeredListenerTakesTheMessageInsteadOfTheNotification() throws Exception {
        PyzeManager.initPyzeIfNeeded(app);
        final List<PushMessage> received = new ArrayList<>();
        // With a listener set, the message is passed to it as a PushMessage.
        PushNotifier.setPushListener(received::add);
        Robolectric.setupService(FCMMessagingService.class)
                .onMessageReceived(push("messageId", "m-1", "campaignId", "c-1", "title", "Sale", "text", "x"));

        // The listener is expected to run within onMessageReceived, and no notification may be
        // posted.
        assertEquals(1, received.size());
        assertEquals("Sale", received.get(0).title);
        assertTrue(notifications(app).isEmpty());
    }

    @Test
    public void pushWithoutIdShowsItsButtonsAndSendsNoAcknowledgement() throws Exception {
        PyzeManager.initPyzeIfNeeded(app);
        drain();
        int before = backEnd.posts().size();
        // The actions JSON has two buttons. The close button has no info, and PushMessage gives it
        // "".
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(push("title", "No id", "text", "x",
                "actions", "[{\"type\":\"w\",\"info\":\"example.org\",\"title\":\"Open\"},"
                        + "{\"type\":\"c\",\"title\":\"Dismiss\"}]"));
        drain();

        Notification notification = notifications(app).get(0);
        assertEquals("No id", notification.extras.getString(Notification.EXTRA_TITLE));
        // Each parsed button becomes one notification action, in array order.
        assertEquals(2, notification.actions.length);
        assertEquals("Open", notification.actions[0].title.toString());
        PendingIntent open = notification.actions[0].actionIntent;
        // Button intents carry the action's info under "a_info", which the tracking receiver
        // reads.
        assertEquals("example.org", shadowOf(open).getSavedIntent().getStringExtra("a_info"));
        // Without messageId and campaignId no acknowledgement is posted.
        assertEquals(before, backEnd.posts().size());
    }

    @Test
    public void imageIsShownAsBigPictureAndAFailedOneLeavesText() throws Exception {
        Files.copy(Paths.get("src/main/res/drawable/pyze_notification_icon_transperent.png"),
                new File(folder.getRoot(), "pic.png").toPath());
        String files = "http://127.0.0.1:" + backEnd.port() + "/files/";
        PyzeManager.initPyzeIfNeeded(app);

        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(push("messageId", "m-1",
                "title", "Pic", "text", "x", "imageUrl", files + "pic.png"));
        Notification notification = awaitNotification();
        // A downloaded image gives BigPictureStyle. All notifications are cancelled next so
        // awaitNotification sees only the second one.
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        ((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();

        // missing.png does not exist in the folder, so this download fails.
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(push("messageId", "m-2",
                "title", "Missing", "text", "x", "imageUrl", files + "missing.png"));
        notification = awaitNotification();
        assertEquals("Missing", notification.extras.getString(Notification.EXTRA_TITLE));
        // A failed download still posts the notification, with BigTextStyle and its title intact.
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
    }
}
