/*
 * Reports whether the device has an active network that is connected; chkNetStatus is a second
 * name for the same check.
 */
package com.brivovik.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * @return 연결된 네트워크가 있으면 true
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as offline.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * @return 네트워크 사용이 가능하면 true
	 */
	public static boolean chkNetStatus(Context context) {
		return isNetworkAvailable(context);
	}
}
