/*
 * Wraps the default Bluetooth adapter, fetched once when the object is built. Each method checks
 * for a null adapter, meaning no Bluetooth support, and then does nothing or reports false or -1.
 */
package com.lorvono.optimize.widget.switches.model;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class Bluetooth extends AppContext {
	/**
	 * Null on devices without Bluetooth; isAvailable tests exactly this.
	 */
	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	public Bluetooth(Context context) {
		super(context);
	}

	public void enable(boolean enabled) {
		if (isAvailable()) {
			if (enabled) {
				mBluetoothAdapter.enable();
			} else {
				mBluetoothAdapter.disable();
			}
		}
	}

	public boolean isOperating() {
		int state = getState();
		// True only while the adapter is switching; with no adapter getState gives -1, so this is
		// false.
		return state == BluetoothAdapter.STATE_TURNING_ON
				|| state == BluetoothAdapter.STATE_TURNING_OFF;
	}

	public boolean isDiscovering() {
		return mBluetoothAdapter == null ? false
				: mBluetoothAdapter.isDiscovering();
	}

	public void cancelDiscovery() {
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
		}
	}

	public void startDiscovery() {
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.startDiscovery();
		}
	}

	public int getState() {
		return !isAvailable() ? -1 : mBluetoothAdapter.getState();
	}

	public boolean isAvailable() {
		return mBluetoothAdapter != null;
	}

	public boolean isEnabled() {
		return !isAvailable() ? false : mBluetoothAdapter.isEnabled();
	}
}
