/*
 * Robolectric tests of taps on push notifications and their buttons. A content tap must post a
 * clicked acknowledgement, cancel the notification and launch the app. Each button type must start
 * the matching intent, and an intent without campaignId must cancel without posting. push and
 * notifications are shared with PushNotificationTest, and PyzePushTrackingReceiver is driven
 * directly.
 */
package com.valravik.android;

import static com.valravik.android.PushNotificationTest.notifications;
import static com.valravik.android.PushNotificationTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.branelor.analytics.pyze.PyzeManager;
import com.branelor.fcm.FCMMessagingService;
import com.valravik.android.push.PyzePushTrackingReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationTapTest extends SdkTestSupport {

    /**
     * Initialises and drains before delivering, so the push reaches an initialised SDK. Arguments
     * alternate key and value, as in push.
     */
    private void showPush(String... keysAndValues) throws Exception {
        PyzeManager.initPyzeIfNeeded(app);
        drain();
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(push(keysAndValues));
    }

    private Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tapAcknowledgesCancelsAndOpensTheApp() throws Exception {
        // Registers a launcher activity with the shadow package manager so that opening the app
        // has a resolvable target.
        ComponentName launcher = new ComponentName(app, Activity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        showPush("messageId", "m-1", "campaignId", "c-1", "title", "Sale", "text", "x");

        // Sending the content intent stands in for a tap. drain lets the receiver's
        // acknowledgement post complete.
        notifications(app).get(0).contentIntent.send();
        drain();

        // Index 1, because the delivered acknowledgement is the first "n" post and the click is
        // the second.
        JSONObject clicked = posts("n").get(1).getJSONObject("attributes");
        assertEquals("clicked", clicked.getString("action"));
        assertEquals("c-1", clicked.getJSONObject("campaign").getString("campaignId"));
        assertTrue(notifications(app).isEmpty());
        assertEquals(launcher, nextStartedActivity().getComponent());
    }

    /**
     * Calls the receiver with only the button extras and returns the activity it started, or null
     * when it started none.
     */
    private Intent act(String type, String info) {
        new PyzePushTrackingReceiver().onReceive(app, new Intent().putExtra("a_type", type).putExtra("a_info", info));
        return nextStartedActivity();
    }

    @Test
    public void buttonTypesOpenPagesShareDeepLinksOrOnlyDismiss() {
        assertEquals("http://example.org", act("w", "example.org").getDataString());
        assertEquals("https://example.org/a", act("w", "https://example.org/a").getDataString());
        Intent share = act("s", "Look at this");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Look at this", share.getStringExtra(Intent.EXTRA_TEXT));
        Intent deepLink = act("d", "shop://offers/7");
        assertEquals(Intent.ACTION_VIEW, deepLink.getAction());
        assertEquals("shop://offers/7", deepLink.getDataString());
        // A close button starts no activity.
        assertNull(act("c", null));
    }

    @Test
    public void intentWithoutCampaignIdSendsNoAcknowledgementButCancels() throws Exception {
        showPush("messageId", "m-1", "campaignId", "c-1", "title", "Sale", "text", "x");
        drain();
        int before = backEnd.posts().size();
        // Reads the notification id that the SDK stored in the content intent, so the hand-built
        // intent below targets that notification.
        int nid = shadowOf(notifications(app).get(0).contentIntent).getSavedIntent().getIntExtra("pnid", 0);

        // The intent has messageId and pnid but no campaignId, so the post count must not change
        // while the notification is still cancelled.
        new PyzePushTrackingReceiver().onReceive(app, new Intent().putExtra("messageId", "m-1").putExtra("pnid", nid));
        drain();
        assertEquals(before, backEnd.posts().size());
        assertTrue(notifications(app).isEmpty());
    }
}
