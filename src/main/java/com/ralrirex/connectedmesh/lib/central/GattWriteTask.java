/*
 * Performs one characteristic write once a GATT connection is ready. The owner builds it with the
 * bytes, the target device, an optional delay, a write type and the service and characteristic
 * UUIDs, and later calls onGattReady with the connection. The delay blocks the calling thread
 * before anything is logged or written. If the connection, service or characteristic is missing,
 * the manager is told the write is complete so it is not left waiting; after a successful send, no
 * completion is signalled here.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.GattEventHandler;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.UUID;

/**
 * 一个写任务;
 */
class GattWriteTask extends GattEventHandler {

	private final static String	TAG	= GattWriteTask.class.getSimpleName();

	private byte[]	payload;
	private BluetoothDevice	target;
	private UUID serviceUuid;
	private UUID characteristicUuid;
	private boolean writeNoResponse;
	/**
	 * Milliseconds slept in onGattReady before writing; zero or a negative value skips the sleep.
	 */
	private int delay =0;

	public GattWriteTask(byte[] payload, BluetoothDevice target, int delay, boolean writeNoResponse, 
		UUID serviceUuid, UUID characteristicUuid) {
		this.payload = payload;
		this.target = target;
		this.characteristicUuid = characteristicUuid;
		this.serviceUuid		= serviceUuid ;
		this.writeNoResponse		= writeNoResponse ;
		this.delay = delay;
	}

	/**
	 * Returns the stored array itself, so a caller changing it before the write changes what is
	 * sent.
	 */
	@Override
	public final byte[] getPayload() {
		return this.payload;
	}

	@Override
	public final void onGattReady(BluetoothGatt gatt) {
		BluetoothGattService service;
		BluetoothGattCharacteristic characteristic;
		
		if (this.delay > 0) {
			Util.sleep(this.delay);
		}
		PlLog.d(TAG, "send "+payload.length+", " + Util.byte2HexStr_haspace(payload));
		// Payloads whose first byte is 0x06 are also copied to the test log.
		if (0x06 == payload[0]) {
			TestLog.writeData(MeshService.getInstance().test_func, "#  #   send " + Util.byte2HexStr_haspace(payload));
		}
		
		// A null connection, absent service or absent characteristic each end the task early with
		// onWriteCompleted. The null check on gattManager is needed because it stays null until
		// PlMeshCentral.init runs.
		if (null == gatt) {
			PlLog.e(TAG, "lost connection");
			if (PlMeshCentral.getInstance().gattManager != null)
				PlMeshCentral.getInstance().gattManager.onWriteCompleted();
			return ;
		}
		service = gatt.getService(serviceUuid);
		if (null == service) {
			PlLog.e(TAG, "service not found!");
			if (PlMeshCentral.getInstance().gattManager != null)
				PlMeshCentral.getInstance().gattManager.onWriteCompleted();
			return ;
		}
		characteristic = service.getCharacteristic(characteristicUuid);
		if (null == characteristic) {
			PlLog.e(TAG, "char not found!");
			if (PlMeshCentral.getInstance().gattManager != null)
				PlMeshCentral.getInstance().gattManager.onWriteCompleted();
			return ;
		}
		characteristic.setValue(payload);
		// The write type must be set before writeCharacteristic, which sends with whichever type
		// is currently set.
		if (writeNoResponse) {
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		} else {
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		gatt.writeCharacteristic(characteristic);
	}

}
