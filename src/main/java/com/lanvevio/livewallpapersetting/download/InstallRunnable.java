/*
 * Runs on its own thread after an awaited package is installed. It reports the task to
 * StatsReporter with AppConfig's appId and appKey, passing bz as the last argument only for
 * AppConfig.channelPackage and null otherwise. When no installs remain pending, it shuts the
 * service down and so ends the process.
 */
package com.lanvevio.livewallpapersetting.download;

import android.content.Context;

import com.lanvevio.livewallpapersetting.AppConfig;
import com.lanvevio.livewallpapersetting.StatsReporter;

class InstallRunnable implements Runnable
{
	final PackageInstallReceiver receiver;
	
	private final Context context;
	private final TaskInfo task;
	
	InstallRunnable(PackageInstallReceiver receiver, TaskInfo task, Context context)
	{
		this.receiver = receiver;
		this.task = task;
		this.context = context;
	}
	
	public void run()
	{
		if(task.packageName.equals(AppConfig.channelPackage)){
			StatsReporter.report(context, task.resourceId, AppConfig.appId, AppConfig.appKey, task.version, task.packageName, task.retype, "bz");
		}else{
			StatsReporter.report(context, task.resourceId, AppConfig.appId, AppConfig.appKey, task.version, task.packageName, task.retype, null);
		}
		
		if(DownloadService.pendingInstalls.size() == 0)
			receiver.service.shutdown();
	}
}
