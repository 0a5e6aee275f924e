/*
 * Stand-in for the phone starting the app: attaches every outside-thing stand-in, builds and resumes
 * MainActivity under Robolectric, and talks to the app's HTTP API on 127.0.0.1 the way the page does,
 * running the main looper meanwhile so that work the app posts to it gets done. Stopping the app also
 * stands in for its process ending: the app's threads are stopped and its static state is reset, so
 * the next start (next test) gets a fresh app as a new process would.
 */
package com.torvebex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.torvebex.application.AppController;
import com.torvebex.attachments.AttachmentsManager;
import com.torvebex.attachments.AttachmentsUploadManager;
import com.torvebex.audio.SoundManager;
import com.torvebex.bluetooth.BTManager;
import com.torvebex.broadcast.ScreenReceiver;
import com.torvebex.device.DeviceManager;
import com.torvebex.doctor.MainActivity;
import com.torvebex.download.Downloader;
import com.torvebex.ecgformats.IxratecFormat;
import com.torvebex.log.AppLogger;
import com.torvebex.log.CrashManager;
import com.torvebex.log.IssueReportManager;
import com.torvebex.log.OTGConnectionLogger;
import com.torvebex.otg.OTGManager;
import com.torvebex.spirometer.PondSpirometerManager;
import com.torvebex.sqlite.orm.DaoFactory;
import com.torvebex.server.ApiListener;
import com.torvebex.stubs.audio.MicrophoneFeeder;
import com.torvebex.stubs.cloud.CloudStandIn;
import com.torvebex.stubs.device.SimulatedDevice;
import com.torvebex.stubs.printer.PrinterStandIn;
import com.torvebex.view.ECGWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public final class Host {

	private static final long GET_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);

	private static final long STOP_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(30);

	/** The phone's Android id: random, as Android makes it, and the same for the whole run. */
	private static final String ANDROID_ID = String.format("%016x", new java.util.Random().nextLong());

	private static ActivityController<MainActivity> activity;
	private static long lastIdleMs;
	private static Thread.UncaughtExceptionHandler hostCrashHandler;

	private Host() {
	}

	/**
	 * Attaches the stand-ins, starts MainActivity (which starts the API) and returns the API's port.
	 * Fails when the app's own server could not listen on the port (another program holds it).
	 */
	public static int startApp() {
		stopApp();
		hostCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
		ShadowEnvironment.addExternalDir("sdcard");
		// What a phone has and Robolectric leaves empty: the Android id, and the size of the data partition
		// (here the host disk's).
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		File disk = new File(System.getProperty("java.io.tmpdir"));
		ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks(disk.getTotalSpace()), blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
		CloudStandIn.start();
		SimulatedDevice.attach();
		MicrophoneFeeder.attach();
		PrinterStandIn.attach();
		lastIdleMs = 0;
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		idleMainLooper();
		if (!ApiListener.isRun()) {
			throw new IllegalStateException("Port " + ECGWebView.PORT + " is busy: the app's API could not listen on it");
		}
		return ECGWebView.PORT;
	}

	private static int blocks(long bytes) {
		return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
	}

	/**
	 * HTTP GET of pathAndQuery on the app's API; returns the body whatever the status.
	 */
	public static String get(final String pathAndQuery) {
		FutureTask<String> request = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() throws Exception {
				URL url = new URL("http://" + ApiListener.LOCALHOST + ":" + ECGWebView.PORT + pathAndQuery);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				try {
					InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					if (in != null) {
						in.transferTo(body);
						in.close();
					}
					return new String(body.toByteArray(), StandardCharsets.UTF_8);
				} finally {
					connection.disconnect();
				}
			}
		});
		Thread thread = new Thread(request, "Host.get " + pathAndQuery);
		thread.setDaemon(true);
		thread.start();
		long end = System.currentTimeMillis() + GET_TIMEOUT_MS;
		while (!request.isDone()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("No answer to " + pathAndQuery);
			}
			idleMainLooper();
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		idleMainLooper();
		try {
			return request.get();
		} catch (ExecutionException | InterruptedException e) {
			throw new IllegalStateException("GET " + pathAndQuery + " failed", e.getCause() != null ? e.getCause() : e);
		}
	}

	/**
	 * Pauses, stops and destroys MainActivity, which stops the API, then ends the app's process.
	 */
	public static void stopApp() {
		if (activity != null) {
			activity.pause().stop().destroy();
			activity = null;
			idleMainLooper();
			endProcess();
		}
	}

	/**
	 * What the end of the app's process does: its threads stop (they loop until interrupted, and
	 * DeviceManager's USB monitor would otherwise build a controller without context once the
	 * singleton is gone) and the static state a new process would not have is reset.
	 */
	private static void endProcess() {
		long end = System.currentTimeMillis() + STOP_TIMEOUT_MS;
		for (Thread thread = appThread(); thread != null; thread = appThread()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("App thread " + thread.getName() + " does not end");
			}
			thread.interrupt();
			idleMainLooper();
			try {
				thread.join(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		setStatic(AppController.class, "instance", null);
		setStatic(ApiListener.class, "instance", null);
		setStatic(DeviceManager.class, "registered", false);
		setStatic(BTManager.class, "receiverContext", null);
		setStatic(OTGManager.class, "context", null);
		setStatic(OTGManager.class, "registered", false);
		setStatic(OTGManager.class, "rejectedDeviceName", null);
		setStatic(OTGManager.class, "pendingDevice", null);
		setStatic(OTGManager.class, "pendingCallback", null);
		setStatic(SoundManager.class, "headsetMic", false);
		setStatic(ScreenReceiver.class, "screenOn", true);
		setStatic(AppLogger.class, "logDir", null);
		setStatic(AppLogger.class, "logType", 0xFFFFFFFF);
		setStatic(IssueReportManager.class, "instance", null);
		setStatic(CrashManager.class, "instance", null);
		setStatic(OTGConnectionLogger.class, "instance", null);
		setStatic(AttachmentsManager.class, "instance", null);
		setStatic(AttachmentsUploadManager.class, "instance", null);
		setStatic(Downloader.class, "task", null);
		setStatic(Downloader.class, "file_url", null);
		setStatic(IxratecFormat.class, "studiesNumber", 0);
		setStatic(PondSpirometerManager.class, "mediaPlayer", null);
		((Map<?, ?>) getStatic(DaoFactory.class, "instances")).clear();
		Thread.setDefaultUncaughtExceptionHandler(hostCrashHandler); // CrashManager's is the old process's
	}

	/** A live thread, other than this one, that runs the app's code (not a stand-in's), or null. */
	private static Thread appThread() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() == Thread.currentThread() || !thread.getKey().isAlive()) {
				continue;
			}
			for (StackTraceElement frame : thread.getValue()) {
				String name = frame.getClassName();
				if ((name.startsWith("com.torvebex.") || name.startsWith("com.ixratec.")) && !name.startsWith("com.torvebex.stubs.")) {
					return thread.getKey();
				}
			}
		}
		return null;
	}

	private static Object getStatic(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setStatic(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs what is due on the main looper, moving its clock on by the real time since the last call.
	 * Must be called on the main (test) thread.
	 */
	public static void idleMainLooper() {
		long now = System.nanoTime() / 1000000;
		long elapsed = lastIdleMs == 0 ? 0 : now - lastIdleMs;
		lastIdleMs = now;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
	}
}
