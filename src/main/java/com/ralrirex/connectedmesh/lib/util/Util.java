/*
 * Static helpers shared by the mesh library: status, mode and id constants, hex and
 * Bluetooth-address string formatting, little-endian packing of shorts, ints, floats and 40-bit
 * times into byte arrays, and parsing of BLE advertisement payloads. The advertisement parsers all
 * walk length-type-data records with a ByteBuffer, look only at manufacturer-specific records
 * (type byte 0xFF, which reads as -1), match them against the fixed header arrays and extract a
 * match flag, a home id or a product id. The logcat and file log levels are mutable static fields
 * with getters and setters.
 */
package com.ralrirex.connectedmesh.lib.util;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class Util {

    public static final String TAG = "Util";
    /**
     * Result codes; unlike the constants below these fields are not final, so any code can
     * reassign them.
     */
    public static int PL_OK = 0;
	public static int PL_BT_ERR = 1;
	public static int PL_BT_ALREADY_CONNECTED = 2;
	public static int PL_INTERNAL_ERR = 3;
	public static int PL_INPUT_ERR = 4;
	public static int PL_MESH_NOT_JOINED = 5;

    public static final int PL_BLE_STATUS_CONNECTED = 0;
    public static final int PL_BLE_STATUS_DISCONNECTED = 1;
    public static final int PL_BLE_STATUS_READY = 2;
    public static final int PL_BLE_STATUS_CHAR_ERR = 3;
    public static final int PL_BLE_STATUS_ENABLE_NOTIFY_ERR = 4;
    public static final int PL_BLE_STATUS_RECONNECTING = 5;
    public static final int PL_BLE_STATUS_CONNECTION_FAIL = 6;

    public static final int PL_BLE_SCAN_TYPE_NULL = 0;
    public static final int PL_BLE_SCAN_TYPE_HOMEID = 1;
    public static final int PL_BLE_SCAN_TYPE_CONNECTABLE = 2;
    public static final int PL_BLE_SCAN_TYPE_DISCOVERABLE = 3;
    public static final int PL_BLE_SCAN_TYPE_HOMEID_DEV = 4;
    public static final int PL_BLE_SCAN_TYPE_HOMEID_SHARE_SEND = 5;
    public static final int PL_BLE_SCAN_TYPE_HOMEID_SHARE_RECV = 6;


    public static final int PL_JOIN_MODE_CENTRAL = 0;
    public static final int PL_JOIN_MODE_PERIPHERAL = 1;

    /**
     * Levels rise with severity, from DBG (0) to NONE (3); g_filelog_level starts at NONE.
     */
    public static final int DBG_LEVEL_DBG = 0;
    public static final int DBG_LEVEL_WARN = 1;
    public static final int DBG_LEVEL_ERR = 2;
    public static final int DBG_LEVEL_NONE = 3;

    //logcat output level
    public static int g_logcat_level;

    //file output level;
    public static int g_filelog_level = DBG_LEVEL_NONE;

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), written to turn on
     * notifications for a characteristic.
     */
    public static final UUID UUID_CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Service, write and notify UUIDs differ only in the c0/c1/c2 byte.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("9e5d1e47-5c13-43a0-8635-82adffc0386f");
    public static final UUID UUID_WRITE = UUID.fromString("9e5d1e47-5c13-43a0-8635-82adffc1386f");
    public static final UUID UUID_NOTIFY = UUID.fromString("9e5d1e47-5c13-43a0-8635-82adffc2386f");

    //app id define
    public static final short APP_ID_TUYA = (short)0xF105;
    /**
     * The 0xF1xx ids do not fit a signed short, so the cast makes them negative: (short)0xF100 is
     * -3840.
     */
    public static final short APP_ID_SKL = (short)0xF100;
    public static final short APP_ID_UPOWER_UART = (short)0xF109;
    public static final short APP_ID_INSONA_SW = (short)0xF103;
    public static final short APP_ID_J2_LIGHT = (short)0xF106;
    public static final short APP_ID_J2_SW = (short)0xF107;
    public static final short APP_ID_JIECHANG = (short)0xF10D;

    public static final short TUAYA_OP = 1;
    public static final short VENDOR_OP_J2 = 2;
    public static final short VENDOR_OP_UPOWER = 3;
    public static final short VENDOR_OP_JIECHANG = 4;

    //J2 product id define
    public static final short PID_J2_LIGHT_LEVEL_WITHOUT_LUMINANCE_SENSOR = 0;
    public static final short PID_J2_LIGHT_LEVEL_WITH_LUMINANCE_SENSOR = 1;
    public static final short PID_J2_LIGHT_CTL_WITHOUT_LUMINANCE_SENSOR = 2;
    public static final short PID_J2_LIGHT_CTL_WITH_LUMINANCE_SENSOR = 3;

    //change following array status if adv type change;
    private static byte[] connectableAdvHeader = {(byte)0xff, (byte)0xff, (byte)0xc0, (byte)0xff, (byte)0x02};
    /**
     * The discoverable header differs from the connectable one only in its fifth byte.
     * isMeshConnectable compares just the first four bytes of connectableAdvHeader, while
     * is_device_discoverable and getProducID compare all five of discoverableAdvHeader.
     */
    private static byte[] discoverableAdvHeader = {(byte)0xff, (byte)0xff, (byte)0xc0, (byte)0xff, (byte)0x09};
    private static byte[] remoteShareAdvHeader = {(byte)0xff, (byte)0xff, (byte)0xc0, (byte)0xff};


    /**
     * Button function codes run 0 to 6; BTN_FUNC_MAX is the value after the last one.
     */
    public static final byte BTN_FUNC_DEFAULT = 0x00;
    public static final byte BTN_FUNC_ON = 0x01;
    public static final byte BTN_FUNC_OFF = 0x02;
    public static final byte BTN_FUNC_ONOFF_TOGGLE = 0x03;
    public static final byte BTN_FUNC_LEVEL_DELTA = 0x04;
    public static final byte BTN_FUNC_LEVEL_TOGGLE = 0x05;
    public static final byte BTN_FUNC_SCENE = 0x06;
    public static final byte BTN_FUNC_MAX = 0x07;

    public static final int DEFAULT_CENTRAL_JOIN_TIMEOUT = 3000;
    public static final int ADDITION_CENTRAL_JOIN_TIMEOUT = 5000;

    /**
     * Returned by getProducID when no matching record is found.
     */
    public static final int PRODUCT_ID_NOT_FOUND = 0;


    /**
     * Returns null for null or empty input; otherwise two lowercase hex digits per byte with no
     * separator, e.g. {0x0A, (byte)0xFF} gives "0aff".
     */
    public static String byte2HexStr(byte[] b) {

        StringBuilder stringBuilder = new StringBuilder("");

        if (b == null || b.length <= 0) {
            return null;
        }

        for (int i = 0; i < b.length; i++) {
            // Masking removes sign extension; without it (byte)0xFF would print as "ffffffff".
            int v = b[i] & 0xFF;
            String hv = Integer.toHexString(v);

            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    //102902b32352  --> 10:29:02:b3:23:52
    public static String byte2Btaddr(byte[] b) {

        StringBuilder stringBuilder = new StringBuilder("");

        if (b == null || b.length <= 0) {
            return null;
        }

        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            String hv = Integer.toHexString(v);

            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);

            if(i != b.length - 1) {
                stringBuilder.append(":");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Lowercase with a space after every byte, the last included: {0x0A, (byte)0xFF} gives "0a ff
     * ". Null or empty input returns null.
     */
    public static String byte2HexStr_haspace(byte[] b) {

        StringBuilder stringBuilder = new StringBuilder("");

        if (b == null || b.length <= 0) {
            return null;
        }

        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            String hv = Integer.toHexString(v);

            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    /**
     * Formats the range [start, end) uppercased; trim removes the last space. There is no null
     * check, an empty range returns an empty string, and indexes outside the array throw.
     */
    public static String byte2HexStr_haspace(byte[] buffer, int start, int end) {
        StringBuilder stringBuilder = new StringBuilder("");

        for (int i = start; i < end; i++) {
            String hv = Integer.toHexString(buffer[i] & 0xFF);

            if (hv.length() == 1) {
                hv = "0" + hv;
            }

            stringBuilder.append(hv);
            stringBuilder.append(" ");
        }

        return stringBuilder.toString().toUpperCase().trim();
    }

    /**
     * Returns null for null or empty input. Spaces and colons are stripped and the text
     * uppercased, then each pair of characters becomes one byte, high nibble first: "10:29:02"
     * gives {0x10, 0x29, 0x02}.
     */
    public static byte[] hexStringToBytes(String str) {

        if(str == null || str.equals("")) {
            return null;
        }
        str = str.replace(" ", "");
        str = str.replace(":", "");
        str = str.toUpperCase();

        // Integer division drops an odd trailing character: "ABC" gives the single byte 0xAB.
        byte[] bytesArray = new byte[str.length()/2];
        char[] hexChars = str.toCharArray();
        for (int i = 0; i < bytesArray.length; i++) {
            bytesArray[i] =
                    (byte)((charToByte(hexChars[i<<1]) << 4) |
                            (charToByte(hexChars[(i<<1) + 1]))
                    );
        }

        return bytesArray;
    }

    public static byte[] hexStringToBytesInv(String str) {

        if(str == null || str.equals("")) {
            return null;
        }
        str = str.replace(" ", "");
        str = str.replace(":", "");
        str = str.toUpperCase();

        byte[] bytesArray = new byte[str.length()/2];
        char[] hexChars = str.toCharArray();
        for (int i = 0; i < bytesArray.length; i++) {
            // Same parse as hexStringToBytes, but stored from the end, so "102902" gives {0x02,
            // 0x29, 0x10}.
            bytesArray[bytesArray.length - i - 1] =
                    (byte)((charToByte(hexChars[i<<1]) << 4) |
                            (charToByte(hexChars[(i<<1) + 1]))
                    );
        }

        return bytesArray;
    }

    /**
     * Uppercase hex of [start, end) with no separators: {0x0A, (byte)0xFF} with 0, 2 gives "0AFF".
     */
    public static String byte2HexStr(byte[] buffer, int start, int end) {
        StringBuilder stringBuilder = new StringBuilder("");

        for (int i = start; i < end; i++) {
            String hv = Integer.toHexString(buffer[i] & 0xFF);

            if (hv.length() == 1) {
                hv = "0" + hv;
            }

            stringBuilder.append(hv);
        }

        return stringBuilder.toString().toUpperCase().trim();
    }

    //buffer[1] - buffer[0] ...
    public static String byte2HexStrInv(byte[] buffer, int start, int end) {
        StringBuilder stringBuilder = new StringBuilder("");

        for (int i = end - 1; i >= start; i--) {
            String hv = Integer.toHexString(buffer[i] & 0xFF);

            if (hv.length() == 1) {
                hv = "0" + hv;
            }

            stringBuilder.append(hv);
        }

        return stringBuilder.toString().toUpperCase().trim();
    }

    /**
     * Reverses [start, end) into an uppercase colon-separated address: {0x52, 0x23, (byte)0xB3}
     * with 0, 3 gives "B3:23:52".
     */
    public static String byte2BtAddr(byte[] buffer, int start, int end) {
        StringBuilder stringBuilder = new StringBuilder("");

        for (int i = end - 1; i >= start; i--) {
            String hv = Integer.toHexString(buffer[i] & 0xFF);

            if (hv.length() == 1) {
                hv = "0" + hv;
            }

            stringBuilder.append(hv);
            // The byte at start is written last, so it gets no trailing colon.
            if(i != start)
                stringBuilder.append(":");
        }

        return stringBuilder.toString().toUpperCase().trim();
    }

    /**
     * Maps '0'-'9' and 'A'-'F' to 0-15 by position; any other character, lowercase included, gives
     * -1 from indexOf, which is why the parsers uppercase first.
     */
    private static byte charToByte(char c) {
        return (byte)"0123456789ABCDEF".indexOf(c);
    }

    /**
     * Compares b1[0..len) with b2[start..start+len); the offset applies to b2 only. len 0 returns
     * true, and shorter arrays throw.
     */
    public static boolean byte_equal(byte[] b1, byte[] b2, int start, int len) {
        for (int i = 0; i < len; i++) {
            if (b1[i] != b2[i+start])
                return false;
        }
        return true;
    }

    /**
     * Little-endian: buffer[start] is the low byte. {(byte)0xF0, (byte)0xFA} gives (short)0xFAF0,
     * which is -1296.
     */
    public static short byte2short(byte[] buffer, int start) {
        return (short) (((buffer[start+1] & 0xff) << 8 )| (buffer[start+0] & 0x00ff));
    }

    /**
     * Inverse of byte2short: the low byte goes first.
     */
    public static void short2byte(short param, byte[] buffer, int start) {
        buffer[start+0] = (byte) param;
        buffer[start+1] = (byte) (param>>8);
    }

    /**
     * Writes four bytes, least significant first.
     */
    public static void int2byte(int param, byte[] buffer, int start) {
        buffer[start+0] = (byte) param;
        buffer[start+1] = (byte) (param>>8);
        buffer[start+2] = (byte) (param>>16);
        buffer[start+3] = (byte) (param >>24);
    }

    /**
     * Stores the IEEE bit pattern little-endian: 1.0f (0x3F800000) becomes {00, 00, 80, 3F}.
     * byte2float reads it back through byte2int.
     */
    public static void float2byte(float param, byte[] buffer, int start) {
        int bits = Float.floatToIntBits(param);
        for(int i=0; i < 4; i++){
            buffer[i + start] = (byte) (bits >> (8*i));
        }
    }

    public static float byte2float(byte[] buffer, int start) {
        return Float.intBitsToFloat(byte2int(buffer, start));
    }


    /**
     * Little-endian read of four bytes. The third byte is shifted left 24 and then unsigned-right
     * 8, which clears sign-extended bits and leaves it in bits 16-23; the top byte needs no mask
     * because the shift by 24 discards the rest. {01, 02, 03, 04} gives 0x04030201.
     */
    public static int byte2int(byte[] buffer) {
        return buffer[0] & 0xFF | (buffer[1]<<8) & 0xFF00 | (buffer[2]<<24)>>>8 | buffer[3]<<24;
    }

    /**
     * Same as byte2int(byte[]) but read from offset start.
     */
    public static int byte2int(byte[] buffer, int start) {
        return buffer[start+0] & 0xFF | (buffer[start+1]<<8) & 0xFF00 | (buffer[start+2]<<24)>>>8 | buffer[start+3]<<24;
    }

    /**
     * Keeps only the low 40 bits, least significant first: 0x0102030405 becomes {05, 04, 03, 02,
     * 01}.
     */
    public static void long2byte_time(long l, byte[] buffer, int start) {
        buffer[start+0] = (byte)l;
        buffer[start+1] = (byte)(l >> 8);
        buffer[start+2] = (byte)(l >> 16);
        buffer[start+3] = (byte)(l >> 24);
        buffer[start+4] = (byte)(l >> 32);
    }

    /**
     * Compares the first four bytes at index 0 of both arrays; either array shorter than four
     * throws.
     */
    public static boolean compareVAddr(byte[] buffer, byte[] btaddr) {
        for (int i = 0; i < 4; i++) {
            if(buffer[i] != btaddr[i]){
                return false;
            }
        }
        return true;
    }

    /**
     * Scales 0..65535 to a percent. Only 0 gives 0 and 65535 gives 100. Levels 1-654 give 1, so a
     * light that is on never shows 0%. The rest divide by 655: 32768 gives 50 and 65534 gives 100.
     * Negative input takes the under-655 branch and gives 1.
     */
    public static int plLevel2Percent(int level) {
        int res = 0;

        if(level == 0) {
            res = 0;
        } else if(65535 == level) {
            res = 100;
        } else if(level < 655) {
            res = 1;
        } else {
            res = level / 655;
        }

        return res;
    }

    public static int get_filelog_level() {
        return g_filelog_level;
    }

    public static void set_logcat_level(int level) {
        g_logcat_level = level;
    }

    public static int get_logcat_level() {
        return g_logcat_level;
    }

    /**
     * On interrupt the exception is printed and the method returns early; Thread.sleep has already
     * cleared the thread's interrupt status.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //check if adv is connectable device
    public static boolean isMeshConnectable(byte[] adv, byte[] addr) {

        // Scans advertising records. Each record is a length byte that counts the type byte plus
        // the data, then the type, then the data.
        byte length;
        int type;

        ByteBuffer buffer = ByteBuffer.wrap(adv).order(ByteOrder.LITTLE_ENDIAN);
        // At least three bytes are needed for a length, a type and one data byte; a length of 0
        // marks the end of the useful data.
        while (buffer.remaining() > 2) {

            length = buffer.get();
            if (length == 0)
                break;

            type = buffer.get();

            // Run through the AD currently in the buffer
            if (type == -1) {
                // Only 11- or 26-byte records are checked, and only when all of their length-1
                // data bytes are present. They are read into a scratch array sized for the larger
                // record.
                if ((length == 11 || length == 26) && buffer.remaining() >= length - 1) {
                    byte[] buffer1 = new byte[26];

                    buffer.get(buffer1, 0, length - 1);

                    // After the four header bytes, an 11-byte record needs data[4] == 1 and
                    // data[9] == 0xA1, and a 26-byte record needs data[4] == 2 and data[20] ==
                    // 0xA1. The first such record decides the result: a home id mismatch returns
                    // false without scanning on.
                    if (byte_equal(buffer1, connectableAdvHeader, 0, 4) &&
                            ((length == 11 && buffer1[4] == (byte) 1 && buffer1[9] == (byte) 0xa1) ||
                            (length == 26 && buffer1[4] == (byte) 2 && buffer1[20] == (byte) 0xa1))) {
                        byte[] homeid = new byte[4];
                        System.arraycopy(buffer1, 5, homeid, 0, 4);
                        // The home id is data bytes 5-8, compared in order with addr[0..4).
                        return byte_equal(homeid, addr, 0, 4);
                    }

                    // rewind so the AD is skipped normally below
                    ((Buffer) buffer).position(buffer.position() - (length - 1));
                }
            }

            // The type byte is already read, so the data size is length-1: a length-3 record skips
            // 2 bytes. A record whose data runs past the buffer ends the scan instead of throwing.
            length -= 1;

            if (length > 0) {
                if (length > buffer.remaining())
                    break;
                ((Buffer) buffer).position(buffer.position() + length);
            }
        }

        return false;

    }

    /**
     * Returns at the first 16-byte manufacturer record, true only if its first five data bytes
     * equal discoverableAdvHeader; other records are skipped as in isMeshConnectable.
     */
    public static boolean is_device_discoverable(byte[] adv) {
        byte length;
        int type;

        ByteBuffer buffer = ByteBuffer.wrap(adv).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {

            length = buffer.get();
            if (length == 0)
                break;

            type = buffer.get();

            // Run through the AD currently in the buffer
            if (type == -1) {
                if (length == 16 && buffer.remaining() >= 5) {
                    byte[] buffer1 = new byte[5];

                    buffer.get(buffer1, 0, 5);

                    return byte_equal(buffer1, Util.discoverableAdvHeader, 0, 5);
                }
            }

            length -= 1;

            if (length > 0) {
                if (length > buffer.remaining())
                    break;
                ((Buffer) buffer).position(buffer.position() + length);
            }
        }

        return false;
    }

    // Returns the home id carried by a share advertisement, or "" if none is found
    public static String isShareAdvFromRemoteControl(byte[] adv, boolean send) {
        // Uses the same record walk as isMeshConnectable, but looks only at 0x11-byte manufacturer
        // records, meaning a type byte plus 16 data bytes.
        byte length;
        int type;

        ByteBuffer buffer = ByteBuffer.wrap(adv).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {

            length = buffer.get();
            if (length == 0)
                break;

            type = buffer.get();

            // Run through the AD currently in the buffer
            if (type == -1) {
                if (length == 0x11 && buffer.remaining() >= 16) {
                    byte[] buffer1 = new byte[16];

                    buffer.get(buffer1, 0, 16);

                    boolean isShareMessage = true;
                    for(int i = 0; i < remoteShareAdvHeader.length; i ++) {
                        if (buffer1[i] != remoteShareAdvHeader[i]) {
                            isShareMessage = false;
                            break;
                        }
                    }

                    // A 16-byte record without the share prefix ends the search at once, so later
                    // records are never examined.
                    if(isShareMessage == false) {
                        return "";
                    }

                    // data[4] must be 0x0C. Bytes 5-6 form a little-endian service code: F0 FA
                    // reads as 0xFAF0 and is accepted only when send is true, and 0xFAF1 only when
                    // send is false.
                    if(buffer1[4] == (byte)0x0c) {
                        short appService = byte2short(buffer1, 5);

                        if(appService == (short)0xFAF0 && send == true) {
                            PlLog.w(TAG, "found homeid " + byte2HexStr(buffer1, 7, 15));
                            // The home id is data bytes 7-14, returned as 16 uppercase hex
                            // characters.
                            return byte2HexStr(buffer1, 7, 15);
                        } else if (appService == (short)0xFAF1 && send == false) {
                            PlLog.w(TAG, "found receive ok, homeid " + byte2HexStr(buffer1, 7, 15));
                            return byte2HexStr(buffer1, 7, 15);
                        }
                    }
                    // the record's 16 bytes are read: go on with the next one
                    continue;
                }
            }

            length -= 1;

            if (length > 0) {
                if (length > buffer.remaining())
                    break;
                ((Buffer) buffer).position(buffer.position() + length);
            }
        }

        return "";
    }

    /**
     * Looks at 16-byte manufacturer records and reads 15 of their data bytes, one short of the
     * declared length. The first such record decides the result: with the discoverable header its
     * product id is returned, otherwise PRODUCT_ID_NOT_FOUND.
     */
    public static int getProducID(byte[] adv) {
        byte length;
        int type;

        ByteBuffer buffer = ByteBuffer.wrap(adv).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {

            length = buffer.get();
            if (length == 0)
                break;

            type = buffer.get();

            // Run through the AD currently in the buffer
            if (type == -1) {
                if (length == 16 && buffer.remaining() >= 15) {
                    byte[] buffer1 = new byte[16];

                    buffer.get(buffer1, 0, 15);

                    if (!byte_equal(buffer1, Util.discoverableAdvHeader, 0, 5)) {
                        return PRODUCT_ID_NOT_FOUND;
                    }else{
                        // The product id is data bytes 11-14, little-endian: {01, 00, 00, 00}
                        // gives 1.
                        return byte2int(buffer1, 11);
                    }
                }
            }

            length -= 1;

            if (length > 0) {
                if (length > buffer.remaining())
                    break;
                ((Buffer) buffer).position(buffer.position() + length);
            }
        }

        return PRODUCT_ID_NOT_FOUND;

    }

    /**
     * Decodes UTF-8; if the charset lookup fails, the exception is printed and an empty string is
     * returned. Null input throws from the String constructor.
     */
    public static String FromUtf8(byte[] str) {
        String ret = "";
        try {
            ret = new String(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Copies [start, end) and then decodes it; end below start throws when the array is allocated.
     */
    public static String FromUtf8(byte[] str, int start, int end) {
        byte[] tmp = new byte[end-start];
        System.arraycopy(str, start, tmp, 0, end-start);
        return FromUtf8(tmp);
    }

    /**
     * Returns null only when the encoding lookup fails; a null str throws.
     */
    public static byte[] toUtf8(String str) {
        byte[] ret = null;
        try {
            ret = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ret;
    }

}
