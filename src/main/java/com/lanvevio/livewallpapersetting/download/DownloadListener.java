/*
 * Download callbacks; DownloadTask calls them from its worker thread, with progress as an integer
 * percentage.
 */
package com.lanvevio.livewallpapersetting.download;

import java.io.File;

public interface DownloadListener {
	public void onStart(int progress);
    public void onError(int errorCode, int progress);
    public void onProgress(int progress, File file);
    public void onComplete(File file);
    public void onCancelled();
}
