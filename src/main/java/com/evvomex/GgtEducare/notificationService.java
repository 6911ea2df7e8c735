package com.evvomex.GgtEducare;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

/**
 * Started by the alarm that AttendanceFragment's notificationUrl sets: fetches "nurl" and posts
 * the portal's answer as a notification. No answer or empty text posts nothing.
 */
public class notificationService extends IntentService {
    public notificationService() {
        super("notificationService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        String text;
        try {
            // With the "\\A" delimiter, next() returns the whole body as one token. An empty body
            // has no token, hence the "" fallback.
            Scanner s = new Scanner(new URL(intent.getStringExtra("nurl")).openStream(), "UTF-8").useDelimiter("\\A");
            text = s.hasNext() ? s.next().trim() : "";
            s.close();
        } catch (IOException e) {
            // A failed fetch posts nothing.
            return;
        }
        if(text.isEmpty()) return;
        // Every post uses id 1, so a new answer replaces the notification shown instead of adding
        // another.
        Notification n = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .build();
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, n);
    }
}
