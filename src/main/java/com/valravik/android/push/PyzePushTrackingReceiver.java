package com.valravik.android.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.valravik.android.inapp.display.InAppDisplay;

public class PyzePushTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        assert intent != null;
        if (intent.hasExtra("messageId") && intent.hasExtra("campaignId")) {
            PushNotifier.sendAcknowledgement(intent.getStringExtra("messageId"), intent.getStringExtra("campaignId"), "clicked");
        } else {
            Log.d("Pyze", "mid or cid is null/empty");
        }
        char actionT = '\u0000';
        int nid = intent.getIntExtra("pnid", 0);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(nid);
        if (intent.hasExtra("a_type")) {
            String actionType = intent.getStringExtra("a_type");
            if (actionType != null && actionType.length() > 0) {
                actionT = actionType.charAt(0);
            }

            switch(actionT) {
                case 'c':
                    // only dismisses the notification
                    break;
                case 'd':
                    InAppDisplay.open(context, intent.getStringExtra("a_info"));
                    break;
                case 's':
                    this.shareText(context, intent.getStringExtra("a_info"));
                    break;
                case 'w':
                    this.openUrl(context, intent.getStringExtra("a_info"));
                    break;
                default:
                    this.openLaunchActivity(context);
            }
        }

    }

    private void openLaunchActivity(Context context) {
        Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mainIntent);
    }

    private void openUrl(Context context, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void shareText(Context context, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
