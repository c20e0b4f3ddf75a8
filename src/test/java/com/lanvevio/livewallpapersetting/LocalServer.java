/*
 * In-process HTTP server for tests. Each registered path records the request URI before its
 * handler answers, so tests can check which requests were made and in what order. The list is
 * thread-safe because server threads append to it while the test thread reads it, and await polls
 * that list for a matching request.
 */
package com.lanvevio.livewallpapersetting;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** 测试用的本机 HTTP 服务器（JDK 的 com.sun.net.httpserver），记录每个请求的 URI；统计报告收在 /stats */
public class LocalServer {
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer server;
	
	public LocalServer() throws IOException {
		// Port 0 lets the OS choose a free port; port() and url() read the bound port back, so
		// they are valid only after construction.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /stats is registered up front, so every stats report gets a 200 with an empty body and
		// is recorded, even in tests that never mention it.
		handle("/stats", 200, new byte[0]);
		server.start();
	}
	
	public int port() {
		return server.getAddress().getPort();
	}
	
	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}
	
	/**
	 * The URI string includes the query, so a recorded report looks like "/stats?deviceId=...".
	 * For proxied requests it is the absolute URL.
	 */
	public void handle(String path, final HttpHandler handler) {
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				requests.add(ex.getRequestURI().toString());
				handler.handle(ex);
			}
		});
	}
	
	public void handle(String path, final int code, final byte[] body) {
		handle(path, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				send(ex, code, body);
			}
		});
	}
	
	public static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		// For sendResponseHeaders, -1 means no body, while 0 would mean chunked with unknown
		// length; an empty body therefore has to map to -1.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
	
	/** 等待一个以 prefix 开头的请求，最多 10 秒 */
	public String await(String prefix) throws InterruptedException {
		// 500 polls of 20 ms give the 10-second limit; null means no request started with prefix
		// in that time.
		for (int i = 0; i < 500; i++) {
			for (String r : requests) {
				if (r.startsWith(prefix)) {
					return r;
				}
			}
			Thread.sleep(20);
		}
		return null;
	}
	
	public void stop() {
		server.stop(0);
	}
}
