/*
 * Checks that createScheduledNotification sets one alarm aimed at NotificationAlarmReceiver.
 * Firing that alarm posts a notification with the message, badge number and button label that
 * opens ror. cancelAllNotifications removes both the alarms and the posted notifications. A second
 * test shows both calls only log warnings once the scheduled-notifications helper is cleared.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.lanmenix.ror4.Game;
import com.lanmenix.ror4.NotificationAlarmReceiver;
import com.lanmenix.ror4.ror;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** Notifications the engine schedules, posted by the receiver ror registers when their alarm fires. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledNotificationsTest {

    @Test
    public void notificationIsPostedWhenItsAlarmFiresAndCancelledWithIt() throws Exception {
        ror game = Game.start().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);

        // now is taken before the call, so the trigger must lie between now plus the delay and the
        // time just after the call.
        long now = System.currentTimeMillis();
        NativeInterface.createScheduledNotification("Your legions are ready", 3, 60, "Play");

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // The delay is in seconds: 60 becomes a trigger 60000 ms after the current time.
        assertTrue(alarm.triggerAtTime >= now + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
        assertEquals(NotificationAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        alarms.fireAlarm(alarm);
        Game.idle();
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The engine passes no title; the posted title is expected to equal the activity's title.
        assertEquals(game.getTitle().toString(), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your legions are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.number);
        assertEquals("Play", notification.actions[0].title.toString());
        assertEquals(ror.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        NativeInterface.cancelAllNotifications();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        NativeInterface.createScheduledNotification("A month has passed", 1, 2592000, null);
        // 2592000 seconds is 30 days, so the trigger is at least 2592000000 ms ahead. That number
        // exceeds the int range and needs a long.
        assertTrue(alarms.getScheduledAlarms().get(0).triggerAtTime >= now + 2592000000L);
    }

    @Test
    public void notificationsOnlyWarnBeforeTheyAreInitialised() throws Exception {
        ror game = Game.start().get();
        // Clearing the static field returns NativeInterface to its state before
        // scheduledNotificationsInit.
        NativeInterface.scheduledNotifications = null;

        NativeInterface.createScheduledNotification("Your legions are ready", 3, 60, "Play");
        NativeInterface.cancelAllNotifications();

        assertEquals(0, shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        // Each of the two calls logs one warning and schedules nothing.
        assertEquals(2, ShadowLog.getLogsForTag("NativeInterface").stream().filter(item -> item.type == Log.WARN).count());
    }
}
