/*
 * Posts push messages as system notifications. The single shared instance from getInstance keeps a
 * counter, so each call to showNotification takes the next notification id.
 */
package com.bridetra.platform.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * 在通知栏显示推送消息
 */
public class PushNotifier {
    private static PushNotifier instance;

    /**
     * Starts at 0 and rises by one per notification. Because notify with an id already in use
     * replaces that notification, distinct ids keep earlier messages visible.
     */
    private int nextId;

    public static synchronized PushNotifier getInstance(Context context) {
        if (instance == null)
            instance = new PushNotifier();
        return instance;
    }

    /**
     * Posts the message's title and text, with the bitmap as the large icon. Each message gets
     * its own notification id.
     */
    @SuppressWarnings("deprecation")
    public void showNotification(Context context, Bitmap bitmap, PushMessage pushmsg) {
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setLargeIcon(bitmap)
                .setContentTitle(pushmsg.getTitle())
                .setContentText(pushmsg.getText())
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(nextId++, notification);
    }
}
