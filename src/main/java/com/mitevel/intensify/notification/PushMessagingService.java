/*
 * Receives the FCM callbacks. onNewToken stores the token in StorageManager, and onMessageReceived
 * turns each push into a PushNotification and passes it to handOn along with two intents. handOn
 * chooses the route from IntensifyApp's foreground state: an in-app broadcast while the app is
 * visible, and a system notification otherwise. The same PushNotification travels in both intents,
 * under BODY in the broadcast and under PUSH_NOTIF_DATA in the launch intent, so it is delivered
 * whichever path runs.
 */
package com.mitevel.intensify.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.activity.splash.SplashActivity;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.notification.PushNotification;
import com.mitevel.intensify.utils.LogUtil;

/**
 * The app's Firebase Cloud Messaging service: FCM hands it the device's token, which logins and
 * settings send as android_id, and each push, which goes on to MainActivity as a PushNotification.
 */
public class PushMessagingService extends FirebaseMessagingService {

    /**
     * Tag for this service's log entries.
     */
    public static final String TAG = "PushMessagingService";
    /**
     * The notification channel id; every push posts to this one channel, so all of them share the
     * same user settings.
     */
    private static final String CHANNEL_ID = "pushes";

    @Override
    public void onNewToken(String token) {
        // Runs when FCM issues or rotates the token; the token is only stored here and nothing is
        // sent to the server from this method.
        StorageManager.getInstance().setFcmToken(token);
    }

    /**
     * The message holds the PushNotification's fields: message, message_id, id and next_url in its
     * data, message_type where FCM keeps that key, apart from the data.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Gson gson = new Gson();
            // The data map becomes a JSON object with one string property per key, so Gson can
            // fill PushNotification by field name; keys with no matching field are ignored.
            JsonObject fields = gson.toJsonTree(remoteMessage.getData()).getAsJsonObject();
            // Added after the data, so it replaces any message_type key the data carries; a null
            // message type becomes JSON null and leaves the field null.
            fields.addProperty("message_type", remoteMessage.getMessageType());
            PushNotification push = gson.fromJson(fields, PushNotification.class);
            // Both intents are built up front because handOn decides which of them is used.
            handOn(this, push.getMessage(),
                    new Intent(AppData.BROADCAST_NOTIFICATION_RECEIVED).putExtra(AppData.INTENT_EXTRA.BODY.value(), push),
                    new Intent(this, SplashActivity.class).putExtra(AppData.INTENT_EXTRA.PUSH_NOTIF_DATA.value(), push));
        } catch (Exception e) {
            // Any failure, such as a value that cannot convert to a field's type, drops this push
            // after it is logged; nothing is rethrown to FCM.
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "onMessageReceived ", e);
        }
    }

    /**
     * While the app shows, the broadcast goes to MainActivity's NotificationReceivedReceiver; else a
     * notification with the message opens the app through launch (SplashActivity hands its extras on).
     */
    public static void handOn(Context context, String message, Intent broadcast, Intent launch) {
        // On the foreground path the method ends after the broadcast, so no notification is posted
        // and the launch intent goes unused.
        if (!IntensifyApp.getInstance().isAppIsInBackground()) {
            context.sendBroadcast(broadcast);
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel again with an existing id does not make a duplicate, so this runs on
        // every notification instead of only once.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notifications_channel), NotificationManager.IMPORTANCE_HIGH));
        // The milliseconds are cut to an int. Two pushes a second apart get ids 1000 apart, so
        // each gets its own notification and its own PendingIntent request code. With
        // FLAG_UPDATE_CURRENT, a shared code would overwrite the extras of the older
        // notification's intent.
        int id = (int) System.currentTimeMillis();
        // NEW_TASK lets the activity start from a context that is not an activity; FLAG_IMMUTABLE
        // stops the receiver from changing the intent, and recent Android versions require this
        // choice to be stated.
        PendingIntent open = PendingIntent.getActivity(context, id, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setAutoCancel removes the notification once the user taps it.
        notificationManager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(open)
                .build());
    }
}
