package com.torvebex.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;

/**
 * Crash logs. getInstance installs an uncaught-exception handler that saves the stack trace in a
 * crash_*.txt file of the log folder (then hands the crash on to the previous handler); sendLogs
 * writes crash files saved by an earlier run into the log file and sends them as reports.
 */
public class CrashManager {
	private static final String CRASH_PREFIX = "crash_";

	private static CrashManager instance;

	private CrashManager() {
		// The handler installed before is kept so the usual crash handling still runs after
		// saving.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// Saving comes first, since the previous handler may end the process.
				saveCrash(thread, ex);
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}

	/**
	 * Synchronized so the handler is installed once; a second instance would chain it twice.
	 */
	public static synchronized CrashManager getInstance() {
		if (instance == null) {
			instance = new CrashManager();
		}
		return instance;
	}

	/**
	 * Writes the crash files of earlier runs into the log file and hands them to the report sending
	 * (queued until they go out), then deletes them.
	 */
	public void sendLogs() {
		String logDir = AppLogger.getLogDir();
		if (logDir == null) {
			return;
		}
		File[] files = new File(logDir).listFiles();
		if (files == null) {
			return;
		}
		boolean queued = false;
		for (File file : files) {
			// Only crash_ files are taken; the log file, js_error.txt and the reports folder
			// beside them are skipped.
			if (file.getName().startsWith(CRASH_PREFIX)) {
				String text = read(file);
				// A file that can't be read or queued stays and is tried again on the next
				// sendLogs.
				if (text != null && IssueReportManager.getInstance().queue("crash", file) != null) {
					AppLogger.f("Crash report " + file.getName() + ":\n" + text, 1, true);
					// Deleted only after queuing, as the queue holds its own copy.
					file.delete();
					queued = true;
				}
			}
		}
		// Sending starts only when something was queued now; older queued reports otherwise wait
		// for another sending.
		if (queued) {
			IssueReportManager.getInstance().sendLogs();
		}
	}

	private void saveCrash(Thread thread, Throwable ex) {
		String logDir = AppLogger.getLogDir();
		// Before init there is no folder, so the crash is not saved.
		if (logDir == null) {
			return;
		}
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		// The name carries the crash time in milliseconds.
		File file = new File(logDir, CRASH_PREFIX + System.currentTimeMillis() + ".txt");
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			writer.write("Thread " + thread.getName() + "\n" + trace);
		} catch (IOException e) {
			AppLogger.e("Can't save crash", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private static String read(File file) {
		StringBuilder sb = new StringBuilder();
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(file), Charset.defaultCharset());
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) > 0) {
				sb.append(buf, 0, n);
			}
			return sb.toString();
		} catch (IOException e) {
			AppLogger.e("Can't read crash file " + file, e);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
