package com.torvebex.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Issue reports. The tree has no log collector, so a report is a copy of the log file queued in the
 * "reports" folder beside it, where it waits for a collector; sendLogs tells what is waiting.
 * Nothing here touches the network, so it neither blocks nor throws when offline.
 */
public class IssueReportManager {
	public static final String REPORTS_DIR = "reports";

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
	 * Queues the current log file (which already holds the issue details) as a report.
	 */
	public void report() {
		File logFile = AppLogger.getLogFile();
		if (logFile == null || !logFile.exists()) {
			AppLogger.e("No log file to report");
			return;
		}
		queue("issue", logFile);
		sendLogs();
	}

	/**
	 * Reports the queued reports that wait for a collector; they stay queued.
	 */
	public void sendLogs() {
		File dir = getReportsDir();
		String[] names = dir == null ? null : dir.list();
		int count = names == null ? 0 : names.length;
		if (count > 0) {
			AppLogger.f("Issue reports waiting in " + dir + ": " + count, 1, false);
		}
	}

	/**
	 * Copies src into the queue as prefix_time.txt; returns the queued file or null.
	 */
	File queue(String prefix, File src) {
		File dir = getReportsDir();
		if (dir == null) {
			return null;
		}
		dir.mkdirs();
		File dst = new File(dir, prefix + "_" + System.currentTimeMillis() + ".txt");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			AppLogger.f("Issue report queued: " + dst.getName(), 1, false);
			return dst;
		} catch (IOException e) {
			AppLogger.e("Can't queue issue report", e);
			return null;
		} finally {
			close(in);
			close(out);
		}
	}

	private static File getReportsDir() {
		String logDir = AppLogger.getLogDir();
		return logDir == null ? null : new File(logDir, REPORTS_DIR);
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
