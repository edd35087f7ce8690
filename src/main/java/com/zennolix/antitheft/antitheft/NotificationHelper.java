/*
 * Builds notifications on one fixed, quiet channel that open the main screen when tapped. The
 * constructor registers the channel on Android O and later and prepares the tap intent once;
 * buildNotification() reuses both for each title and text.
 */
package com.zennolix.antitheft.antitheft;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.zennolix.antitheft.R;
import com.zennolix.antitheft.ui.main.MainActivity;

public class NotificationHelper extends ContextWrapper {

    public static final int appName = R.string.app_name;
    private NotificationManager notificationManager;
    PendingIntent contentIntent;

    public NotificationHelper(Context context) {
        super(context);
        init();
    }

    /**
     * Gets the system service the first time it is needed and keeps it.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one passed to Notification.Builder below; registering
            // an existing id again updates that channel rather than adding a second one.
            NotificationChannel channel = new NotificationChannel("com.zennolix.antitheft.ANDROID", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);

            channel.enableLights(false);
            // The channel has no sound, vibration or lights, and its content is hidden on a secure
            // lock screen.
            channel.setSound(null, null);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            getNotificationManager().createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification clears the app's existing task and starts MainActivity in a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 and no flags mean every helper gets the same PendingIntent for this
        // intent.
        contentIntent = PendingIntent.getActivity(this,
                0, intent, 0);
    }

    public Notification buildNotification(String header, String content) {
        // Auto-cancel removes the notification once it is tapped.
        return new Notification.Builder(getApplicationContext(), "com.zennolix.antitheft.ANDROID")
                .setContentTitle(header)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_notif_24)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }

}
