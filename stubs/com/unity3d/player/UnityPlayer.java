/*
 * Stand-in for Unity's bridge to the game, which is not rebuilt here: each message is recorded in
 * messages as "object.method(message)" and logged.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	public static final List<String> messages = new CopyOnWriteArrayList<String>();

	public static void UnitySendMessage(String object, String method, String message) {
		String line = object + "." + method + "(" + message + ")";
		messages.add(line);
		Log.i("UnityPlayer", line);
	}
}
