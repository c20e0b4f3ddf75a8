/*
 * Reports whether the device currently has a connected active network by querying the system
 * connectivity service on each call; no state is kept.
 */
package com.lanvevio.livewallpapersetting.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/** 当前网络是否已连接 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null info means there is no active network, so false is returned before isConnected is
		// reached.
		return info != null && info.isConnected();
	}
}
