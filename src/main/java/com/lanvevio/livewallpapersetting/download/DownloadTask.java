/*
 * Downloads one URL to a file on a worker thread, resuming from the bytes already on disk with an
 * HTTP Range request and reporting through a DownloadListener. run loops until it returns. Each
 * pass locks the partial file, connects, restarts the pass on a 302, streams the body, and on
 * success renames the file by appending .apk. The first two failures retry at once; every third
 * failure reports error 3 and parks the thread on the shared retryLock for up to an hour.
 */
package com.lanvevio.livewallpapersetting.download;

import android.content.Context;

import com.lanvevio.livewallpapersetting.config.NetworkConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.channels.FileLock;

public class DownloadTask implements Runnable {
	private String url;
	private String fileName;
	private long totalBytes;
	private long downloadedBytes = 0;
	private int progress = 0;
	private Context context;
	
	private boolean cancelled = false;
	private DownloadListener listener;
	private int updateStep = 1;
	private String savePath;
	
	private FileLock fileLock = null;
	
	public DownloadTask(Context context, DownloadListener listener, String url, String savePath, String fileName) {
		this.listener = listener;
		this.url = url;
		this.fileName = fileName;
		this.context = context;
		this.savePath = savePath;
	}
	
	/**
	 * Takes the total after the slash, e.g. bytes 1000-4999/5000 gives 5000; a null, empty or
	 * unparsable total such as * gives -1.
	 */
	private long length(String contentRange) {
		long total = -1L;
		if(contentRange == null || contentRange.length() == 0) {
			return -1L;
		}
		contentRange = contentRange.substring(contentRange.indexOf("/") + 1, contentRange.length());
		try {
			total = Long.parseLong(contentRange);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return total;
	}
	
	/**
	 * Opens a GET with redirects disabled, so run handles 302 itself, and with fixed 30-second
	 * connect and read timeouts. For proxyMode 3 or 4 the proxy host and port come from system
	 * properties on API 14 and later, or from android.net.Proxy before that.
	 */
	private HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection conn;
		if(NetworkConfig.proxyMode == 3 || NetworkConfig.proxyMode == 4) {
			Proxy proxy = null;
			String proxyHost;
			String proxyPort;
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				proxyHost = System.getProperties().getProperty("http.proxyHost");
				proxyPort = System.getProperties().getProperty("http.proxyPort");
			} else {
				proxyHost = android.net.Proxy.getHost(context);
				proxyPort = String.valueOf(android.net.Proxy.getPort(context));
			}
			if(proxyHost != null) {
				InetSocketAddress address = InetSocketAddress.createUnresolved(proxyHost, Integer.parseInt(proxyPort));
				proxy = new Proxy(Proxy.Type.HTTP, address);
			}
			conn = (HttpURLConnection) url.openConnection(proxy);
		} else {
			conn = (HttpURLConnection) url.openConnection();
		}
		conn.setRequestMethod("GET");
		conn.setRequestProperty("User-Agent", "Example Client");
		conn.setDoInput(true);
		conn.setDoOutput(false);
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(false);
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		return conn;
	}
	
	/**
	 * Takes an exclusive lock so a second task on the same file gets error 5 instead of writing.
	 * Any failure, including tryLock returning null or throwing, reports error 5, closes the file
	 * and returns false.
	 */
	private boolean tryAcquireLock(final RandomAccessFile file){
		boolean isAcquired = false;
		try {
			fileLock = file.getChannel().tryLock();
			if (!fileLock.isValid()) {
				listener.onError(5, progress);
				file.close();
			} else {
				isAcquired = true;
			}
		} catch (final Exception e) {
			listener.onError(5, progress);
			try {
				file.close();
			} catch (final IOException e1) {
				e1.printStackTrace();
			}
		}
		return isAcquired;
	}
	
	/**
	 * Skips null or already released locks, so calling it again after a release does nothing.
	 */
	public static void releaseLock(final FileLock fileLock){
		try {
			if (fileLock != null && fileLock.isValid()) {
				fileLock.release();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by all tasks; notify or notifyAll on it ends the hour-long wait early for parked
	 * tasks.
	 */
	public static final Object retryLock = new Object();
	
	public void run()
	{
		// The partial file has no extension and gains .apk only when complete, so a half-written
		// file never matches the service's existing-file check.
		String downloadPath = savePath+fileName;

		if(listener != null)
			listener.onStart(progress);
		
		int errorCount = 0;
		do {
			File saveDir = new File(savePath);
			if(!saveDir.exists())
				saveDir.mkdirs();
			File savedFile = new File(downloadPath);
			HttpURLConnection conn = null;
			RandomAccessFile file = null;
			try {
				if(savedFile.exists() == false) {
					savedFile.createNewFile();
				}
				file = new RandomAccessFile(savedFile, "rwd");
				if(tryAcquireLock(file) == false) {
					return;
				}
				// Resume point: the bytes already saved by an earlier pass or run.
				this.downloadedBytes = savedFile.length();
				URL url = new URL(this.url);
				// A fresh download takes the total from Content-Length, which is -1 when the
				// server sends none.
				if(this.downloadedBytes == 0) {
					conn = openConnection(url);
					conn.connect();
					totalBytes = conn.getContentLength();
				} else {
					conn = openConnection(url);
					conn.setAllowUserInteraction(true);
					conn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
					conn.connect();
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 服务器忽略了 Range，返回整个文件，从头写起
						this.downloadedBytes = 0;
						file.setLength(0);
					}
					if(conn.getHeaderField("Content-Length") != null) {
						// A partial reply's Content-Length covers only the rest, so the saved
						// bytes are added: 1000 on disk plus 4000 sent gives 5000.
						totalBytes = Long.parseLong(conn.getHeaderField("Content-Length")) + this.downloadedBytes;
					} else {
						totalBytes = length(conn.getHeaderField("Content-Range"));
					}
				}
				// 处理页面重定向
				if(conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
				{
					this.url = conn.getHeaderField("location");
					// 释放文件锁并关闭文件，下次循环才能重新加锁
					DownloadTask.releaseLock(fileLock);
					file.close();
					// continue jumps to the while(true) check, so the next pass reconnects to the
					// new location.
					continue;
				}
				// 更新进度
				if (totalBytes <= 2*1024*1024) {
					// Files up to 2 MiB, and unknown sizes (-1), report every 2 percent; larger
					// files report every 1 percent.
					updateStep = 2;
				} else {
					updateStep = 1;
				}
				
				InputStream inputStream = conn.getInputStream();
				int temp = 0;
				if(inputStream != null) {
					// Writing resumes after the saved bytes, or at 0 when the server ignored
					// Range.
					file.seek(downloadedBytes);
					byte buf[] = new byte[512*1024];
					int lastProgress = 0;
					do {
						if((temp = inputStream.read(buf)) <= 0) {
							break;
						}
						try {
							file.write(buf, 0, temp);
							this.downloadedBytes += temp;
							// Integer percent, e.g. 1,500,000 of 3,000,000 bytes gives 50; it
							// stays 0 while the size is unknown.
							progress = totalBytes > 0 ? (int)((downloadedBytes * 100L) / totalBytes) : 0;
							
							// Reports only when progress has moved by updateStep since the last
							// report, and always at 100.
							if(progress - lastProgress >= updateStep || progress >= 100) {
								lastProgress = progress;
								if(!cancelled && listener != null) {
									listener.onProgress(progress, savedFile);
								}
							}
						} catch(Exception e) {
							e.printStackTrace();
							// The message 2 marks a write failure so the outer catch can report
							// error 2.
							throw new Exception("2");
						}
					} while(!cancelled);
					
					if(progress >= 100 || (totalBytes <= 0 && temp == -1)) {//完成（长度未知时读到结尾即完成）
						File apkFile = new File(downloadPath+".apk");
						// The .apk name is what DownloadService looks for on the next request for
						// this file.
						savedFile.renameTo(apkFile);
						if(listener != null) {
							listener.onComplete(apkFile);
						}
					} else if(cancelled) {//取消
						if(listener != null) {
							listener.onCancelled();
						}
					}
					cancelled = true;
					inputStream.close();
					DownloadTask.releaseLock(fileLock);
					return;
				}
				throw new RuntimeException("stream is null");
			} catch(Exception e) {
				e.printStackTrace();
				// Only the lock is released here; finally closes the file, so the next pass can
				// lock it again.
				DownloadTask.releaseLock(fileLock);
				if("2".equals(e.getMessage()))
				{
					if(listener != null) {
						listener.onError(2, progress);
					}
				}
				errorCount++;
				// errorCount resets only here, so failures 3, 6, 9 and so on report error 3 and
				// wait, while the others retry at once.
				if(errorCount > 2)
				{
					errorCount = 0;
					if(listener != null) {
						listener.onError(3, progress);
					}
					synchronized(retryLock)
					{
						try {
							if(conn != null)
								conn.disconnect();
							// Waits up to one hour (3,600,000 ms); an interrupt ends the task
							// instead of retrying.
							retryLock.wait(3600 * 1000);
						} catch(InterruptedException ie) {
							ie.printStackTrace();
							return;
						}
					}
				}
			} finally {
				try {
					// Runs on every exit, including the returns and the redirect continue; closing
					// an already closed file has no effect.
					if(file != null)
						file.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		} while(true);
	}
}
