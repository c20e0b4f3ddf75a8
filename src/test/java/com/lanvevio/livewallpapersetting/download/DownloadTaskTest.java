/*
 * Runs DownloadTask on its own thread against LocalServer and checks the listener events and the
 * bytes on disk. A partial file sits at savePath + name, and a finished one is renamed with
 * ".apk". Cases covered: resuming with Range, restarting when the server ignores Range, bodies
 * without Content-Length, redirects, retries that end in error 3 and then a wait, and the HTTP
 * proxy branch. Progress events are dropped so the event lists stay deterministic.
 */
package com.lanvevio.livewallpapersetting.download;

import static org.junit.Assert.*;

import android.app.Application;

import com.lanvevio.livewallpapersetting.LocalServer;
import com.lanvevio.livewallpapersetting.config.NetworkConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	private Application app;
	private LocalServer server;
	private String savePath;
	/**
	 * The body bytes are 0..255 repeating, so appending to or misplacing a resumed part would
	 * change the file contents.
	 */
	private final byte[] body = new byte[5000];
	/**
	 * Thread-safe lists, because the listener and server handlers append from other threads while
	 * the test thread reads them.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final List<String> ranges = new CopyOnWriteArrayList<String>();
	
	private final DownloadListener listener = new DownloadListener() {
		public void onStart(int progress) {
			events.add("start");
		}
		public void onError(int errorCode, int progress) {
			events.add("error " + errorCode);
		}
		public void onProgress(int progress, File file) {
		}
		public void onComplete(File file) {
			events.add("complete " + file.getName());
		}
		public void onCancelled() {
			events.add("cancelled");
		}
	};
	
	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		server = new LocalServer();
		savePath = app.getCacheDir() + "/task/";
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) i;
		}
	}
	
	@After
	public void tearDown() {
		server.stop();
	}
	
	/** 在线程中运行，失败后任务会在 retryLock 上等待，超时则中断它 */
	private Thread run(DownloadTask task, int millis) throws InterruptedException {
		Thread thread = new Thread(task);
		thread.start();
		thread.join(millis);
		return thread;
	}
	
	/** 按 Range 续传，回应 206 和 Content-Range；查询串为 chunked 时不给长度 */
	private final HttpHandler ranged = new HttpHandler() {
		public void handle(HttpExchange ex) throws IOException {
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(String.valueOf(range));
			// "bytes=" has six characters and the trailing "-" is dropped, so "bytes=1200-" parses
			// to 1200.
			int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
			if (range != null) {
				ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			}
			// A length of 0 makes HttpServer send chunked with no Content-Length; otherwise the
			// length is the remaining bytes, for example 5000 - 1200 = 3800.
			ex.sendResponseHeaders(range == null ? 200 : 206, "chunked".equals(ex.getRequestURI().getQuery()) ? 0 : body.length - from);
			ex.getResponseBody().write(body, from, body.length - from);
			ex.close();
		}
	};
	
	/**
	 * Writes the first 1200 bytes under the bare name, where the task looks for an unfinished
	 * download.
	 */
	private void partial(String name) throws IOException {
		new File(savePath).mkdirs();
		FileOutputStream out = new FileOutputStream(savePath + name);
		out.write(body, 0, 1200);
		out.close();
	}
	
	private void assertComplete(String name) throws IOException {
		// Exactly a start and a completion; any error or extra event fails the check.
		assertEquals(Arrays.asList("start", "complete " + name + ".apk"), events);
		assertArrayEquals(body, Files.readAllBytes(new File(savePath + name + ".apk").toPath()));
	}
	
	@Test
	public void resumesPartialFileWithRangeOrRestartsWhenRangeIgnored() throws Exception {
		server.handle("/part", ranged);
		partial("part");
		run(new DownloadTask(app, listener, server.url("/part"), savePath, "part"), 10000).interrupt();
		// The task asked for the bytes after the 1200 already on disk, and the resulting file
		// matches the full body.
		assertEquals(Arrays.asList("bytes=1200-"), ranges);
		assertComplete("part");
		
		events.clear();
		// This server ignores Range and returns 200 with all 5000 bytes; the task must start over,
		// because appending would give a 6200-byte file.
		server.handle("/full", 200, body);
		partial("full");
		run(new DownloadTask(app, listener, server.url("/full"), savePath, "full"), 10000).interrupt();
		assertComplete("full");
	}
	
	@Test
	public void completesWithoutContentLengthFreshOrResumed() throws Exception {
		server.handle("/part", ranged);
		// With no partial file, no Range header is sent, and the length is unknown because of
		// ?chunked.
		run(new DownloadTask(app, listener, server.url("/part?chunked"), savePath, "fresh"), 10000).interrupt();
		assertComplete("fresh");
		events.clear();
		partial("rest");
		// Resumes from 1200 with a 206 that has no length, so completion must come from end of
		// stream.
		run(new DownloadTask(app, listener, server.url("/part?chunked"), savePath, "rest"), 10000).interrupt();
		assertComplete("rest");
	}
	
	@Test
	public void followsRedirect() throws Exception {
		server.handle("/new", 200, body);
		server.handle("/old", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.getResponseHeaders().add("Location", server.url("/new"));
				LocalServer.send(ex, 302, new byte[0]);
			}
		});
		run(new DownloadTask(app, listener, server.url("/old"), savePath, "moved"), 10000).interrupt();
		// Both the 302 and its target are requested, in order, and the file is saved under the
		// original task name.
		assertEquals(Arrays.asList("/old", "/new"), server.requests);
		assertComplete("moved");
	}
	
	@Test
	public void failingServerOrFullDiskGivesErrorThreeAfterThreeTriesThenWaits() throws Exception {
		// Every request gets a 503; exactly three requests, followed by one error 3, show the
		// task's retry limit.
		server.handle("/down", 503, new byte[0]);
		assertWaitsAfterThreeTries(new DownloadTask(app, listener, server.url("/down"), savePath, "down"));
		assertEquals(Arrays.asList("start", "error 3"), events);
		assertEquals(3, server.requests.size());
		
		events.clear();
		server.handle("/file", 200, body);
		// 写 /dev/full 总是报磁盘已满
		assertWaitsAfterThreeTries(new DownloadTask(app, listener, server.url("/file"), "/dev/", "full"));
		assertEquals(Arrays.asList("start", "error 2", "error 2", "error 2", "error 3"), events);
	}
	
	private void assertWaitsAfterThreeTries(DownloadTask task) throws InterruptedException {
		// Still alive after 2 seconds means the task is waiting after its last failure; it must
		// end within 5 seconds of being interrupted.
		Thread thread = run(task, 2000);
		assertTrue(thread.isAlive());
		thread.interrupt();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
	
	@Test
	public void proxyModeSendsRequestsToHttpProxy() throws Exception {
		server.handle("/via", 200, body);
		// proxyMode 3 selects the code's own proxy branch, which here reads the http.proxyHost and
		// http.proxyPort properties.
		NetworkConfig.proxyMode = 3;
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// JDK 自带的代理选择对此主机不用代理，只有代码自己的代理分支会走代理
		System.setProperty("http.nonProxyHosts", "download.test");
		try {
			run(new DownloadTask(app, listener, "http://download.test/via", savePath, "via"), 10000).interrupt();
			// ImageDownloadTask.openStream takes the same proxy branch, which is why the server
			// sees the URL twice.
			assertNotNull(new ImageDownloadTask(app, 1, "", 0, savePath, "", null).openStream(app, "http://download.test/via"));
		} finally {
			// proxyMode is static and the properties are JVM-wide, so they are restored in finally
			// to keep them out of other tests.
			NetworkConfig.proxyMode = 0;
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
		}
		assertEquals(Arrays.asList("http://download.test/via", "http://download.test/via"), server.requests);
		assertComplete("via");
	}
}
