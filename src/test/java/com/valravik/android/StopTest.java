/*
 * Checks that stopPyze posts a setUserOptOut event with the attribute true, and that nothing more
 * is sent through a background transition, a push message, a new token and a relaunch under a new
 * app key, until Pyze.setUserOptOut(false) posts an event whose attribute is false and a new token
 * reaches the server again.
 */
package com.valravik.android;

import static com.valravik.android.PushNotificationTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.branelor.analytics.pyze.PyzeManager;
import com.branelor.fcm.FCMMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StopTest extends SdkTestSupport {

    @Test
    public void stopSendsOptOutThenNothingUntilOptIn() throws Exception {
        PyzeManager.initPyzeIfNeeded(app);
        drain();
        PyzeManager.stopPyze();
        drain();
        // The opt-out must be the first e post, so init sent no event.
        JSONObject optOut = posts("e").get(0);
        assertEquals("setUserOptOut", optOut.getString("event"));
        assertTrue(optOut.getJSONObject("attributes").getBoolean("setUserOptOut"));
        // The post count after the opt-out, which the steps below must leave unchanged.
        int sent = backEnd.posts().size();

        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(push("messageId", "m-1", "campaignId",
                "c-1", "title", "Sale", "text", "x"));
        PyzeManager.setPushToken("tok-1");
        metaData().putString("PyzeAppKey", "new-key");
        restartProcess();
        PyzeManager.initPyzeIfNeeded(app);
        drain();
        assertEquals(sent, backEnd.posts().size());

        Pyze.setUserOptOut(false);
        drain();
        assertFalse(posts("e").get(1).getJSONObject("attributes").getBoolean("setUserOptOut"));
        PyzeManager.setPushToken("tok-2");
        awaitPost("t", "registrationToken");
    }
}
