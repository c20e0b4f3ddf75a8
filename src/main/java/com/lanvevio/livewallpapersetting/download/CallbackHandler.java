/*
 * Handler that delivers ImageDownloadTask results to a BitmapCallback on the Looper of the thread
 * that created it, tagging each bitmap with the id fixed at construction.
 */
package com.lanvevio.livewallpapersetting.download;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

class CallbackHandler extends Handler {
	private final BitmapCallback listener;
	private final int downloadId;
	final ImageDownloadTask owner;

	CallbackHandler(ImageDownloadTask task, BitmapCallback callback, int downloadId) {
		this.owner = task;
		this.listener = callback;
		this.downloadId = downloadId;
	}

	@Override
	public void handleMessage(Message message) {
		// A null callback drops results silently, and the message's arg1 is ignored in favour of
		// the stored id.
		if (this.listener != null)
			this.listener.onBitmapReady(this.downloadId, (Bitmap) message.obj);
	}
}
