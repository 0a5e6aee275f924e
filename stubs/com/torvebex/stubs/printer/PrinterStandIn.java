/*
 * Stand-in for a Bluetooth thermal printer (serial port profile, ESC/POS). attach() pairs it as
 * NAME at MAC; every link the app opens to it is drained on its own thread and everything the app
 * sends is kept, as the paper would keep it, until the next attach().
 */
package com.torvebex.stubs.printer;

import com.torvebex.stubs.bluetooth.BluetoothPeers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PrinterStandIn {

	public static final String MAC = "00:12:6F:5A:8E:01";
	public static final String NAME = "Thermal Printer";

	private static final ByteArrayOutputStream received = new ByteArrayOutputStream();

	private PrinterStandIn() {
	}

	public static void attach() {
		synchronized (received) {
			received.reset();
		}
		BluetoothPeers.pair(MAC, NAME, new BluetoothPeers.Peer() {
			@Override
			public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = fromApp.read(buffer)) != -1) {
					synchronized (received) {
						received.write(buffer, 0, n);
					}
				}
			}
		});
	}

	/**
	 * Everything the printer was sent since attach().
	 */
	public static byte[] received() {
		synchronized (received) {
			return received.toByteArray();
		}
	}
}
