/*
 * Mutable holder that pairs a found Bluetooth device with an int version and a connecting flag;
 * version starts at 0 and connecting at false until set.
 */
package com.telvitor.bodyguards_xiaodao.entity;

import android.bluetooth.BluetoothDevice;

/**
 * 搜索到的车：蓝牙设备、广播里的固件版本、是否正在连接
 */
public class BluetoothDeviceInfo {
	private BluetoothDevice bluetoothDevice;
	private int version;
	private boolean connecting;

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isConnecting() {
		return connecting;
	}

	public void setConnecting(boolean connecting) {
		this.connecting = connecting;
	}
}
