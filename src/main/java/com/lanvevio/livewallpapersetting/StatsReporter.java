/*
 * Sends download and install events to the stats server as one blocking HTTP GET each. Both public
 * methods flatten their arguments into key/value pairs, and send turns those into a query string
 * prefixed with the device id. The URL comes from AppConfig.statsUrl and the timeouts from
 * NetworkConfig, both read at call time. Failures are printed and swallowed, so callers never see
 * an exception. Because the call blocks, callers must run it off the main thread.
 */
package com.lanvevio.livewallpapersetting;

import android.content.Context;

import com.lanvevio.livewallpapersetting.config.NetworkConfig;
import com.lanvevio.livewallpapersetting.util.AppUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class StatsReporter {
	/** 下载完成统计 */
	public static void reportDownload(Context ctx, String appId, String channelId, String version, String packageName, int resourceId, int retype, String tag) {
		// Arguments are passed as alternating key and value strings; the pair order fixes the
		// parameter order in the query.
		send(ctx, tag, "appId", appId, "channelId", channelId, "version", version, "packageName", packageName,
				"resourceId", String.valueOf(resourceId), "retype", String.valueOf(retype));
	}
	
	/** 安装完成统计 */
	public static void report(Context ctx, int resourceId, String appId, String appKey, String version, String packageName, int retype, String tag) {
		send(ctx, tag, "resourceId", String.valueOf(resourceId), "appId", appId, "appKey", appKey, "version", version,
				"packageName", packageName, "retype", String.valueOf(retype));
	}
	
	// 以 GET 请求发送到统计服务器，阻塞调用，失败只打印
	private static void send(Context ctx, String tag, String... params) {
		try {
			// The device id always comes first, so every further parameter, tag included, is
			// appended with a leading '&'.
			StringBuilder query = new StringBuilder("deviceId=").append(AppUtils.getDeviceUniqueId(ctx));
			// Walks params two at a time, so params must hold an even number of entries. An odd
			// count makes params[i + 1] throw, and the catch below swallows it, so nothing is
			// sent.
			for (int i = 0; i < params.length; i += 2) {
				// Only values are URL-encoded, keys go in as written; a null value becomes an
				// empty string, so it is sent as "appKey=" rather than being dropped.
				query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			}
			// A null tag leaves the tag parameter out entirely, which is why a report for a
			// non-main package carries no "tag=" at all.
			if (tag != null) {
				query.append("&tag=").append(URLEncoder.encode(tag, "UTF-8"));
			}
			URL url = new URL(AppConfig.statsUrl + "?" + query);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(NetworkConfig.connectTimeout);
			conn.setReadTimeout(NetworkConfig.readTimeout);
			// Reading the response code is what actually sends the request; the status and body
			// are ignored.
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
