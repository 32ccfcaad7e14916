package com.dravalix;

import android.content.Context;

public class RUtils {
	/**
	 * The id of the string resource with this name, or 0 when there is none.
	 */
	public static int string(Context context, String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}
}
