/*
 * On API 26 and later, init creates a notification channel with id CHANNEL_ID, name "Push" and
 * default importance. Below 26 it does nothing, because notification channels exist only from
 * Android 8.0.
 */
package com.lanberix.funcell.sdk.push.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Push messages: creates the notification channel that they show in.
 */
public class ThirdPush {
	public static final String CHANNEL_ID = "funcell_push";
	private static ThirdPush sInstance = null;

	/**
	 * Creates the single shared instance on first use; synchronized so that two threads cannot
	 * each create one.
	 */
	public static synchronized ThirdPush Instance() {
		if(sInstance==null){
			sInstance = new ThirdPush();
		}
		return sInstance;
	}

	public void init(Context context) {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
		}
	}
}
