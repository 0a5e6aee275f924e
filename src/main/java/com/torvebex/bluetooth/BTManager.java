/*
 * Wraps the default Android Bluetooth adapter behind static calls and turns each BluetoothDevice
 * into the app's Device, carrying its name, MAC and "BT". Discovery needs steps in order:
 * registerReceiver so ACTION_FOUND broadcasts reach foundReceiver, scan to clear the found set and
 * start discovery, then getNewDevices to read a copy of what has arrived. stopScanning and
 * unregisterReceiver end it. connectDevice returns a Connection over a connected RFCOMM socket.
 */
package com.torvebex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torvebex.androidnature.ForResultHandler;
import com.torvebex.device.Device;
import com.torvebex.device.communication.Connection;
import com.torvebex.exception.BlueToothNotSupportedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth side of the device link: paired devices, the enable request, discovery, and serial
 * port (RFCOMM) connections to a device's MAC. Every call throws BlueToothNotSupportedException
 * when the phone has no Bluetooth adapter.
 */
public class BTManager {

	/** Serial Port Profile */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Written by the broadcast thread and read by callers. The synchronized wrapper guards single
	 * calls, while iteration must lock the set itself. The linked set keeps discovery order, and a
	 * device reported twice collapses only if Device defines equality.
	 */
	private static final Set<Device> newDevices = Collections.synchronizedSet(new LinkedHashSet<Device>());
	/**
	 * Non-null exactly while foundReceiver is registered, so it doubles as the registered flag and
	 * repeated register or unregister calls do nothing.
	 */
	private static Context receiverContext;

	private static final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null) {
					newDevices.add(toDevice(device));
				}
			}
		}
	};

	/**
	 * getDefaultAdapter returns null on hardware without Bluetooth, and that becomes the checked
	 * exception passed on by every call made through here.
	 */
	private static BluetoothAdapter getAdapter() throws BlueToothNotSupportedException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new BlueToothNotSupportedException("Bluetooth is not supported");
		}
		return adapter;
	}

	private static Device toDevice(BluetoothDevice device) {
		return new Device(device.getName(), device.getAddress(), "BT", true);
	}

	public static List<Device> getPairedDevices(Activity activity) throws BlueToothNotSupportedException {
		List<Device> devices = new ArrayList<Device>();
		Set<BluetoothDevice> bonded = getAdapter().getBondedDevices();
		// An absent bonded set gives an empty list rather than null.
		if (bonded != null) {
			for (BluetoothDevice device : bonded) {
				devices.add(toDevice(device));
			}
		}
		return devices;
	}

	public static boolean isDiscovering(Activity activity) throws BlueToothNotSupportedException {
		return getAdapter().isDiscovering();
	}

	public static boolean isBluetoothEnabled() throws BlueToothNotSupportedException {
		return getAdapter().isEnabled();
	}

	/**
	 * Asks the user to turn Bluetooth on and waits until ForResultHandler gets the answer, so it
	 * must not run on the main thread.
	 */
	public static boolean checkBluetoothAndRequestEnable(Activity activity) throws BlueToothNotSupportedException {
		BluetoothAdapter adapter = getAdapter();
		if (!adapter.isEnabled()) {
			// The lock is taken before the request starts. Notifying requires the same monitor, so
			// ForResultHandler's notify cannot run until wait has released the lock, and the
			// answer cannot be missed.
			synchronized (ForResultHandler.enableBtMonitor) {
				activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ForResultHandler.REQUEST_ENABLE_BT);
				try {
					ForResultHandler.enableBtMonitor.wait();
				} catch (InterruptedException e) {
					// Restores the interrupt flag, then falls through to report the adapter's
					// state as it is.
					Thread.currentThread().interrupt();
				}
			}
		}
		// Reads the state again, so a refused request or an interrupt yields false unless
		// Bluetooth came on anyway.
		return adapter.isEnabled();
	}

	/**
	 * Starts a new discovery; the devices found are collected from ACTION_FOUND.
	 */
	public static void scan(Activity activity) throws BlueToothNotSupportedException {
		BluetoothAdapter adapter = getAdapter();
		// Cleared before discovery starts so that devices from an earlier scan are not mixed into
		// the new results.
		newDevices.clear();
		adapter.startDiscovery();
	}

	public static void stopScanning(Activity activity) throws BlueToothNotSupportedException {
		getAdapter().cancelDiscovery();
	}

	public static Set<Device> getNewDevices() {
		synchronized (newDevices) {
			// Copies under the set's own lock, which iterating a synchronized set needs, so
			// callers get a snapshot they can walk freely.
			return new LinkedHashSet<Device>(newDevices);
		}
	}

	/** Registers on the application context, which unregisterReceiver then uses too. */
	public static synchronized void registerReceiver(Context context) {
		if (receiverContext == null) {
			// The application context outlives any activity, and unregisterReceiver works through
			// this stored context rather than its argument.
			receiverContext = context.getApplicationContext();
			receiverContext.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		}
	}

	public static synchronized void unregisterReceiver(Context context) {
		if (receiverContext != null) {
			receiverContext.unregisterReceiver(foundReceiver);
			receiverContext = null;
		}
	}

	/**
	 * Opens an RFCOMM socket to the device's MAC. Discovery is stopped first, as it slows the
	 * connection down.
	 */
	public static Connection connectDevice(Device device, Activity activity) throws IOException, BlueToothNotSupportedException {
		BluetoothAdapter adapter = getAdapter();
		adapter.cancelDiscovery();
		BluetoothDevice btDevice = adapter.getRemoteDevice(device.getDevMac());
		// Uses the serial port service UUID, so the device must offer that service; the socket is
		// not connected yet.
		BluetoothSocket socket = btDevice.createRfcommSocketToServiceRecord(SPP_UUID);
		try {
			socket.connect();
		} catch (IOException e) {
			// Closes the socket after a failed connect so it is not left open, then rethrows the
			// original error.
			socket.close();
			throw e;
		}
		return new BTConnection(socket, device);
	}

	/**
	 * Connection over a connected Bluetooth socket.
	 */
	private static class BTConnection implements Connection {
		private final BluetoothSocket socket;
		private final Device device;
		private final InputStream inputStream;
		private final OutputStream outputStream;

		BTConnection(BluetoothSocket socket, Device device) throws IOException {
			this.socket = socket;
			this.device = device;
			// The streams are fetched once here, and the getters hand back these same objects on
			// every call.
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
		}

		@Override
		public InputStream getInputStream() {
			return inputStream;
		}

		@Override
		public OutputStream getOutputStream() {
			return outputStream;
		}

		@Override
		public boolean isOpen() {
			// Reflects the socket's connection state, which turns false once close has run.
			return socket.isConnected();
		}

		@Override
		public Device getDevice() {
			return device;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
