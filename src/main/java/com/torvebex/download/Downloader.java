/*
 * Static entry point that starts a DownloadTask and keeps the latest one so it can be cancelled.
 */
package com.torvebex.download;

import android.os.AsyncTask;

import com.torvebex.log.AppLogger;

public class Downloader {
	private static AsyncTask<String, String, String> task;
	private static String file_url;
	
	public static void download(DownloadTask task, String saveToPath, String link) {
		AppLogger.f("Download: " + saveToPath + " link: " + link, 1, false);
		file_url = link;
		Downloader.task = task;
		task.execute(new String[] {link, saveToPath});
	}
	
	public static void cancelDownload() {
		AppLogger.f("Download canceled", 1, false);
		if(Downloader.task != null) {
			// Cancelling makes AsyncTask skip onPostExecute, so neither the success nor the
			// failure callback runs.
			Downloader.task.cancel(true);
			Downloader.task = null;
		}
	}

}
