/*
 * Static helpers: two hashed device identifiers built from telephony, settings, network and Build
 * values, plus small wrappers that build and launch system intents for the market, the installer,
 * the live wallpaper picker, sharing and launching another app. Most launch failures are caught
 * and ignored. openMarket and shareContent need the Context to be an Activity because they start
 * activities for a result.
 */
package com.lanvevio.livewallpapersetting.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.lanvevio.livewallpapersetting.model.AppResource;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtils {
	/** 获得设备的唯一标识 */
	public static String getDeviceUniqueId(Context ctx){
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String IMEI = tm.getDeviceId();
		if(IMEI == null || "".equals(IMEI)){
			IMEI = "0000000000000000";
		}
		
		// Every value is appended in turn and the whole string is hashed; a null Android ID or MAC
		// is appended as the text null, so the result depends on which values the device exposes.
		StringBuffer ids = new StringBuffer();
		ids.append(IMEI);
		
		//getAndroidId
		String AndroidId = Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID);
		ids.append(AndroidId);
		
		//getWifiMac
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		String WifiMac = wi.getMacAddress();
		ids.append(WifiMac);
		
		//getBluetoothMac
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if(ba != null){
			String BluetoothMac = ba.getAddress();
			ids.append(BluetoothMac);
		}
		
		ids.append(Build.BOARD).append(Build.BRAND).append(Build.CPU_ABI)
		.append(Build.DEVICE).append(Build.DISPLAY).append(Build.HOST)
		.append(Build.ID).append(Build.MANUFACTURER).append(Build.MODEL)
		.append(Build.PRODUCT).append(Build.TAGS).append(Build.TYPE).append(Build.USER);
		
		// The result is 32 uppercase hex digits.
		return md5(ids.toString());
	}
	
	/**
	 * Hashes the string's default-charset bytes with MD5 and renders the 16-byte digest as hex.
	 */
	public static String md5(String ids){
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		digest.update(ids.getBytes());
		byte[] result = digest.digest();
		
		String openId = "";
		for(int i = 0 ; i < result.length ; i++){
			// Masking turns the signed byte into 0 to 255; values up to 0x0F get a leading 0 so
			// every byte gives two digits, e.g. 0x0A becomes 0A, not A.
			int pos = result[i] & 0xFF;
			if(pos <= 0x0F){
				openId += "0";
			}
			openId += Integer.toHexString(pos); 
		}
		openId = openId.toUpperCase();
		return openId;
	}
	
	/** 打开market */
	public static void openMarket(Context ctx, AppResource data) {
		String url = "market://details?id=" + data.package_name;
		
		// ctx must be an Activity for the startActivityForResult cast; when no app handles market:
		// URIs, the ActivityNotFoundException is swallowed and nothing happens.
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((Activity) ctx).startActivityForResult(intent, 110);
        } catch (ActivityNotFoundException e) {
        }
	}
	
	/**
	 * 提示下载apk
	 */
	@SuppressLint("NewApi")
	public static void showDownloadDialog(Context ctx, AppResource data, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder downloadDialog;
		try {
            // Older platforms lack this themed constructor, and the NoSuchMethodError falls back
            // to the default builder.
            downloadDialog = new AlertDialog.Builder(ctx, AlertDialog.THEME_HOLO_LIGHT);
		} catch (NoSuchMethodError e) {
            downloadDialog = new AlertDialog.Builder(ctx);
		}
        downloadDialog.setTitle("提示：");
        downloadDialog.setMessage("确定要下载" + data.name);
        downloadDialog.setPositiveButton("确定", listener);
        // A null listener makes the cancel button just dismiss the dialog.
        downloadDialog.setNegativeButton("取消", null);
        downloadDialog.show();
    }
	
	public static void installApk(Context ctx, File file) {
		try {
			// Makes the file readable by other apps so the system installer can open it from this
			// app's storage. The wait ensures the mode is set before the installer starts. A
			// failure here is only logged, and the install intent is still sent.
			Process chmod = Runtime.getRuntime().exec(new String[] { "chmod", "644", file.getAbsolutePath() });
			chmod.waitFor();
			chmod.destroy();
		} catch (IOException | InterruptedException e1) {
			e1.printStackTrace();
		}
		Intent intent1 = new Intent();
		// NEW_TASK lets a non-Activity context such as DownloadService start the installer.
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent1.setAction(Intent.ACTION_VIEW);
		intent1.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		ctx.startActivity(intent1);
	}
	
	/** 设置活动壁纸 */
	public static void setLiveWallpaper(Context ctx, String packageName, String className, String name){
		Intent intent = new Intent();
		String msg = "请点击\"设置壁纸\"";
		
		// From API 16 the change screen opens with the given wallpaper service preselected. Older
		// versions only get the chooser, so the hint names the wallpaper to pick.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(packageName, className));
		}else{
			intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			msg = "请从列表中选择\"" + name + "\"";
		}
		
		try {
			ctx.startActivity(intent);
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		} catch (Exception e1) {
			// If the first intent cannot start, this falls back to a generic set-wallpaper
			// chooser; a second failure is ignored.
			try {
				Intent pickWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
				ctx.startActivity(Intent.createChooser(pickWallpaper,"SET_WALLPAPER"));
				Toast.makeText(ctx, "请选择动态壁纸" + name, Toast.LENGTH_LONG).show();
			} catch (Exception e2) {
			}
		}
	}
	
	/**
	 * getPackageInfo throws when the package is absent, so any exception means not installed.
	 */
	public static boolean isPackageInstalled(Context pContext, String pPackageName) {
		boolean pInstalled = false;
		try {
			pContext.getPackageManager().getPackageInfo(pPackageName,PackageManager.GET_ACTIVITIES);
			pInstalled = true;
		} catch (Exception pException) {
			pInstalled = false;
		}
		return pInstalled;
	}
	
	/** 分享 */
	public static boolean shareContent(Context ctx, String chooserTitle, String title, String content, String imagePath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		
		// A null or empty path shares plain text, and an existing regular file is attached as an
		// image stream; any other path returns false without opening the chooser.
		if (imagePath == null || imagePath.equals("")) {
			intent.setType("text/plain"); // 纯文本
		} else {
			File f = new File(imagePath);
			if (f.exists() && f.isFile()) {
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
			} else {
				return false;
			}
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		((Activity) ctx).startActivityForResult(Intent.createChooser(intent, chooserTitle), 110);
		return true;
	}
	
	public static String getDeviceCode(Context ctx){
		String deviceUniqueId = AppUtils.getDeviceUniqueId(ctx);
		String AndroidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		String WifiMac = wi.getMacAddress();
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		String BluetoothMac = "";
		if (ba != null) {
			BluetoothMac = ba.getAddress();
		}
		
		// The fixed prefix 199 is followed by one digit per Build field, its length mod 10; e.g. a
		// BOARD of length 12 gives 2, so 13 digits follow the prefix.
		String buildSum = "199"
				+ (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
				+ (Build.CPU_ABI.length() % 10)
				+ (Build.DEVICE.length() % 10)
				+ (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
				+ (Build.ID.length() % 10)
				+ (Build.MANUFACTURER.length() % 10)
				+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
				+ (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
				+ (Build.USER.length() % 10);
		// Hashes the first identifier again with these values, giving another 32-digit uppercase
		// hex string; a missing Bluetooth adapter adds an empty string here.
		return AppUtils.md5(deviceUniqueId + buildSum + AndroidId + WifiMac + BluetoothMac);
	}
	
	public static final boolean launchApp(Context ctx, String packageName) {
		// Null or empty names return false at once.
		if(packageName == null || packageName.equals("")){
			return false;
		}
		
		PackageManager packageManager = ctx.getPackageManager();
		Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
		// The launch intent is null when the package is absent or has no launcher activity, which
		// also returns false.
		if (launchIntent != null) {
			// Rebuilds an explicit launcher intent from the resolved component; NEW_TASK allows a
			// non-Activity context.
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(launchIntent.getComponent().getPackageName(), launchIntent.getComponent().getClassName()));
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			try {
				// true only once startActivity returns; a missing activity is logged and gives
				// false.
				ctx.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
