/*
 * Stand-in for the phone starting the app: attaches every outside-thing stand-in, builds and resumes
 * MainActivity under Robolectric, and talks to the app's HTTP API on 127.0.0.1 the way the page does,
 * running the main looper meanwhile so that work the app posts to it gets done.
 */
package com.torvebex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torvebex.doctor.MainActivity;
import com.torvebex.server.ApiListener;
import com.torvebex.stubs.audio.MicrophoneFeeder;
import com.torvebex.stubs.cloud.CloudStandIn;
import com.torvebex.stubs.device.SimulatedDevice;
import com.torvebex.stubs.printer.PrinterStandIn;
import com.torvebex.view.ECGWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

public final class Host {

	private static final long GET_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);

	private static ActivityController<MainActivity> activity;
	private static long lastIdleMs;

	private Host() {
	}

	/**
	 * Attaches the stand-ins, starts MainActivity (which starts the API) and returns the API's port.
	 */
	public static int startApp() {
		ShadowEnvironment.addExternalDir("sdcard");
		CloudStandIn.start();
		SimulatedDevice.attach();
		MicrophoneFeeder.attach();
		PrinterStandIn.attach();
		lastIdleMs = 0;
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		idleMainLooper();
		return ECGWebView.PORT;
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
	 * Pauses, stops and destroys MainActivity, which stops the API.
	 */
	public static void stopApp() {
		if (activity != null) {
			activity.pause().stop().destroy();
			activity = null;
			idleMainLooper();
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
