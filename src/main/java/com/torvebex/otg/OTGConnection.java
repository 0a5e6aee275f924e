/*
 * Exposes an Android USB device connection and its claimed interface as a Connection, with input
 * and output stream wrappers built over the given endpoints. The constructor is package-private,
 * so only code in this package can create one. isOpen reports whether the underlying connection is
 * still held, and close releases everything and drops the stream references.
 */
package com.torvebex.otg;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.torvebex.device.Device;
import com.torvebex.device.communication.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OTGConnection implements Connection {
	private InputStream inputStream;
	private OutputStream outputStream;
	
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private Device device;
	
	/**
	 * Passed to OTGInputStream, which hands it to bulkTransfer as milliseconds, so each input
	 * transfer waits at most 200 ms.
	 */
	public static final int READ_TIMEOUT = 200;
	public static final int WRITE_TIMEOUT = 0;
	
	OTGConnection(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint inputs, UsbEndpoint outputs, Device device, boolean isHID){
		this.connection = connection;
		this.usbInterface = usbInterface;
		this.device = device;
		// Both streams are created once here and share the same UsbDeviceConnection; the isHID
		// flag is passed to each.
		inputStream=new OTGInputStream(this.connection, inputs, READ_TIMEOUT, isHID);
		outputStream=new OTGOutputStream(this.connection, outputs, WRITE_TIMEOUT, isHID);
	}
	
	@Override
	public Device getDevice() {
		return device;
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
		return connection!=null;
	}

	@Override
	public void close() throws IOException {
		// The interface is released before the connection is closed. A second close skips this
		// block because connection is already null.
		if (connection!=null) {
			if (usbInterface!=null) {
				connection.releaseInterface(usbInterface);
			}
			connection.close();
			connection=null;
			usbInterface=null;
		}
		// After close, getInputStream and getOutputStream return null, even when the connection
		// was already gone.
		inputStream = null;
		outputStream = null;
	}


}
