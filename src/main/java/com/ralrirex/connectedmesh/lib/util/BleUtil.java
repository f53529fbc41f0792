/*
 * Static helpers that convert between bytes and text for Bluetooth addresses, hex dumps, 4-byte
 * little-endian integers and virtual addresses, plus two Log wrappers. The hex parsers map
 * characters arithmetically, so they expect hex text. strToHexByte first compacts its input to hex
 * digits only, through adjustSendData and isDataOk.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.util.Log;

public class BleUtil {

	public static final String TAG = "BleUtil";
	private static boolean DEBUG = false;
	private static boolean txrxLogEnabled = true;
	public static final int BTADDR_NORMAL_LEN = 17;

	/**
	 * Each byte is written as two lowercase hex digits followed by a space, so {0x0A, 0xFF} gives
	 * "0a ff "; null or empty input yields null.
	 */
	public static String bytesToHexString(byte[] data) {
		StringBuilder stringBuffer = new StringBuilder("");
		if (data == null || data.length <= 0) {
			return null;
		}
		for (int i = 0; i < data.length; i++) {
			int v = data[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuffer.append(0);
			}
			stringBuffer.append(hv);
			stringBuffer.append(" ");
		}
		return stringBuffer.toString();
	}

	/**
	 * Bytes are written last to first and separated by colons, with none at the end, so {0x01,
	 * 0x02} gives "02:01".
	 */
	public static String bytesToHexStringInv2(byte[] data) {
		StringBuilder stringBuffer = new StringBuilder("");
		if (data == null || data.length <= 0) {
			return null;
		}
		for (int i = data.length - 1; i >= 0; i--) {
			int v = data[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuffer.append(0);
			}
			stringBuffer.append(hv);
			if (i > 0) {
				stringBuffer.append(":");
			}
		}
		return stringBuffer.toString();
	}

	/**
	 * Reads res[0..3] as little-endian; res[2] << 24 >>> 8 places byte 2 in bits 16 to 23 without
	 * sign spreading, and res must hold at least 4 bytes.
	 */
	public static int byte2int(byte[] res) {
		return res[0] & 0xFF | res[1] << 8 & 0xFF00 | res[2] << 24 >>> 8
				| res[3] << 24;
	}

	// little-endian int to 4 bytes
	public static byte[] int2byte(int res) {
		byte[] targets = new byte[4];
		targets[0] = (byte) (res & 0xFF);
		targets[1] = (byte) ((res >> 8) & 0xFF);
		targets[2] = (byte) ((res >> 16) & 0xFF);
		targets[3] = (byte) (res >>> 24);
		return targets;
	}

	/**
	 * Compares only the first 4 bytes, so both arrays must hold at least 4.
	 */
	public static boolean compareVAddr(byte[] vaddr1, byte[] vaddr2) {
		for (int i = 0; i < 4; i++) {
			if (vaddr1[i] != vaddr2[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only 17-character text such as "AA:BB:CC:DD:EE:FF" is parsed, with every third character
	 * skipped as a separator. The first pair lands in outCode[5], so that example gives outCode[0]
	 * = 0xFF and outCode[5] = 0xAA. Text of any other length leaves outCode unchanged.
	 */
	public static void getBtAddr(String inCode, byte[] outCode) {
		if (BTADDR_NORMAL_LEN == inCode.length()) {
			byte[] data = inCode.getBytes();
			for (int j = 0; j < data.length; j++) {
				if (data[j] >= 'a') {
					data[j] = (byte) (data[j] - 'a' + 10);
				} else if (data[j] >= 'A') {
					data[j] = (byte) (data[j] - 'A' + 10);
				} else if (data[j] >= '0') {
					data[j] = (byte) (data[j] - '0');
				}
			}
			outCode[5] = (byte) ((data[0] << 4) | data[1]);
			outCode[4] = (byte) ((data[3] << 4) | data[4]);
			outCode[3] = (byte) ((data[6] << 4) | data[7]);
			outCode[2] = (byte) ((data[9] << 4) | data[10]);
			outCode[1] = (byte) ((data[12] << 4) | data[13]);
			outCode[0] = (byte) ((data[15] << 4) | data[16]);
		}
	}

	/**
	 * Returns length/2 + 1 bytes: index 0 stays 0 and digit pairs fill from index 1, so "1a2b"
	 * gives {0x00, 0x1A, 0x2B}; an odd trailing digit is ignored.
	 */
	public static byte[] strToHexByte(String str) {
		if (str.length() == 0) {
			return null;
		}
		byte[] sendData = str.getBytes();
		int length = adjustSendData(sendData);
		if (length == 0) {
			return null;
		}
		byte[] outData = new byte[length / 2 + 1];
		int j = 0;
		for (int i = 0; i < length; i++) {
			if (sendData[i] >= 'a') {
				sendData[i] = (byte) (sendData[i] - 'a' + 10);
			} else if (sendData[i] >= 'A') {
				sendData[i] = (byte) (sendData[i] - 'A' + 10);
			} else if (sendData[i] >= '0') {
				sendData[i] = (byte) (sendData[i] - '0');
			}
		}
		for (int i = 0; i < length / 2; i++) {
			outData[j + 1] = (byte) ((sendData[i << 1] << 4) | sendData[(i << 1) + 1]);
			j++;
		}
		return outData;
	}

	/**
	 * Compacts in place by moving hex-digit bytes to the front and returning how many there are;
	 * bytes past that count keep their old values.
	 */
	public static int adjustSendData(byte[] data) {
		if (data.length == 0) {
			return 0;
		}
		int j = 0;
		for (int i = 0; i < data.length; i++) {
			if (isDataOk(data[i])) {
				data[j++] = data[i];
			}
		}
		return j;
	}

	public static boolean isDataOk(byte data) {
		return (data >= '0' && data <= '9') || (data >= 'A' && data <= 'F')
				|| (data >= 'a' && data <= 'f');
	}

	public static void my_log(String tag, String info) {
		Log.w(tag, info);
	}

	public static void txrx_log(String tag, String info) {
		if (txrxLogEnabled) {
			Log.d(tag, info);
		}
	}
}
