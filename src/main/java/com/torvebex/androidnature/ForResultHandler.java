/*
 * Routes activity results by request code: a Bluetooth-enable result wakes one thread waiting on
 * enableBtMonitor, a file-chooser result is logged and passed to the AppController instance, and
 * other codes do nothing.
 */
package com.torvebex.androidnature;

import android.content.Intent;

import com.torvebex.application.AppController;
import com.torvebex.log.AppLogger;

/**
 * Class handles all in-thread-communications based on threads and dirty-lock.
 * 
 */
public class ForResultHandler {

	public static final int REQUEST_ENABLE_BT = 1;
	public static final int FILECHOOSER_RESULTCODE = 2;
	public static final int REQUEST_CODE_MANAGE_STORAGE = 3;
	/**
	 * A thread waiting for the Bluetooth-enable result must wait on this object; a notify sent
	 * before anyone waits is lost.
	 */
	public static final Object enableBtMonitor = new Object();

	/**
	 * Dispatches activity results by request code.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		AppLogger.d("Got some result");
		switch (requestCode) {
			case REQUEST_ENABLE_BT:
				wakeUp(enableBtMonitor);
				break;
			case FILECHOOSER_RESULTCODE:
				AppLogger.f("FILE CHOOSER", 1, false);
				AppController.getInstance(null).onFileChooserResult(resultCode,data);
			case REQUEST_CODE_MANAGE_STORAGE:

				break;
		}
	}

	/**
	 * notify needs the monitor's lock held and wakes at most one waiter.
	 */
	private static void wakeUp(Object monitor) {
		synchronized (monitor) {
			monitor.notify();
		}
	}

}
