/*
 * Packs a download request into extras under the keys DownloadService.onStartCommand reads, then
 * starts the service; each call reaches the running instance's onStartCommand, creating the
 * service first if needed.
 */
package com.lanvevio.livewallpapersetting.download;

import android.content.Context;
import android.content.Intent;

public class DownloadStarter {
	/*
	 * 启动下载服务
	 */
	public static void start(Context ctx, int resourceId, String resourceName, String packageName, String version, String downloadUrl, String downPath, int retype){
		final Intent intent = new Intent(ctx, DownloadService.class);
		intent.putExtra("resourceId", resourceId);
		intent.putExtra("resourceName", resourceName);
		intent.putExtra("packageName", packageName);
		intent.putExtra("downloadUrl", downloadUrl);
		intent.putExtra("downPath", downPath);
		intent.putExtra("version", version);
		intent.putExtra("retype", retype);
		
		ctx.startService(intent);
	}
}
