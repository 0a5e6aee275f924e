package com.torvebex.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvebex.application.AppController;

/**
 * Follows the screen turning off and on and tells AppController, which disconnects and
 * reconnects the device. The screen counts as on until the first broadcast says otherwise.
 */
public class ScreenReceiver extends BroadcastReceiver {

	/**
	 * Volatile because it is written on the broadcast thread and read from others.
	 */
	private static volatile boolean screenOn = true;

	public static boolean wasScreenOn() {
		return screenOn;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The flag is set before AppController reacts, so wasScreenOn called from there sees the
		// new state. Other actions are ignored.
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			screenOn = false;
			AppController.getInstance(context).screenOff();
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			screenOn = true;
			AppController.getInstance(context).screenOn();
		}
	}
}
