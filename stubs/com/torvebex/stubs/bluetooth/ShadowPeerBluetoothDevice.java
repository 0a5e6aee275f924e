/*
 * Stand-in for the RFCOMM connect of a remote device: for a MAC paired through BluetoothPeers,
 * each createRfcommSocketToServiceRecord gives a new socket that reaches that peer (the stock
 * shadow hands out one socket shared by all devices). Other devices keep the stock behaviour.
 */
package com.torvebex.stubs.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowPeerBluetoothDevice extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice device;

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		// Any uuid reaches the peer; a real device refuses a service it lacks.
		BluetoothPeers.Peer peer = BluetoothPeers.peer(device.getAddress());
		if (peer == null) {
			return super.createRfcommSocketToServiceRecord(uuid);
		}
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowPeerBluetoothSocket shadowSocket = Shadow.extract(socket);
		shadowSocket.setPeer(peer, device.getAddress());
		return socket;
	}
}
