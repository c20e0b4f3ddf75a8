/*
 * Receives download requests as start intents and either launches the installer for an APK already
 * on disk or starts a DownloadTask thread. Each request is tracked in the static pendingInstalls
 * list until PackageInstallReceiver sees its package installed. The service registers that
 * receiver in onCreate. InstallRunnable later calls shutdown once pendingInstalls is empty, which
 * also ends the process. Duplicate requests are detected by URL against activeDownloads.
 */
package com.lanvevio.livewallpapersetting.download;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.Toast;

import com.lanvevio.livewallpapersetting.net.NetworkUtils;
import com.lanvevio.livewallpapersetting.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class DownloadService extends Service {
	/**
	 * Checked by URL before a download starts, so a second request for the same URL shows a toast
	 * instead of starting another thread.
	 */
	public static ArrayList<TaskInfo> activeDownloads = new ArrayList<TaskInfo>();
	/**
	 * Requests awaiting an install; PackageInstallReceiver removes the first entry whose package
	 * is added, and an empty list lets InstallRunnable shut the service down.
	 */
	public static ArrayList<TaskInfo> pendingInstalls = new ArrayList<TaskInfo>();
	
	private PackageInstallReceiver packageReceiver;
	private int currentId = -1;
	
	/**
	 * Looks a resource up by name at run time; getIdentifier returns 0 when nothing matches.
	 */
	private int getResourceIdentifier(String name, String defType) {
		return getResources().getIdentifier(name, defType, getPackageName());
	}
	
	/**
	 * Unregisters the receiver from onCreate before stopping, then kills the whole app process,
	 * not just the service.
	 */
	final void shutdown() {
		unregisterReceiver(this.packageReceiver);
		stopSelf();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry package: URIs, so without this scheme the filter would match
		// none of them.
		filter.addDataScheme("package");
		
		this.packageReceiver = new PackageInstallReceiver(this);
		registerReceiver(packageReceiver, filter);
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			int resourceId = intent.getIntExtra("resourceId", 0); 
			String downloadUrl = intent.getStringExtra("downloadUrl"); 
			String downPath = intent.getStringExtra("downPath");
			String resourceName = intent.getStringExtra("resourceName");
			String finalName = intent.getStringExtra("resourceName");
			// finalName keeps the raw name for file paths while resourceName gains .apk for
			// TaskInfo; e.g. Clock gives a TaskInfo name of Clock.apk and a checked path of
			// downPath + Clock.apk.
			if(!resourceName.endsWith("apk")){
				resourceName += ".apk";
			}
			String packageName = intent.getStringExtra("packageName");
			String version = intent.getStringExtra("version");
			int retype = intent.getIntExtra("retype", 0);
			
			TaskInfo task = new TaskInfo(resourceId, resourceName, downloadUrl, packageName, version, downPath, retype);
			
			File file = new File(downPath+finalName+".apk"); // DownloadTask 下载完成后的文件名
			// A finished file skips the download and goes straight to the installer, but is still
			// queued so the install broadcast can be matched to it.
			if(file.exists()){
				pendingInstalls.add(task);
				AppUtils.installApk(this, file);
			}else{
				if(NetworkUtils.isNetworkAvailable(this)){
					boolean isRepeat = false;
					for(int i=0; i<activeDownloads.size(); i++){
						TaskInfo t = activeDownloads.get(i);
						if(t.url.equals(task.url)){
							isRepeat = true;
							break;
						}
					}
					
					if(isRepeat){
						Toast.makeText(this, "当前应用已在下载中，请耐心等待...", Toast.LENGTH_SHORT).show();
					}else{
						pendingInstalls.add(task);
						// 开启下载主线程
						DownloadListener listener = new DownloadNotifier(this, task, null, null, null, null);
						// The task writes to downPath + finalName and appends .apk only on
						// completion, which is the same path checked above.
						DownloadTask downloadTask = new DownloadTask(this, listener, task.url, task.downPath, finalName);
						new Thread(downloadTask).start();
					}
				}else{
					String notice = this.getResources().getString(this.getResourceIdentifier("network_tryAgain", "string"));
					Toast.makeText(this, notice, Toast.LENGTH_SHORT).show();
				}
			}
		}
		// The default result lets the system restart the service with a null intent, which the
		// check at the top skips.
		return super.onStartCommand(intent, flags, startId);
	}
}
