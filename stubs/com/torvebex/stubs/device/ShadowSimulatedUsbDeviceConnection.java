/*
 * Stand-in for the USB host stack towards the simulated ECG device: a direction-aware
 * UsbDeviceConnection. For SimulatedDevice's USB device an OUT transfer hands the packet to the
 * device and an IN transfer returns the device's next packet (or -1 after the timeout, as a real
 * transfer does); close() ends the link. Other devices keep the stock shadow's behaviour.
 */
package com.torvebex.stubs.device;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@Implements(UsbDeviceConnection.class)
public class ShadowSimulatedUsbDeviceConnection extends ShadowUsbDeviceConnection {

	@RealObject
	private UsbDeviceConnection connection;

	private SimulatedDevice.UsbLink link;
	private boolean opened;
	private volatile boolean closed;

	/** The link to the simulated device, opened on first use; null for other devices. */
	private synchronized SimulatedDevice.UsbLink link() {
		if (!opened) {
			opened = true;
			UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
			link = device == null ? null : SimulatedDevice.openUsb(device.getDeviceName());
		}
		return link;
	}

	@Implementation
	@Override
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return link() != null ? !closed : super.claimInterface(intf, force);
	}

	@Implementation
	@Override
	protected boolean releaseInterface(UsbInterface intf) {
		return link() != null || super.releaseInterface(intf);
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		SimulatedDevice.UsbLink link = link();
		if (link == null) {
			return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
		}
		if (closed) {
			return -1;
		}
		try {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				return link.in(buffer, offset, length, timeout);
			}
			byte[] packet = new byte[length];
			System.arraycopy(buffer, offset, packet, 0, length);
			// An OUT transfer here ignores the timeout and always returns the full length, while a
			// real transfer can time out and return -1.
			link.out(packet, length);
			return length;
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	protected void close() {
		closed = true;
		SimulatedDevice.UsbLink link = this.link;
		if (link != null) {
			link.close();
		}
	}
}
