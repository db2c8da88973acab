package com.valravik.android.inapp.templates.ui;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravik.android.DeviceUtils;
import com.valravik.android.InAppHandlers;
import com.valravik.android.ResourceIds;
import com.valravik.android.inapp.InAppManager;
import com.valravik.android.inapp.dto.Metadata;
import com.valravik.android.inapp.imagedownload.PyzeImageDownloader;
import com.valravik.android.log.PyzeLog;
import com.valravik.android.push.PyzePushTrackingReceiver;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Shows the "metadataList" argument one message at a time: image, title, text, up to three
 * buttons and previous/next with a "Showing n of m" counter. A shown message counts as read; a
 * button does its action and closes the dialog.
 */
public class InAppDialogFragment extends DialogFragment {

    /**
     * The app's listener, handed the click handler through PyzeCore.setInAppListener.
     */
    public interface Listener {
        void setListener(InAppHandlers.ClickListener listener);
    }

    /**
     * The three button slots; a message's buttons beyond the third are not shown.
     */
    private static final int[] BUTTON_IDS = {ResourceIds.ViewIds.firstButton,
            ResourceIds.ViewIds.secondButton, ResourceIds.ViewIds.thirdButton};

    private ArrayList<Metadata> messages;
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list must not be empty, since show(0) reads its first entry.
        messages = getArguments().getParcelableArrayList("metadataList");
        root = inflater.inflate(ResourceIds.LayoutIds.fragment_in_app_notification_layout, container, false);
        show(0);
        return root;
    }

    private void show(final int index) {
        final Metadata message = messages.get(index);
        // Counts as read once it is displayed, before any button is pressed. Coming back to it
        // calls markRead again, which skips ids already stored.
        InAppManager.getInstance().markRead(getActivity(), message);

        ((TextView) root.findViewById(ResourceIds.ViewIds.headerTextview)).setText(message.getTitle());
        ((TextView) root.findViewById(ResourceIds.ViewIds.msgTextview)).setText(message.getText());
        showImage(message.getImageUrl());

        for (int i = 0; i < BUTTON_IDS.length; i++) {
            Button button = root.findViewById(BUTTON_IDS[i]);
            // optJSONObject is null past the end of the array or for a non-object entry, and that
            // slot is hidden.
            final JSONObject action = message.getButtons().optJSONObject(i);
            button.setVisibility(action == null ? View.GONE : View.VISIBLE);
            if (action != null) {
                button.setText(action.optString("title"));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doAction(action.optString("type"), action.optString("info"));
                    }
                });
            }
        }

        ((TextView) root.findViewById(ResourceIds.ViewIds.counter_textview)).setText(
                getString(ResourceIds.StringIds.showing_) + (index + 1)
                        + getString(ResourceIds.StringIds._of_) + messages.size());
        // At either end the target is out of range; that button is disabled, so touches never
        // reach show with a bad index.
        navigation(ResourceIds.ViewIds.btn_previous, index - 1);
        navigation(ResourceIds.ViewIds.btn_next, index + 1);
    }

    private void navigation(int buttonId, final int target) {
        View button = root.findViewById(buttonId);
        button.setEnabled(target >= 0 && target < messages.size());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(target);
            }
        });
    }

    private void showImage(final String imageUrl) {
        final ImageView image = root.findViewById(ResourceIds.ViewIds.mainImage);
        image.setVisibility(TextUtils.isEmpty(imageUrl) ? View.GONE : View.VISIBLE);
        // The view is shared by all messages: it goes back to the layout's placeholder, the SDK's
        // notification icon, and only this message's image may replace it, so a previous one
        // neither stays nor arrives late.
        image.setImageResource(DeviceUtils.getNotificationIcon(getActivity()));
        // The tag records which url the view is now waiting for.
        image.setTag(imageUrl);
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }
        // With the cache on, going back to a message reuses its bitmap. Answers are told apart by
        // the tag, not the request id.
        new PyzeImageDownloader(new PyzeImageDownloader.ImageDownloadListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onImageReady(Bitmap bitmap, int requestId) {
                // A late answer for a message no longer shown is dropped.
                if (imageUrl.equals(image.getTag())) {
                    image.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onError(PyzeImageDownloader.ImageError imageError) {
                // On failure, the placeholder icon stays.
                PyzeLog.debugMessage(imageError.getMessage());
            }
        }).download(imageUrl, true, 0);
    }

    /**
     * A button's action types are those of a notification's buttons, so the tracking receiver
     * carries them out.
     */
    private void doAction(String type, String info) {
        // The action runs here, on the main thread, before the dialog is dismissed.
        new PyzePushTrackingReceiver().onReceive(getActivity(),
                new Intent().putExtra("a_type", type).putExtra("a_info", info));
        dismiss();
    }
}
