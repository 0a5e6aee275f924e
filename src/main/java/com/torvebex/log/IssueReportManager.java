package com.torvebex.log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Issue reports. A report (the log file, a JS error or a crash) is queued as a copy in the
 * "reports" folder beside the log file as kind_number.txt, then sent to the report collector by one
 * HTTP POST of its text, with its kind in the header KIND_HEADER. A sent report leaves the queue;
 * one that can't be sent (offline) waits for the next sending. The collector's URL is the system
 * property COLLECTOR_URL_PROPERTY.
 */
public class IssueReportManager {
	public static final String REPORTS_DIR = "reports";
	public static final String COLLECTOR_URL_PROPERTY = "torvebex.report.url";
	public static final String KIND_HEADER = "X-Report-Kind";
	/**
	 * Used only when the system property is unset.
	 */
	private static final String DEFAULT_COLLECTOR_URL = "https://reports.example/reports";
	private static final int TIMEOUT_MS = 30000;

	private static IssueReportManager instance;

	private IssueReportManager() {
	}

	public static synchronized IssueReportManager getInstance() {
		if (instance == null) {
			instance = new IssueReportManager();
		}
		return instance;
	}

	/**
	 * Queues the current log file (which already holds the issue details) as a report and sends the
	 * queue.
	 */
	public void report() {
		File logFile = AppLogger.getLogFile();
		if (logFile == null || !logFile.exists()) {
			AppLogger.e("No log file to report");
			return;
		}
		// The log file is copied, so it keeps growing while the copy waits in the queue.
		queue("issue", logFile);
		sendQueued();
	}

	/**
	 * Sends the queued reports on a thread of its own, so that the start neither waits nor fails
	 * when offline.
	 */
	public void sendLogs() {
		new Thread("IssueReportManager") {
			@Override
			public void run() {
				sendQueued();
			}
		}.start();
	}

	/**
	 * Sends the queued reports and removes each one sent; stops at the first that can't be sent.
	 */
	synchronized void sendQueued() {
		File dir = getReportsDir();
		// A missing folder lists as null: nothing to send.
		String[] names = dir == null ? null : dir.list();
		if (names == null) {
			return;
		}
		// dir.list gives no fixed order, so reports need not go out in queue order.
		for (String name : names) {
			try {
				// The kind is the name up to the first '_': "crash_123.txt" sends "crash". A
				// prefix holding '_' is cut there, e.g. "js_error" would send "js".
				send(new File(dir, name), name.substring(0, name.indexOf('_')));
				// Deleted only after a 2xx answer, so a failed report is retried on the next
				// sending.
				new File(dir, name).delete();
				AppLogger.f("Issue report sent: " + name, 1, false);
			} catch (IOException e) {
				AppLogger.e("Issue report " + name + " not sent, it stays queued: " + e);
				// Stopping at the first failure spares further timeouts when offline; the rest
				// waits.
				return;
			}
		}
	}

	private static void send(File report, String kind) throws IOException {
		// The property is read on every send, so a change applies to the next report.
		URL url = new URL(System.getProperty(COLLECTOR_URL_PROPERTY, DEFAULT_COLLECTOR_URL));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			connection.setRequestProperty(KIND_HEADER, kind);
			OutputStream out = connection.getOutputStream();
			try {
				Files.copy(report.toPath(), out);
			} finally {
				out.close();
			}
			// Any status outside 200 to 299 counts as failure, e.g. 302 or 500, and the report
			// stays queued.
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException("The collector answered " + connection.getResponseCode());
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Copies src into the queue as prefix_<unique number>.txt; returns the queued file or null.
	 */
	File queue(String prefix, File src) {
		File dir = getReportsDir();
		if (dir == null) {
			return null;
		}
		// createTempFile fails when the folder is missing.
		dir.mkdirs();
		try {
			// createTempFile puts a unique random number between prefix_ and .txt, so reports of
			// one kind don't overwrite each other.
			File dst = File.createTempFile(prefix + "_", ".txt", dir);
			// REPLACE_EXISTING is needed because createTempFile has already made the empty file.
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			AppLogger.f("Issue report queued: " + dst.getName(), 1, false);
			return dst;
		} catch (IOException e) {
			AppLogger.e("Can't queue issue report", e);
			return null;
		}
	}

	private static File getReportsDir() {
		String logDir = AppLogger.getLogDir();
		return logDir == null ? null : new File(logDir, REPORTS_DIR);
	}
}
