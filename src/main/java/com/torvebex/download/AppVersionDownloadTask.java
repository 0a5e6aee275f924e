/*
 * Download task for an app update: it passes raw 0–100 progress to AppController, installs the
 * saved file on success and reports an error on failure.
 */
package com.torvebex.download;

import com.torvebex.application.AppController;

public class AppVersionDownloadTask extends DownloadTask {
	
	@Override
	protected void notifyOnProgressChange(int currentProgress) {
		AppController.getInstance(null).onVersionUpdateProgressChanged(currentProgress);
	}

	@Override 
	protected void onDownloadSuccess() {		
		//Install after download		
		AppController.getInstance(null).installApp(filePath);
	}
	@Override
	protected void onDownloadFailure() {
		AppController.getInstance(null).onVersionDownloadError();
	}
}
