/*
 * Runs the scanning and connecting side of the BLE mesh as a single shared object that the central
 * manager calls back for both scan results and connection events. Each public scan method selects
 * one scan mode, resets the counters and arms a 2-second watchdog. onScanResult then handles each
 * result by mode, reporting home ids, discoverable devices and share results, or connecting to a
 * device to join. Once the link is ready, onDeviceStatusChanged sends the first command; later
 * data goes out through writeData or sendEncryptedData. init must run first, because until then
 * gattManager is null and the public calls return an error or do nothing.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.lib.util.UtilLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.UUID;

public class PlMeshCentral implements MeshCentralCallback, ScanResultListener{
	
	private static final String TAG = "PlMeshCentral";
	public BleCentralManager gattManager = null;
	public int scanMode = 0;

	private static boolean is_add_device;
	// 停止当前扫描时，转入 scanMode 4（搜索同homeid的设备）；
	private boolean homeid_in_uuid = false;
	/**
	 * When a scan starts while this is true, stopping that scan later switches to
	 * SCAN_HOMEID_DEVICES instead of stopping. Within this class it is only ever cleared.
	 */
	public boolean scanWanted = false;
	/**
	 * Gates onScanResult and the watchdog; results arriving while this is false are counted for
	 * logging and then ignored.
	 */
	private boolean scanning = false;
	
	private int scanTicks = 0;
	private int scanCount = 0;
	private int matchedCount = 0;
	private int discoverableCount = 0;
	
	/**
	 * Set by connectDevice and read by the status, receive and encrypt paths, so connectDevice
	 * must run before any of those.
	 */
	private BluetoothDevice	connectedDevice;

	private static PlMeshCentral instance = new PlMeshCentral();

	private static Handler	mHandler	= new Handler();
	private Runnable scanWatchdog = new Runnable() {
		@Override
		public void run() {
			// Runs 2 s after a scan starts. If no result has arrived, it restarts the scan and
			// re-arms itself, so it keeps retrying every 2 s until a result arrives.
			if ((scanning == true) && (scanTicks == 0)) {
				// No scan result since the last check: restart scanning.
				PlLog.e(TAG, "runable_scan_check re scan " + scanMode);
				gattManager.scanDevices(true);
				scheduleScanCheck(true);
			}

		}
	};

	public static PlMeshCentral getInstance() {
		return instance;
	}

	/**
	 * Matched in get_mesh_homeid against the start of a manufacturer-specific advertising field.
	 */
	private static byte[] homeIdMarker =  new byte[]{(byte)255, (byte)255, (byte)192, (byte)255, (byte)2};


	/**
	 * Registers this object as both the connection listener and the scan listener of the shared
	 * manager. It also replaces the handler with one on the main looper, so the watchdog runs on
	 * the main thread.
	 */
	public final void init(Context context) {
		gattManager = BleCentralManager.getInstance();

		gattManager.init(context);
		gattManager.listener = this;
		gattManager.scanListener = this;

		mHandler = new Handler(Looper.getMainLooper());
		scanMode = 0;
		homeid_in_uuid = false;
		scanWanted = false;
		scanning   = false;
	}
	/**
	 * With turnoffScan false the radio keeps scanning, but results are ignored because scanning is
	 * false. Any pending watchdog also does nothing for the same reason.
	 */
	public final void resetScan(boolean turnoffScan) {
		if (gattManager == null) return;
		scanMode = 0;
		homeid_in_uuid = false;
		scanWanted = false;
		scanning   = false;
		if (turnoffScan) {
			gattManager.scanDevices(false);
		}
	}

	@Override
	public final void onCentralStarted() {
	}
	
	@Override
	public final void onCentralStopped() {
	}
	/**
	 * Any pending check is cancelled before posting, so at most one is queued; passing false only
	 * cancels.
	 */
	private void scheduleScanCheck(boolean toSchedule) {
		mHandler.removeCallbacks(scanWatchdog);
		if (toSchedule) {
			mHandler.postDelayed(scanWatchdog, 2000);
		}

	}


	@Override
	public final void onScanResult(BluetoothDevice device, byte[] scanRecord, int rssi) {
		// The log is throttled: it fires on the first result, on every third result below 20, then
		// on every hundredth.
		scanCount++;
		if (scanCount == 1)
			Log.d(TAG, "" + scanning + ", " + scanMode +" **scan sth " + ((MeshService.getInstance().mCallback==null) ? "cb null" : "cb"));
		else if ((scanCount < 20) && (scanCount % 3 == 0)) {
			Log.d(TAG, "" + scanning + ", " + scanMode +"**scan sth " + matchedCount + "/" + scanCount + ((MeshService.getInstance().mCallback==null) ? "cb null" : "cb"));
		} else if (scanCount%100==0) {
			Log.d(TAG, "" + scanning + ", " + scanMode +"**scan sth " + matchedCount + "/" + scanCount + ((MeshService.getInstance().mCallback==null) ? "cb null" : "cb"));
		}
		if (!scanning)
			return;
		// Counted before any filter, so any result at all keeps the watchdog from restarting the
		// scan.
		scanTicks++;

		// 按照mac地址前3个字节筛选蓝牙设备；
		if (MeshService.scan_mac_check
				&& !device.getAddress().toUpperCase().startsWith("F0:AC:D7")
				&& !device.getAddress().toUpperCase().startsWith("EC:C5:7F")
				&& !device.getAddress().toUpperCase().startsWith("00:95:69")) {
			return;
		}
		// Reached when the address check is off, or when the address starts with one of the three
		// listed prefixes, compared upper-cased.
		matchedCount++;
		if (MeshService.getInstance().mCallback == null) {
			return;
		}

		String homeId;
		// scanMode holds a single value, so only one branch acts on each result.
		if (SCAN_HOMEID_MODE == scanMode) {
			homeId = get_mesh_homeid(scanRecord);
			String deviceName = device.getName();
			// Example: "m_Lamp" is reported as "Lamp"; a null name or a name without that prefix
			// becomes "".
			String deviceNameStr = (deviceName == null || !deviceName.startsWith("m_")) ? "" : deviceName.substring(2);
			if (homeId != null)
				MeshService.getInstance().mCallback.onHomeidFound(homeId, deviceNameStr);
			return;
		}

        if ((SCAN_APP_HOMEID_CONNECT == scanMode)
                && Util.isMeshConnectable(scanRecord, MeshService.getInstance().API_get_mesh_info())) {
            PlLog.d(TAG, "##device found " + device.getAddress());


			// Only a join waiting in state 1 acts on the result. Scanning stops and the state
			// moves to 2 before connecting, so results from other matching devices are ignored
			// from then on.
			if (MeshService.join_state == 1) {
                PlLog.d(TAG, "device found, central join " + device.getAddress());
                resetScan(true);
                MeshService.getInstance().clear_central_join_timeout();
				MeshService.join_state = 2; // found!
				MeshService.join_mode = Util.PL_JOIN_MODE_CENTRAL;
                MeshCommon.sLastFoundAddress = device.getAddress();
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusConnecting,
                            device.getAddress());
                }
                connectDevice(device);
            }
            return;
        }

		// discoverableCount is reset only by scanDiscoverable. Its log fires on the first result
		// and on every tenth below 50.
		if ((SCAN_DISCOVERABLE_MODE == scanMode) && Util.is_device_discoverable(scanRecord)) {
			discoverableCount++;
			if (discoverableCount == 1) {
				PlLog.d(TAG, scanMode + ", scan discoverable");
			}
			else if ((discoverableCount <50) && (discoverableCount % 10)==0) {
				PlLog.d(TAG, scanMode + ", scan discoverable " + discoverableCount);
			}
			if (MeshService.getInstance().mCallback != null)
                MeshService.getInstance().mCallback.onDiscoverableDeviceFound(device, rssi, Util.getProducID(scanRecord));
		}

		if (SCAN_HOMEID_DEVICES == scanMode) {
			homeId =  get_mesh_homeid(scanRecord);
			// The advertised id is a decimal string, so the stored home id goes through
			// Util.byte2int the same way before the comparison.
			if (homeId != null && homeId.equals("" + Util.byte2int(MeshService.homeid))) {

				// Updates the RSSI of the first listed device with this address, then reports the
				// device whether or not it was in the list.
				for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
					if (device.getAddress().equals(MeshService.getInstance().API_get_list().get(i).btAddrStr)) {
						MeshService.getInstance().API_get_list().get(i).rssi = rssi;
						break;
					}
				}
				MeshService.getInstance().mCallback.onHomeidDeviceFound(device.getAddress(), rssi);
			}
		}
		if (SCAN_HOMEID_RESULT == scanMode) {
			// The expected value is the hex of the home id followed by the hex of the password.
			// Both sides are upper-cased, so letter case never affects the match.
			String homeid_pwd = Util.byte2HexStr(MeshService.homeid) + Util.byte2HexStr(MeshService.pwd);
			homeid_pwd = homeid_pwd.toUpperCase();

			String homeid_from_device = Util.isShareAdvFromRemoteControl(scanRecord, false);
			// An empty string means the record carries no share data. On a match, result scanning,
			// the share runnable and advertising all stop, and result 0 is reported.
			if (homeid_from_device.length() > 0) {
				if (homeid_from_device.toUpperCase().equals(homeid_pwd)) {
					// 蓝牙只要一处发送成功，就认为是成功！!!!
					MeshService.getInstance().scanShareHomeIdResult(false);
					MeshService.getInstance().stopRunableShareHomeid();
					MeshCommon.getInstance().stopAdvertise();
					MeshService.getInstance().mCallback.onHomeidShareSendResult(device.getAddress(), 0);
				}
			}
		}
	}

	@Override
	public final void onDeviceStatusChanged(String deviceAddr, int status) {
		byte[] meshData;
		PlLog.d(TAG, "onDeviceStatusChanged status:" + status + ", addr:" + deviceAddr);
		if (status == Util.PL_BLE_STATUS_READY) {
			if (MeshService.g_is_add_device) {
				meshData = MeshService.getInstance().genMeshSetData();
				if (meshData == null) {// mesh参数异常时，退出mesh；

					MeshService.getInstance().API_exit_mesh();
					return;
				}

				// The command is laid out as CMD, SET_MESH_ENCRY, then the first 11 bytes of the
				// setup data, so genMeshSetData must return at least 11 bytes.
				byte[] meshDataTemp = new byte[13];
				meshDataTemp[0] = MeshService.CMD;//1
				meshDataTemp[1] = MeshService.SET_MESH_ENCRY;//1
				System.arraycopy(meshData, 0, meshDataTemp, 2, 11);//2+11
				writeData(meshDataTemp);
			}
			else {
				// Outside add-device mode, the link is treated as joined and the device is asked
				// for its password.
				MeshService.connection_st = true;
				writeData(new byte[] {MeshService.CMD, MeshService.CENTRAL_GET_PWD});
				MeshService.getInstance().g_central_joined = true;
				UtilLog.writeData(UtilLog.refFormatNowDate() + "#Central READY");

				if (MeshService.getInstance().mCallback != null)
				MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusConnectionReady,
						connectedDevice.getAddress());
			}
		} else if (status == Util.PL_BLE_STATUS_CONNECTED) {
			if (MeshService.getInstance().mCallback != null)
			MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusConnected,
					connectedDevice.getAddress());
		} else if (status == Util.PL_BLE_STATUS_RECONNECTING) {
			if (MeshService.getInstance().mCallback != null)
			MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusReconnecting,
					connectedDevice.getAddress());

		} else {
			// These three failures first report a join failure. Every status not handled above
			// then falls through to the shared teardown.
			if (((status == Util.PL_BLE_STATUS_CONNECTION_FAIL)
				|| (status == Util.PL_BLE_STATUS_CHAR_ERR)
				|| (status == Util.PL_BLE_STATUS_ENABLE_NOTIFY_ERR))
				&& MeshService.getInstance().mCallback != null)
			MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusJoinFail,
					connectedDevice.getAddress());

			MeshService.connection_st = false;
			MeshCommon.getInstance().meshExited();
			MeshService.getInstance().broadcastUpdate(
					MeshService.LOCAL_GATT_SERVER_DISCONNECTED, "");

			PlLog.w(TAG, "Central Exited");
			UtilLog.writeData(UtilLog.refFormatNowDate() + "#Central Exited");

			// Restores the default of 20 so later segmenting does not use the closed link's size.
			MeshCommon.getInstance().mPayloadSize = 20;//mesh断开后恢复成20；

			GroupNameManagement.getInstance().stopGroupNameUpdate();

			if (MeshService.getInstance().mCallback != null)
			MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusDisconnected,
					"");
		}
	}

	@Override
	public final void setMtu(int mtu) {
		// The value is stored unchanged and becomes the full segment size in sendEncryptedData,
		// 3-byte header included.
		MeshCommon.getInstance().mPayloadSize = mtu;
	}

	@Override
	public final void onMeshDataReceived(byte[] data) {
		MeshCommon.getInstance().processReceivedData(data, connectedDevice);
	}

	public final static int SCAN_HOMEID_MODE = 1;
	public final static int SCAN_APP_HOMEID_CONNECT = 2;
	public final static int SCAN_DISCOVERABLE_MODE = 3;
	public final static int SCAN_HOMEID_DEVICES = 4;
	public final static int SCAN_HOMEID_RESULT = 5;

	/**
	 * A stop request does nothing unless this mode is active. A start while scanWanted is true
	 * arms the hand-over, and a later stop then switches to SCAN_HOMEID_DEVICES and leaves the
	 * radio scanning. Otherwise the method sets the mode and counters and returns the manager's
	 * scan result.
	 */
	public final int scanHomeId(boolean scanStatus) {
		if (gattManager == null)
			return Util.PL_INTERNAL_ERR;
		if ((scanStatus == false) && (scanMode != SCAN_HOMEID_MODE)) {
			PlLog.d(TAG, "ret scanHomeid " + scanStatus + ", " + scanMode);
			return Util.PL_OK; // OK already.
		}
		if ((scanStatus == true) && (scanWanted == true))
			homeid_in_uuid = true;
		if ((scanStatus == false) && homeid_in_uuid) {
			homeid_in_uuid = false;
			scanMode = SCAN_HOMEID_DEVICES;
			scanning = true;
			scanCount = scanTicks = matchedCount = 0;
			scheduleScanCheck(true);
			PlLog.d(TAG, "go scan homeid dev from homeid");
			return Util.PL_OK;
		}
		scanning = scanStatus;
		scanMode = SCAN_HOMEID_MODE;
		scanCount = scanTicks = matchedCount = 0;
		scheduleScanCheck(scanStatus);
		return gattManager.scanDevices(scanStatus);
	}

	/**
	 * Same stop and hand-over rules as scanHomeId, applied to SCAN_APP_HOMEID_CONNECT.
	 */
	public final int scanConnectable(boolean scanStatus) {
		if (gattManager == null)
			return Util.PL_INTERNAL_ERR;
		if ((scanStatus == false) && (scanMode != SCAN_APP_HOMEID_CONNECT)) {
			PlLog.d(TAG, "ret scanConnectable " + scanStatus + ", " + scanMode);
			return Util.PL_OK; // OK already.
		}

		if ((scanStatus == true) && (scanWanted == true))
			homeid_in_uuid = true;
		if ((scanStatus == false) && homeid_in_uuid) {
			homeid_in_uuid = false;
			scanMode = SCAN_HOMEID_DEVICES;
			scanning = true;
			scanCount = scanTicks = matchedCount = 0;
			scheduleScanCheck(true);
			PlLog.d(TAG, "go scan homeid dev from connected");
			return Util.PL_OK;
		}
		scanning = scanStatus;
		scanMode = SCAN_APP_HOMEID_CONNECT;
		scanCount = scanTicks = matchedCount = 0;
		scheduleScanCheck(scanStatus);
		return gattManager.scanDevices(scanStatus);
	}

	public final int scanDiscoverable(boolean scanStatus) {
		if (gattManager == null)
			return Util.PL_INTERNAL_ERR;
		if ((scanStatus == false) && (scanMode != SCAN_DISCOVERABLE_MODE)) {
			PlLog.d(TAG, "ret scanDiscoverable " + scanStatus + ", " + scanMode);
			return Util.PL_OK; // OK already.
		}
		discoverableCount = 0;
		if ((scanStatus == true) && (scanWanted == true))
			homeid_in_uuid = true;
		if ((scanStatus == false) && homeid_in_uuid) {
			homeid_in_uuid = false;
			scanMode = SCAN_HOMEID_DEVICES;
			scanning = true;
			scanCount = scanTicks = matchedCount = 0;
			scheduleScanCheck(true);
			PlLog.d(TAG, "go scan homeid dev from discoverable");
			return Util.PL_OK;
		}

		scanning = scanStatus;
		scanMode = SCAN_DISCOVERABLE_MODE;
		scanCount = scanTicks = matchedCount = 0;
		scheduleScanCheck(scanStatus);
		return gattManager.scanDevices(scanStatus);
	}

	/**
	 * While a different mode is scanning, this refuses both start and stop, returning PL_OK
	 * without changing anything.
	 */
	public final int scanHomeIdDevices(boolean scanStatus) {
		PlLog.d(TAG, "scanHomeIdDevices " + scanStatus + ", " + scanMode);
		if (gattManager == null)
			return Util.PL_INTERNAL_ERR;
		if (scanning && (scanMode != SCAN_HOMEID_DEVICES)) {
			PlLog.d(TAG, "ret scanHomeIdDevices , pls disable " + scanMode);
			return Util.PL_OK; // OK already.
		}
		scanning = scanStatus;
		scanMode = SCAN_HOMEID_DEVICES;
		scanCount = scanTicks = matchedCount = 0;
		scheduleScanCheck(scanStatus);
		return gattManager.scanDevices(scanStatus);
	}

	/**
	 * Has no hand-over to SCAN_HOMEID_DEVICES when stopping.
	 */
	public final int scanShareHomeIdResult(boolean scanStatus) {
		if (gattManager == null)
			return Util.PL_INTERNAL_ERR;
		if ((scanStatus == false) && (scanMode != SCAN_HOMEID_RESULT)) {
			PlLog.d(TAG, "ret scanShareHomeIdResult " + scanStatus + ", " + scanMode);
			return Util.PL_OK; // OK already.
		}

		scanning = scanStatus;
		scanMode = SCAN_HOMEID_RESULT;
		scanCount = scanTicks = matchedCount = 0;
		scheduleScanCheck(scanStatus);
		return gattManager.scanDevices(scanStatus);
	}

	/**
	 * Records the device first, so the status callbacks can report its address. It then requests
	 * MAX_MTU_SIZE with one write and one notify characteristic.
	 */
	public final int connectDevice(BluetoothDevice device) {
		if (gattManager == null)
			return Util.PL_INTERNAL_ERR;
		ArrayList<UUID> writeCharacteristics = new ArrayList<>();
		ArrayList<UUID> readCharacteristics = new ArrayList<>();
		writeCharacteristics.clear();
		writeCharacteristics.add(Util.UUID_WRITE);
		readCharacteristics.clear();
		readCharacteristics.add(Util.UUID_NOTIFY);
		connectedDevice = device;
		// connect to the GATT server on the device
		return gattManager.connect(device, MeshService.MAX_MTU_SIZE, writeCharacteristics, readCharacteristics, null);
	}

	public final int disconnect() {
		if (gattManager == null)
			return Util.PL_INTERNAL_ERR;
		return gattManager.disconnect();
	}

	public final void sendEncryptedData(byte[] allData) {  //处理加密后的数据发送；
		
		// Encrypts with the device address converted by Util.hexStringToBytes; null or empty
		// output means nothing is sent.
		byte[] encryData = MeshCommon.getInstance().sendEncry(Util.hexStringToBytes(connectedDevice.getAddress()), allData, allData.length);
		
		if ((encryData == null) || (encryData.length == 0)) {
			return;

		} 
		PlLog.d(TAG, encryData.length + "/" + MeshCommon.getInstance().mPayloadSize + ", sendBtDataEncry:"+Util.byte2HexStr_haspace(encryData));
		
		//加密后的数据需要再处理分包；
		if (MeshCommon.getInstance().mPayloadSize >= encryData.length) {
			//短数据；
			BleCentralManager.getInstance().sendPacket(encryData, 0, true, 
							Util.UUID_SERVICE,
							Util.UUID_WRITE);
		} 
		else { //分包发送；

			// Each segment has a 3-byte header, so it carries mPayloadSize - 3 bytes and the count
			// is rounded up. Example with size 20 and 40 bytes: 17 bytes per segment, 40/17 = 2
			// with remainder 6, giving 3 segments of 20, 20 and 9 bytes.
			int packetCount = encryData.length / (MeshCommon.getInstance().mPayloadSize - 3);
			if (encryData.length % (MeshCommon.getInstance().mPayloadSize - 3) != 0) {
				packetCount ++;
			}
			int remainData = encryData.length;
			int pos = 0;
			int seq=1;
			byte[] sendNormal = null;
			
			while (remainData > 0) {
				if (remainData >= (MeshCommon.getInstance().mPayloadSize - 3)) {
					sendNormal = new byte[MeshCommon.getInstance().mPayloadSize];
				} else {
					sendNormal = new byte[remainData + 3];
				}
				
				sendNormal[0] = MeshService.CMD;
				sendNormal[1] = MeshService.SEND_SEGMENT;
				// The high nibble holds the segment count and the low nibble the 1-based sequence;
				// in the example above the headers are 0x31, 0x32 and 0x33.
				sendNormal[2] = (byte)((((byte)packetCount & 0x0f) << 4) | ((byte)seq & 0x0f));
				seq ++;
				System.arraycopy(encryData, pos, sendNormal, 3, sendNormal.length - 3);
				
				remainData -= (sendNormal.length - 3);
				pos += (sendNormal.length - 3);
				BleCentralManager.getInstance().sendPacket(sendNormal, 0, true,
						  Util.UUID_SERVICE,
                          Util.UUID_WRITE);
				
				// A 15 ms pause between segments, which blocks the calling thread for the whole
				// send.
				Util.sleep(15);

			}
		}
	}

	/**
	 * Sends the bytes as one unencrypted packet without segmenting.
	 */
	public final void writeData(byte[] data) {
		if (gattManager != null)
			gattManager.sendPacket(data, 0, true, 
					Util.UUID_SERVICE,
					Util.UUID_WRITE);
	}

	// 解析广播记录，返回厂商自定义记录中的homeid，找不到时返回null；
	private String get_mesh_homeid(byte[] scanRecord){
		// Walks the record as length-type-data fields, where the length counts the type byte. The
		// walk ends on a zero length or when two or fewer bytes remain.
		ByteBuffer scanBuf = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
		int itemLen;
		int advType;

		while(true) {
			if (scanBuf.remaining() <= 2)
				break;
			itemLen = scanBuf.get();
			if (itemLen == 0)
				break;
			advType = scanBuf.get();
			// Type -1 is 0xFF, the manufacturer-specific data type. The first data bytes must
			// match homeIdMarker under Util.byte_equal, and the fifth must be 1 or 2. The
			// following 4 bytes are then returned as the decimal string from Util.byte2int.
			if ((advType == -1) && (itemLen > 5) && (scanBuf.remaining() >= 5)){
				byte[] homeIdMarkerBytes = new byte[5];
				scanBuf.get(homeIdMarkerBytes, 0, 5);
				if (Util.byte_equal (homeIdMarkerBytes, homeIdMarker, 0, 4) &&
						((homeIdMarkerBytes[4] == 1) || (homeIdMarkerBytes[4] == 2)) &&
						(scanBuf.remaining() >= 4)) {
					byte[] homeid = new byte[4];
					scanBuf.get(homeid,0,4);
					return ""+Util.byte2int(homeid);
				}
				// On no match, the five bytes are rewound so the normal skip below lands on the
				// next field.
				scanBuf.position(scanBuf.position() - 5);
			}
			// Example: the field 02 01 06 has length 2 and type 1, so one data byte is skipped. A
			// field longer than the remaining bytes ends the walk with null.
			itemLen--;
			if ((byte) itemLen > 0) {
				if ((byte) itemLen > scanBuf.remaining())
					break;
				scanBuf.position(scanBuf.position() + (byte)itemLen);
			}
		}
		return null;
	}

}
