/*
 * Base for the SDK tests under Robolectric: before each test it starts a BackEndStub on a port the
 * system picks, names its URL in the serverUrl meta-data and resets the SDK's static fields; after
 * each test it drains and stops the server. Tests drive the SDK, then call drain or awaitPost
 * before reading posts, which gives the recorded bodies by type. restartProcess simulates a
 * relaunch in which stored preferences and files persist.
 */
package com.valravik.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import com.valravik.android.lifecycle.AppStateTracker;
import com.valravik.android.payload.PayloadBuilder;
import com.valravik.android.payload.TraitsBuilder;
import com.valravik.android.push.PushNotifier;
import com.valravik.android.service.PyzeResponse;
import com.valravik.android.service.client.PyzePost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.BackEndStub;

/**
 * Each test gets the back-end stand-in on a free port, named in the app's meta-data, two in-app
 * messages for the app key and a new process's SDK state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
    protected static final String APP_KEY = "demo-app-key";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected BackEndStub backEnd;

    @Before
    public void startBackEnd() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File messages = folder.newFile("messages.json");
        // Of three messages, m1 (with two buttons) and m2 use APP_KEY and m3 another key, so the
        // stub's appKey lookup gives m1 and m2.
        Files.write(messages.toPath(), ("[{\"appKey\":\"" + APP_KEY + "\",\"messageId\":\"m1\",\"title\":\"Welcome\","
                + "\"text\":\"Hello there\",\"buttons\":[{\"title\":\"Visit\",\"type\":\"w\",\"info\":\"example.org\"},"
                + "{\"title\":\"Close\",\"type\":\"c\"}]},{\"appKey\":\"" + APP_KEY + "\",\"messageId\":\"m2\","
                + "\"title\":\"News\",\"text\":\"Second\"},{\"appKey\":\"other\",\"messageId\":\"m3\",\"title\":\"x\"}]")
                .getBytes("UTF-8"));
        // Port 0 lets the system pick a free port; port() reads back the bound one.
        backEnd = new BackEndStub(0, messages.toPath()).start();
        metaData().putString("serverUrl", "http://127.0.0.1:" + backEnd.port());
        // Being sticky, this battery state, level 50 of scale 100, is returned to any later
        // registration for ACTION_BATTERY_CHANGED.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        restartProcess();
    }

    @After
    public void stopBackEnd() throws Exception {
        // Draining first lets queued requests reach the server before it closes.
        drain();
        backEnd.stop();
    }

    protected Bundle metaData() {
        // The live Bundle in the package manager's info: a put changes what the SDK reads from
        // meta-data next, as after restartProcess.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    /**
     * The SDK's in-memory state as a new process has it; stored preferences and files stay.
     */
    protected static void restartProcess() throws Exception {
        set(PyzeCore.class, null, "firstLaunchDone", false);
        set(PyzeCore.class, null, "application", null);
        set(PyzeCore.class, null, "pendingRegistrationToken", null);
        set(PyzeCore.class, null, "aggregateScreenSeconds", 0.0);
        set(PyzeCore.class, null, "lastSeenPeriods", "0-0-0-0-0-0");
        set(PyzeCore.class, null, "lastLocalHour", "0-0-0-0");
        set(PyzeCore.class, null, "inAppListener", null);
        set(PyzeCore.class, null, "currentAppKey", "");
        set(PyzeCore.class, null, "pendingActivity", null);
        set(DeviceUtils.class, null, "uuid64Cache", "xxx");
        set(DeviceUtils.class, null, "uuid2Cache", "xxxx");
        set(DeviceUtils.class, null, "installationId", null);
        set(DeviceUtils.class, null, "installationId2", null);
        set(DeviceUtils.class, null, "deviceId", null);
        set(PayloadBuilder.class, null, "instance", null);
        set(TraitsBuilder.class, null, "instance", null);
        set(PushNotifier.class, null, "handler", null);
        set(AppStateTracker.class, AppStateTracker.getInstance(), "startedActivities", 0);
        set(AppStateTracker.class, AppStateTracker.getInstance(), "inBackground", false);
    }

    /**
     * A null target writes a static field and setAccessible opens private ones; an unknown name
     * throws NoSuchFieldException and a wrongly boxed value for a primitive field throws
     * IllegalArgumentException, failing the test.
     */
    protected static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The bodies posted under the type so far.
     */
    protected List<JSONObject> posts(String type) throws Exception {
        // Bodies are parsed afresh on each call, in arrival order.
        List<JSONObject> bodies = new ArrayList<>();
        for (BackEndStub.Post post : backEnd.posts()) {
            if (post.type.equals(type)) {
                bodies.add(new JSONObject(post.body));
            }
        }
        return bodies;
    }

    /**
     * Waits, running the main looper, for the first post of the type whose body holds the key.
     */
    protected JSONObject awaitPost(String type, String key) throws Exception {
        // Polls every 10 ms for up to 10 s, idling the main looper each round; the earliest post
        // of the type with the key at top level or in properties wins, and a null key takes the
        // first post of the type.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            for (JSONObject body : posts(type)) {
                if (key == null || body.has(key) || body.optJSONObject("properties") != null
                        && body.getJSONObject("properties").has(key)) {
                    return body;
                }
            }
        }
        fail("no " + type + " post with " + key + " in " + backEnd.posts().size() + " posts");
        return null;
    }

    /**
     * Lets the SDK's background work and queued requests finish.
     */
    protected void drain() throws Exception {
        // Three rounds, so work that a finished round queued in turn also gets to complete.
        for (int round = 0; round < 3; round++) {
            // A one-element array, since the callback may only capture effectively final locals.
            final boolean[] done = {false};
            // The request is made through the SDK's own PyzePost client; BackEndStub routes no GET
            // /drain and answers 404, and the wait ends when the callback runs or after 10 s.
            PyzePost.get(app, "/drain", new PyzePost.PyzePostCallback() {
                @Override
                public void onResponse(PyzeResponse response) {
                    done[0] = true;
                }
            });
            for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end; ) {
                idle();
                Thread.sleep(10);
            }
            // A pause and a last idle let main-looper tasks posted around the response run.
            Thread.sleep(50);
            idle();
        }
    }
}
