package com.ralrirex.connectedmesh.lib.central;

	/**
	 * Callbacks from the GATT central manager for connection state and received data;
	 */
	public interface MeshCentralCallback {

		public void onCentralStarted();
		public void onCentralStopped();
		public void onMeshDataReceived(byte[] data);
		public void setMtu(int mtu);

		/**
		 * Status 2 means ready. Any code other than 0, 2 or 5 ends the session.
		 */
		public void onDeviceStatusChanged(String mac, int connectStatus);
	}
