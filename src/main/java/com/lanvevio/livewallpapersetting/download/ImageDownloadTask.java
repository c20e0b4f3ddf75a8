/*
 * Runnable that fetches one image URL into saveDir, reuses an already-saved copy, decodes it with
 * size-based downsampling and hands the Bitmap to a CallbackHandler. run derives the local path
 * from the URL's last segment, decodes any existing file first, and opens an HTTP stream only when
 * that yields null. downloadToFile writes to a temporary path without an extension, renames it to
 * the final name, then decodes it through decodeWithOptions, which falls back to decodeSampled on
 * OutOfMemoryError. The connection field is shared between openStream and run, which disconnects
 * it in its finally block.
 */
package com.lanvevio.livewallpapersetting.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.lanvevio.livewallpapersetting.config.NetworkConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class ImageDownloadTask implements Runnable {

	/**
	 * run concatenates saveDir directly with the file title, so it needs a trailing separator.
	 */
	private String saveDir;
	private String url;
	private String tag = "";
	private int downloadId;
	private Context context;
	private Handler resultHandler;
	private int fileType;
	private int requestType;
	private boolean decodeBounds = true;
	private boolean cancelled;
	private HttpURLConnection connection;

	public ImageDownloadTask(Context context, int downloadId, String tag,
			int requestType, String saveDir, String url,
			BitmapCallback callback) {
		this.downloadId = downloadId;
		this.saveDir = saveDir;
		this.tag = tag;
		this.url = url;
		this.requestType = requestType;
		// Starts as 2 (jpg); run recomputes it from the URL's extension.
		this.fileType = 2;
		this.context = context;
		// Created here, so callbacks run on the thread that constructs the task, which needs a
		// Looper, rather than on the thread executing run.
		resultHandler = new CallbackHandler(this, callback, downloadId);
	}

	private Bitmap downloadToFile(InputStream in, String path, int sampleSize)
			throws IOException {
		// Creates saveDir and an empty .nomedia marker, which makes the media scanner skip the
		// folder.
		File saveDirFile = new File(saveDir);
		File nomediaFile = new File(saveDir, ".nomedia");
		if (!saveDirFile.exists()) {
			saveDirFile.mkdirs();
		}
		if (!nomediaFile.exists()) {
			nomediaFile.createNewFile();
		}

		// download into a temporary file without extension, then rename it
		int lastDot = path.lastIndexOf(".");
		// path must contain a dot, and run always supplies one: dir/a.jpg is downloaded into dir/a
		// and then renamed.
		String title = path.substring(0, lastDot);
		File fileTmp = new File(title);
		if (!fileTmp.exists()) {
			fileTmp.createNewFile();
		}
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileTmp));

		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
		} catch (Exception e) {
			bos.close();
			throw e;
		}
		fileTmp.renameTo(new File(path));
		bos.flush();
		bos.close();
		Bitmap bitmap = decodeWithOptions(path, decodeBounds);
		// A file that doesn't decode yields null, and only the download id is printed.
		if (bitmap == null) {
			logInfo(downloadId + "");
		}
		return bitmap;
	}

	private static Bitmap decodeSampled(String filePath, int sampleSize) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sampleSize;
			bitmap = BitmapFactory.decodeFile(filePath, opts);
		} catch (OutOfMemoryError oom) {
			// Each OutOfMemoryError retries with the next sample size (6, 7, 8...), decoding a
			// smaller image each time.
			bitmap = decodeSampled(filePath, sampleSize + 1);
		}
		return bitmap;
	}

	private static Bitmap decodeWithOptions(String filePath, boolean bounds) {
		Bitmap bitmap = null;
		try {
			if (bounds) {
				BitmapFactory.Options opts1 = new BitmapFactory.Options();
				// The first pass only fills outWidth and outHeight; the second pass decodes
				// pixels.
				opts1.inJustDecodeBounds = true;
				bitmap = BitmapFactory.decodeFile(filePath, opts1);
				int height = opts1.outHeight;
				int width = opts1.outWidth;
				opts1.inJustDecodeBounds = false;
				// The pixel count picks inSampleSize. For example, 1000x1000 = 1,000,000 exceeds
				// 900,000 and gives 2, and 2000x1500 = 3,000,000 exceeds 2,500,000 and gives 5.
				// Below 400,000 the image is decoded at full size.
				if (width * height < 400000) {
					bitmap = BitmapFactory.decodeFile(filePath, opts1);
				} else if (width * height > 3600000) {
					opts1.inSampleSize = 6;
					bitmap = BitmapFactory.decodeFile(filePath, opts1);
				} else if (width * height > 2500000) {
					opts1.inSampleSize = 5;
					bitmap = BitmapFactory.decodeFile(filePath, opts1);
				} else if (width * height > 1600000) {
					opts1.inSampleSize = 4;
					bitmap = BitmapFactory.decodeFile(filePath, opts1);
				} else if (width * height > 900000) {
					opts1.inSampleSize = 2;
					bitmap = BitmapFactory.decodeFile(filePath, opts1);
				} else if (width * height >= 400000) {
					opts1.inSampleSize = 2;
					bitmap = BitmapFactory.decodeFile(filePath, opts1);
				}
			} else {
				bitmap = BitmapFactory.decodeFile(filePath);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// An OutOfMemoryError in either path is retried through decodeSampled, starting at 6.
			bitmap = decodeSampled(filePath, 6);
		}
		return bitmap;
	}

	private HttpURLConnection openConnection(Context context, URL url)
			throws IOException {
		HttpURLConnection connection;
		boolean hasProxy = false;
		// An explicit HTTP proxy is used only for proxyMode 3 or 4 and only when a host is found;
		// otherwise the connection is direct.
		if (NetworkConfig.proxyMode == 3
				|| NetworkConfig.proxyMode == 4) {
			hasProxy = true;
		}
		if (hasProxy) {
			Proxy proxy = null;// no proxy unless one is configured
			String proxyHost = "";
			String proxyPort = "80";
			// From ICE_CREAM_SANDWICH on, host and port come from the http.proxyHost and
			// http.proxyPort system properties; on earlier versions they come from
			// android.net.Proxy for the context.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				proxyHost = System.getProperties().getProperty("http.proxyHost");
				proxyPort = System.getProperties().getProperty("http.proxyPort");
			} else {
				proxyHost = android.net.Proxy.getHost(context);
				proxyPort = android.net.Proxy.getPort(context) + "";
			}
			// A null host means a direct connection; a non-numeric port makes Integer.valueOf
			// throw, which openStream catches and turns into null.
			if (proxyHost != null) {
				InetSocketAddress addr = InetSocketAddress.createUnresolved(
						proxyHost, Integer.valueOf(proxyPort));
				proxy = new Proxy(Proxy.Type.HTTP, addr);
			}
			if (proxy != null) {
				connection = (HttpURLConnection) url.openConnection(proxy);
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}
		} else {
			connection = (HttpURLConnection) url.openConnection();
		}
		connection.setRequestMethod("GET");
		// The connect timeout is 15 s; no read timeout is set here.
		connection.setConnectTimeout(15000);
		return connection;
	}

	private void sendResult(Bitmap result) {
		Message msg = new Message();
		// CallbackHandler reads only obj; what and arg1 are not used by it.
		msg.what = 10086;
		msg.arg1 = downloadId;
		msg.obj = result;
		if (resultHandler != null) {
			resultHandler.sendMessage(msg);
		}
	}

	private void logInfo(String info) {
		System.out.println("info:" + info);
	}

	/**
	 * Returns the body only on HTTP 200; any other code or an exception gives null. The connection
	 * stays in the field so run can disconnect it.
	 */
	public InputStream openStream(Context ctx, String url) {
		try {
			URL requestUrl = new URL(url);
			connection = openConnection(ctx, requestUrl);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				return connection.getInputStream();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void run() {
		if (cancelled) {
			return;
		}
		String dir = saveDir;
		// The last path segment names the file, e.g. ".../img/a.b.png" gives title "a.b" and
		// extension "png".
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
		String title = fileName.lastIndexOf(".") < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf("."));
		if (extension.equals("png")) {
			fileType = 1;
		} else {
			// Anything other than png, including a name with no extension, is saved as .jpg.
			fileType = 2;
		}
		String filePath = "";
		if (fileType == 1) {
			filePath = dir + title + ".png";
		} else if (fileType == 2) {
			filePath = dir + title + ".jpg";
		} else {
			filePath = dir + title + ".jpg";
		}

		Bitmap bitmap = null;
		File saveFile = new File(filePath);
		// A saved copy is reused; if it fails to decode, bitmap stays null and the image is
		// downloaded again over it.
		if (saveFile.exists()) {
			bitmap = decodeWithOptions(filePath, decodeBounds);
		}
		// 本地存在， 不下载
		if (bitmap == null) {
			InputStream in = null;
			try {
				in = openStream(context, url);
				// A null stream from openStream fails inside downloadToFile and lands in the catch
				// that deletes the files.
				bitmap = downloadToFile(in, filePath, requestType);
				if (cancelled) {
					in.close();
					return;
				}
				try {
					// Falls back to decoding from the stream when the file decode gave null; an
					// OutOfMemoryError here is swallowed and bitmap stays null.
					if (bitmap == null)
						bitmap = BitmapFactory.decodeStream(in);
				} catch (OutOfMemoryError oom) {
				}
				in.close();
			} catch (Exception e) {
				if (saveFile.exists()) {
					saveFile.delete(); // 发现异常后删除文件,避免出错的图片再次显示
				}
				new File(dir + title).delete(); // 未改名的临时文件也删除
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
				}
				// Releases whatever connection openStream last stored in the shared field.
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		// A null bitmap is still delivered, so the callback must handle null on failure.
		if (!cancelled) {
			sendResult(bitmap);
		}
	}
}
