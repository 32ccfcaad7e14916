package com.lanberix.funcell.sdk.crash.api;

import android.content.Context;
import android.util.Log;

/**
 * Crash reports: logs an uncaught exception with its stack trace, then hands it on to the handler
 * that was there before.
 */
public class ThirdCrash {
	private static ThirdCrash sInstance = null;

	public static synchronized ThirdCrash Instance() {
		if(sInstance==null){
			sInstance = new ThirdCrash();
		}
		return sInstance;
	}

	public void init(Context context) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable error) {
				Log.e("ThirdCrash", "crash in thread " + thread.getName(), error);
				if(previous!=null){
					previous.uncaughtException(thread, error);
				}
			}
		});
	}
}
