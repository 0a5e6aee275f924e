/*
 * Stand-in for the radio's discovery: a discovery started by the app reports every peer paired
 * through BluetoothPeers as found (BluetoothDevice.ACTION_FOUND), as devices in range answer an
 * inquiry.
 */
package com.torvebex.stubs.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowPeerBluetoothAdapter extends ShadowBluetoothAdapter {

	@RealObject
	private BluetoothAdapter adapter;

	@Implementation
	@Override
	protected boolean startDiscovery() {
		boolean started = super.startDiscovery();
		if (adapter.getBondedDevices() == null) {
			return started;
		}
		// Reports bonded peers only, at once; real discovery finds unbonded devices too, later.
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (BluetoothPeers.peer(device.getAddress()) == null) {
				continue;
			}
			Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
			found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
			found.putExtra(BluetoothDevice.EXTRA_NAME, device.getName());
			RuntimeEnvironment.getApplication().sendBroadcast(found);
		}
		return started;
	}
}
