/*
 * Shows a plain OK alert, and one shared indeterminate progress dialog that the user cannot
 * cancel. Every call goes through onMainThread. That method runs the task at once when called on
 * the main thread; otherwise it posts the task to the main looper, so the dialog may appear after
 * the call has returned.
 */
package com.lanberix.funcell.common.sdk.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The plug-in's dialogs. They are shown on the main thread, whichever thread asks for them.
 */
public class Utils {
	/**
	 * Shared by showProgress and dimssProgress. It is read and written only inside main-thread
	 * tasks, so it needs no locking.
	 */
	private static ProgressDialog sProgress = null;

	public static void alert(final String msg, final Context context) {
		onMainThread(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(context).setMessage(msg)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	public static void showProgress(final Context context) {
		onMainThread(new Runnable() {

			@Override
			public void run() {
				// A second call while the dialog is still showing does nothing, so only one
				// progress dialog is visible at a time.
				if(sProgress==null || !sProgress.isShowing()){
					sProgress = ProgressDialog.show(context, null, "...", true, false);
				}
			}
		});
	}

	public static void dimssProgress(Context context) {
		onMainThread(new Runnable() {

			@Override
			public void run() {
				if(sProgress!=null && sProgress.isShowing()){
					sProgress.dismiss();
				}
				sProgress = null;
			}
		});
	}

	private static void onMainThread(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}
}
