/*
 * Callback base whose hooks default to a null payload and no action on GATT readiness; subclasses
 * override them.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.bluetooth.BluetoothGatt;

public abstract class GattEventHandler {

    public  byte[] getPayload() {
        return null;
    }

    public void onGattReady(BluetoothGatt gatt) {

    }
}
