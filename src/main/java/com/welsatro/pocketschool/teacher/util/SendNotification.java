/*
 * Posts status-bar notifications that open MainTabActivity when tapped. The constructor builds the
 * launch intent and its PendingIntent once, and each send() reuses them with a new Notification.
 * exit() drops every reference, so send() must not be called after it; clearAll() then does
 * nothing.
 */
package com.welsatro.pocketschool.teacher.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.welsatro.pocketschool.teacher.ui.MainTabActivity;
import com.welsatro.pocketschool.teacher.ui.R;

public class SendNotification {

	private Context context;
	private NotificationManager mNotificationManager;
	Intent notificationIntent;
	PendingIntent contentIntent;
	Notification notification;
	
	public SendNotification(Context context)
	{
		this.context = context;
		mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationIntent = new Intent(context, MainTabActivity.class);
		
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public void send(String tickerText,String contentTitle,String contentText) 
	{
		notification = new Notification(R.drawable.topnotify, tickerText, System.currentTimeMillis());
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// Auto-cancel removes the notification from the bar once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context,contentTitle, contentText, contentIntent);
		// Because the id is always 0, each new notification replaces the previous one instead of
		// adding another.
		mNotificationManager.notify(0, notification);
	}
	
	public void clearAll()
	{
		if(mNotificationManager != null)
			mNotificationManager.cancelAll();
	}
	
	public void exit()
	{
		context = null;
		mNotificationManager.cancelAll();
		mNotificationManager = null;
		notificationIntent = null;
		contentIntent = null;
		notification = null;
	}
}
