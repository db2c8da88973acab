/*
 * Checks that a push registration token given to PyzeManager or to FCMMessagingService reaches
 * BackEndStub as a registrationToken in t posts, is sent again after a relaunch, is held until
 * setup when set early, and that an empty token posts nothing.
 */
package com.valravik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.branelor.analytics.pyze.PyzeManager;
import com.branelor.fcm.FCMMessagingService;
import com.valravik.android.storage.PrefsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTokenTest extends SdkTestSupport {

    /**
     * Joins every t post's registrationToken in arrival order with single spaces; posts lacking it
     * are skipped, so repeated sends show as repeated tokens.
     */
    private String registrationTokens() throws Exception {
        StringBuilder tokens = new StringBuilder();
        for (JSONObject traits : posts("t")) {
            JSONObject properties = traits.optJSONObject("properties");
            if (properties != null && properties.has("registrationToken")) {
                tokens.append(properties.getString("registrationToken")).append(' ');
            }
        }
        return tokens.toString().trim();
    }

    @Test
    public void tokenReachesTheBackEndAndLaterTraits() throws Exception {
        PyzeManager.initPyzeIfNeeded(app);
        drain();
        PyzeManager.setPushToken("tok-1");
        drain();
        assertEquals("tok-1", registrationTokens());

        Robolectric.setupService(FCMMessagingService.class).onNewToken("tok-2");
        drain();
        assertEquals("tok-1 tok-2", registrationTokens());

        // Preferences survive restartProcess; after the relaunch the string must end in tok-2
        // twice, so at least one more tok-2 post follows the one from onNewToken.
        PrefsStore.getInstance().put("t-msSince1970", 0L);
        restartProcess();
        PyzeManager.initPyzeIfNeeded(app);
        drain();
        assertTrue(registrationTokens(), registrationTokens().endsWith("tok-2 tok-2"));
    }

    @Test
    public void tokenBeforeStartWaitsForSetupAndEmptyTokenSendsNothing() throws Exception {
        PyzeManager.setPushToken("tok-0");
        drain();
        assertTrue(backEnd.posts().isEmpty());

        PyzeManager.initPyzeIfNeeded(app);
        drain();
        // Setup sends the early token in exactly two posts, as the whole joined string is
        // compared.
        assertEquals("tok-0 tok-0", registrationTokens());

        PyzeManager.setPushToken("");
        drain();
        assertEquals("tok-0 tok-0", registrationTokens());
    }
}
