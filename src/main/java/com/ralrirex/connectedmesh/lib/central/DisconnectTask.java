/*
 * Runs the manager's disconnect later; GattCallback posts it after a failed notification setup.
 */
package com.ralrirex.connectedmesh.lib.central;

final class DisconnectTask implements Runnable {
  private GattCallback callback;
  DisconnectTask(GattCallback callback){
    this.callback = callback;
  }

  @Override
  public void run() {
    callback.owner.disconnect();
  }
}
