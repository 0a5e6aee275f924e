/*
 * Turns a USB IN endpoint into a byte stream by fetching one packet per bulk transfer into a
 * ByteBuffer and handing its bytes out one at a time. read refills the buffer only when it is
 * empty and keeps retrying empty transfers while the read flag stays set. In HID mode, the second
 * packet byte gives the payload length and the payload starts at the third byte. close clears the
 * flag and closes the shared device connection.
 */
package com.torvebex.otg;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class OTGInputStream extends InputStream {

	protected UsbDeviceConnection connection;
	protected UsbEndpoint recEndpoint;
	protected ByteBuffer buffer;
	protected int timeout;
	protected boolean isHID;

	/**
	 * volatile lets a close call from another thread end the retry loop in read().
	 */
	protected volatile boolean read=true;

	public OTGInputStream(UsbDeviceConnection connection, UsbEndpoint inEndpoint, int timeout, boolean isHID) {
		if (inEndpoint==null)
			throw new NullPointerException("Endpoint can't be null");
		if (connection==null)
			throw new NullPointerException("Connection can't be null");
		if (inEndpoint.getDirection()!=UsbConstants.USB_DIR_IN)
			throw new IllegalArgumentException("Endpoint must have only input direction");

		this.recEndpoint=inEndpoint;
		this.connection=connection;
		this.timeout=timeout;
		// The buffer holds one packet; in HID mode the two header bytes are not stored, so a
		// 64-byte endpoint gets a 62-byte buffer.
		int bufferSize = inEndpoint.getMaxPacketSize();
		// HID reports carry a two-byte header before the payload
		if (isHID) {
			bufferSize-=2;
		}
		buffer=ByteBuffer.allocate(bufferSize);
		((Buffer) buffer).position(buffer.limit());
		this.isHID=isHID;
	}

	/**
	 * Returns the number of payload bytes now buffered, 0 when a transfer brought nothing usable,
	 * or Integer.MIN_VALUE when bulkTransfer reported failure with a negative length.
	 */
	protected int readUsb(){
		((Buffer) buffer).rewind();
		// The raw array is sized for the full packet, header included, and is allocated on each
		// call.
		byte[] buf = new byte[recEndpoint.getMaxPacketSize()];
		int len = connection.bulkTransfer(recEndpoint, buf, buf.length, timeout);
		int limit = 0;
		if (isHID) {
			if (len>2) {
				// Java bytes are signed, so a length byte above 127 becomes negative and is
				// rejected by the check below.
				int reported = buf[1];
				// The payload is accepted only if it fits both the bytes received and the buffer;
				// for example, len 64 with buf[1] = 10 copies buf[2..11] and sets the limit to 10.
				if (reported >= 0 && reported <= len - 2 && reported <= buffer.capacity()) {
					limit = reported;
					((Buffer) buffer).limit(limit);
					buffer.put(buf, 2, limit);
					((Buffer) buffer).rewind();
				}
			}
		} else {
			if (len>0) {
				// In non-HID mode the whole transfer is payload; limit is set before put so the
				// copy fits, and the rewind afterwards leaves position 0 for reading.
				limit = len;
				((Buffer) buffer).limit(limit);
				buffer.put(buf,0,limit);
				((Buffer) buffer).rewind();
			}
		}
		return len<0?Integer.MIN_VALUE:limit;
	}

	@Override
	public int read() throws IOException {
		int i=0;
		// A transfer happens only once every buffered byte has been consumed; the loop blocks on
		// repeated empty transfers until data, failure or close.
		if (buffer.position()==buffer.limit())
			while((i=readUsb())==0 && read);

		// On failure the buffer is marked empty again, so this call returns -1 and the next read()
		// goes back to the device.
		if (i == Integer.MIN_VALUE) {
			((Buffer) buffer).position(buffer.limit());
			return -1;
		}

		int result = buffer.get();
		// Masking keeps values in 0..255, so a data byte of 0xFF reads as 255 rather than the
		// end-of-stream value -1.
		return 0xFF & result;
	}

	/**
	 * Reads up to len bytes into b starting at off, one byte at a time.
	 * Returns -1 if no byte could be read, otherwise the number of bytes stored.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        int c = read();
        if (c < 0) {
            return -1;
        }
        b[off] = (byte)c;

        // After the first byte, a later -1 ends the loop and the count so far is returned; for
        // example, with len 5 and the third read() failing, the result is 2.
        int i = 1;
        for (; i < len ; i++) {
            c = read();
            if (c < 0) {
                break;
            }
            b[off + i] = (byte)c;
        }
        return i;
    }

	@Override
	public void close() throws IOException {
		// The flag is cleared before closing, so a read() spinning on empty transfers stops; the
		// closed connection is the same one OTGConnection holds.
		read=false;
		connection.close();
		super.close();
	}
}
