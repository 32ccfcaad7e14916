/*
 * Stand-in for Facebook App Events (ad measurement), which is not rebuilt here: each event is
 * recorded in events, with its values, and logged.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {
	public static final List<String> events = new CopyOnWriteArrayList<String>();

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	private static void record(String event) {
		events.add(event);
		Log.i("AppEventsLogger", event);
	}

	public void logEvent(String eventName) {
		record(eventName);
	}

	public void logEvent(String eventName, Bundle parameters) {
		StringBuilder event = new StringBuilder(eventName);
		for (String key : parameters.keySet()) {
			event.append(' ').append(key).append('=').append(parameters.get(key));
		}
		record(event.toString());
	}

	public void logPurchase(BigDecimal amount, Currency currency) {
		record("purchase " + amount + " " + currency);
	}
}
