/*
 * Shows a push message as an Android notification: the app's name as its title, the message as its
 * text, and the app's launch intent, when the package has one, opened by a tap.
 */
package com.king.petrescuesaga;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.GARNENO.R;

public class Notifier
{
    private static final String CHANNEL_ID = "push";
    /**
     * Raised after every post, so each message gets its own id and stays next to earlier ones
     * instead of replacing them; the synchronized method keeps two callers from taking the same
     * id.
     */
    private static int nextId = 1;

    public static synchronized void showNotification(Context context, String msg)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel; calling createNotificationChannel on every
        // message is allowed, since creating an existing channel again does not reset it.
        if (Build.VERSION.SDK_INT >= 26)
        {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.push_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msg)
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null)
        {
            // FLAG_IMMUTABLE is defined only from API 23, so older devices pass no flags.
            int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
            // Request code 0 with the same launch intent gives every notification the same
            // PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, flags));
        }
        manager.notify(nextId++, builder.build());
    }
}
