package com.lanvevio.livewallpapersetting.download;

import android.graphics.Bitmap;

public abstract interface BitmapCallback
{
  public abstract Bitmap onBitmapReady(int downloadId, Bitmap bitmap);
}
