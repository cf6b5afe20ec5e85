/*
 * Drives one progress notification for a download. showPreparing creates the NotificationManager
 * and builder, showStarting posts the notification with an empty bar, showProgress updates the
 * percentage, and showCompleted swaps in the finished text without a bar. Every post uses the same
 * id, so each one replaces the last, and cancel removes it. showPreparing must run before any
 * other show method, because only it creates the manager and builder they use.
 */
package com.welmetia.pdf.controller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import com.welmetia.pdf.activity.R;

/**
 * use for notify state download.
 */
public class DownloadNotifier {
    private int notificationId = 1989;
    private Context context;
    // notification manager
    private NotificationManager manager;
    // builder to bind notification.
    private NotificationCompat.Builder builder;

    public DownloadNotifier(Context context) {
        this.context = context;
    }

    /**
     * notify to user completed
     */
    public void showCompleted() {
        builder.setContentText(context.getString(R.string.convertweb_notification_completed));
        // A max of 0 removes the progress bar from the notification.
        builder.setProgress(0, 0, false);
        manager.notify(notificationId, builder.build());
    }

    /**
     * notify to user current progress
     *
     * @param progress is current progress
     */
    public void showProgress(int progress) {
        builder.setContentText(context.getString(R.string.convertweb_notification_progress));
        // The bar has a max of 100, so progress is a percentage; DownloadService passes values
        // from 0 to 100.
        builder.setProgress(100, progress, false);
        manager.notify(notificationId, builder.build());
    }

    public void showPreparing(ResultReceiver receiver) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getString(R.string.convertweb_notification_title));
        builder.setContentText(context.getString(R.string.convertweb_notification_prepare));
        builder.setSmallIcon(R.drawable.ic_app_notification);
        // On releases before Honeycomb the builder also gets a content intent wrapping an empty
        // Intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            builder.setContentIntent(contentIntent);
        }
    }

    public void showStarting() {
        builder.setProgress(100, 0, false);
        manager.notify(notificationId, builder.build());
    }

    public void cancel() {
        // cancel may be called before showPreparing, as onDestroy can do, and then does nothing.
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }
}
