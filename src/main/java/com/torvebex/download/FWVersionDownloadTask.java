/*
 * Download task for firmware: it hands the saved file to AppController.updateFW on success and
 * reports errors through the shared version error callback.
 */
package com.torvebex.download;

import com.torvebex.application.AppController;
import com.torvebex.log.AppLogger;

public class FWVersionDownloadTask extends DownloadTask {
	private static final double FW_DOWLOAD_PROGRESS_PART = 0.3;

	@Override
	protected void notifyOnProgressChange(int currentProgress) {
		// The download fills only 30% of the overall progress: 50% downloaded reports 15, and 100%
		// reports 30.
		int downloadProgress = (int) (currentProgress * FW_DOWLOAD_PROGRESS_PART);
		AppController.getInstance(null).onVersionUpdateProgressChanged(downloadProgress);		
	}

	@Override
	protected void onDownloadSuccess() {
		AppLogger.f("Install after download", 1, false);
		AppController.getInstance(null).updateFW(this.filePath);		
	}

	@Override
	protected void onDownloadFailure() {
		AppController.getInstance(null).onVersionDownloadError();		
	}
}
