package com.torvebex.thermalprint;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.torvebex.bluetooth.BTManager;
import com.torvebex.device.Device;
import com.torvebex.device.communication.Connection;
import com.torvebex.exception.BlueToothNotSupportedException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Bluetooth thermal printer: lists the paired devices, keeps one serial link to the chosen printer
 * and prints a PNG on it as ESC/POS raster bit images (GS v 0), one bit per dot, 1 = black.
 */
public class PrintManager {

	/** Raster lines sent in one GS v 0 command. */
	private static final int BAND_LINES = 24;

	private Connection printer;

	public List<Device> getDevices(Activity activity) throws BlueToothNotSupportedException {
		return BTManager.getPairedDevices(activity);
	}

	/**
	 * Opens the link to the printer; the link to an earlier printer is closed.
	 */
	public void connectPrinter(Device device, Activity activity) throws BlueToothNotSupportedException, IOException {
		// The old link is dropped first, so a failed connect leaves printer null rather than
		// closed.
		if (printer != null) {
			printer.close();
			printer = null;
		}
		printer = BTManager.connectDevice(device, activity);
	}

	/**
	 * Scales the image to the printable width of the paper and sends it line by line.
	 *
	 * @param paperSize paper width in mm: 80 mm paper has 576 dots per line, narrower (58 mm) paper 384
	 */
	public void print(String imagePath, int paperSize) throws IOException {
		if (printer == null || !printer.isOpen()) {
			throw new IOException("Printer is not connected");
		}
		Bitmap image = BitmapFactory.decodeFile(imagePath);
		if (image == null) {
			throw new IOException("Cannot read image " + imagePath);
		}
		// Dots per line: 576 for 80 mm or wider, otherwise 384. Both are multiples of 8, so a line
		// is 72 or 48 whole bytes.
		int width = paperSize >= 80 ? 576 : 384;
		// Keeps the aspect ratio: a 1000 x 1500 image at 576 dots gets 864 lines. Math.max keeps a
		// very wide image from getting none.
		int height = Math.max(1, image.getHeight() * width / image.getWidth());
		Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
		int bytesPerLine = width / 8;
		int[] pixels = new int[width];

		// Buffered because each line is a small write; the flush at the end sends the rest.
		OutputStream out = new BufferedOutputStream(printer.getOutputStream());
		out.write(new byte[]{0x1B, 0x40}); // ESC @: initialise
		for (int top = 0; top < height; top += BAND_LINES) {
			int lines = Math.min(BAND_LINES, height - top);
			// GS v 0 with mode 0, then width in bytes and line count, low byte first. 72 bytes go
			// as 72, 0; the last band holds the lines left over.
			out.write(new byte[]{0x1D, 0x76, 0x30, 0,
					(byte) bytesPerLine, (byte) (bytesPerLine >> 8), (byte) lines, (byte) (lines >> 8)});
			for (int y = top; y < top + lines; y++) {
				scaled.getPixels(pixels, 0, width, 0, y, width, 1);
				byte[] line = new byte[bytesPerLine];
				for (int x = 0; x < width; x++) {
					if (isDark(pixels[x])) {
						// Bit 7 is the leftmost dot of each byte: x = 10 sets 0x20 in byte 1.
						line[x >> 3] |= (byte) (0x80 >> (x & 7));
					}
				}
				out.write(line);
			}
		}
		out.write(new byte[]{0x1B, 0x64, 4}); // ESC d 4: feed the paper out
		out.flush();
	}

	/**
	 * Transparent pixels are paper, so they stay white.
	 */
	private static boolean isDark(int argb) {
		// The weights add to 1000, so luminance stays within 0..255; pure red gives 76 and prints
		// black.
		int luminance = (Color.red(argb) * 299 + Color.green(argb) * 587 + Color.blue(argb) * 114) / 1000;
		return Color.alpha(argb) >= 128 && luminance < 128;
	}
}
