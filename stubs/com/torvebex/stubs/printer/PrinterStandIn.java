/*
 * Stand-in for a Bluetooth thermal printer (serial port profile, ESC/POS). attach() pairs it as
 * NAME at MAC; every link the app opens to it is drained on its own thread and everything the app
 * sends is kept, as the paper would keep it, until the next attach(). Each page that comes out
 * (raster images up to the paper feed, ESC d) is told on the console with its size.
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
				ByteArrayOutputStream link = new ByteArrayOutputStream();
				int pageStart = 0;
				int n;
				while ((n = fromApp.read(buffer)) != -1) {
					synchronized (received) {
						received.write(buffer, 0, n);
					}
					link.write(buffer, 0, n);
					pageStart = tellPages(link.toByteArray(), pageStart);
				}
			}
		});
	}

	/**
	 * Reads the commands the app sends (ESC @, GS v 0 with its lines, ESC d) from pageStart and
	 * prints a line for each whole page; returns where the page not yet fed out starts.
	 */
	private static int tellPages(byte[] b, int pageStart) {
		int dots = 0;
		int lines = 0;
		for (int i = pageStart; i + 1 < b.length;) {
			if (b[i] == 0x1D && b[i + 1] == 0x76) {
				if (i + 8 > b.length) {
					break;
				}
				int bytesPerLine = (b[i + 4] & 0xFF) | (b[i + 5] & 0xFF) << 8;
				int bandLines = (b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8;
				dots = bytesPerLine * 8;
				lines += bandLines;
				i += 8 + bytesPerLine * bandLines;
			} else if (b[i] == 0x1B && b[i + 1] == 0x64 && i + 2 < b.length) {
				System.out.println("Printer stand-in: a page of " + dots + " dots a line, " + lines + " raster lines");
				dots = 0;
				lines = 0;
				// The count after ESC d is stepped over and never used, whereas a real ESC/POS
				// printer feeds that many lines before the page comes out.
				i += 3;
				pageStart = i;
			} else {
				i += 2;
			}
		}
		return pageStart;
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
