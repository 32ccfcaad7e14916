/*
 * Keeps two static counters. onResume counts a session and stamps its start with elapsedRealtime.
 * onPause logs the time since that stamp and resets it to -1, so a pause with no resume before it
 * logs nothing.
 */
package com.lanberix.funcell.sdk.takingdata.api;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

/**
 * Session statistics: counts the sessions and logs each one's length when it pauses.
 */
public class ThirdStats {
	private static final String TAG = "ThirdStats";
	private static int sSessionCount = 0;
	private static long sSessionStart = -1;

	public static void init(Activity activity) {
		Log.i(TAG, "init " + activity.getPackageName());
	}

	public static void onResume() {
		sSessionCount++;
		sSessionStart = SystemClock.elapsedRealtime();
	}

	public static void onPause() {
		if (sSessionStart >= 0) {
			Log.i(TAG, "session " + sSessionCount + " lasted " + (SystemClock.elapsedRealtime() - sSessionStart) + " ms");
			sSessionStart = -1;
		}
	}
}
