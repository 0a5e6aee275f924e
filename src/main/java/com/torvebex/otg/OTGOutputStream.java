package com.torvebex.otg;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream over a USB OUT endpoint, one packet per transfer. In HID mode each packet is a
 * report of 0x3F, the payload length and the payload, the framing OTGInputStream reads.
 */
public class OTGOutputStream extends OutputStream {

	protected UsbDeviceConnection connection;
	protected UsbEndpoint sendEndpoint;
	protected int timeout;
	protected boolean isHID;

	public OTGOutputStream(UsbDeviceConnection connection, UsbEndpoint outEndpoint, int timeout, boolean isHID) {
		if (outEndpoint==null)
			throw new NullPointerException("Endpoint can't be null");
		if (connection==null)
			throw new NullPointerException("Connection can't be null");
		if (outEndpoint.getDirection()!=UsbConstants.USB_DIR_OUT)
			throw new IllegalArgumentException("Endpoint must have only output direction");

		this.sendEndpoint=outEndpoint;
		this.connection=connection;
		this.timeout=timeout;
		this.isHID=isHID;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[]{(byte) b}, 0, 1);
	}

	/**
	 * Splits the bytes into packets of at most the endpoint's packet size (HID: two bytes less for
	 * the report header). A failed transfer is raised as an IOException.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// HID reports lose two bytes to the 0x3F marker and the length byte, so a 64-byte packet
		// carries 62 payload bytes.
		int payloadSize = sendEndpoint.getMaxPacketSize();
		if (isHID) {
			payloadSize-=2;
		}
		// A len of 0 sends no transfer at all.
		while (len > 0) {
			int n = Math.min(len, payloadSize);
			int result;
			if (isHID) {
				byte[] report = new byte[n + 2];
				report[0] = 0x3F;
				// n is never above payloadSize, so this byte holds the full payload length.
				report[1] = (byte) n;
				System.arraycopy(b, off, report, 2, n);
				result = connection.bulkTransfer(sendEndpoint, report, report.length, timeout);
			} else {
				// Non-HID transfers send the slice straight from the caller's array, without a
				// copy.
				result = connection.bulkTransfer(sendEndpoint, b, off, n, timeout);
			}
			if (result < 0) {
				throw new IOException("USB transfer failed: " + result);
			}
			off += n;
			len -= n;
		}
	}
}
