/*
 * Stand-in plumbing for the radio and cable links (Bluetooth, USB) between the app and a simulated
 * remote device: a bounded byte pipe that, unlike java.io pipes, is not tied to the threads that
 * read and write it. Closing it ends both directions: reads drain what is left and then return -1,
 * writes fail.
 */
package com.torvebex.stubs.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class BytePipe {

	private final byte[] ring = new byte[64 * 1024];
	private int head;
	private int count;
	private boolean closed;

	/** Blocks while the pipe is full, as a link with flow control does. */
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (closed) {
				throw new IOException("Connection closed");
			}
			if (count == ring.length) {
				await(0);
				continue;
			}
			int tail = (head + count) % ring.length;
			int n = Math.min(len, Math.min(ring.length - count, ring.length - tail));
			System.arraycopy(b, off, ring, tail, n);
			count += n;
			off += n;
			len -= n;
			notifyAll();
		}
	}

	/**
	 * Waits for data at most timeoutMs (0: without limit). Returns the bytes read, 0 when the
	 * time ran out, or -1 when the pipe is closed and empty.
	 */
	public synchronized int read(byte[] b, int off, int len, long timeoutMs) throws IOException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (count == 0) {
			if (closed) {
				return -1;
			}
			long left = deadline - System.currentTimeMillis();
			if (timeoutMs > 0 && left <= 0) {
				return 0;
			}
			await(timeoutMs > 0 ? left : 0);
		}
		int n = Math.min(len, Math.min(count, ring.length - head));
		System.arraycopy(ring, head, b, off, n);
		head = (head + n) % ring.length;
		count -= n;
		notifyAll();
		return n;
	}

	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	private void await(long ms) throws InterruptedIOException {
		try {
			wait(ms);
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}

	public InputStream inputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return len == 0 ? 0 : BytePipe.this.read(b, off, len, 0);
			}

			@Override
			public int available() {
				synchronized (BytePipe.this) {
					return count;
				}
			}

			@Override
			public void close() {
				BytePipe.this.close();
			}
		};
	}

	public OutputStream outputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[]{(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				BytePipe.this.write(b, off, len);
			}

			@Override
			public void close() {
				BytePipe.this.close();
			}
		};
	}
}
