/*
 * Builds vendor-model payloads for a switch configuration and curtain commands, and hands them to
 * MeshService.vendorSend with opcodes 0x1000 to 0x1004. configInsonaSw packs a fixed 17-byte
 * frame. The other calls send either a one-byte zero payload or no payload. Each method returns
 * vendorSend's result, or Util.PL_INPUT_ERR when input fails validation.
 */
package com.ralrirex.connectedmesh.lib;

import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

public class MeshVendor {
    private static final String TAG = "MeshVendor";

    public static final int VENDOR_INSONA_SET = 0x1000;
    public static final int VENDOR_INSONA_GET = 0x1001;
    public static final int VENDOR_INSONA_STATUS = 0x1002;
    public static final int VENDOR_CURTAIN_STOP = 0x1003;
    public static final int VENDOR_CURTAIN_CHANGE_DIR = 0x1004;



    public static final byte INSONA_SW_CONTROL_TYPE_SINGLE = 0;
    public static final byte INSONA_SW_CONTROL_TYPE_MULTI = 1;

    private static MeshVendor instance = new MeshVendor();
    public static MeshVendor getInstance() {
        return instance;
    }

    // vendor model application
    public int configInsonaSw(byte[] mesh_address, byte peer_addr_type, byte[] peer_addr, byte control_index, byte func_type, boolean param_use_event, int param_value) {
        PlLog.w(TAG, "configInsonaSw " + Util.byte2HexStr(mesh_address) + ", func:" + func_type + ", ackType:" + param_use_event + ", addr_type:" + peer_addr_type + ", index:" + control_index + ", para:" + param_value);
        // Frame layout: byte 0 is the index, byte 1 the function, byte 2 the event flag (1 or 0),
        // byte 3 the peer address type, and bytes 4 onward the peer address. The parameter field
        // starts at byte 11 or 13, depending on the function.
        byte[] byte_array = new byte[17];
        for (int i=0; i<byte_array.length; i++) {
            byte_array[i] = 0;
        }

        byte_array[0] = control_index;
        byte_array[1] = func_type;
        byte_array[2] = (byte)(param_use_event?1:0);
        byte_array[3] = peer_addr_type;

        // Address type 0 needs a 7-byte address in bytes 4–10, and type 1 needs a 2-byte address
        // in bytes 4–5. Any other type is accepted, and its address bytes stay zero.
        if (peer_addr_type == 0) {
            if (peer_addr.length != 7) {
                return Util.PL_INPUT_ERR;
            } else {
                System.arraycopy(peer_addr, 0, byte_array, 4, 7);
            }
        } else if (1 == peer_addr_type) {
            if (peer_addr.length != 2) {
                return Util.PL_INPUT_ERR;
            } else {
                System.arraycopy(peer_addr, 0, byte_array, 4, 2);
            }
        }

        // Functions 0–3 carry no parameter. Function 4 writes an int at bytes 13–16, the end of
        // the frame. Function 5 writes a short at bytes 13–14, and function 6 writes a short at
        // bytes 11–12. Any other function is rejected before sending.
        switch (func_type) {
            case 0:
            case 1:
                break;
            case 2:
            case 3:
                break;
            case 4: {
                    Util.int2byte(param_value, byte_array, 13);
                    break;
            }
            case 5:
            {
                Util.short2byte((short)param_value, byte_array, 13);
                break;
            }
            case 6:
            {
                Util.short2byte((short)param_value, byte_array, 11);
                break;
            }
            default:
                PlLog.e(TAG, "func set err " + func_type);
                return Util.PL_INPUT_ERR; // not support func type
        }

        PlLog.d(TAG, "func set: " + Util.byte2HexStr(byte_array));

        return MeshService.getInstance().vendorSend(mesh_address, (byte)0, VENDOR_INSONA_SET, byte_array);
    }

    public int getInsonaSwConfig(byte[] mesh_address) {
        // The GET request carries a single zero byte.
        byte[] byte_array = new byte[1];
        return MeshService.getInstance().vendorSend(mesh_address, (byte)0, VENDOR_INSONA_GET, byte_array);
    }


    // curtain
    public int stopCurtain(byte[] mesh_address) {
        // Curtain commands pass a null payload, so only the opcode identifies the action.
        return MeshService.getInstance().vendorSend(mesh_address, (byte)0, VENDOR_CURTAIN_STOP, null);
    }

    public int changeCurtainDir(byte[] mesh_address) {
        return MeshService.getInstance().vendorSend(mesh_address, (byte)0, VENDOR_CURTAIN_CHANGE_DIR, null);
    }
}
