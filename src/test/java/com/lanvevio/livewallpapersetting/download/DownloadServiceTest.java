/*
 * End-to-end tests of DownloadService, started through DownloadStarter and fed from a LocalServer.
 * They cover a real download ending in the install screen, notification and report, refusals
 * without network or for a duplicate URL, skipping the download when the APK is already on disk,
 * the partial-file naming rule, and install reports for pending packages only. activeDownloads and
 * pendingInstalls are static, so each test clears them.
 */
package com.lanvevio.livewallpapersetting.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.lanvevio.livewallpapersetting.AppConfig;
import com.lanvevio.livewallpapersetting.LocalServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	private Application app;
	private LocalServer server;
	private String downPath;
	
	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		server = new LocalServer();
		AppConfig.statsUrl = server.url("/stats");
		downPath = app.getCacheDir() + "/apk/";
		// Both maps are static and outlive a service instance; without clearing, entries from an
		// earlier test would block or report in a later one.
		DownloadService.activeDownloads.clear();
		DownloadService.pendingInstalls.clear();
	}
	
	@After
	public void tearDown() {
		server.stop();
	}
	
	/**
	 * Every start uses resource 7, package com.example.wall and version 1.2. The service is built
	 * from the intent DownloadStarter fired, because Robolectric does not create started services
	 * itself.
	 */
	private ServiceController<DownloadService> start(String name, String url) {
		DownloadStarter.start(app, 7, name, "com.example.wall", "1.2", url, downPath, 1);
		Intent intent = shadowOf(app).getNextStartedService();
		return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}
	
	/**
	 * Polls for up to 10 seconds (500 × 20 ms), idling the main looper each time so activity
	 * starts posted from the download thread take effect.
	 */
	private Intent awaitActivity() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(20);
		}
		return null;
	}
	
	/**
	 * Creates an empty file at downPath + name + ".apk", the path the service checks for an
	 * already-downloaded APK.
	 */
	private File apkOnDisk(String name) throws IOException {
		File file = new File(downPath + name + ".apk");
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		return file;
	}
	
	private void assertInstallScreen(Intent intent, File apk) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Uri.fromFile(apk), intent.getData());
	}
	
	@Test
	public void downloadsApkWithNotificationInstallScreenAndReport() throws Exception {
		// 300000 bytes is large enough that the body arrives over many reads, not in one buffer.
		byte[] apk = new byte[300000];
		Arrays.fill(apk, (byte) 7);
		server.handle("/wall.apk", 200, apk);
		start("壁纸", server.url("/wall.apk"));
		
		Intent install = awaitActivity();
		File file = new File(downPath + "壁纸.apk");
		assertInstallScreen(install, file);
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the resource id, 7.
		Notification n = shadowOf(nm).getNotification(7);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("壁纸"));
		String report = server.await("/stats?");
		// No tag is expected because com.example.wall is neither the main package nor the channel
		// package.
		assertTrue(report, report.contains("packageName=com.example.wall") && report.contains("resourceId=7") && report.contains("version=1.2") && !report.contains("tag="));
	}
	
	@Test
	public void refusesWithoutNetworkWhileDownloadingAndSkipsFileOnDisk() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes NetworkUtils.isNetworkAvailable return false.
		shadowOf(cm).setActiveNetworkInfo(null);
		start("a", server.url("/a.apk"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(app.getResources().getIdentifier("network_tryAgain", "string", app.getPackageName())), ShadowToast.getTextOfLatestToast());
		
		// With the APK already on disk, the service opens the install screen at once, without
		// waiting for the network, and sends nothing: the server sees no request at all, not even
		// a stats report.
		File onDisk = apkOnDisk("b");
		start("b", server.url("/b.apk"));
		assertInstallScreen(shadowOf(app).getNextStartedActivity(), onDisk);
		assertTrue(server.requests.isEmpty());
	}
	
	@Test
	public void nameEndingInApkDownloadsOverItsPartialFile() throws Exception {
		server.handle("/d.apk", 200, new byte[10]);
		// Because the name already ends in .apk, downPath + name is the partial file, while the
		// finished file is name + ".apk", that is "d.apk.apk".
		apkOnDisk("d"); // 名字已带 .apk 时，这是未下完的文件
		start("d.apk", server.url("/d.apk"));
		assertInstallScreen(awaitActivity(), new File(downPath + "d.apk.apk"));
	}
	
	@Test
	public void refusesTheSameUrlWhileItDownloads() throws Exception {
		// The latch holds the response open, so the first download stays active while the second
		// start arrives.
		final CountDownLatch release = new CountDownLatch(1);
		server.handle("/slow.apk", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				LocalServer.send(ex, 200, new byte[10]);
			}
		});
		ServiceController<DownloadService> controller = start("slow", server.url("/slow.apk"));
		// Waiting until the server has seen the request guarantees the first download is
		// registered as active before the second start.
		server.await("/slow.apk");
		// A second start command with the same intent and a new start id must be refused, because
		// the URL is already downloading.
		controller.startCommand(0, 2);
		assertEquals("当前应用已在下载中，请耐心等待...", ShadowToast.getTextOfLatestToast());
		// Releasing the latch lets the first download finish; the install screen proves it was not
		// cancelled by the refusal.
		release.countDown();
		assertNotNull(awaitActivity());
	}
	
	@Test
	public void reportsInstallOfPendingPackageOnly() throws Exception {
		File onDisk = apkOnDisk("c");
		start("c", server.url("/c.apk"));
		
		// An install of an unrelated package leaves the pending entry from the skipped download in
		// place.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, DownloadService.pendingInstalls.size());
		
		// Only the matching package triggers the install report (it has appKey, which the download
		// report lacks) and removes the pending entry; the single recorded request shows it is
		// reported exactly once.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.wall")));
		shadowOf(Looper.getMainLooper()).idle();
		String report = server.await("/stats?");
		assertTrue(report, report.contains("packageName=com.example.wall") && report.contains("appKey="));
		assertEquals(1, server.requests.size());
		assertTrue(DownloadService.pendingInstalls.isEmpty());
	}
}
