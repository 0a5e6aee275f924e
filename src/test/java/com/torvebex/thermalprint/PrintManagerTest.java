package com.torvebex.thermalprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.torvebex.device.Device;
import com.torvebex.stubs.HostRunner;
import com.torvebex.stubs.printer.PrinterStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Printing a PNG on the (stand-in) Bluetooth thermal printer.
 */
@RunWith(HostRunner.class)
public class PrintManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printedPngReachesThePrinterAsRasterLinesOfThePaperWidth() throws Exception {
		PrinterStandIn.attach();
		// Left half black, right half transparent (paper).
		Bitmap image = Bitmap.createBitmap(192, 10, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 96; x++) {
				image.setPixel(x, y, Color.BLACK);
			}
		}
		File png = tmp.newFile("print.png");
		try (OutputStream out = new FileOutputStream(png)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Activity activity = Robolectric.buildActivity(Activity.class).get();
		PrintManager printManager = new PrintManager();
		Device printer = null;
		for (Device device : printManager.getDevices(activity)) {
			if (PrinterStandIn.MAC.equals(device.getDevMac())) {
				printer = device;
			}
		}
		assertNotNull(printer);
		printManager.connectPrinter(printer, activity);
		printManager.print(png.getPath(), 58);
		printManager.print(png.getPath(), 80);

		// {bytes per line, lines}: 58 mm paper 384 dots, 80 mm paper 576 dots, height scaled alike
		int[][] jobs = {{48, 20}, {72, 30}};
		int total = 0;
		for (int[] job : jobs) {
			total += 2 + 8 * ((job[1] + 23) / 24) + job[0] * job[1] + 3;
		}
		long deadline = System.currentTimeMillis() + 10000;
		while (PrinterStandIn.received().length < total && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		ByteBuffer in = ByteBuffer.wrap(PrinterStandIn.received());
		for (int[] job : jobs) {
			assertEquals(0x1B, in.get());
			assertEquals(0x40, in.get());
			int lines = 0;
			while (in.get(in.position()) == 0x1D) {
				in.get();
				assertEquals(0x76, in.get());
				assertEquals(0x30, in.get());
				in.get();
				assertEquals(job[0], (in.get() & 0xFF) | (in.get() & 0xFF) << 8);
				int height = (in.get() & 0xFF) | (in.get() & 0xFF) << 8;
				for (int l = 0; l < height; l++) {
					byte[] line = new byte[job[0]];
					in.get(line);
					for (int b = 0; b < job[0]; b++) {
						if (b < job[0] / 2 - 1) {
							assertEquals((byte) 0xFF, line[b]);
						} else if (b > job[0] / 2) {
							assertEquals(0, line[b]);
						}
					}
				}
				lines += height;
			}
			assertEquals(job[1], lines);
			assertEquals(0x1B, in.get());
			assertEquals(0x64, in.get());
			in.get();
		}
		assertFalse(in.hasRemaining());
	}
}
