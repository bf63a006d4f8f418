/*
 * Schedules one-shot broadcast alarms that carry notification content to a caller-chosen receiver
 * class, and cancels them all at once. Shared preferences keep a window of request codes from min
 * up to but not including max. Each scheduling call uses max as its request code, stores the
 * generated notification id under that code, and then increments max. Cancelling walks the window,
 * cancels each alarm and posted notification, and then resets the store to an empty window.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class RSEngineScheduledNotifications {
    private static String TAG = "RSEngineScheduledNotifications";

    /**
     * cancelAllNotifications clears every key in this preferences file, not only the ids it wrote.
     */
    private static String namePreferences = "notifications_prefs";
    private static String keyNotificationIdBase = "notification_id_";
    private static String keyMinIntentId = "min_intent_id";
    private static String keyMaxIntentId = "max_intent_id";

    public static String notificationTAG = "RSEngineScheduledNotifications";

    /**
     * Every scheduled Intent targets this class, and cancellation matches alarms by building an
     * Intent for the same class.
     */
    Class<?> notificationAlarmClass;

    public RSEngineScheduledNotifications(Class<?> alarmClass) {
        notificationAlarmClass = alarmClass;
    }

    void createScheduledNotification(final Activity activity, final String title, final String text,
                                     final int badge, final int secondsFromToshow, final String btn_text) {

        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(namePreferences, Context.MODE_PRIVATE);
        int maxIntentId = prefs.getInt(keyMaxIntentId, 0);

        // The multiply is done in long, so 3600 seconds adds 3,600,000 ms with no int overflow.
        long future = System.currentTimeMillis() + secondsFromToshow * 1000L;
        AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // The clock is cut to its low 32 bits and made non-negative, then a random 0 to 256 is
        // subtracted; a clock of 1,000,000 and a roll of 100 give 999,900.
        Integer notificationId = Math.abs((int)System.currentTimeMillis()) - (int)Math.round(Math.random() * 256);

        Intent notificationIntent = new Intent(activity, notificationAlarmClass);
        notificationIntent.putExtra("id", notificationId);
        notificationIntent.putExtra("title", title);

        if (text != null) {
            notificationIntent.putExtra("message", text);
        }
        if (btn_text != null) {
            notificationIntent.putExtra("btn_text2", btn_text);
        }
        notificationIntent.putExtra("nbadge", badge);

        // Using maxIntentId as the request code gives each scheduled alarm its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(),
                maxIntentId, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.set(AlarmManager.RTC_WAKEUP, future, pendingIntent);

        SharedPreferences.Editor editor = prefs.edit();
        // The request code maps to its notification id here, and the new max goes into the same
        // commit.
        editor.putInt(String.format("%s%d", keyNotificationIdBase, maxIntentId), notificationId);
        maxIntentId++;
        editor.putInt(keyMaxIntentId, maxIntentId);
        editor.commit();
        Log.i(TAG, String.format("Notification set: intentId=%d notificationId=%d maxIntentId=%d",
                maxIntentId - 1, notificationId, maxIntentId));
    }

    void cancelAllNotifications(final Activity activity) {
        Log.i(TAG, "cancelAllNotifications");

        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(namePreferences, Context.MODE_PRIVATE);
        int minIntentId = prefs.getInt(keyMinIntentId, 0);
        int maxIntentId = prefs.getInt(keyMaxIntentId, 0);

        // An empty window skips all work, including the preference reset.
        if (maxIntentId > minIntentId) {
            Intent notificationIntent = new Intent(activity, notificationAlarmClass);
            AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            NotificationManager notificationManager =
                    (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int intentId = minIntentId; intentId < maxIntentId; intentId++) {
                // A missing entry yields 0.
                int notificationId = prefs.getInt(String.format("%s%d", keyNotificationIdBase, intentId), 0);
                // Intent matching ignores extras, so this bare Intent with the same class and
                // request code finds the scheduled PendingIntent.
                PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(),
                        intentId, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(alarmPendingIntent);
                notificationManager.cancel(notificationTAG, notificationId);
                Log.i(TAG, String.format("cancelAllNotifications: intentId=%d notificationId=%d",
                        intentId, notificationId));
            }

            // Past 100000 the window restarts at 0; otherwise codes continue, so cancelling codes
            // 3 to 6 leaves min = max = 7.
            if (maxIntentId > 100000) {
                maxIntentId = 0;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.putInt(keyMinIntentId, maxIntentId);
            editor.putInt(keyMaxIntentId, maxIntentId);
            editor.commit();

            Log.i(TAG, String.format("cancelAllNotifications: maxIntentId=%d",
                    maxIntentId));
        }    // if (maxIntentId > minIntentId)
    }
}
