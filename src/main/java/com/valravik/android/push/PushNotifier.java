/*
 * Turns push messages into user-visible notifications and reports user responses back to the
 * server. deliver hands a message to a registered listener if there is one, otherwise showMessage,
 * which may download an image first and then posts a notification. The notification's tap and
 * action buttons are broadcasts to PyzePushTrackingReceiver carrying message, campaign,
 * notification id and action data. That receiver calls sendAcknowledgement, which posts an event
 * to the server. On API 26 and later, notifications go through a package-scoped channel using the
 * platform builder; earlier releases use NotificationCompat.
 */
package com.valravik.android.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.valravik.android.DeviceUtils;
import com.valravik.android.PyzeCore;
import com.valravik.android.storage.PrefsStore;
import com.valravik.android.inapp.imagedownload.PyzeImageDownloader;
import com.valravik.android.payload.ActivityState;
import com.valravik.android.log.PyzeLog;
import com.valravik.android.push.model.PushAction;
import com.valravik.android.push.model.PushMessage;
import com.valravik.android.service.PyzeResponse;
import com.valravik.android.service.client.PyzePost;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifier {
  /**
   * Static, so one listener serves the whole process; it holds its value until setPushListener
   * replaces it.
   */
  private static PushListener handler;

  /**
   * Registers a listener that takes push messages in place of the notification; null restores
   * the notification.
   */
  public static void setPushListener(PushListener listener) {
    handler = listener;
  }

  /**
   * When a listener is set, only the listener sees the message and no notification is posted.
   */
  public static void deliver(Context context, PushMessage pushMessage) {
    if (handler != null) {
      handler.onMessage(pushMessage);
    } else {
      PushNotifier.showMessage(context, pushMessage);
    }
  }

  /**
   * Returns silently without sending when messageId is empty or the core has no context yet. The
   * request body is the stored "event" activity state with the event name and an attributes object
   * {campaign: {messageId, campaignId}, action} added.
   */
  public static void sendAcknowledgement(String messageId, String campaignId, String action){
    try {
      Context context = PyzeCore.getContext();
      if (TextUtils.isEmpty(messageId) || context == null) {
        return;
      }
      JSONObject campaignTrait = new JSONObject();
      JSONObject campaign = new JSONObject();
      campaign.put("messageId", DeviceUtils.nullToEmpty(messageId));
      campaign.put("campaignId", campaignId);
      campaignTrait.put("campaign", campaign);
      campaignTrait.put("action", action);

      JSONObject pushBody = ActivityState.load(context, "event").toJson(context);
      // Only the action "delivered" yields "Push notification opened". Any other action, such as
      // the "clicked" that PyzePushTrackingReceiver sends, yields "Reach out action taken".
      pushBody.put("event", action.equals("delivered")?"Push notification opened":"Reach out action taken");
      pushBody.put("attributes", campaignTrait);

      PyzePost.send(context, "n", pushBody,
          new PyzePost.PyzePostCallback() {
            @Override
            public void onResponse(PyzeResponse result) {
              if (result == null || result.isError()) {
                PyzeLog.errorMessage("Some problem occured. Please follow the setup instructions.");
              } else {
                // The time of the last successful send is recorded only when the response is
                // present and not an error.
                PrefsStore.getInstance().put("n-msSince1970", System.currentTimeMillis());
                if (result.getStatusCode() > 0) {
                  PyzeLog.debugMessage(
                      "Push acknowledge success for action: " + action + " status code:" + result.getStatusCode());
                }
              }
            }
          }, false);
    } catch (JSONException e) {
      PyzeLog.logError("Error while saving device traits", e);
    }
  }

  /**
   * A non-empty imageUrl makes posting asynchronous: the notification is posted from the download
   * callback, with the bitmap on success or with no image on error. Either way the message text is
   * still shown.
   */
  public static void showMessage(final Context context, final PushMessage message) {
    // Try to get image if we have url in spec
    if (message.imageUrl != null && !TextUtils.isEmpty(message.imageUrl)) {
      PyzeImageDownloader downloader = new PyzeImageDownloader(new PyzeImageDownloader.ImageDownloadListener() {
        @Override
        public void onProgress(int progress) {

        }

        @Override
        public void onImageReady(Bitmap bitmap, int requestId) {
          PushNotifier.postNotification(context, message.messageId, message.campaignId, message.title, message.text, bitmap, message.actionType, message.actionInfo, message.actions);
        }

        @Override
        public void onError(PyzeImageDownloader.ImageError imageError) {
          PushNotifier.postNotification(context, message.messageId, message.campaignId, message.title, message.text, null, message.actionType, message.actionInfo, message.actions);
        }
      });
      downloader.download(message.imageUrl, false, 1111);
    } else {
      PushNotifier.postNotification(context, message.messageId, message.campaignId, message.title, message.text, null, message.actionType, message.actionInfo, message.actions);
    }
  }

  /**
   * The returned intent is a broadcast to PyzePushTrackingReceiver, not an activity start. Using
   * nid as the request code keeps one notification's tap intent from replacing another's.
   * FLAG_ONE_SHOT lets it fire only once.
   */
  private static PendingIntent createPendingIntent(final Context context, final String messageId,
                                                   final String campaignId, final int nid,
                                                   final String actionType, final String actionInfo) {
    Intent tapIntent = new Intent(context, PyzePushTrackingReceiver.class);
    tapIntent.putExtra("messageId", messageId);
    tapIntent.putExtra("campaignId", campaignId);
    // Lets the receiver cancel this exact notification by the id passed to notify.
    tapIntent.putExtra("pnid", nid);
    tapIntent.putExtra("a_type", actionType);
    tapIntent.putExtra("a_info", actionInfo);
    tapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getBroadcast(context, nid, tapIntent,
        PendingIntent.FLAG_ONE_SHOT);
  }

  /**
   * On API 26 and later, the call is delegated to the channel variant and this method returns
   * without using NotificationCompat.
   */
  private static void postNotification(final Context context, String messageId, String campaignId,
                                       String title, String text, Bitmap bitmapImage,
                                       String actionType, String actionInfo,
                                       List<PushAction> pushActions) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      postNotificationChannel(context, messageId, campaignId, title, text, bitmapImage, actionType, actionInfo, pushActions);
      return;
    }
    int iconId = DeviceUtils.getNotificationIcon(context);
    long currentTime = System.currentTimeMillis();
    // Keeps the low 32 bits of the time. For example, 4294967297 ms becomes 1. The value serves as
    // both the notification id and the tap intent's request code.
    int nid = (int) currentTime;
    PendingIntent tapPendingIntent = createPendingIntent(context, messageId, campaignId, nid, actionType, actionInfo);
    // With no bitmap, BigTextStyle lets the full text expand. With a bitmap, BigPictureStyle shows
    // the image and uses the text as its summary.
    NotificationCompat.Style styleBuilder = bitmapImage == null? new NotificationCompat.BigTextStyle().bigText(text):
        new NotificationCompat.BigPictureStyle().bigPicture(bitmapImage).setSummaryText(text);
    NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context)
        .setContentTitle(title)
        .setContentText(text)
        .setTicker(text)
        .setSmallIcon(iconId)
        .setWhen(currentTime)
        .setContentIntent(tapPendingIntent)
        .setStyle(styleBuilder);

    // Each button gets its own broadcast with request code nid+i, with i starting at 1. For
    // example, with nid 1000 the tap uses 1000 and two actions use 1001 and 1002, so none replaces
    // another. The button carries its own type and info instead of the message-level action.
    if (pushActions != null) {
      int i = 1;
      for (PushAction action : pushActions) {
        Intent actionIntent = new Intent(context, PyzePushTrackingReceiver.class);
        actionIntent.putExtra("messageId", messageId);
        actionIntent.putExtra("campaignId", campaignId);
        actionIntent.putExtra("pnid", nid);
        actionIntent.putExtra("a_type", action.type);
        actionIntent.putExtra("a_info", action.info);
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(
            context, i+nid, actionIntent,
            PendingIntent.FLAG_ONE_SHOT);
        // Icon 0 adds the button with no icon.
        notifBuilder.addAction(0, action.title, actionPendingIntent);
        i++;
      }
    }

    Notification notif = notifBuilder.build();
    // Auto-cancel removes the notification once its content is tapped. Sound and vibration
    // defaults are added to the built object after build.
    notif.flags = notif.flags | Notification.FLAG_AUTO_CANCEL;
    notif.defaults |= Notification.DEFAULT_SOUND;
    notif.defaults |= Notification.DEFAULT_VIBRATE;
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // When the service is unavailable, the notification is silently not posted.
    if (notificationManager != null) {
      notificationManager.notify(nid, notif);
    }
  }

  /**
   * Mirrors postNotification but uses the platform Notification.Builder, which needs a channel on
   * API 26 and later. The channel id is the package name plus ".pyze" and is created on every
   * call, so all notifications share that one channel.
   */
  @TargetApi(Build.VERSION_CODES.O)
  private static void postNotificationChannel(final Context context, String messageId, String campaignId,
                                              String title, String text, Bitmap bitmapImage,
                                              String actionType, String actionInfo,
                                              List<PushAction> pushActions) {
    int iconId = DeviceUtils.getNotificationIcon(context);
    long currentTime = System.currentTimeMillis();
    int nid = (int) currentTime;
    PendingIntent tapPendingIntent = createPendingIntent(context, messageId, campaignId, nid, actionType, actionInfo);
    NotificationManager mNotificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel mChannel = new NotificationChannel(context.getPackageName() + ".pyze",
        "General Notifications", NotificationManager.IMPORTANCE_DEFAULT);
    mChannel.setDescription("General App Notifications");
    // When the manager is null, the channel is not created and the later notify is skipped too.
    if (mNotificationManager != null) {
      mNotificationManager.createNotificationChannel(mChannel);
    }
    Notification.Style bigBuilder = bitmapImage == null ?
        new Notification.BigTextStyle().bigText(text) :
        new Notification.BigPictureStyle().bigPicture(bitmapImage).setSummaryText(text);
    Notification.Builder mBuilder = new Notification.Builder(context)
        .setContentTitle(title)
        .setContentText(text)
        .setTicker(text)
        .setSmallIcon(iconId)
        .setWhen(currentTime)
        .setContentIntent(tapPendingIntent)
        .setStyle(bigBuilder)
        .setChannelId(context.getPackageName() + ".pyze");

    if (pushActions != null) {
      int i = 1;
      for (PushAction action : pushActions) {
        Intent actionIntent = new Intent(context, PyzePushTrackingReceiver.class);
        actionIntent.putExtra("messageId", messageId);
        actionIntent.putExtra("campaignId", campaignId);
        actionIntent.putExtra("pnid", nid);
        actionIntent.putExtra("a_type", action.type);
        actionIntent.putExtra("a_info", action.info);
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(
            context, i+nid, actionIntent,
            PendingIntent.FLAG_ONE_SHOT);
        mBuilder.addAction(0, action.title, actionPendingIntent);
        i++;
      }
    }

    Notification notif = mBuilder.build();
    notif.flags = notif.flags | Notification.FLAG_AUTO_CANCEL;
    notif.defaults |= Notification.DEFAULT_SOUND;
    notif.defaults |= Notification.DEFAULT_VIBRATE;
    if (mNotificationManager != null) {
      mNotificationManager.notify(nid, notif);
    }
  }
}
