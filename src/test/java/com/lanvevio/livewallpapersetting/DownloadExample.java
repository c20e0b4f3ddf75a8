/*
 * Manual harness that runs the whole download path against a real URL under Robolectric.
 * DownloadStarter fires a service intent, the harness builds DownloadService from it, then idles
 * the main looper until an install screen opens or a toast appears, and finally prints the saved
 * file, notification title, started activity and last toast.
 */
package com.lanvevio.livewallpapersetting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanvevio.livewallpapersetting.download.DownloadService;
import com.lanvevio.livewallpapersetting.download.DownloadStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * 启动示例（不在默认测试中）：Robolectric 充当宿主，下载 -Durl 指向的 APK。
 * 可选 -Dname、-Dpackage、-DdownPath（以 / 结尾）和 -DstatsUrl（统计服务器地址）。
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Set before the download starts, because the reporter reads statsUrl at send time.
		AppConfig.statsUrl = System.getProperty("statsUrl", AppConfig.statsUrl);
		String name = System.getProperty("name", "demo");
		// The default keeps the trailing "/", because the saved file's path is built by plain
		// concatenation of downPath, name and ".apk".
		String downPath = System.getProperty("downPath", new File("target/downloads").getAbsolutePath() + "/");
		// Resource id 1 is reused below as the notification id; the service posts its notification
		// under the task's resource id.
		DownloadStarter.start(app, 1, name, System.getProperty("package", "com.example.demo"), "1.0", System.getProperty("url"), downPath, 0);
		
		// 宿主的职责：按启动的 Intent 创建服务
		Intent started = shadowOf(app).getNextStartedService();
		// Robolectric never creates a started service on its own, so the harness builds it from
		// the captured intent and delivers the start command itself.
		Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
		Intent install = null;
		// Polls up to 3000 times at 20 ms, about 60 seconds. It stops early on an install activity
		// (success) or on any toast, which the service shows on errors such as no network.
		for (int i = 0; i < 3000 && install == null && ShadowToast.getTextOfLatestToast() == null; i++) {
			// Idling runs the callbacks the download thread posted to the main looper, such as
			// activity starts and toasts.
			shadowOf(Looper.getMainLooper()).idle();
			install = shadowOf(app).getNextStartedActivity();
			Thread.sleep(20);
		}
		
		File file = new File(downPath + name + ".apk");
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		System.out.println("saved file: " + file + (file.exists() ? " (" + file.length() + " bytes)" : " (missing)"));
		System.out.println("notification: " + (n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		System.out.println("started: " + install);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}
}
