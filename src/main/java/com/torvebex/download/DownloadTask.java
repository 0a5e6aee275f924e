/*
 * Base AsyncTask that copies a URL to a local file off the UI thread and passes integer percent
 * progress to subclasses, skipping repeated values. doInBackground records any exception in a flag
 * instead of failing, and onPostExecute reads that flag on the UI thread to call exactly one of
 * onDownloadSuccess or onDownloadFailure.
 */
package com.torvebex.download;

import android.os.AsyncTask;

import com.torvebex.log.AppLogger;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public abstract class DownloadTask extends AsyncTask<String, String, String> {
	
	private boolean gotErrorWhileDownloading = false;
	/**
	 * Set from the second task argument in doInBackground; subclasses read it in
	 * onDownloadSuccess.
	 */
	protected String filePath;
	/**
	 * Starts at -1 so the first reported percentage, even 0, counts as a change.
	 */
	private int previousProgress = -1;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		gotErrorWhileDownloading = false;
	}
	
	@Override
	protected String doInBackground(String... f_url) {
        try {
            URL url = new URL(f_url[0]);
            // The argument order is {url, destination path}, as Downloader passes them.
            filePath = f_url[1];
            AppLogger.f("b4 open connection", 1, false);
            URLConnection conection = url.openConnection();
            AppLogger.f("after open connection", 1, false);
            conection.connect();
            AppLogger.f("connected", 1, false);
            // this will be useful so that you can show a tipical 0-100% progress bar
            int lenghtOfFile = conection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(filePath);

            // Copies in 1 KB chunks; the percentage is the bytes so far times 100 over the content
            // length, so 512 of 2048 bytes gives 25.
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            AppLogger.f("start dl", 1, false);
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                publishProgress(""+(int)((total*100)/lenghtOfFile));

                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            AppLogger.f("Error downloading: " + e.getMessage(), 1, true);
            // Any exception from connecting, reading or writing ends the copy and marks the task
            // failed for onPostExecute.
            gotErrorWhileDownloading = true;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
    	int currentProgress = Integer.parseInt(progress[0]);    	
    	// Many chunks map to the same percentage, so only changed values reach
    	// notifyOnProgressChange.
    	if(previousProgress != currentProgress) {
	    	AppLogger.f("Download progress changed: " + currentProgress, 1, false);
	    	notifyOnProgressChange(currentProgress);
	    	previousProgress = currentProgress;
    	}
    }

    @Override
    protected void onPostExecute(String file_url) {
    	AppLogger.f("Download finished error? " + gotErrorWhileDownloading, 1, false);
    	if(!gotErrorWhileDownloading) {			
    		onDownloadSuccess();
    	} else {
    		onDownloadFailure();
    	}    
    }
	
	protected abstract void notifyOnProgressChange(int currentProgress);
	
	protected abstract void onDownloadSuccess();
	
	protected abstract void onDownloadFailure();

}
