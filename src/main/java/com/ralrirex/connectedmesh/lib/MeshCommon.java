/*
 * Sits between Bluetooth LE links and the native mesh library loaded as native-lib. Incoming
 * packets enter processReceivedData, which marks peripheral logins and reassembles segmented
 * messages in a per-instance buffer. It then runs the result through native processData and
 * dispatches the returned frame by its first byte to command, response or data-event handlers.
 * Those handlers update MeshService fields, the shared device list and
 * PlMeshPeripheral.backupDevices, and report through MeshService's callback. Outgoing bytes go
 * through sendData, which picks the central link or a peripheral device by join mode and
 * destination address. Advertising needs setBluetoothAdapter before startAdvertise, and
 * startAdvertise and stopAdvertise share one AdvertiseCallback.
 */
package com.ralrirex.connectedmesh.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.DeviceLogger;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.lib.util.UtilLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

/**
 * The type Mesh common.
 */
public class MeshCommon {
	/**
	 * Created eagerly during class initialization, before the static block further down loads
	 * native-lib, because static initializers run in textual order.
	 */
	private static MeshCommon sInstance = new MeshCommon();
	public static String sLastFoundAddress;
	public static String connectMac;
	private static final String TAG = "MeshCommon";
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the instance, so the
	 * first thread to touch this class must have a Looper; the log-finish task also runs on that
	 * thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Debounce task: each log-data packet cancels and reposts it with a 1000 ms delay, so
	 * onLogDataFinish fires once, one second after the last log packet of a burst.
	 */
	private Runnable mLogDataFinishTask = new Runnable() {
		@Override
		public final void run() {
			if (MeshService.getInstance().mCallback != null) {
				MeshService.getInstance().mCallback.onLogDataFinish();
			}
		}
	};

	private static int sModeOne = 1;
	private static int sModeTwo = 2;
	private static int sModeThree = 3;
	private static int sIndex = 0;

	private BluetoothAdapter mBtAdapter;
	private BluetoothLeAdvertiser mAdvertiser;

	private static int sJoinModeDefault = 1;
	public int mPayloadSize = 20;
	private static int sStateFlag;

	/**
	 * Reassembly state: mSegmentBuffer holds up to 255 payload bytes, mSegmentLength counts how
	 * many are filled, and mSegmentSeq is the last accepted sequence, with 0 meaning no message in
	 * progress.
	 */
	private byte[] mSegmentBuffer = new byte[255];
	private int mSegmentLength = 0;
	private int mSegmentSeq = 0;

	/**
	 * get Instance of MeshCommon.
	 *
	 * @return the instance
	 */
	public static MeshCommon getInstance() {
		return sInstance;
	}

	/**
	 * Hello from jni string.
	 *
	 * @return the string
	 */
	public native String helloFromJNI();

	/**
	 * Gen create data byte [ ].
	 *
	 * @param data the data
	 * @param len  the len
	 * @return the byte [ ]
	 */
	public native byte[] genCreateData(byte[] data, int len);

	/**
	 * Process data byte [ ].
	 *
	 * @param bt_addr the bt addr
	 * @param recv    the recv
	 * @param len     the len
	 * @return the byte [ ]
	 */
	public native byte[] processData(byte[] bt_addr, byte[] recv, int len);

	/**
	 * Pairs a device with a login flag; records live in PlMeshPeripheral.backupDevices and start
	 * at state 0 until setDeviceState marks them.
	 */
	public static final class DeviceRecord {

		public BluetoothDevice device;

		public int state = 0;
	}

	/**
	 * Sets device state.
	 *
	 * @param dev   the dev
	 * @param state the state
	 */
	public static void setDeviceState(BluetoothDevice dev, int state) {
		// Walks every backup record and updates each one whose address equals dev's, so duplicate
		// records all change; no record is added when none matches, and dev must be non-null.
		for (int x = 0; x < PlMeshPeripheral.backupDevices.size(); x++) {
			if (dev.getAddress().equals(PlMeshPeripheral.backupDevices.get(x).device.getAddress())) {
				PlMeshPeripheral.backupDevices.get(x).state = 1;
			}
		}
	}

	/**
	 * Gets device state.
	 *
	 * @param dev the dev
	 * @return the device state
	 */
	public static int getDeviceState(BluetoothDevice dev) {
		// Returns the state of the first record with the same address; an unknown device reads as
		// 0, the same as a freshly added record.
		for (int x = 0; x < PlMeshPeripheral.backupDevices.size(); x++) {
			if (dev.getAddress().equals(PlMeshPeripheral.backupDevices.get(x).device.getAddress())) {
				return PlMeshPeripheral.backupDevices.get(x).state;
			}
		}

		return 0;
	}

	/**
	 * @param dest the dest
	 */
	public native void deviceDisconnected(byte[] dest);

	static {
		// Binds every native method in this class; calling one before this runs, or if the library
		// is missing, raises UnsatisfiedLinkError.
		System.loadLibrary("native-lib");
	}

	/**
	 * @param dest the dest
	 * @param data the data
	 * @param len  the len
	 */
	static void sendData(byte[] dest, byte[] data, int len) {

		// len only limits what is logged; the whole data array is what gets sent.
		PlLog.d(TAG, Util.byte2HexStr(dest) + ", jni send: " + Util.byte2HexStr_haspace(data, 0, len));

		// In central mode the single central link receives everything, whatever dest says. In any
		// join mode other than central or peripheral, nothing is sent.
		if (Util.PL_JOIN_MODE_CENTRAL == MeshService.getInstance().join_mode) {
			PlMeshCentral.getInstance().writeData(data);
		} else if (Util.PL_JOIN_MODE_PERIPHERAL == MeshService.getInstance().join_mode) {
			// Compares the first 6 bytes of dest with each backup device's parsed address and
			// unicasts to the first match; with no match the data goes out through sendBtData
			// instead.
			for (int x = 0; x < PlMeshPeripheral.backupDevices.size(); x++) {
				if (Util.byte_equal(dest, Util.hexStringToBytes(PlMeshPeripheral.backupDevices.get(x).device.getAddress()), 0, 6)) {
					PlMeshPeripheral.getInstance().sendDataTo(data, PlMeshPeripheral.backupDevices.get(x).device);
					return;
				}
			}
			PlMeshPeripheral.getInstance().sendBtData(data);
		}
	}

	/**
	 * Sets bluetooth adapter.
	 *
	 * @param btAdapter the bt adapter
	 */
	public final void setBluetoothAdapter(BluetoothAdapter btAdapter) {
		// Must be called before startAdvertise, which reports code 101 while this is null.
		mBtAdapter = btAdapter;
	}

	/**
	 * @param target_vaddr  the target vaddr
	 * @param command_knd   the command knd
	 * @param command_param the command param
	 * @return the byte [ ]
	 */
	public static byte[] buildMeshFrame(byte[] target_vaddr, byte command_knd, byte[] command_param) {
		// Frame layout, assuming a 4-byte target: byte 0 DATA_EVENT, bytes 1-4 target, byte 5
		// command kind, bytes 6-9 own virtual address, then the parameters. For example, 2
		// parameter bytes give a 12-byte frame with parameters at 10 and 11, the same offsets the
		// data-event parser reads.
		byte[] ori_data;

		ori_data = new byte[command_param.length + 10];
		if (ori_data.length < 8) {
			return null;
		}

		ori_data[0] = MeshService.DATA_EVENT;

		System.arraycopy(target_vaddr, 0, ori_data, 1, target_vaddr.length);
		ori_data[1 + target_vaddr.length] = command_knd;
		// own_vAddr is filled by the GET_VIRTUAL_ADDR command handler, so frames built earlier
		// carry whatever it held before.
		System.arraycopy(MeshService.own_vAddr, 0, ori_data, 6, 4);

		System.arraycopy(command_param, 0, ori_data, 10, command_param.length);
		return ori_data;
	}

	/**
	 * Header is 3 bytes: [0] MESH_EVENT, [1] the segment marker, [2] the current sequence in the
	 * low nibble and the last sequence in the high nibble. Only bytes from index 3 are kept.
	 * Returns the joined payload on the final segment and null otherwise.
	 */
	public byte[] processSegmentPDU(byte[] content) {
		if (content.length < 3) {
			return null;
		}
		int in_seq = (content[2] & 0x0F);
		// The shift binds tighter than the mask, and the mask also drops sign-extended bits; for
		// example, 0x32 gives in_seq 2 and last_seq 3, and 0x11 is a complete one-segment message.
		int last_seq = (content[2] >> 4 & 0x0F);
		PlLog.d(TAG, "segment packet, in seq:" + in_seq + ", local seq:" + mSegmentSeq);
		// Only the next expected segment is accepted, starting at 1. A repeated, skipped or zero
		// sequence is ignored without resetting the state, but sequence 1 always starts a new
		// message and drops what an interrupted one left. Since the low nibble tops out at 15, a
		// message has at most 15 segments.
		if (in_seq == 1) {
			mSegmentSeq = 0;
			mSegmentLength = 0;
		}
		if (in_seq == mSegmentSeq + 1) {
			int segmentLength = content.length - 3;
			// A message whose total payload exceeds the 255-byte buffer is discarded whole, and
			// the state returns to idle.
			if (segmentLength > mSegmentBuffer.length - mSegmentLength) {
				PlLog.e(TAG, "segment packet too long, drop.");
				mSegmentSeq = 0;
				mSegmentLength = 0;
				return null;
			}
			System.arraycopy(content, 3, mSegmentBuffer, mSegmentLength, segmentLength);
			mSegmentLength += segmentLength;
			mSegmentSeq = in_seq;
			// Example: headers 0x31, 0x32, 0x33 arrive in order; the third matches its own last
			// sequence and returns the three payloads concatenated, then the state is cleared for
			// the next message.
			if (last_seq == in_seq) {
				byte[] unsegment_data = new byte[mSegmentLength];
				System.arraycopy(mSegmentBuffer, 0, unsegment_data, 0, mSegmentLength);
				PlLog.d(TAG, "unsegment ok." + Util.byte2HexStr(unsegment_data));
				mSegmentSeq = 0;
				mSegmentLength = 0;
				return unsegment_data;
			}
		}
		return null;
	}

	public final void processReceivedData(byte[] original, BluetoothDevice mDevice) {
		byte[] after_proc;

		if (original.length == 0) {
			return;
		}

		// The login mark is taken from the raw packet, before reassembly or native processing.
		if (original.length >= 2 && MeshService.CMD == original[0] && MeshService.PERIPHERAL_LOGIN == original[1]) {
			setDeviceState(mDevice, 1);
		}

		// segmented notification: wait until the last segment has arrived
		if (original.length >= 2 && MeshService.MESH_EVENT == original[0] && MeshService.MESH_EVENT_SEGMENT_PACKET == original[1]) {
			// From here on, original holds the reassembled payload without the 3-byte segment
			// header.
			original = processSegmentPDU(original);
			if (original == null) {
				PlLog.d(TAG, "segment return");
				return;
			}
		}

		String from_bt_addr = null;
		if (null != mDevice) {
			from_bt_addr = mDevice.getAddress();
		}

		// Whatever the native layer returns replaces the packet; a null or empty result ends
		// handling here with only a log line.
		after_proc = processData(Util.hexStringToBytes(from_bt_addr), original, original.length);

		if (null == after_proc || after_proc.length == 0) {
			PlLog.d(TAG, "jni processed: " + Util.byte2HexStr_haspace(original));
			return;
		} else {
			original = after_proc;
		}

		PlLog.d(TAG, "mesh recv: " + Util.byte2HexStr_haspace(original));
		// Dispatch is on the first byte of the processed frame; any value other than CMD, RESPONSE
		// or DATA_EVENT is dropped silently.
		switch (original[0]) {
			case MeshService.CMD:
				dispatchMeshCommand(original, mDevice);
				break;
			case MeshService.RESPONSE:
				handleMeshResponse(original);
				break;
			case MeshService.DATA_EVENT:
				// The peripheral acknowledgement is sent for every data event, before the length
				// check below can reject it.
				if (Util.PL_JOIN_MODE_PERIPHERAL == MeshService.join_mode) {
					PlMeshPeripheral.getInstance().ackLocalBuffer();
				}

				if (original.length >= 6) {
					// Bytes 1-4 are the target virtual address, byte 5 is the channel and bytes 6
					// onward are the payload; a target equal to broadcast_addr marks the frame as
					// broadcast.
					byte[] target = Arrays.copyOfRange(original, 1, 5);
					boolean mIsBroadcast = Util.compareVAddr(MeshService.broadcast_addr, target);
					// Channels the app registered in type_list go to onDataReceived with the
					// payload only. This check runs first, so registering a built-in channel value
					// takes it away from the handlers below. Without a callback, every frame falls
					// through to the built-in switch.
					if (MeshService.getInstance().mCallback != null &&
							MeshService.getInstance().type_list.contains(original[5])) {
						byte[] data = Arrays.copyOfRange(original, 6, original.length);
						MeshService.getInstance().mCallback.onDataReceived(original[5], data, mIsBroadcast);
					} else {
						switch (original[5]) {
							case MeshService.CHANNEL_MAC:
								// The MAC and zero channels hand MeshFunc the whole frame, header
								// included, with the length cast to short.
								MeshFunc.getInstance().handlePacket((byte) 1, original, (short) original.length, mIsBroadcast);
								break;
							case MeshService.CHANNEL_0:
								MeshFunc.getInstance().handlePacket((byte) 0, original, (short) original.length, mIsBroadcast);
								break;
							// ping response
							case MeshService.DATA_CHANNEL_PING_RESPONSE:
								// While a join check is running, a ping response only signals
								// MeshJoinMethod; otherwise it adds or refreshes a device entry
								// and announces the list change.
								if (MeshJoinMethod.getInstance().getJoinCheckType() != MeshJoinMethod.JOIN_CHECK_TYPE_INIT) {
									MeshJoinMethod.getInstance().pingReceived();
								} else {
									handlePingResponse(original);
									MeshService.getInstance().
											broadcastUpdate(MeshService.UPDATE_DEVICE_LIST,
													"");
									if (MeshService.getInstance().mCallback != null) {
										MeshService.getInstance().mCallback
												.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
									}
								}
								break;
							case MeshService.DATA_CHANNEL_REMOTE_RESPONSE:
								// Remote responses need the sub-command at byte 6; shorter frames
								// are skipped.
								if (original.length < 7) {
									break;
								}
								if (original[6] == MeshService.MESH_COMMAND_LOG_RSSI_GET) { // RSSI response
									updateRssi(original);
									if (MeshService.getInstance().mCallback != null) {
										MeshService.getInstance().mCallback
												.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
									}
								} else if (original[6] == MeshService.MESH_COMMAND_LOG_LEVEL_GET && original.length == 12) { // log level
									byte[] source_addr = Arrays.copyOfRange(original, 7, 11);
									if (MeshService.getInstance().mCallback != null) {
										MeshService.getInstance().mCallback.onLogLevelGet(source_addr, original[11]);
									}
								} else if (original[6] == MeshService.MESH_COMMAND_LOG_LEVEL_SET && original.length == 12) {
									byte[] source_addr = Arrays.copyOfRange(original, 7, 11);
									if (MeshService.getInstance().mCallback != null) {
										MeshService.getInstance().mCallback.onLogLevelStatus(source_addr, original[11]);
									}
								} else if (original[6] == MeshService.MESH_COMMAND_LOG_LEVEL_DATA && original.length > 18) { // log data
									// Log data layout: bytes 7-12 are the source, rendered by
									// byte2HexStrInv; byte 13 is the type; the timestamp is read
									// from offset 14; byte 18 is the text length; text starts at
									// 20.
									byte log_type = original[13];
									int timestamp = Util.byte2int(original, 14);
									// The length byte must equal the bytes after offset 20; a
									// 25-byte frame needs byte 18 to be 5. A 19-byte frame gives
									// -1 and can never pass. Types other than 1 (UTF-8 text) and 2
									// (hex) are not written.
									if ((0xFF & original[18]) == (original.length - 20)) {
										if (log_type == 0x01) {
											DeviceLogger.writeLogEntry(timestamp, Util.byte2HexStrInv(original, 7, 13),
													Util.FromUtf8(original, 20, original.length));
										} else if (log_type == 0x02) {
											DeviceLogger.writeLogEntry(timestamp, Util.byte2HexStrInv(original, 7, 13),
													Util.byte2HexStr(original, 20, original.length));
										}
									}

									// The finish timer restarts even when the entry was rejected,
									// so any log packet extends the burst.
									mHandler.removeCallbacks(mLogDataFinishTask);
									mHandler.postDelayed(mLogDataFinishTask, 1000);
								} else if (original[6] == MeshService.GET_MLIB_VER && original.length >= 11) {
									// The version string runs from byte 11 to the end; replies for
									// a virtual address not in the device list are ignored.
									byte[] vaddr = Arrays.copyOfRange(original, 7, 11);
									DeviceBean nb = MeshService.getInstance().API_get_device_by_vaddr(vaddr);
									if (null != nb) {
										nb.mlibVer = Util.FromUtf8(original, 11, original.length);
										if (MeshService.getInstance().mCallback != null) {
											MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
										}
									}
								} else if (original[6] == MeshService.GET_SIGN_STATUS && original.length >= 14) {
									// The MAC is bytes 7-12, and a zero byte 13 means unsign while
									// any other value means signed.
									byte[] mac = Arrays.copyOfRange(original, 7, 13);
									DeviceBean nb = MeshService.getInstance().API_get_device_by_mac(mac);
									if (null != nb) {
										nb.signStatus = original[13] == 0 ? "unsign" : "signed";
										if (MeshService.getInstance().mCallback != null) {
											MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
										}
									}
								}
								break;
							default:
								PlLog.d(TAG, "ignore channel " + Integer.toHexString(0xff & original[5]) + " " + Util.byte2HexStr(original));
								break;
						}
					}
				} else {
					PlLog.e(TAG, "process_mesh_data_event len err " + original.length);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Commands are identified by byte 1 of the processed frame.
	 */
	private static void dispatchMeshCommand(byte[] original, BluetoothDevice device) {
		if (original.length < 2) {
			return;
		}
		switch (original[1]) {
			case MeshService.GET_PASSWORD:
				if (Util.PL_JOIN_MODE_PERIPHERAL == MeshService.join_mode) {
					// A password request is answered only in peripheral mode and only for a device
					// whose record is still state 0, i.e. not yet marked by a PERIPHERAL_LOGIN
					// packet.
					if (getDeviceState(device) == 0) {
						PlMeshPeripheral.getInstance().sendGetPassword(original, device);
					} else {
						PlLog.d(TAG, "skip no encry get pwd");
					}
				}
				break;
			case MeshService.BROADCAST_MESHINFO:
				if (original.length < 10) {
					break;
				}

                /*get device number and print*/
				MeshService.device_num = ((((original[9]) & 0xff) << 8)
						| (original[8] & 0xff));
				if (0 == MeshService.device_num) {
					MeshService.device_num = 1;
				}
				PlLog.w(TAG, "mesh dev_num: " + MeshService.device_num);
				UtilLog.writeData(UtilLog.refFormatNowDate() + "#mesh dev_num: " + MeshService.device_num);
				// clear up device list and broadcast
				MeshService.getInstance().API_get_list().clear();
				MeshService.getInstance().broadcastUpdate(MeshService.UPDATE_DEVICE_LIST, "");
				MeshService.getInstance().broadcastUpdate(MeshService.MESHINFO_UPDATE, "");
				GroupNameManagement.getInstance().stopGroupNameUpdate();
				if (MeshJoinMethod.getInstance().getJoinCheckType() != MeshJoinMethod.JOIN_CHECK_TYPE_INIT) {
					MeshService.getInstance().API_ping_all();
				} else {
					if (MeshService.getInstance().mCallback != null) {
						MeshService.getInstance().mCallback
								.onMeshStatusChanged(MeshService.MeshStatusMeshChanged, "");
					}
				}
				break;
			case MeshService.WELCOME:
				if (Util.PL_JOIN_MODE_PERIPHERAL == MeshService.join_mode) {
					PlMeshPeripheral.getInstance().handleWelcome(device);
				}
				break;
			case 0x12:
				if (Util.PL_JOIN_MODE_PERIPHERAL == MeshService.join_mode) {
					PlMeshPeripheral.getInstance().updateRemoteBuffer(original, device);
				}
				break;
			case MeshService.GET_VIRTUAL_ADDR:
				if (original.length < 6) {
					break;
				}
				// These four bytes become the own address that buildMeshFrame stamps into bytes
				// 6-9 of outgoing frames.
				System.arraycopy(original, 2, MeshService.own_vAddr, 0, 4);
				PlLog.d(TAG, "get own vaddr " + Util.byte2HexStr(original, 2, 6));
				break;
			case MeshService.PERIPHERAL_LOGIN:
				if (Util.PL_JOIN_MODE_PERIPHERAL == MeshService.join_mode && null != MeshService.getInstance().mCallback) {
					MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusWrongPwd, "");
				}
				break;
			default:
				PlLog.e(TAG, "Unknow CMD " + Integer.toHexString(0xff & original[1]) + " " + Util.byte2HexStr(original));
		}
	}

	/**
	 * Responses carry their kind in byte 1 and, for the handled kinds, a status in byte 2.
	 */
	private static void handleMeshResponse(byte[] original)
	{
		if (original.length < 2) {
			PlLog.e(TAG, "process_mesh_response len err " + original.length);
			return;
		}
		switch (original[1])
		{
			case MeshService.SET_MESH_ENCRY:
				// Only acted on while an add-device operation is pending, so a late or repeated
				// reply is ignored once the flag is cleared.
				if(original.length < 3 || !MeshService.g_is_add_device)
				{
					return;
				}

				if(MeshService.MESH_RESPONSE_SUCCESS == original[2])
				{
					PlLog.w(TAG, "Add success ");

					MeshService.g_is_add_device = false;
					MeshService.connection_st = true;
					// On success the central immediately asks for the password over the same link,
					// then reports the add result and connection readiness.
					byte[] rsp = {MeshService.CMD, MeshService.CENTRAL_GET_PWD};

					PlMeshCentral.getInstance().writeData(rsp);

					MeshService.getInstance().g_central_joined = true;
					UtilLog.writeData(UtilLog.refFormatNowDate()+"#Central READY");
					if (MeshService.getInstance().mCallback != null) {
						MeshService.getInstance().mCallback
								.onDeviceAddStatus(MeshService.g_add_device_str, Util.PL_OK);
						MeshService.getInstance().mCallback
								.onMeshStatusChanged(MeshService.MeshStatusConnectionReady, "");
					}
				}
				else
				{
					// Any non-success status leaves the mesh and passes the raw status byte to
					// onDeviceAddStatus as the result code.
					MeshService.getInstance().API_exit_mesh();
					if (MeshService.getInstance().mCallback != null) {
						MeshService.getInstance().mCallback
								.onDeviceAddStatus(MeshService.g_add_device_str, original[2]);
					}
					return;
				}
				break;
			case MeshService.CENTRAL_LOGIN:
			{
				// Login replies count only in central mode.
				if(original.length < 3 || Util.PL_JOIN_MODE_CENTRAL != MeshService.join_mode)
				{
					return;
				}

				if(MeshService.MESH_RESPONSE_SUCCESS == original[2])
				{
					MeshService.connection_st = true;
					// A successful login clears the device list, so entries are rebuilt from later
					// traffic.
					MeshService.getInstance().API_get_list().clear(); // clear up device list

					MeshService.getInstance().broadcastUpdate(MeshService.LOCAL_GATT_SERVER_CONNECTED, "");
					if (MeshService.getInstance().mCallback != null) {
						MeshService.getInstance()
								.mCallback.onMeshStatusChanged(MeshService.MeshStatusWelcome, "");
						if (MeshService.need_ask_join_method == true) {
							MeshService.getInstance()
									.mCallback.onJoinMethodAutoSelect(MeshJoinMethod.JOIN_DETECT_ASK, 0);
						}
					}

					PlLog.w(TAG, "Central Welcome ");
					UtilLog.writeData(UtilLog.refFormatNowDate()+"#Central Welcome");
					if(true == MeshService.scan_rssi_enable)
					{
						PlMeshCentral.getInstance().scanHomeIdDevices(true);
					}
				}
				else if(8 == original[2]){
					PlLog.w(TAG, "Already Connected ");
					if (MeshService.getInstance().mCallback != null) {
						MeshService.getInstance()
								.mCallback.onMeshStatusChanged(MeshService.MeshStatusAlreadyConnected, "");
					}
				}
				else
				{
					if (MeshService.getInstance().mCallback != null) {
						MeshService.getInstance().
								mCallback.onMeshStatusChanged(MeshService.MeshStatusWrongPwd, "");
					}
				}
				break;
			}
			case MeshService.CENTRAL_GET_PWD:
				// Any CENTRAL_GET_PWD reply is reported as a wrong password, whatever its
				// contents.
				if (MeshService.getInstance().mCallback != null) {
					MeshService.getInstance()
							.mCallback.onMeshStatusChanged(MeshService.MeshStatusWrongPwd, "");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Parses a data event with the same layout and branches as the DATA_EVENT case of
	 * processReceivedData, without the peripheral buffer acknowledgement.
	 */
	private void handleMeshDataEvent(byte[] original) {
		if (original.length < 6) {
			PlLog.e(TAG, "process_mesh_data_event len err " + original.length);
			return;
		}

		byte[] target = Arrays.copyOfRange(original, 1, 5);
		boolean mIsBroadcast = Util.compareVAddr(MeshService.broadcast_addr, target);
		if (MeshService.getInstance().mCallback != null &&
				MeshService.getInstance().type_list.contains(original[5])) {
			byte[] data = Arrays.copyOfRange(original, 6, original.length);
			MeshService.getInstance().mCallback.onDataReceived(original[5], data, mIsBroadcast);
		} else {
			switch (original[5]) {
				case MeshService.CHANNEL_MAC:
					MeshFunc.getInstance().handlePacket((byte) 1, original, (short) original.length, mIsBroadcast);
					break;
				case MeshService.CHANNEL_0:
					MeshFunc.getInstance().handlePacket((byte) 0, original, (short) original.length, mIsBroadcast);
					break;
				// ping response
				case MeshService.DATA_CHANNEL_PING_RESPONSE:
					if (MeshJoinMethod.getInstance().getJoinCheckType() != MeshJoinMethod.JOIN_CHECK_TYPE_INIT) {
						MeshJoinMethod.getInstance().pingReceived();
					} else {
						handlePingResponse(original);
						MeshService.getInstance().
								broadcastUpdate(MeshService.UPDATE_DEVICE_LIST,
										"");
						if (MeshService.getInstance().mCallback != null) {
							MeshService.getInstance().mCallback
									.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
						}
					}
					break;
				case MeshService.DATA_CHANNEL_REMOTE_RESPONSE:
					if (original.length < 7) {
						break;
					}
					if (original[6] == MeshService.MESH_COMMAND_LOG_RSSI_GET) { // RSSI response
						updateRssi(original);
						if (MeshService.getInstance().mCallback != null) {
							MeshService.getInstance().mCallback
									.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
						}
					} else if (original[6] == MeshService.MESH_COMMAND_LOG_LEVEL_GET && original.length == 12) { // log level
						byte[] source_addr = Arrays.copyOfRange(original, 7, 11);
						if (MeshService.getInstance().mCallback != null) {
							MeshService.getInstance().mCallback.onLogLevelGet(source_addr, original[11]);
						}
					} else if (original[6] == MeshService.MESH_COMMAND_LOG_LEVEL_SET && original.length == 12) {
						byte[] source_addr = Arrays.copyOfRange(original, 7, 11);
						if (MeshService.getInstance().mCallback != null) {
							MeshService.getInstance().mCallback.onLogLevelStatus(source_addr, original[11]);
						}
					} else if (original[6] == MeshService.MESH_COMMAND_LOG_LEVEL_DATA && original.length > 18) { // log data
						byte log_type = original[13];
						int timestamp = Util.byte2int(original, 14);
						if ((0xFF & original[18]) == (original.length - 20)) {
							if (log_type == 0x01) {
								DeviceLogger.writeLogEntry(timestamp, Util.byte2HexStrInv(original, 7, 13),
										Util.FromUtf8(original, 20, original.length));
							} else if (log_type == 0x02) {
								DeviceLogger.writeLogEntry(timestamp, Util.byte2HexStrInv(original, 7, 13),
										Util.byte2HexStr(original, 20, original.length));
							}
						}

						mHandler.removeCallbacks(mLogDataFinishTask);
						mHandler.postDelayed(mLogDataFinishTask, 1000);
					} else if (original[6] == MeshService.GET_MLIB_VER && original.length >= 11) {
						byte[] vaddr = Arrays.copyOfRange(original, 7, 11);
						DeviceBean nb = MeshService.getInstance().API_get_device_by_vaddr(vaddr);
						if (null != nb) {
							nb.mlibVer = Util.FromUtf8(original, 11, original.length);
							if (MeshService.getInstance().mCallback != null) {
								MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
							}
						}
					} else if (original[6] == MeshService.GET_SIGN_STATUS && original.length >= 14) {
						byte[] mac = Arrays.copyOfRange(original, 7, 13);
						DeviceBean nb = MeshService.getInstance().API_get_device_by_mac(mac);
						if (null != nb) {
							nb.signStatus = original[13] == 0 ? "unsign" : "signed";
							if (MeshService.getInstance().mCallback != null) {
								MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
							}
						}
					}
					break;
				default:
					PlLog.d(TAG, "ignore channel " + Integer.toHexString(0xff & original[5]) + " " + Util.byte2HexStr(original));
					break;
			}
		}
	}

	/**
	 * Needs at least 20 bytes: Bluetooth address at 6-11, virtual address at 12-15, version fields
	 * at 16-19. Returns 1 once the list is updated, 0 for a short frame.
	 */
	private static int handlePingResponse(byte[] original) {
		if (original.length < 20) {
			return 0;
		}

		byte[] addr = new byte[6];
		System.arraycopy(original, 6, addr, 0, 6);
		String addr_str = Util.byte2BtAddr(addr, 0, 6);

		// The recorded round-trip time is measured from MeshService.startTime, not from an
		// individual ping.
		long mTime = System.currentTimeMillis() - MeshService.startTime;
		byte[] vaddr = new byte[4];

		System.arraycopy(original, 12, vaddr, 0, 4);

		if (Util.PL_JOIN_MODE_PERIPHERAL == MeshService.getInstance().join_mode) {
			PlMeshPeripheral.getInstance().updateVAddr(addr_str, vaddr);
		}

		for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
			if (MeshService.getInstance().API_get_list().get(i).getBtAddrStr().equals(addr_str)) {
				System.arraycopy(original, 12, vaddr, 0, 4);
				MeshService.getInstance().API_get_list().get(i).setvAddr(vaddr);
				MeshService.getInstance().API_get_list().get(i).setRtt(mTime);

				// Sorting relies on DeviceBean's own ordering and runs after every update.
				Collections.sort(MeshService.getInstance().API_get_list());

				return 1;
			}
		}

		DeviceBean db = new DeviceBean();
		db.setvAddr(vaddr);
		// The first number is 16-bit little-endian from bytes 16-17, and bytes 18-19 print as
		// signed values; bytes 0x02, 0x01, 3, 4 give "258 3.4".
		db.ver = String.valueOf(((original[17] & 0xFF) << 8) | (original[16] & 0xFF)) + " " + String.valueOf(original[18]) + "." + String.valueOf(original[19]);
		db.setBtAddrStr(addr_str);
		db.setRtt(mTime);

		MeshService.getInstance().API_get_list().add(db);

		Collections.sort(MeshService.getInstance().API_get_list());

		PlLog.d(TAG, "ping response received, size:"
				+ MeshService.getInstance().API_get_list().size());
		{
			String sLog = "#  #   @@" + "ping_resp in " + mTime
					+ "ms" + ", list size: "
					+ MeshService.getInstance().API_get_list().size()
					+ "/" + MeshService.device_num;
			TestLog.writeData(MeshService.test_func, sLog);
		}

		return 1;
	}

	/**
	 * Needs 19 bytes: virtual address at 7-10, setting RSSI at 11, child MAC at 12-17 and the
	 * child's signed RSSI at 18. Only the first device with a matching virtual address is updated;
	 * unknown addresses are ignored.
	 */
	private static void updateRssi(byte[] original) {
		if (original.length < 19) {
			return;
		}
		byte[] vaddr_byte = new byte[4];
		System.arraycopy(original, 7, vaddr_byte, 0, 4);
		byte setting_rssi = original[11];

		byte[] src_byte = new byte[6];
		System.arraycopy(original, 12, src_byte, 0, 6);
		String child_rssi = Util.byte2Btaddr(src_byte) + " " + (int) original[18];

		for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
			if (Util.byte_equal(vaddr_byte, MeshService.getInstance().API_get_list().get(i).getvAddr(), 0, 4)) {
				MeshService.getInstance().API_get_list().get(i).setting_rssi = setting_rssi;
				// A child entry is added only when one of the last three MAC bytes is non-zero.
				// Entries are appended, never replaced, so repeated reports accumulate.
				if (0 != src_byte[5] || 0 != src_byte[4] || 0 != src_byte[3]) {
					MeshService.getInstance().API_get_list().get(i).child_rssi_list.add(child_rssi);
				}

				PlLog.d(TAG, "rssi:" + MeshService.getInstance().API_get_list().get(i).setting_rssi
						+ ", child:" + MeshService.getInstance().API_get_list().get(i).child_rssi_list);

				return;
			}
		}
	}

	/**
	 * Low latency, high transmit power and connectable; a timeout of 0 keeps advertising until
	 * stopAdvertise is called.
	 */
	private static AdvertiseSettings buildAdvertiseSettings(boolean connectable, int timeoutMillis) {
		AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();

		settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
		settingsBuilder.setConnectable(true);
		settingsBuilder.setTimeout(0);
		settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);

		return settingsBuilder.build();
	}

	private static AdvertiseData buildAdvertiseData(byte[] payload ,byte type) {
		// Manufacturer data is a 0xC1 or 0xC0 flag byte for flow control, 0xFF, the type byte,
		// then the payload. The 32-byte buffer overflows on payloads over 29 bytes.
		ByteBuffer manufacturer = ByteBuffer.allocate(32);
		((Buffer) manufacturer).clear();

		if (MeshService.getInstance().flow_control_enable) {
			manufacturer.put((byte) 0xC1);
		} else {
			manufacturer.put((byte) 0xC0);
		}

		manufacturer.put((byte) 0xFF);
		manufacturer.put(type);

		for (int k = 0; k < payload.length; k++) {
			manufacturer.put(payload[k]);
		}

		((Buffer) manufacturer).flip();

		byte[] manufacturer_byte = new byte[manufacturer.limit()];
		manufacturer.get(manufacturer_byte, manufacturer.position(), manufacturer.limit());

		AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
		// The data is registered under manufacturer id 0.
		dataBuilder.addManufacturerData(0, manufacturer_byte);
		return dataBuilder.build();
	}

	/**
	 * @param payload the payload
	 */
	public final void startAdvertise(byte[] payload, byte type) {
		// Failure codes sent to onAdvertiseCallback: 101 no adapter, 102 Bluetooth disabled, 103
		// no advertiser. A disabled adapter with no advertiser reports both 102 and 103.
		if (null == mBtAdapter) {
			if (MeshService.getInstance().mCallback != null) {
				MeshService.getInstance().mCallback.onAdvertiseCallback(101);
			}
			PlLog.e(TAG,"mBTAdapter is null.");
			return;
		}

		// The advertiser is fetched lazily and cached; if it is null, for example while Bluetooth
		// is off, the fetch is retried on the next call.
		if (null == mAdvertiser) {
			mAdvertiser = mBtAdapter.getBluetoothLeAdvertiser();
		}

		if (!mBtAdapter.isEnabled()) {
			if (MeshService.getInstance().mCallback != null) {
				MeshService.getInstance().mCallback.onAdvertiseCallback(102);
			}
		}

		if (null == mAdvertiser || !mBtAdapter.isEnabled()) {
			if (MeshService.getInstance().mCallback != null && null == mAdvertiser) {
				MeshService.getInstance().mCallback.onAdvertiseCallback(103);
			}

			PlLog.e(TAG,"mBTAdvertiser = null. can't use mesh function.");
			return;
		}

		if (type == MeshService.ADV_PHONE) {
			// Advertising as a phone resets the peripheral join state before advertising begins.
			PlMeshPeripheral.getInstance().joinState = 0;
		}

		// Start results arrive asynchronously through mAdvertiseCallback, not from this call.
		mAdvertiser.startAdvertising(
				buildAdvertiseSettings(true, 0),
				buildAdvertiseData(payload, type),
				mAdvertiseCallback
		);
	}

	/**
	 * Stop advertise.
	 */
	public final void stopAdvertise() {
		// mBtAdapter is non-null here because mAdvertiser is only set after the adapter check.
		// Stopping must pass the same callback object used to start.
		if (null != mAdvertiser && mBtAdapter.isEnabled()) {
			PlLog.d(TAG, "stopAdvertise");
			mAdvertiser.stopAdvertising(mAdvertiseCallback);
		}
	}

	/**
	 * Success is reported as 0; Android's failure codes are small positive values, distinct from
	 * this class's own 101-103.
	 */
	private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
		@Override
		public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
			PlLog.d(TAG, "AdvertiseCallback onStartSuccess");

			if (MeshService.getInstance().mCallback != null) {
				MeshService.getInstance().mCallback.onAdvertiseCallback(0);
			}
		}

		@Override
		public final void onStartFailure(int errorCode) {
			PlLog.e(TAG, "AdvertiseCallback onStartFailure errorCode=" + errorCode);

			if (MeshService.getInstance().mCallback != null) {
				MeshService.getInstance().mCallback.onAdvertiseCallback(errorCode);
			}
		}
	};

	/**
	 * Implemented in native-lib, loaded at class initialization like processData.
	 */
	public native byte[] sendEncry(byte[] addr, byte[] data, int len);

	public native void setHomeidPassword(byte[] home_id, byte[] pwd);

	public native void meshExited();
}
