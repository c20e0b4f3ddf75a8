/*
 * Runnable posted by DownloadNotifier.onProgress that redraws the progress notification on the
 * notifier's handler thread.
 */
package com.lanvevio.livewallpapersetting.download;

class ProgressUpdater implements Runnable
{
  private final int progress;
  final DownloadNotifier owner;

  ProgressUpdater(DownloadNotifier notifier, int progress)
  {
    this.owner = notifier;
    this.progress = progress;
  }

  @Override
  public void run()
  {
    // Depends on the notification and manager created in onStart. The name is cut to 10
    // characters, e.g. progress 42 shows "LiveWallpa...:42%".
    this.owner.notification.contentView.setProgressBar(this.owner.getResourceId("notification_download_progressbar", "id"), 100, this.progress, false);
    this.owner.notification.contentView.setTextViewText(this.owner.getResourceId("notification_download_text", "id"), 
      this.owner.truncate(this.owner.task.name, 10) + ":" + this.progress + "%");
    this.owner.notificationManager.notify(this.owner.task.resourceId, this.owner.notification);
  }
}
