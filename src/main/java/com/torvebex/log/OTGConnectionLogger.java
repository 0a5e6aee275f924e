package com.torvebex.log;

/**
 * Writes the OTG (USB) connection events of DeviceManager to the log: a device detected, then
 * connected or ignored.
 */
public class OTGConnectionLogger {
	private static OTGConnectionLogger instance;

	private OTGConnectionLogger() {
	}

	public static synchronized OTGConnectionLogger getInstance() {
		if (instance == null) {
			instance = new OTGConnectionLogger();
		}
		return instance;
	}

	public void onDeviceDetected() {
		// Category 1 and not an error, so these lines reach the file only when the mask has bit 1
		// set.
		AppLogger.f("OTG device detected", 1, false);
	}

	public void onDeviceConencted() {
		AppLogger.f("OTG device connected", 1, false);
	}

	public void onDeviceAttachIgnored() {
		AppLogger.f("OTG device attach ignored", 1, false);
	}
}
