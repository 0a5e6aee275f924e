/*
 * Stand-in for the phone's Bluetooth radio and the remote devices paired with it (ECG device,
 * printer). pair() adds a bonded device with a Peer; every RFCOMM socket the app opens to that MAC
 * with createRfcommSocketToServiceRecord is connected to a new peer.serve(...) on its own thread,
 * and a discovery reports each peer as found. This needs the shadows ShadowPeerBluetoothAdapter,
 * ShadowPeerBluetoothDevice and ShadowPeerBluetoothSocket registered in robolectric.properties.
 */
package com.torvebex.stubs.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BluetoothPeers {

	/** The remote end of one connection; serve returns (or throws) when the link ends. */
	public interface Peer {
		void serve(InputStream fromApp, OutputStream toApp) throws IOException;
	}

	private static final Map<String, Peer> peers = new ConcurrentHashMap<String, Peer>();

	/** Turns Bluetooth on and bonds the device; pairing the same MAC again replaces its peer. */
	public static synchronized void pair(String mac, String name, Peer peer) {
		peers.put(mac, peer);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		shadowAdapter.setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
		shadowDevice.setName(name);
		// Sets the bond state directly, without the ACTION_BOND_STATE_CHANGED broadcasts that real
		// bonding sends.
		shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		if (adapter.getBondedDevices() != null) {
			for (BluetoothDevice d : adapter.getBondedDevices()) {
				if (!d.getAddress().equals(mac)) {
					bonded.add(d);
				}
			}
		}
		bonded.add(device);
		shadowAdapter.setBondedDevices(bonded);
	}

	static Peer peer(String mac) {
		return peers.get(mac);
	}
}
