/*
 * Callback contract that receives a decoded bitmap, possibly null, together with the id of the
 * download that produced it.
 */
package com.lanvevio.livewallpapersetting.download;

import android.graphics.Bitmap;

public interface BitmapCallback
{
  public Bitmap onBitmapReady(int downloadId, Bitmap bitmap);
}
