/*
 * Stand-in for an RFCOMM socket to a BluetoothPeers peer: connect() starts peer.serve(...) on its
 * own thread over two BytePipes, close() ends the link for both sides. A socket to any other MAC
 * fails to connect, as no such device answers in range; otherwise it keeps the stock behaviour.
 */
package com.torvebex.stubs.bluetooth;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowPeerBluetoothSocket extends ShadowBluetoothSocket {

	private BluetoothPeers.Peer peer;
	private String mac;
	private final BytePipe fromApp = new BytePipe();
	private final BytePipe toApp = new BytePipe();
	private volatile boolean connected;
	private volatile boolean closed;

	void setPeer(BluetoothPeers.Peer peer, String mac) {
		this.peer = peer;
		this.mac = mac;
	}

	@Implementation
	@Override
	protected InputStream getInputStream() {
		return peer == null ? super.getInputStream() : toApp.inputStream();
	}

	@Implementation
	@Override
	protected OutputStream getOutputStream() {
		return peer == null ? super.getOutputStream() : fromApp.outputStream();
	}

	@Implementation
	@Override
	protected boolean isConnected() {
		return peer == null ? super.isConnected() : connected && !closed;
	}

	@Implementation
	@Override
	protected void connect() throws IOException {
		if (peer == null) {
			throw new IOException("read failed, socket might closed or timeout, read ret: -1");
		}
		if (closed) {
			throw new IOException("socket closed");
		}
		if (connected) {
			return;
		}
		connected = true;
		Thread thread = new Thread("bluetooth-peer-" + mac) {
			@Override
			public void run() {
				try {
					peer.serve(fromApp.inputStream(), toApp.outputStream());
				} catch (IOException e) {
					// the link ended
				} finally {
					// Reads return -1 here once either side closes; Android's RFCOMM socket throws
					// IOException instead.
					fromApp.close();
					toApp.close();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	@Implementation
	@Override
	protected void close() throws IOException {
		if (peer == null) {
			super.close();
			return;
		}
		closed = true;
		fromApp.close();
		toApp.close();
	}
}
