/*
 * Stand-in for the Flurry analytics SDK, which no package registry here serves. It sends nothing:
 * it only writes each call to the log under the tag "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";
	
	public static void setReportLocation(boolean reportLocation)
	{
		Log.i(TAG, "setReportLocation " + reportLocation);
	}
	
	/**
	 * Ignores apiKey, which Flurry's SDK uses to start the session.
	 */
	public static void onStartSession(Context context, String apiKey)
	{
		Log.i(TAG, "onStartSession " + context.getClass().getSimpleName());
	}
	
	public static void onEndSession(Context context)
	{
		Log.i(TAG, "onEndSession " + context.getClass().getSimpleName());
	}
}
