/* Stand-in for Facebook App Events' event names (see AppEventsLogger). */
package com.facebook.appevents;

public class AppEventsConstants {
	public static final String EVENT_NAME_INITIATED_CHECKOUT = "fb_mobile_initiated_checkout";
	public static final String EVENT_NAME_COMPLETED_REGISTRATION = "fb_mobile_complete_registration";
	public static final String EVENT_NAME_ACHIEVED_LEVEL = "fb_mobile_level_achieved";
}
