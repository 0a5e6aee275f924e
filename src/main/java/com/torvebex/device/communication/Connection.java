/*
 * Supplies the input and output streams that Transporter reads and writes, plus open state, device
 * and close.
 */
package com.torvebex.device.communication;

import com.torvebex.device.Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {
	InputStream getInputStream();
	OutputStream getOutputStream();
	boolean isOpen();
    Device getDevice();
	void close() throws IOException;
}
