/*
 * Static helper: a null active network, which means none at all, and a network that is still
 * connecting both give false.
 */
package com.bririria.mobileservicerequest.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network
{
	/**
	 * True when the platform's connectivity service reports an active network that is connected.
	 */
	public static boolean hasNetworkConnection(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		return networkInfo != null && networkInfo.isConnected();
	}
}
