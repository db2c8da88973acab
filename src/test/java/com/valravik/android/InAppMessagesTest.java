/*
 * Robolectric tests of in-app messages served by the back-end stub and helpers from
 * SdkTestSupport. They cover the dialog's content and paging, a failed image on the next message,
 * the read/unread/all split, waiting for the install post, lookup by id, dismissal through a
 * listener and an app key with no messages. Most tests initialise the SDK and drain first, then
 * ask for the dialog with the activity built before each test and poll until it appears.
 */
package com.valravik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branelor.analytics.pyze.PyzeManager;
import com.valravik.android.constants.Constants;
import com.valravik.android.inapp.dto.Metadata;
import com.valravik.android.inapp.dto.MetadataList;
import com.valravik.android.inapp.templates.ui.InAppDialogFragment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stub.BackEndStub;

public class InAppMessagesTest extends SdkTestSupport {
    private Activity activity;

    /**
     * A fresh activity, driven through its lifecycle by setup(), hosts the dialog in each test.
     */
    @Before
    public void openActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Found by its tag, so null means the dialog was never shown or has already been removed.
     */
    private InAppDialogFragment dialog() {
        return (InAppDialogFragment) activity.getFragmentManager().findFragmentByTag("pyze_dialog");
    }

    /**
     * Polls every 10 ms for up to 10 s and runs idle on each turn so queued work can add the
     * dialog. It also waits for the fragment's view, because the fragment can be added before its
     * view exists.
     */
    private View awaitDialog() throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (dialog() != null && dialog().getView() != null) {
                return dialog().getView();
            }
        }
        throw new AssertionError("no in-app dialog");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Starts as "none", so a callback that never runs yields "none" rather than "". The callback
     * clears it and appends each title with a space, and trim drops the last one, e.g. Welcome
     * then News gives "Welcome News", while an empty result gives "".
     */
    private String titles(Constants.PyzeInAppMessageType type) throws Exception {
        final StringBuilder titles = new StringBuilder("none");
        PyzeCore.fetchInAppMessages(type, result -> {
            titles.setLength(0);
            for (Metadata message : result) {
                titles.append(message.getTitle()).append(' ');
            }
        });
        // The fetch answers asynchronously, so queued work is drained before the builder is read.
        drain();
        return titles.toString().trim();
    }

    @Test
    public void unreadMessagesShowInTheDialogAndAButtonClosesIt() throws Exception {
        // Initialising and draining first lets the install post finish before the activity asks
        // for messages.
        PyzeManager.initPyzeIfNeeded(app);
        drain();
        PyzeManager.initPyzeInAppNotificationIfNeeded(activity);

        View root = awaitDialog();
        // The stub holds two messages for this key, and Welcome comes first, with buttons Visit
        // and Close and no third button.
        assertEquals("Welcome", text(root, ResourceIds.ViewIds.headerTextview));
        assertEquals("Hello there", text(root, ResourceIds.ViewIds.msgTextview));
        assertEquals("Visit", text(root, ResourceIds.ViewIds.firstButton));
        assertEquals("Close", text(root, ResourceIds.ViewIds.secondButton));
        assertEquals(View.GONE, root.findViewById(ResourceIds.ViewIds.thirdButton).getVisibility());
        assertEquals("Showing 1 of 2", text(root, ResourceIds.ViewIds.counter_textview));
        // Previous is disabled on the first message and next on the last, so paging stops at both
        // ends of "Showing 1 of 2".
        assertFalse(root.findViewById(ResourceIds.ViewIds.btn_previous).isEnabled());

        root.findViewById(ResourceIds.ViewIds.btn_next).performClick();
        assertEquals("News", text(root, ResourceIds.ViewIds.headerTextview));
        assertEquals("Showing 2 of 2", text(root, ResourceIds.ViewIds.counter_textview));
        assertFalse(root.findViewById(ResourceIds.ViewIds.btn_next).isEnabled());

        // Pages back to Welcome, whose second button is Close, and presses it.
        root.findViewById(ResourceIds.ViewIds.btn_previous).performClick();
        root.findViewById(ResourceIds.ViewIds.secondButton).performClick();
        // idle runs the pending fragment removal, after which the tag lookup gives null.
        idle();
        assertNull(dialog());
    }

    @Test
    public void nextMessageWithABrokenImageDoesNotKeepThePreviousImage() throws Exception {
        // Copies a PNG from the SDK's own resources into the test folder so it can be fetched
        // under /files/pic.png. missing.png is never created, so its download fails.
        Files.copy(Paths.get("src/main/res/drawable/pyze_notification_icon_transperent.png"),
                new File(folder.getRoot(), "pic.png").toPath());
        // Image URLs point at the default stub, which serves the files, while the messages come
        // from the second stub below.
        String files = "http://127.0.0.1:" + backEnd.port() + "/files/";
        File images = folder.newFile("images.json");
        Files.write(images.toPath(), ("[{\"appKey\":\"" + APP_KEY + "\",\"messageId\":\"p1\",\"imageUrl\":\"" + files
                + "pic.png\"},{\"appKey\":\"" + APP_KEY + "\",\"messageId\":\"p2\",\"imageUrl\":\"" + files
                + "missing.png\"}]").getBytes("UTF-8"));
        // A second stub serves images.json as its message list and becomes the SDK's back end
        // through the serverUrl meta-data.
        BackEndStub withImages = new BackEndStub(0, images.toPath()).start();
        metaData().putString("serverUrl", "http://127.0.0.1:" + withImages.port());
        try {
            PyzeManager.initPyzeIfNeeded(app);
            drain();
            PyzeManager.initPyzeInAppNotificationIfNeeded(activity);
            View root = awaitDialog();
            ImageView image = root.findViewById(ResourceIds.ViewIds.mainImage);
            // Waits until the view no longer shows a drawable created from a resource (-1 means
            // not from a resource), i.e. the downloaded picture has been set.
            for (long end = System.currentTimeMillis() + 10000; shadowOf(image.getDrawable()).getCreatedFromResId() != -1
                    && System.currentTimeMillis() < end; Thread.sleep(10)) {
                idle();
            }
            Drawable picture = image.getDrawable();
            root.findViewById(ResourceIds.ViewIds.btn_next).performClick();
            drain();
            // The second message's image fails to load, and the view must not still hold the first
            // message's picture.
            assertNotSame(picture, image.getDrawable());
        } finally {
            // Runs even when an assertion fails: stops the extra stub and points serverUrl back at
            // the default stub.
            withImages.stop();
            metaData().putString("serverUrl", "http://127.0.0.1:" + backEnd.port());
        }
    }

    @Test
    public void shownMessagesCountAsReadAndUnreadLeavesThemOut() throws Exception {
        PyzeManager.initPyzeIfNeeded(app);
        drain();
        // No dialog has been shown yet, so no message is read and the callback gets an empty list.
        assertEquals("", titles(Constants.PyzeInAppMessageType.PyzeInAppTypeRead));
        PyzeManager.initPyzeInAppNotificationIfNeeded(activity);
        awaitDialog();

        // Showing the dialog marks only the displayed first message as read. News, never paged to,
        // stays unread, and All lists both in stored order.
        assertEquals("Welcome", titles(Constants.PyzeInAppMessageType.PyzeInAppTypeRead));
        assertEquals("News", titles(Constants.PyzeInAppMessageType.PyzeInAppTypeUnread));
        assertEquals("Welcome News", titles(Constants.PyzeInAppMessageType.PyzeInAppTypeAll));
    }

    @Test
    public void requestBeforeFirstLaunchWaitsForTheInstallPost() throws Exception {
        PyzeManager.initPyzeIfNeeded(app);
        // Asks for the dialog without draining, while the first-launch install post is still
        // pending. The dialog must not appear yet, but must appear once that post completes.
        PyzeManager.initPyzeInAppNotificationIfNeeded(activity);
        assertNull(dialog());

        assertEquals("Welcome", text(awaitDialog(), ResourceIds.ViewIds.headerTextview));
    }

    @Test
    public void messageByIdAndTheAppListenerThroughSetInAppListener() throws Exception {
        PyzeManager.initPyzeIfNeeded(app);
        drain();
        // Collects each callback's result in order. The unknown id adds null, so index 1 is null
        // while index 0 holds m2.
        final MetadataList found = new MetadataList();
        PyzeCore.fetchInAppMessage("m2", APP_KEY, found::add);
        PyzeCore.fetchInAppMessage("unknown", APP_KEY, found::add);
        drain();
        assertEquals("News", found.get(0).getTitle());
        assertNull(found.get(1));

        PyzeManager.initPyzeInAppNotificationIfNeeded(activity);
        awaitDialog();
        // Registering a listener that overrides nothing must leave the dialog removed or hidden,
        // and either state passes.
        PyzeCore.setInAppListener(new InAppHandlers.ClickListener() {
        });
        idle();
        assertTrue(dialog() == null || !dialog().getDialog().isShowing());
    }

    @Test
    public void noMessagesForTheAppKeyShowsNoDialog() throws Exception {
        // Replaces the app key before init so that the stub has no messages for it.
        metaData().putString("PyzeAppKey", "key-without-messages");
        PyzeManager.initPyzeIfNeeded(app);
        drain();
        PyzeManager.initPyzeInAppNotificationIfNeeded(activity);
        // Drained before checking so a late answer could not add the dialog after the assertion.
        drain();
        assertNull(dialog());
    }
}
