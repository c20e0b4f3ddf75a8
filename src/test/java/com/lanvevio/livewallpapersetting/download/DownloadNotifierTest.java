/*
 * Drives DownloadNotifier callbacks directly and checks the broadcasts, toasts and stats report
 * they produce. The notifier is built for resource 9 with AppConfig.mainPackageName, so its
 * install report should carry tag bz. Each test starts a fresh LocalServer and points statsUrl at
 * it, so reports land where await can see them.
 */
package com.lanvevio.livewallpapersetting.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanvevio.livewallpapersetting.AppConfig;
import com.lanvevio.livewallpapersetting.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadNotifierTest {
	private Application app;
	private LocalServer server;
	private DownloadNotifier notifier;
	
	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		server = new LocalServer();
		AppConfig.statsUrl = server.url("/stats");
		// The package is mainPackageName on purpose, because that is the case in which the install
		// report must carry tag "bz".
		TaskInfo task = new TaskInfo(9, "主题.apk", "http://x/y", AppConfig.mainPackageName, "2", app.getCacheDir() + "/", 0);
		// The four action strings are the ones the notifier broadcasts for start, progress,
		// install and remove, in that order.
		notifier = new DownloadNotifier(app, task, "act.start", "act.progress", "act.install", "act.remove");
	}
	
	@After
	public void tearDown() {
		server.stop();
	}
	
	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the most recent broadcast is checked, so each assertion must come right after the
		// call that caused it.
		return sent.get(sent.size() - 1);
	}
	
	private void assertBroadcast(String action, int progress) {
		Intent intent = lastBroadcast();
		assertEquals(action, intent.getAction());
		assertEquals(9, intent.getIntExtra("resourceId", 0));
		assertEquals(AppConfig.mainPackageName, intent.getStringExtra("packageName"));
		// The default of -1 separates a missing progress extra from a real 0 at start.
		assertEquals(progress, intent.getIntExtra("progress", -1));
	}
	
	@Test
	public void broadcastsStartProgressAndInstallAndTagsMainPackageReport() throws Exception {
		notifier.onStart(0);
		assertBroadcast("act.start", 0);
		notifier.onProgress(40, null);
		assertBroadcast("act.progress", 40);
		notifier.onComplete(new File(app.getCacheDir(), "主题.apk"));
		// Completion is announced with the install action and progress forced to 100, whatever
		// progress was reported last.
		assertBroadcast("act.install", 100);
		assertEquals("主题.apk", lastBroadcast().getStringExtra("resourceName"));
		// The report goes out asynchronously, so await blocks until it arrives; "&tag=bz" is last
		// because send appends the tag after all other parameters.
		assertTrue(server.await("/stats?").endsWith("&tag=bz"));
	}
	
	private String string(String name) {
		return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
	}
	
	@Test
	public void errorShowsToastAndBroadcastsRemoveButNotForFileInUse() {
		notifier.onStart(0);
		// Error code 3 maps to the "network_tryAgain" message and also broadcasts the remove
		// action for resource 9.
		notifier.onError(3, 0);
		// The toast is posted to the main looper, so it appears only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(string("network_tryAgain"), ShadowToast.getTextOfLatestToast());
		assertEquals("act.remove", lastBroadcast().getAction());
		assertEquals(9, lastBroadcast().getIntExtra("resourceId", 0));
		
		// The broadcast count is taken before error 5, so the unchanged count afterwards shows
		// that error 5 shows "file_being_used" but broadcasts nothing.
		int sent = shadowOf(app).getBroadcastIntents().size();
		notifier.onError(5, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(string("file_being_used"), ShadowToast.getTextOfLatestToast());
		assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
	}
}
