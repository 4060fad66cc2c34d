/*
 * Runs the call's foreground service and keeps its ongoing-call notification, whose content comes
 * from the extras of the start intent and is held in static fields between start commands. Each
 * start rebuilds the notification under the one ID and calls startForeground again, so later
 * starts replace it. A screen-share start changes only the share flag and reuses the stored title,
 * text, label and video flag. A tap on the notification's hang-up action starts this service again
 * with that action, which only posts work to the main thread and leaves the notification as it is.
 */
package com.valdevio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Objects;

import unnamed.CallListener;
import unnamed.CallRunnable;

public final class CallService extends Service {
    private static final String CHANNEL_ID = "valdevio_ongoing_calls";
    private static final String ACTION_HANG_UP = "com.valdevio.app.action.HANG_UP";
    private static final String ACTION_SCREEN = "com.valdevio.app.action.SCREEN";
    private static final int NOTIF_ID = 4242;

    /**
     * Static so the values survive from one start command to the next; a screen-share start
     * rebuilds the notification from what an earlier start stored here, or from empty strings and
     * false if nothing was stored yet.
     */
    public static String title = "";
    public static String text = "";
    public static String hangUpLabel = "";
    public static String channelName = "";
    public static boolean isVideo = false;
    public static boolean isScreenShare = false;
    /** Set by {@link MainActivity} in onCreate and cleared when it is destroyed. */
    public static volatile CallListener callListener = null;

    @Override
    public void onDestroy() {
        // Reset here so a later start does not keep the media-projection service type from an
        // earlier share; the other fields are not reset.
        isScreenShare = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as a normal start with no extras, so every text becomes empty and
        // isVideo becomes false.
        if (Objects.equals(intent != null ? intent.getAction() : null, ACTION_HANG_UP)) {
            // The hang-up is handled on the main thread.
            new Handler(Looper.getMainLooper()).post(new CallRunnable(1));
            // Returns before any notification is built, so the hang-up start leaves the current
            // notification in place.
            return START_NOT_STICKY;
        }
        if (Objects.equals(intent != null ? intent.getAction() : null, ACTION_SCREEN)) {
            isScreenShare = intent.getBooleanExtra("screen", false);
        } else {
            title = intent != null ? intent.getStringExtra("title") : null;
            if (title == null) title = "";
            text = intent != null ? intent.getStringExtra("text") : null;
            if (text == null) text = "";
            hangUpLabel = intent != null ? intent.getStringExtra("hangUp") : null;
            if (hangUpLabel == null) hangUpLabel = "";
            String ch = intent != null ? intent.getStringExtra("channel") : null;
            // Only a missing extra falls back to the title; an empty string passed in is kept, so
            // the channel name can be empty.
            channelName = ch != null ? ch : title;
            isVideo = intent != null && intent.getBooleanExtra("video", false);
        }

        // SINGLE_TOP reuses an activity already at the top, which then gets the intent in
        // onNewIntent and does not get a new instance.
        Intent openIntent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent hangUpIntent = new Intent(this, CallService.class)
                .setAction(ACTION_HANG_UP);
        // Request code 1 keeps this PendingIntent apart from the content intent, which uses 0,
        // even though both use the same flags.
        PendingIntent hangUpPending = PendingIntent.getService(
                this, 1, hangUpIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        Notification.Action hangUpAction = new Notification.Action.Builder(
                android.R.drawable.ic_menu_close_clear_cancel, hangUpLabel, hangUpPending).build();
        Notification notif = builder
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(contentIntent)
                .addAction(hangUpAction)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Example: with isVideo true and a share active, the type is camera, microphone and
            // media projection; a voice call with no share gets microphone only.
            int type = isVideo
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (isScreenShare) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
            startForeground(NOTIF_ID, notif, type);
        } else {
            startForeground(NOTIF_ID, notif);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }
}
