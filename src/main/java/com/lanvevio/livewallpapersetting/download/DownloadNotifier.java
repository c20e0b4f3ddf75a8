/*
 * Drives one task's status-bar notification and app broadcasts through a download's lifecycle,
 * acting as its DownloadListener. onStart must run first: it creates the NotificationManager and
 * Notification that onProgress, onComplete and the posted ProgressUpdater reuse, and it adds the
 * task to DownloadService.activeDownloads. Progress, cancel and error work is posted to a Handler
 * owned by this object, so it runs on that handler's thread. onComplete makes the file readable,
 * launches the installer view, shows a finish notification and reports the download. Each optional
 * action string, when non-null, enables one broadcast.
 */
package com.lanvevio.livewallpapersetting.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RemoteViews;

import com.lanvevio.livewallpapersetting.AppConfig;
import com.lanvevio.livewallpapersetting.StatsReporter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class DownloadNotifier
  implements DownloadListener
{
  Context context;
  NotificationManager notificationManager;
  Notification notification;
  public TaskInfo task;
  private String startAction;
  private String downloadedAction;
  private String installAction;
  String removeAction;

  public DownloadNotifier(Context context, TaskInfo task, String startAction, String downloadedAction, String installAction, String removeAction)
  {
    this.context = context;
    this.task = task;
    this.startAction = startAction;
    this.downloadedAction = downloadedAction;
    this.installAction = installAction;
    this.removeAction = removeAction;
  }

  /**
   * Resolves layouts, strings and ids by name in the app's own package at runtime; a name that is
   * not found yields 0.
   */
  int getResourceId(String name, String defType)
  {
    return context.getResources().getIdentifier(name, defType, 
      context.getPackageName());
  }

  /**
   * Appends "..." only when the string is longer than length, e.g. "LiveWallpaperPack" with 10
   * becomes "LiveWallpa...". Null and short strings pass through unchanged.
   */
  String truncate(String str, int length) {
    return (str != null) && (str.length() > length) ? 
      str.substring(0, length) + "..." : 
      str;
  }

  /**
   * Invokes a collapse() method found by reflection on the "statusbar" service; any exception,
   * such as the method being absent, is printed and ignored.
   */
  public static void collapseStatusBar(Context ctx)
  {
    try {
      Object statusBarManager = ctx.getSystemService("statusbar");
      if (statusBarManager != null) {
        Method collapse = statusBarManager.getClass().getMethod("collapse");
        collapse.invoke(statusBarManager);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onCancelled()
  {
    // The notification is null when onStart never ran, and then there is nothing to cancel.
    if (this.notification != null) {
      this.notificationManager.cancel(this.task.resourceId);
    }
    // The remove broadcast is posted rather than sent inline, so it runs on the handler's thread.
    this.handler.post(new StartBroadcaster(this));
  }

  @Override
  public void onStart(int progress)
  {
    // Everything the later callbacks reuse is created here, which is why onStart must come before
    // them.
    this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    this.notification = new Notification(getResourceId("notification_icon", "drawable"), this.context.getString(getResourceId("download_start", "string")), 
      System.currentTimeMillis());
    this.notification.contentView = new RemoteViews(this.context.getPackageName(), getResourceId("notification_download_progress", "layout"));
    this.notification.contentView.setProgressBar(getResourceId("notification_download_progressbar", "id"), 100, progress, false);
    Intent intent = new Intent();
    Bundle b = new Bundle();
    b.putInt("dwnId", this.task.resourceId);
    intent.putExtras(b);
    // finished is still false at this point; showFinishNotification later replaces contentIntent
    // rather than updating this extra.
    intent.putExtra("complete", this.finished);
    intent.setAction("com.jalvaza.download.broadcast11");

    // resourceId serves as both request code and notification id, which keeps the notifications
    // and pending intents of concurrent downloads apart.
    this.notification.contentIntent = PendingIntent.getBroadcast(this.context, this.task.resourceId, intent, 0);
    this.notification.contentView.setTextViewText(getResourceId("notification_download_text", "id"), this.task.name + ":" + progress + "%");
    this.notificationManager.notify(this.task.resourceId, this.notification);

    DownloadService.activeDownloads.add(this.task);

    // When startAction is set, listeners receive the id, package and starting progress.
    if (this.startAction != null) {
      Intent intent1 = new Intent();
      intent1.setAction(this.startAction);
      intent1.putExtra("resourceId", this.task.resourceId);
      intent1.putExtra("packageName", this.task.packageName);
      intent1.putExtra("progress", progress);
      this.context.sendBroadcast(intent1);
    }
  }

  @Override
  public void onError(int errorCode,int progress)
  {
	// The notification is removed only when nothing was downloaded; with partial progress it keeps
	// showing the last percentage.
	if (this.notification != null && progress == 0) {
      this.notificationManager.cancel(this.task.resourceId);
    }
    DownloadService.activeDownloads.remove(this.task);
    DownloadService.pendingInstalls.remove(this.task);
    // The toast and the remove broadcast run later on the handler's thread, not the caller's.
    this.handler.post(new ErrorToaster(this, errorCode));
  }

  @Override
  public void onProgress(int progress,File apkFile)
  {
	// Only the notification update is posted; the downloadedAction broadcast below is sent from
	// the calling thread on every progress call, not just at the end.
	this.handler.post(new ProgressUpdater(this, progress));

	if (this.downloadedAction != null) {
     Intent intent = new Intent();
     intent.setAction(this.downloadedAction);
     intent.putExtra("resourceId", this.task.resourceId);
     intent.putExtra("packageName", this.task.packageName);
     intent.putExtra("progress", progress);
     this.context.sendBroadcast(intent);
    }
  }
  /**
   * Set by showFinishNotification and read only when onStart builds its tap intent.
   */
  private boolean finished = false;
  /**
   * Bound to the Looper of the thread constructing this notifier, which must therefore have one;
   * all posted Runnables run there.
   */
  private Handler handler = new Handler();

  /**
   * Reuses the notification from onStart, so onStart must come first. A tap then launches intent,
   * and FLAG_AUTO_CANCEL removes the notification once tapped.
   */
  public void showFinishNotification(Intent intent)
  {
	 this.finished = true;
     this.notification.contentIntent = PendingIntent.getActivity(this.context, this.task.resourceId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
     this.notification.flags |= Notification.FLAG_AUTO_CANCEL;
     this.notification.setLatestEventInfo(this.context, 
       this.task.name + ".apk(" + this.context.getString(getResourceId("finish_load", "string")) + ")", this.context.getString(getResourceId("install", "string")), this.notification.contentIntent);
     this.notificationManager.notify(this.task.resourceId, this.notification);
  }

  @Override
  public void onComplete(File apkFile)
  {
    try
    {
		// Makes the file mode 644 so the installer, a separate process, can read it; a failure is
		// only logged and the install still proceeds.
		Process chmod = Runtime.getRuntime().exec(new String[] { "chmod", "644", apkFile.getAbsolutePath() }); 
		chmod.waitFor();
		chmod.destroy();
    }catch(IOException | InterruptedException e)
    {
    	e.printStackTrace();
    }
    Intent intent = new Intent();
    // NEW_TASK is needed because context may not be an Activity when startActivity is called
    // below.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setAction(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.fromFile(apkFile), getMimeType(apkFile));

    if (this.installAction != null) {
      Intent intent2 = new Intent();
      intent2.setAction(this.installAction);

      intent2.putExtra("resourceId", this.task.resourceId);
      intent2.putExtra("packageName", this.task.packageName);
      intent2.putExtra("resourceName", this.task.name);
      intent2.putExtra("progress", 100);
      this.context.sendBroadcast(intent2);
    }

    collapseStatusBar(this.context);

    showFinishNotification(intent);

    // The installer opens right away, in addition to being reachable from the notification tap.
    this.context.startActivity(intent);
    // The two reports differ only in the last argument: "bz" when the package equals
    // AppConfig.mainPackageName, otherwise null.
    if (this.task.packageName.equals(AppConfig.mainPackageName)){
    	StatsReporter.reportDownload(this.context, AppConfig.appId, AppConfig.channelId, this.task.version, this.task.packageName, this.task.resourceId, this.task.retype, "bz");
    }else{
    	StatsReporter.reportDownload(this.context, AppConfig.appId, AppConfig.channelId, this.task.version, this.task.packageName, this.task.resourceId, this.task.retype, null);
    }
    // pendingInstalls is left unchanged on success; only onError removes from it.
    DownloadService.activeDownloads.remove(this.task);
  }

  public String getMimeType(File file) {
    String name = file.getName();
    // Takes the text after the last dot and lowercases it, so "app.APK" gives "apk"; with no dot,
    // lastIndexOf returns -1 and the whole name is compared.
    String end = name.substring(name.lastIndexOf(".") + 1, 
      name.length()).toLowerCase();
    if (end.equals("apk"))
      return "application/vnd.android.package-archive";
    return "*/*";
  }
}
