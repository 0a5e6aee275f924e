package com.torvebex.log;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger. d/e/w/i/v go to logcat only; f also appends a line to the log file in the folder
 * given to init, when its category is in the mask set by setLogType (errors are always written).
 */
public final class AppLogger {
	public static final String TAG = "Torvebex";
	public static final String LOG_FILE_NAME = "torvebex_log.txt";

	private static final Object fileLock = new Object();
	/**
	 * Volatile so a dir set by init on one thread is seen by f on others without locking.
	 */
	private static volatile String logDir;
	/**
	 * 0xFFFFFFFF is -1, so every category is written until setLogType narrows it.
	 */
	private static volatile int logType = 0xFFFFFFFF;

	private AppLogger() {
	}

	/**
	 * Sets the folder of the log file; creates it when missing.
	 */
	public static void init(String dir) {
		logDir = dir;
		if (dir != null) {
			// The mkdirs result is not checked; if it fails, later writes fail and only reach
			// logcat.
			new File(dir).mkdirs();
		}
	}

	/**
	 * Sets the category bit mask that f writes, e.g. 1 general, 2 FW update, 4 device, 16 app, 32
	 * spirometer, 64 stethoscope; -1 writes all.
	 */
	public static void setLogType(int mask) {
		logType = mask;
		Log.i(TAG, "Log type: " + Integer.toHexString(mask));
	}

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String msg, Throwable t) {
		Log.e(TAG, String.valueOf(msg), t);
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void v(String msg) {
		Log.v(TAG, String.valueOf(msg));
	}

	/**
	 * Logs msg and appends it to the log file when (category & mask) != 0 or error is set.
	 */
	public static void f(String msg, int category, boolean error) {
		if (error) {
			Log.e(TAG, String.valueOf(msg));
		} else {
			Log.d(TAG, String.valueOf(msg));
		}
		// Errors bypass the mask: with mask 2, a category 1 line is written only when error is
		// true.
		if (!error && (category & logType) == 0) {
			return;
		}
		File file = getLogFile();
		if (file == null) {
			return;
		}
		// A new SimpleDateFormat per call, since the class is not thread-safe.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		String line = time + " [" + category + "]" + (error ? " ERROR " : " ") + msg + "\n";
		// One lock serializes appends, so lines from different threads don't interleave in the
		// file.
		synchronized (fileLock) {
			Writer writer = null;
			try {
				// Append mode keeps the earlier lines of the file.
				writer = new FileWriter(file, true);
				writer.write(line);
			} catch (IOException ex) {
				Log.e(TAG, "Can't write log file " + file, ex);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
	}

	/**
	 * Shares the log file of logsPath by e-mail through a chooser, with text as the mail body.
	 */
	public static void sendLogFile(Activity activity, String logsPath, String text) {
		File logFile = new File(logsPath, LOG_FILE_NAME);
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Log file");
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		// A missing log file still sends a mail, with the body alone.
		if (logFile.exists()) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
		}
		// Without an activity nothing is sent; only an error is logged.
		if (activity == null) {
			e("No activity to send the log file from");
			return;
		}
		activity.startActivity(Intent.createChooser(emailIntent, "Send log file"));
	}

	/**
	 * The folder given to init, null before init.
	 */
	static String getLogDir() {
		return logDir;
	}

	/**
	 * The log file, null before init.
	 */
	static File getLogFile() {
		String dir = logDir;
		return dir == null ? null : new File(dir, LOG_FILE_NAME);
	}
}
