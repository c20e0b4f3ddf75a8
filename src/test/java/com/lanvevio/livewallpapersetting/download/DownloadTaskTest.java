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
	private final byte[] body = new byte[5000];
	private final List<String> events = new CopyOnWriteArrayList<String>();
	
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
	
	private void assertComplete(String name) throws IOException {
		assertEquals(Arrays.asList("start", "complete " + name + ".apk"), events);
		assertArrayEquals(body, Files.readAllBytes(new File(savePath + name + ".apk").toPath()));
	}
	
	@Test
	public void resumesPartialFileWithRange() throws Exception {
		final List<String> ranges = new CopyOnWriteArrayList<String>();
		server.handle("/part", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String range = ex.getRequestHeaders().getFirst("Range");
				ranges.add(range);
				int from = Integer.parseInt(range.substring(6, range.length() - 1));
				ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
				LocalServer.send(ex, 206, Arrays.copyOfRange(body, from, body.length));
			}
		});
		new File(savePath).mkdirs();
		FileOutputStream out = new FileOutputStream(savePath + "part");
		out.write(body, 0, 1200);
		out.close();
		
		run(new DownloadTask(app, listener, server.url("/part"), savePath, "part"), 10000).interrupt();
		assertEquals(Arrays.asList("bytes=1200-"), ranges);
		assertComplete("part");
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
		assertEquals(Arrays.asList("/old", "/new"), server.requests);
		assertComplete("moved");
	}
	
	@Test
	public void failingServerGivesErrorThreeAfterThreeTriesThenWaits() throws Exception {
		server.handle("/down", 503, new byte[0]);
		Thread thread = run(new DownloadTask(app, listener, server.url("/down"), savePath, "down"), 2000);
		assertEquals(Arrays.asList("start", "error 3"), events);
		assertEquals(3, server.requests.size());
		assertTrue(thread.isAlive());
		thread.interrupt();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
	
	@Test
	public void proxyModeSendsRequestsToHttpProxy() throws Exception {
		server.handle("/via", 200, body);
		NetworkConfig.proxyMode = 3;
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// JDK 自带的代理选择对此主机不用代理，只有代码自己的代理分支会走代理
		System.setProperty("http.nonProxyHosts", "download.test");
		try {
			run(new DownloadTask(app, listener, "http://download.test/via", savePath, "via"), 10000).interrupt();
			assertNotNull(new ImageDownloadTask(app, 1, "", 0, savePath, "", null).openStream(app, "http://download.test/via"));
		} finally {
			NetworkConfig.proxyMode = 0;
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
		}
		assertEquals(Arrays.asList("http://download.test/via", "http://download.test/via"), server.requests);
		assertComplete("via");
	}
}
