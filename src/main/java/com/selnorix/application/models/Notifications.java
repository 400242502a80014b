package com.selnorix.application.models;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.selnorix.application.Base;

/**
 * Tells the user about something: a toast over the current screen, or a notification in the
 * status bar.
 */
public class Notifications {
    private static Notifications instance = null;

    public static synchronized Notifications getInstance() {
        if (Notifications.instance == null) {
            Notifications.instance = new Notifications();
        }

        return Notifications.instance;
    }

    /**
     * Toasts an error code after the text of its language key, e.g. "Payment error #1".
     */
    public static void show(int code, String key) {
        getInstance().toast(LanguagePages.getInstance().get(key, key) + " #" + code);
    }

    public void toast(String text) {
        Toast.makeText(Base.getInstance().getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Posts a status-bar notification in the channel named after the backend request. A new push
     * with the same request and id replaces the one shown before.
     */
    public void push(String text, String requestName, int id) {
        Context context = Base.getInstance().getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(requestName, requestName, NotificationManager.IMPORTANCE_DEFAULT));
        }

        Notification notification = new NotificationCompat.Builder(context, requestName)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(Base.getInstance().getApplicationName())
                .setContentText(text)
                .setAutoCancel(true)
                .build();

        manager.notify(requestName, id, notification);
    }
}
