/*
 * Registered by DownloadService for package added and removed broadcasts, but acts only on added
 * ones. It takes the package name from the package: URI, removes the first pending task with that
 * name and hands it to an InstallRunnable thread. One broadcast clears at most one task.
 */
package com.lanvevio.livewallpapersetting.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class PackageInstallReceiver extends BroadcastReceiver
{
	final DownloadService service;
	
	PackageInstallReceiver(DownloadService service)
	{
		this.service = service;
	}
	
	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		String action = pIntent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			Uri uri = pIntent.getData();
			String packageName = uri.getSchemeSpecificPart();
			
			for(int i=0; i<DownloadService.pendingInstalls.size(); i++){
				TaskInfo task = DownloadService.pendingInstalls.get(i);
				if(task.packageName.equals(packageName)){
					DownloadService.pendingInstalls.remove(i);
					
					new Thread(new InstallRunnable(this, task, pContext)).start();
					return;
				}
			}
		}
	}
}
