package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothDevice;

/**
 * 仅包含了扫描蓝牙设备后返回处理；
 */
public interface ScanResultListener {
	/**
	 * Callback for scanned BLE packets.
	 * @param device
	 * @param scanRecord
	 * @param rssi
	 */
	public void onScanResult(BluetoothDevice device, byte[] scanRecord, int rssi);

}
