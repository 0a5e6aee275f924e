package com.torvebex.otg;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.torvebex.device.Device;
import com.torvebex.exception.TorvebexDeviceException;
import com.torvebex.log.AppLogger;

/**
 * Finds the ECG device among the attached USB devices, gets the permission to use it and opens it
 * as an OTGConnection. The device has the TI vendor id (its MCU is an MSP430); one showing TI's
 * default boot loader product id is offered as a non-Ixratec device, so its firmware can still be
 * updated. A device whose permission was refused is skipped until it is attached again or the
 * current device is disconnected.
 */
public class OTGManager {

	public static final int VENDOR_ID = 0x2047;
	public static final int DEFAULT_PRODUCT_ID = 0x0200;
	public static final String ACTION_USB_PERMISSION = "com.torvebex.otg.USB_PERMISSION";

	/**
	 * The application context is kept, which outlives activities; getUsbManager returns null until
	 * it is set.
	 */
	private static volatile Context context;
	/**
	 * Read and written only under the class lock, as both register methods are synchronized.
	 */
	private static boolean registered;
	private static volatile String rejectedDeviceName;
	private static Device pendingDevice;
	private static OTGCallback pendingCallback;

	private static final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				final Device device;
				final OTGCallback callback;
				// Taken and cleared under the lock, so one permission answer serves at most one
				// request.
				synchronized (OTGManager.class) {
					device = pendingDevice;
					callback = pendingCallback;
					pendingDevice = null;
					pendingCallback = null;
				}
				// An answer with no pending request is dropped.
				if (device == null) {
					return;
				}
				if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					AppLogger.f("USB permission refused for " + device.getDevName(), 1, false);
					// Kept by device name so findOTGIxratecDevice skips this device.
					rejectedDeviceName = device.getDevName();
					return;
				}
				// Opening and registering talk to the device, so they stay off the main thread.
				new Thread() {
					@Override
					public void run() {
						try {
							open(device, callback);
						} catch (Exception e) {
							AppLogger.e("Error opening USB device", e);
						}
					}
				}.start();
			} else {
				// Attaching or detaching a device makes a refused one eligible again.
				rejectedDeviceName = null;
			}
		}
	};

	/** Registers on the application context, which unregisterReceiver then uses too. */
	public static synchronized void registerReceiver(Context context) {
		// Replaced on every call, even when already registered.
		OTGManager.context = context.getApplicationContext();
		if (!registered) {
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			// RECEIVER_NOT_EXPORTED exists from API 33; the permission broadcast comes from this
			// app and attach or detach from the system, so both still arrive.
			if (Build.VERSION.SDK_INT >= 33) {
				OTGManager.context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				OTGManager.context.registerReceiver(usbReceiver, filter);
			}
			registered = true;
		}
	}

	public static synchronized void unregisterReceiver(Context context) {
		if (registered) {
			// The stored context, not the argument, since registration used it.
			OTGManager.context.unregisterReceiver(usbReceiver);
			registered = false;
		}
	}

	public static void clearRejectedDeviceName() {
		rejectedDeviceName = null;
	}

	/**
	 * Returns the first attached ECG device, or null. With withDefaultPid false (a firmware update
	 * owns the boot loader) devices with the default product id are left out.
	 */
	public static Device findOTGIxratecDevice(boolean withDefaultPid) {
		UsbManager manager = getUsbManager();
		if (manager == null) {
			return null;
		}
		for (UsbDevice usbDevice : manager.getDeviceList().values()) {
			// getDeviceName is the key of getDeviceList and serves as both id and name of Device.
			if (usbDevice.getVendorId() != VENDOR_ID || usbDevice.getDeviceName().equals(rejectedDeviceName)) {
				continue;
			}
			// The last Device argument is false for a boot loader device, returned only when
			// withDefaultPid is true.
			boolean ixratecProduct = usbDevice.getProductId() != DEFAULT_PRODUCT_ID;
			if (ixratecProduct || withDefaultPid) {
				return new Device(usbDevice.getDeviceName(), usbDevice.getDeviceName(), "USB", ixratecProduct);
			}
		}
		return null;
	}

	/**
	 * Hands the opened connection to the callback: at once when the permission is held, otherwise
	 * after the user grants it.
	 */
	public static void connectDevice(Device device, OTGCallback callback) throws TorvebexDeviceException {
		UsbManager manager = getUsbManager();
		UsbDevice usbDevice = findUsbDevice(manager, device);
		if (manager.hasPermission(usbDevice)) {
			// With the permission held, the callback runs on the caller's thread.
			open(device, callback);
			return;
		}
		// One pending request at a time: a second call before the answer replaces the first, whose
		// callback then never runs.
		synchronized (OTGManager.class) {
			pendingDevice = device;
			pendingCallback = callback;
		}
		// setPackage makes the broadcast explicit; FLAG_MUTABLE lets the system add
		// EXTRA_PERMISSION_GRANTED to the intent.
		Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
		manager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
	}

	/**
	 * Takes the first interface with a bulk IN/OUT endpoint pair, or else one with an interrupt
	 * pair, which is used in HID mode.
	 */
	private static void open(Device device, OTGCallback callback) throws TorvebexDeviceException {
		UsbManager manager = getUsbManager();
		UsbDevice usbDevice = findUsbDevice(manager, device);
		UsbInterface usbInterface = null;
		UsbEndpoint in = null;
		UsbEndpoint out = null;
		boolean isHID = false;
		// A bulk pair wins at once, even over an interrupt pair found on an earlier interface;
		// only the first interrupt pair is kept.
		for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
			UsbInterface intf = usbDevice.getInterface(i);
			UsbEndpoint bulkIn = findEndpoint(intf, UsbConstants.USB_DIR_IN, UsbConstants.USB_ENDPOINT_XFER_BULK);
			UsbEndpoint bulkOut = findEndpoint(intf, UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK);
			if (bulkIn != null && bulkOut != null) {
				usbInterface = intf;
				in = bulkIn;
				out = bulkOut;
				isHID = false;
				break;
			}
			UsbEndpoint intIn = findEndpoint(intf, UsbConstants.USB_DIR_IN, UsbConstants.USB_ENDPOINT_XFER_INT);
			UsbEndpoint intOut = findEndpoint(intf, UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_INT);
			if (usbInterface == null && intIn != null && intOut != null) {
				usbInterface = intf;
				in = intIn;
				out = intOut;
				isHID = true;
			}
		}
		if (usbInterface == null) {
			throw new TorvebexDeviceException("No endpoints found on USB device " + device.getDevName());
		}
		UsbDeviceConnection connection = manager.openDevice(usbDevice);
		if (connection == null) {
			throw new TorvebexDeviceException("Can not open USB device " + device.getDevName());
		}
		// force true detaches a kernel driver that holds the interface.
		if (!connection.claimInterface(usbInterface, true)) {
			// Closed here so a failed claim doesn't leave the device open.
			connection.close();
			throw new TorvebexDeviceException("Can not claim USB device " + device.getDevName());
		}
		// From here the OTGConnection and its callback own the open connection.
		callback.callback(new OTGConnection(connection, usbInterface, in, out, device, isHID));
	}

	private static UsbEndpoint findEndpoint(UsbInterface intf, int direction, int type) {
		for (int i = 0; i < intf.getEndpointCount(); i++) {
			UsbEndpoint ep = intf.getEndpoint(i);
			if (ep.getDirection() == direction && ep.getType() == type) {
				return ep;
			}
		}
		return null;
	}

	private static UsbDevice findUsbDevice(UsbManager manager, Device device) throws TorvebexDeviceException {
		// Looked up again by name, so a device detached since it was found fails here.
		UsbDevice usbDevice = manager == null ? null : manager.getDeviceList().get(device.getDevName());
		if (usbDevice == null) {
			throw new TorvebexDeviceException("USB device not attached: " + device.getDevName());
		}
		return usbDevice;
	}

	private static UsbManager getUsbManager() {
		return context == null ? null : (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}
}
