/*
 * Turns each received Firebase Cloud Messaging message into a notification that opens
 * MainActivity. The message's data payload is copied into the intent extras, and the message's
 * notification title and body are reused as the notification text.
 */
package com.selrito.auto_brightness.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selrito.auto_brightness.MainActivity;
import com.selrito.auto_brightness_lite.R;

import java.util.Map;

/*
 * Filename: FirebaseNotificationService.java
 * --------------------------
 * A service which creates a notification for Firebase messages
 */
public class FirebaseNotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        showNotification(remoteMessage);
    }


    private void showNotification(RemoteMessage remoteMessage) {
        String title = remoteMessage.getNotification().getTitle();
        String messageBody = remoteMessage.getNotification().getBody();

        Intent intent = new Intent(this, MainActivity.class);

        // Pass additional data to the main activity
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            // Each data key becomes a string extra with the same name, for MainActivity to read.
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new copy
        // over the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT means each new message replaces the extras
        // of the earlier pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Alternates off and on durations in milliseconds: wait 300, vibrate 300, wait 300,
        // vibrate 300.
        long[] pattern = {300, 300, 300, 300};
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = null;

        // The two builders differ only in the setPriority(PRIORITY_MAX) call, made from JELLY_BEAN on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder = new NotificationCompat.Builder(this).setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setVibrate(pattern)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setVibrate(pattern)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The fixed id 0 means each new message replaces the previous one. It stays separate from
        // notification 1 used by BrightnessService.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
