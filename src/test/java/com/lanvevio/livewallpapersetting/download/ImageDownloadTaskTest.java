/*
 * Runs ImageDownloadTask on a worker thread against LocalServer and checks the bitmap delivered to
 * BitmapCallback on the main looper. Files are saved in dir under the URL's last path segment,
 * with ".jpg" added when that has no extension, next to a .nomedia file. Cached files are reused
 * without a request, large images are decoded with sampling, and a failed fetch yields null and
 * leaves no image file behind.
 */
package com.lanvevio.livewallpapersetting.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.lanvevio.livewallpapersetting.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadTaskTest {
	private Application app;
	private LocalServer server;
	private String dir;
	private final List<Object> results = new ArrayList<Object>();
	
	private final BitmapCallback callback = new BitmapCallback() {
		public Bitmap onBitmapReady(int downloadId, Bitmap bitmap) {
			// Records which thread the callback runs on, then the id and the bitmap; fetch expects
			// exactly these three entries, in order.
			results.add(Thread.currentThread() == Looper.getMainLooper().getThread() ? "main" : "other");
			results.add(downloadId);
			results.add(bitmap);
			return bitmap;
		}
	};
	
	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		server = new LocalServer();
		dir = app.getCacheDir() + "/img/";
	}
	
	@After
	public void tearDown() {
		server.stop();
	}
	
	private static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
	
	/**
	 * Runs the task, joins it, then idles the main looper so the posted callback runs; it returns
	 * the delivered bitmap, which is null on failure.
	 */
	private Bitmap fetch(int id, String path) throws InterruptedException {
		results.clear();
		Thread thread = new Thread(new ImageDownloadTask(app, id, "", 0, dir, server.url(path), callback));
		thread.start();
		thread.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("main", id), results.subList(0, 2));
		return (Bitmap) results.get(2);
	}
	
	@Test
	public void cachesImageWithNomediaAndReusesIt() throws Exception {
		server.handle("/pic/cover.png", 200, png(40, 30));
		Bitmap bitmap = fetch(3, "/pic/cover.png");
		assertEquals(40, bitmap.getWidth());
		assertTrue(new File(dir, "cover.png").isFile());
		assertTrue(new File(dir, ".nomedia").isFile());
		server.handle("/pic/noext", 200, png(20, 10));
		// With no extension in the last path segment, the file is saved as "noext.jpg".
		assertEquals(20, fetch(5, "/pic/noext").getWidth());
		assertTrue(new File(dir, "noext.jpg").isFile());
		
		// With the server stopped, the cover can only come from the cached file; the request log
		// shows just the two earlier fetches.
		server.stop();
		assertEquals(30, fetch(4, "/pic/cover.png").getHeight());
		assertEquals(Arrays.asList("/pic/cover.png", "/pic/noext"), server.requests);
	}
	
	@Test
	public void decodesLargeImagesSampled() throws Exception {
		server.handle("/big.jpg", 200, png(1000, 1000));
		// The 1000×1000 image decodes at width 500, which is sampling by a factor of 2.
		assertEquals(500, fetch(1, "/big.jpg").getWidth());
	}
	
	@Test
	public void failedFetchGivesNullAndLeavesNoFile() throws Exception {
		server.handle("/gone.png", 404, new byte[0]);
		assertNull(fetch(5, "/gone.png"));
		String[] left = new File(dir).list();
		// Only .nomedia, or no directory at all, may remain, so a 404 must not leave a partial
		// image.
		assertTrue(Arrays.toString(left), left == null || Arrays.asList(left).equals(Arrays.asList(".nomedia")));
	}
}
