/*
 * Posts and cancels app notifications whose tap opens the notice page in DefaultWebViewActivity
 * for the user loaded from the database.
 */
package com.dordevio.tlkj.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.dordevio.tlkj.R;
import com.dordevio.tlkj.data.model.User;
import com.dordevio.tlkj.ui.activity.DefaultWebViewActivity;

public class NotificationUtils {

	public static final int NOTIFICATION_ID = 1;
	
	public static void cancel(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes only the notification posted with NOTIFICATION_ID; ones posted by
		// sendNotification under other ids stay.
		notificationManager.cancel(NOTIFICATION_ID);
	}

	public static void sendNotification(Context context, String content, int notificationId) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
		// The content string is shown as the title; auto-cancel removes the notification once it
		// is tapped.
		builder.setContentTitle(content);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_SOUND);

		Intent intent = new Intent(context, DefaultWebViewActivity.class);
		intent.putExtra("title", "通知公告");
		intent.putExtra("url", ActivityUtils.SERVER_URL + "Notice/?ukey=" + User.getUserFromDb().uid);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
		// whose extras are replaced by the latest call.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, builder.build());

	}
}
