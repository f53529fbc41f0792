/*
 * Asks for the manager's stored MTU on the current link; does nothing when no link exists.
 */
package com.ralrirex.connectedmesh.lib.central;

final class MtuRequestTask implements Runnable {
  private BleCentralManager owner;

  MtuRequestTask(BleCentralManager owner) { this.owner = owner; }

  @Override
  public void run() {
    if (owner.gatt != null) {
      owner.gatt.requestMtu(owner.mtu);
    }
  }
}
