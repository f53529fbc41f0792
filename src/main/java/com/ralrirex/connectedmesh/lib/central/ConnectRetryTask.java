/*
 * Deferred reconnect that BleCentralManager.reconnect posts after 500 ms. It keeps the payload MTU
 * and UUID lists from posting time, reads the manager's device only when it runs, and then calls
 * connectInternal with them.
 */
package com.ralrirex.connectedmesh.lib.central;

import com.ralrirex.connectedmesh.lib.util.PlLog;

import java.util.ArrayList;
import java.util.UUID;

final class ConnectRetryTask implements Runnable {
  private BleCentralManager owner;
  private int mtu;
  private ArrayList<UUID> readUuids;
  private ArrayList<UUID> notifyUuids;
  private ArrayList<UUID> writeUuids;

  ConnectRetryTask(BleCentralManager owner, int mtu, ArrayList<UUID> readUuids, ArrayList<UUID> notifyUuids, ArrayList<UUID> writeUuids){
    this.owner = owner;
    this.mtu = mtu;
    this.readUuids = readUuids;
    this.notifyUuids = notifyUuids;
    this.writeUuids = writeUuids;
  }

  @Override
  public void run() {
    PlLog.d("PlBleService", "call connect_internal " + owner.retryCount);
    owner.connectInternal(owner.device, mtu, readUuids, notifyUuids, writeUuids);
  }
}
