package com.torvebex.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * JavaScript errors of the web UI. onError logs the error and keeps it in js_error.txt of the log
 * folder; sendReportIfExist sends that file once as a report (queued until it goes out) and clears
 * it.
 */
public final class JSErrorManager {
	private static final String JS_ERROR_FILE = "js_error.txt";

	private JSErrorManager() {
	}

	public static synchronized void onError(String description) {
		AppLogger.f("JS error: " + description, 1, true);
		File file = getErrorFile();
		if (file == null) {
			return;
		}
		FileWriter writer = null;
		try {
			// Appends, so errors since the last report gather in one file; each line starts with
			// epoch milliseconds.
			writer = new FileWriter(file, true);
			writer.write(System.currentTimeMillis() + " " + description + "\n");
		} catch (IOException e) {
			AppLogger.e("Can't keep JS error", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public static synchronized void sendReportIfExist() {
		File file = getErrorFile();
		if (file == null || !file.exists()) {
			return;
		}
		// The file is deleted only once queued; if queuing fails it stays for the next call.
		if (IssueReportManager.getInstance().queue("jserror", file) != null) {
			file.delete();
			// Sends on the calling thread, so the caller waits on the network, up to 30 s connect
			// plus 30 s read per report.
			IssueReportManager.getInstance().sendQueued();
		}
	}

	private static File getErrorFile() {
		String logDir = AppLogger.getLogDir();
		return logDir == null ? null : new File(logDir, JS_ERROR_FILE);
	}
}
