/*
 * Receives GATT events for BleCentralManager and drives link setup by writing straight into the
 * manager's package-private fields. After a connection it schedules service discovery, checks that
 * the expected characteristics exist and enables notifications one characteristic at a time
 * through descriptor writes. It then requests the MTU, and the MTU answer reports READY to the
 * listener. A drop closes the link and either schedules a reconnect or reports failure or
 * disconnection. Write completions release the manager's write semaphore so that the next queued
 * write can run.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;

final class GattCallback extends BluetoothGattCallback {

  private static final String TAG = "PlBleService";

  final BleCentralManager owner;

  GattCallback( BleCentralManager owner){
    this.owner = owner;
  }

  @Override
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    PlLog.d(TAG, "connection status = " + status + ", newState = " + newState + ", " + owner.userDisconnected + " "+ owner.retryCount);
    if (newState == BluetoothProfile.STATE_CONNECTED) {
      // Discovery waits 100 ms and is cancelled again if the link drops first.
      owner.mHandler.postDelayed( owner.discoverRunnable, 100 );
      owner.connectionState = Util.PL_BLE_STATUS_CONNECTED;
      if(owner.listener != null) owner.listener.onDeviceStatusChanged(gatt.getDevice().getAddress(), Util.PL_BLE_STATUS_CONNECTED);

    } else if (newState == BluetoothProfile.STATE_DISCONNECTED ){
      // Whatever caused the drop, it stops pending MTU retries and discovery, refreshes the cached
      // services, closes this gatt object and frees blocked writers.
      owner.cancelMtuRetry();
      owner.mHandler.removeCallbacks(owner.discoverRunnable);
      owner.refreshGattCache(gatt);
      gatt.close();
      owner.gatt = null;
      owner.connectionState = Util.PL_BLE_STATUS_DISCONNECTED;
      owner.releaseWriteSlots();
      // Only a drop the app did not request is retried. With connect giving 8 retries, drops at
      // counts 8 down to 1 each schedule a reconnect. The next drop finds 0 and, since connecting
      // is still true, reports CONNECTION_FAIL.
      if(owner.userDisconnected == 0) {
        if(owner.retryCount > 0) {
          // owner.mtu includes the 3-byte ATT header; subtracting it gives the payload size that
          // connectInternal expects.
          owner.reconnect(owner.mtu - 3, owner.readUuids, owner.notifyUuids, owner.writeUuids);
          if(owner.listener!= null) owner.listener.onDeviceStatusChanged(gatt.getDevice().getAddress(), Util.PL_BLE_STATUS_RECONNECTING);
        }else {
          // retryCount is also 0 after a finished setup, when connecting is false, so that drop
          // reports a plain DISCONNECTED.
          if(owner.connecting && owner.retryCount == 0) {
            PlLog.e(TAG, "PL_BLE_STATUS_CONNECTION_FAIL " + gatt.getDevice().getAddress());
            if(owner.listener!= null) owner.listener.onDeviceStatusChanged(gatt.getDevice().getAddress(), Util.PL_BLE_STATUS_CONNECTION_FAIL);
          } else if(owner.listener!= null) owner.listener.onDeviceStatusChanged(gatt.getDevice().getAddress(), Util.PL_BLE_STATUS_DISCONNECTED);
        }
      } else {
        PlLog.d(TAG, "PL_BLE_STATUS_DISCONNECTED " + gatt.getDevice().getAddress());
        if(owner.listener!= null) owner.listener.onDeviceStatusChanged(gatt.getDevice().getAddress(), Util.PL_BLE_STATUS_DISCONNECTED);
      }
    }
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    PlLog.d(TAG, "onServicesDiscovered: status = " + status);
    if(status != BluetoothGatt.GATT_SUCCESS) {
      PlLog.e(TAG, "service call# " + status);
      owner.disconnect();
      return;
    }
    // Matches are counted per UUID entry across every service by comparing string forms. A UUID
    // found in several services counts each time, so the count can exceed expectedCharCount.
    int charCount = 0;
    owner.notifyCharacteristics.clear();
    for (BluetoothGattService gattService : gatt.getServices()) {
      for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
        for (int i=0; i<owner.readUuids.size(); i++) {
          if (owner.readUuids.get(i).toString().equals(characteristic.getUuid().toString())) {
            charCount++;
          }
        }
        for (int i=0; i<owner.writeUuids.size(); i++) {
          if(owner.writeUuids.get(i).toString().equals(characteristic.getUuid().toString())) {
            charCount++;
          }
        }
        for (int i=0; i<owner.notifyUuids.size(); i++) {
          if(owner.notifyUuids.get(i).toString().equals(characteristic.getUuid().toString())) {
            // Add notify characteristic aside
            owner.notifyCharacteristics.add(characteristic);
            charCount++;
          }
        }
      }
    }

    // With too few matches it reports CHAR_ERR, logs the services and characteristics the device
    // does have, and disconnects, which also rules out a reconnect.
    if(charCount < owner.expectedCharCount) {
      if(owner.listener != null) owner.listener.onDeviceStatusChanged(gatt.getDevice().getAddress(), Util.PL_BLE_STATUS_CHAR_ERR);
      PlLog.e(TAG, "PL_BLE_STATUS_CHAR_ERR char found " + charCount + "/" + owner.expectedCharCount + ", call disconnect");
      for (BluetoothGattService gattService : gatt.getServices()) {
        PlLog.w(TAG, "serv " + gattService.getUuid().toString());
        for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
          PlLog.w(TAG, "char " + characteristic.getUuid().toString());
        }
      }
      owner.disconnect();
    }
    else {
      owner.notifyIndex = 0;
      // Notifications are enabled one at a time, and each next one starts in onDescriptorWrite.
      // With no notify characteristics, setup goes straight to the MTU request.
      if(owner.notifyCharacteristics.size() > 0) {
        owner.enableNotification(owner.notifyCharacteristics.get(owner.notifyIndex));
      }
      else {
        // State 2 is set here and where the notification chain finishes.
        owner.connectionState = Util.PL_BLE_STATUS_READY;
        owner.retryCount = 0;
        owner.connecting = false;
        owner.requestMtuWithRetry();
      }
    }
  }

  @Override
  public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
    PlLog.d(TAG, "recv data:" + Util.byte2HexStr_haspace(characteristic.getValue()));
    // Packets whose first byte is 0x06 are also written to the test log. Every packet goes to the
    // listener unchanged.
    if(0x06 == characteristic.getValue()[0]){
      // 测试版本，获取数据，记录数据
      TestLog.writeData(MeshService.test_func, "#  #   recv " + Util.byte2HexStr_haspace(characteristic.getValue()));
    }
    if(owner.listener != null) owner.listener.onMeshDataReceived(characteristic.getValue());
  }

  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt,
                                    final BluetoothGattCharacteristic characteristic,
                                    int status) {
    if(owner.listener != null) {
      owner.writeQueue.getFirst();
    }
    // Each write callback, whatever its status, finishes the head request and lets the next queued
    // write start.
    owner.onWriteCompleted();

  }

  @Override
  public void onCharacteristicRead(BluetoothGatt gatt,
                                   BluetoothGattCharacteristic characteristic,
                                   int status) {
    PlLog.d(TAG, "onCharacteristicRead " + status);
  }

  @Override
  public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    owner.cancelMtuRetry();
    // The callback's MTU includes the 3-byte ATT header; for example, 185 becomes a payload of
    // 182.
    mtu -= 3; //减掉3个byte orderid
    PlLog.d(TAG, "onMtuChanged " + mtu);

    if(owner.listener != null) {
      // With a listener set, the write pipeline is reset to one permit before the listener learns
      // the payload size and READY.
      owner.clearWriteQueue();
      owner.listener.setMtu(mtu);
      owner.listener.onDeviceStatusChanged(gatt.getDevice().getAddress(), Util.PL_BLE_STATUS_READY);
    }
  }

  @Override
  public void onDescriptorWrite(BluetoothGatt gatt,
                                BluetoothGattDescriptor descriptor,
                                int status) {
    if(status == BluetoothGatt.GATT_SUCCESS) {
      // Walks notifyCharacteristics in order. With two of them, discovery enables index 0 and the
      // first success enables index 1. The second success raises the index to 2, which marks setup
      // done, ends the retry budget and starts the MTU request.
      owner.notifyIndex ++;
      if(owner.notifyIndex < owner.notifyCharacteristics.size()) {
        owner.enableNotification(owner.notifyCharacteristics.get(owner.notifyIndex));
      } else {
        //进入discovered condition
        owner.connectionState = Util.PL_BLE_STATUS_READY;
        owner.retryCount = 0;
        owner.connecting = false;
        owner.requestMtuWithRetry();
      }
    } else {
      // A failed descriptor write reports ENABLE_NOTIFY_ERR and tears the link down 200 ms later
      // through disconnect, so no reconnect follows.
      PlLog.e(TAG, "onDescriptorWrite NOTIFY_ERR " + status);
      if(owner.listener!= null) owner.listener.onDeviceStatusChanged(gatt.getDevice().getAddress(), Util.PL_BLE_STATUS_ENABLE_NOTIFY_ERR);
      owner.mHandler.postDelayed(new DisconnectTask(this), 200);
    }
  }
}
