/*
 * Stand-in for the phone running the app: the start command runs this class. It starts the app
 * with Host.startApp() (which fails when another program holds the port) and keeps the main
 * looper going for the number of seconds given by the system property "seconds" (600 if not
 * given), while the API answers on 127.0.0.1:ECGWebView.PORT.
 * Its name does not match the test patterns, so the normal test run leaves it out.
 */
package com.torvebex.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class AppLauncher {

	@Test
	public void run() throws InterruptedException {
		int seconds = Integer.getInteger("seconds", 600);
		int port = Host.startApp();
		System.out.println("App started: API on http://127.0.0.1:" + port + "/ for " + seconds + " s");
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			Host.idleMainLooper();
			Thread.sleep(5);
		}
		Host.stopApp();
		System.out.println("App stopped");
	}
}
