package com.ralrirex.connectedmesh.lib.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.util.GattEventHandler;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

/**
 * Queued send of one payload as a notification on the peripheral's notify characteristic.
 */
class NotifyTask extends GattEventHandler {
    private static final String TAG = NotifyTask.class.getSimpleName();

    private int delay = 0;
    private byte[] data = null;
    private BluetoothGattServer gattServer = null;
    private BluetoothGattCharacteristic characteristic = null;
    private BluetoothDevice device = null;

    public NotifyTask(byte[] data, BluetoothDevice device,
                      BluetoothGattServer gattServer, BluetoothGattCharacteristic characteristic,int delay)
    {
        this.data = data;
        this.gattServer = gattServer;
        this.characteristic = characteristic;
        this.device = device;
        this.delay = delay;
    }

    @Override
    public final byte[] getPayload() {
        return data;
    }

    /**
     * Sends the payload as a notification to the device, or releases the send queue on failure.
     */
    @Override
    public final void onGattReady(BluetoothGatt gatt) {
        // delay is in the units of Util.sleep; 0 skips the wait.
        if( delay > 0 ){
            Util.sleep(delay);
        }

        PlLog.d(TAG, "send:" + device.getAddress() + ", data:" + Util.byte2HexStr_haspace(data));
        // On success the permit is released later by onNotificationSent; when the device is gone,
        // the server is not set up or the send fails, no callback will come, so it is released
        // here.
        if(characteristic != null && gattServer != null &&
                PlMeshPeripheral.isConnected(device) == true) {
            characteristic.setValue(data);
            try {
                if (!gattServer.notifyCharacteristicChanged(device, characteristic, false)) {
                    PlMeshPeripheral.getInstance().completeSend();
                }
            }catch (Exception e) {
                Log.e(TAG, "notify exception", e);
                PlMeshPeripheral.getInstance().completeSend();
            }
        }
        else {
            PlLog.w(TAG, "send fail!");
            PlMeshPeripheral.getInstance().completeSend();
        }
    }
}
