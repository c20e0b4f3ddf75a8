/*
 * Process-wide mutable network settings; DownloadTask reads proxyMode each time it opens a
 * connection.
 */
package com.lanvevio.livewallpapersetting.config;

public class NetworkConfig {
	// 代理形式，为3或4时下载通过HTTP代理连接，0是不指定代理
	public static int proxyMode = 0;
	
	public static int connectTimeout = 20000;
	
	public static int readTimeout = 30000;
	
	public static int bufferSize = 8192;
}
