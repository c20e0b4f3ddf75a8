/*
 * Runnable posted by DownloadNotifier.onCancelled that broadcasts removeAction carrying only the
 * task's resourceId, with no package or progress extras.
 */
package com.lanvevio.livewallpapersetting.download;

import android.content.Intent;

class StartBroadcaster
  implements Runnable
{
  final DownloadNotifier owner;

  StartBroadcaster(DownloadNotifier notifier)
  {
    this.owner = notifier;
  }

  @Override
  public void run()
  {
    Intent intent = new Intent();
    intent.setAction(this.owner.removeAction);
    intent.putExtra("resourceId", this.owner.task.resourceId);
    this.owner.context.sendBroadcast(intent);
  }
}
