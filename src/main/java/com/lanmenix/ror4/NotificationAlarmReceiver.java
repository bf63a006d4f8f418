/*
 * Turns an alarm broadcast into a posted notification. It makes sure the channel exists, then
 * builds the notification from the intent's title, message, badge number and optional button
 * label. It posts it under the scheduled-notifications tag and the intent's id. Tapping the
 * notification or its button opens the game's activity.
 */
package com.lanmenix.ror4;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanmenix.RSEngine.RSEngineScheduledNotifications;
import com.lanmenix.roadsofrome4.R;

/**
 * Posts the notification a scheduled alarm carries, under RSEngineScheduledNotifications'
 * tag so cancelAllNotifications can cancel it; tapping it opens the game.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String channel = RSEngineScheduledNotifications.notificationTAG;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel that already exists with the same id is allowed, so this can run on
		// every alarm. The notification below can only be posted to a channel that exists.
		manager.createNotificationChannel(new NotificationChannel(channel,
				context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, ror.class),
				PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = new Notification.Builder(context, channel)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("message"))
				.setNumber(intent.getIntExtra("nbadge", 0))
				.setContentIntent(open)
				.setAutoCancel(true);
		// The button is added only when the extra is present, and it uses the same intent as
		// tapping the notification.
		String button = intent.getStringExtra("btn_text2");
		if (button != null)
		{
			builder.addAction(new Notification.Action.Builder(null, button, open).build());
		}
		// The tag and id together identify the notification, so a later alarm with the same id
		// replaces the earlier notification instead of adding one.
		manager.notify(RSEngineScheduledNotifications.notificationTAG, intent.getIntExtra("id", 0), builder.build());
	}
}
