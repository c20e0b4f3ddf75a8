/*
 * Robolectric checks of AppUtils helpers: the device id and device code are 32 upper-case hex
 * characters and stable across calls, and md5 gives the standard digest. Also covered are the
 * market link and download dialog, the install intent, the installed check and launch through a
 * registered launcher activity, the live-wallpaper chooser with its hint toast, and text or image
 * sharing through a chooser.
 */
package com.lanvevio.livewallpapersetting.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.lanvevio.livewallpapersetting.model.AppResource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
	private Application app;
	private Activity activity;
	
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}
	
	@Test
	public void deviceIdentityIsStableUpperHexAndMd5IsStandard() {
		String id = AppUtils.getDeviceUniqueId(app);
		// 32 upper-case hex characters, the form of an upper-case MD5 digest; the second call must
		// give the same value.
		assertTrue(id, id.matches("[0-9A-F]{32}"));
		assertEquals(id, AppUtils.getDeviceUniqueId(app));
		String code = AppUtils.getDeviceCode(app);
		assertTrue(code, code.matches("[0-9A-F]{32}"));
		assertEquals(code, AppUtils.getDeviceCode(app));
		// "abc" hashes to the well-known MD5 digest, in upper case.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", AppUtils.md5("abc"));
	}
	
	@Test
	public void opensMarketAndShowsDownloadDialog() {
		AppResource res = new AppResource();
		res.name = "海洋壁纸";
		res.package_name = "com.example.sea";
		AppUtils.openMarket(activity, res);
		ShadowActivity.IntentForResult market = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Uri.parse("market://details?id=com.example.sea"), market.intent.getData());
		
		final boolean[] clicked = new boolean[1];
		AppUtils.showDownloadDialog(activity, res, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				clicked[0] = true;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("海洋壁纸"));
		// Clicking the positive button posts to the main looper; the listener runs only after
		// idling.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(clicked[0]);
	}
	
	@Test
	public void installsChecksInstalledAndLaunches() throws Exception {
		File apk = new File(app.getCacheDir(), "x.apk");
		new FileOutputStream(apk).close();
		AppUtils.installApk(app, apk);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		
		ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
		// Until an activity is registered the package is unknown, so the installed check and
		// launch both fail.
		assertFalse(AppUtils.isPackageInstalled(app, "com.example.game"));
		assertFalse(AppUtils.launchApp(app, "com.example.game"));
		// The MAIN/LAUNCHER filter lets the package manager resolve a launch intent for the
		// package, which launchApp then starts.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		assertTrue(AppUtils.isPackageInstalled(app, "com.example.game"));
		assertTrue(AppUtils.launchApp(app, "com.example.game"));
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
		// An empty package name yields false.
		assertFalse(AppUtils.launchApp(app, ""));
	}
	
	@Test
	public void setsLiveWallpaperWithHint() {
		AppUtils.setLiveWallpaper(app, "com.example.wall", "com.example.wall.Service", "星空");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		assertEquals(new ComponentName("com.example.wall", "com.example.wall.Service"), intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		assertEquals("请点击\"设置壁纸\"", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void sharesTextOrExistingImageOnly() throws Exception {
		assertTrue(AppUtils.shareContent(activity, "分享到", "标题", "内容", null));
		// shareContent starts a chooser; the real ACTION_SEND intent is its EXTRA_INTENT. With a
		// null image path it shares plain text.
		Intent text = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals("text/plain", text.getType());
		assertEquals("内容", text.getStringExtra(Intent.EXTRA_TEXT));
		
		File image = new File(app.getCacheDir(), "share.jpg");
		new FileOutputStream(image).close();
		assertTrue(AppUtils.shareContent(activity, "分享到", "标题", "内容", image.getPath()));
		Intent picture = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", picture.getType());
		assertEquals(Uri.fromFile(image), picture.getParcelableExtra(Intent.EXTRA_STREAM));
		
		// A path that does not exist makes shareContent return false without starting anything.
		assertFalse(AppUtils.shareContent(activity, "分享到", "标题", "内容", image.getPath() + ".missing"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
