/*
 * Runnable posted by DownloadNotifier.onError that shows a toast for the error code and then
 * broadcasts the notifier's removeAction with the task's resourceId.
 */
package com.lanvevio.livewallpapersetting.download;

import android.content.Intent;
import android.widget.Toast;

class ErrorToaster
  implements Runnable
{
  private final int errorCode;
  final DownloadNotifier owner;

  ErrorToaster(DownloadNotifier notifier, int errorCode)
  {
    this.owner = notifier;
    this.errorCode = errorCode;
  }

  @Override
  public void run()
  {
    // Codes 0, 2, 3 and 4 each map to a string resource; any other code, e.g. 1, shows no toast
    // but still sends the removal broadcast.
    if (this.errorCode == 0)
      Toast.makeText(this.owner.context, 
        this.owner.context.getString(this.owner.getResourceId("error_url", "string")), Toast.LENGTH_LONG).show();
    else if (this.errorCode == 2)
      Toast.makeText(this.owner.context, 
        this.owner.context.getString(this.owner.getResourceId("storage_space_no_enough", "string")), Toast.LENGTH_LONG).show();
    else if (this.errorCode == 3)
      Toast.makeText(this.owner.context, 
        this.owner.context.getString(this.owner.getResourceId("network_tryAgain", "string")), Toast.LENGTH_LONG).show();
    else if (this.errorCode == 4)
      Toast.makeText(this.owner.context, 
        this.owner.context.getString(this.owner.getResourceId("no_sdcard", "string")), Toast.LENGTH_LONG).show();
    else if (this.errorCode == 5) {
      Toast.makeText(this.owner.context, 
        this.owner.context.getString(this.owner.getResourceId("file_being_used", "string")), Toast.LENGTH_LONG).show();
      // Code 5 returns after its toast, so it is the only case that skips the removal broadcast.
      return;
    }
    Intent intent = new Intent();
    intent.setAction(this.owner.removeAction);
    intent.putExtra("resourceId", this.owner.task.resourceId);
    this.owner.context.sendBroadcast(intent);
  }
}
