/*
 * Encodes mesh profile commands into byte packets and decodes the status packets that come back,
 * keeping MeshService's shared device list in step with both. Each send method picks an opcode
 * from its ack type and lays out a payload. It then either has buildPacket write an 11-byte
 * unit-addressed header for a unicast through MeshService, or has sendBroadcast write the
 * group-addressed form to MeshService.broadcast_addr. Several senders then update cached on/off
 * and level state at once through localOnoffSet, localOnoffToggle and localLevelSet, each of which
 * ends with a callback. Incoming bytes enter at handlePacket, which strips the prefix and source
 * address and routes by control mode to handleStatus, handleGroupStatus or the channel callback;
 * handleStatus switches on the opcode, writes results into the matching DeviceBean and reports to
 * MeshService.mCallback when it is set.
 */
package com.ralrirex.connectedmesh.lib;

import com.ralrirex.connectedmesh.lib.util.AttributesManagement;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds no instance fields: every method works on its arguments and on MeshService's static fields
 * and singleton, so all calls on the shared instance see the same state.
 */
public class MeshFunc {

    final static private String TAG = "MeshFunc";

    /**
     * Upper bound on a whole packet, header included. With the 11-byte header written by
     * buildPacket and sendBroadcast, a payload can be at most 189 bytes; callers allocate their
     * packet buffers at this size.
     */
    final static public int MAX_PACKET_LEN = 200;

    /**
     * Address lengths for public and virtual sources. handlePacket copies this many bytes into
     * PacketSource.addr, which is sized for the longer one, so a virtual address fills only its
     * first 4 bytes.
     */
    final public static int PL_PROFILE_ADDRESS_PUBLIC_LEN = 6;
    final public static int PL_PROFILE_ADDRESS_VIRTUAL_LEN = 4;

    final public static byte SENSOR_CHANNEL = (byte) 0xFF;

    /**
     * Sensor property codes. parseUnitInfo appends the motion entry first and the luminance entry
     * second, and the SENSOR_SETTING_STATUS case relies on those positions 0 and 1 in sensorList.
     */
    final public static byte SENSOR_PROPERTY_MOTION = 0x01;
    final public static byte SENSOR_PROPERTY_LUMINANCE = 0x02;

    final public static byte TIME_SYNC_TYPE_NONE = 0x00;
    final public static byte TIME_SYNC_TYPE_PERIOD = 0x01;
    final public static byte TIME_SYNC_TYPE_SCHEDULE = 0x02;

    final public static byte SCHEDULE_TYPE_ONCE = 0x01;
    final public static byte SCHEDULE_TYPE_REPEAT_MONTH = 0x02;
    final public static byte SCHEDULE_TYPE_REPEAT_WEEK = 0x03;
    final public static byte SCHEDULE_TYPE_REPEAT_DAY = 0x04;

    /**
     * As a short this is -32768. Received opcodes are compared after masking with 0xffff, so any
     * value from 0x8000 up counts as vendor, while sendVendorData and sendVendorDataLocal subtract
     * it from the opcode before sending.
     */
    final public static short  PL_PROFILE_CORE_OP_VENDOR_START                        = ((short) 0x8000);
    /**
     * Opcode 0 is what sendNoPayload sends; handleStatus reads COMPOS_DATA_STATUS messages into
     * each unit's functionList and appearance.
     */
    final public static short  PL_PROFILE_CORE_OP_CONFIG_COMPOS_DATA_GET              = 0x0000;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_COMPOS_DATA_STATUS           = 0x0001;
    /**
     * handleStatus hands every PING_STATUS message to parseDeviceInfo, which builds a fresh
     * DeviceBean for the shared list.
     */
    final public static short  PL_PROFILE_CORE_OP_CONFIG_PING                         = 0x0002;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_PING_STATUS                  = 0x0003;

    /**
     * Most opcodes come in families of consecutive values: GET, then SET, SET_UNACK and
     * SET_ACKALL, then STATUS. Every sender maps ACK_TYPE_NONE to the _UNACK variant,
     * ACK_TYPE_REMOTE to the plain one and ACK_TYPE_ALL to _ACKALL.
     */
    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_GET                    = 0x0010;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_SET                    = 0x0011;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_SET_UNACK              = 0x0012;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_SET_ACKALL             = 0x0013;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS                 = 0x0014;

    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_GET_BY_GROUPID         = 0x0015;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD                    = 0x0016;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD_UNACK              = 0x0017;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD_ACKALL             = 0x0018;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS_BY_GROUPID      = 0x0019;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE                 = 0x001A;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE_UNACK           = 0x001B;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE_ACKALL          = 0x001C;

    final public static short  PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_GET                 = 0x004B;
    final public static short  PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET                 = 0x004C;
    final public static short  PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_UNACK           = 0x004D;
    final public static short  PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_ACKALL          = 0x004E;
    final public static short  PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_STATUS              = 0x004F;

    final public static short  PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH                    = 0x0030;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_UNACK              = 0x0031;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_ACKALL             = 0x0032;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_STATUS             = 0x0033;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH                  = 0x0034;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_UNACK            = 0x0035;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_ACKALL           = 0x0036;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_STATUS           = 0x0037;

    final public static short  PL_PROFILE_CORE_OP_CONFIG_REBOOT                       = 0x0038;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_REBOOT_UNACK                 = 0x0039;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_REBOOT_ACKALL                = 0x003A;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_REBOOT_STATUS                = 0x003B;

    final public static short  PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_GET                = 0x003C;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET                = 0x003D;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET_UNACK          = 0x003E;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET_ACKALL         = 0x003F;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_STATUS             = 0x0040;

    final public static short  PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_GET              = 0x0041;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET              = 0x0042;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET_UNACK        = 0x0043;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET_ACKALL       = 0x0044;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_STATUS           = 0x0045;

    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_GET               = 0x0046;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_SET               = 0x0047;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_SET_UNACK         = 0x0048;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_SET_ACKALL        = 0x0049;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_STATUS            = 0x004A;

    /**
     * Test counter opcodes; the TEST_COUNTER_STATUS case reads a 4-byte counter and only writes it
     * to TestLog.
     */
    final public static short  PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_CLEAR           = (0x02F9);
    final public static short  PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_GET             = (0x02FA);
    final public static short  PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_ADD             = (0x02FB);
    final public static short  PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_ADD_UNACK       = (0x02FC);
    final public static short  PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_ADD_ACKALL      = (0x02FD);
    final public static short  PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_STATUS          = (0x02FE);

    final public static short  PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_GET       = 0x0051;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_ADD       = 0x0052;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_ADD_UNACK = 0x0053;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_ADD_ACKALL = 0x0054;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_STATUS    = 0x0055;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_DEL       = 0x0056;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_DEL_UNACK = 0x0057;
    final public static short  PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_DEL_ACKALL= 0x0058;

    /**
     * Has no ack variants; sendClientInMesh always sends this single value with a 2-byte payload.
     */
    final public static short  PL_PROFILE_CORE_OP_CLIENT_IN_MESH = 0x0050;

    final public static short  PL_PROFILE_CORE_OP_TIME_GET         = 0x0490;
    final public static short  PL_PROFILE_CORE_OP_TIME_SET         = 0x0491;
    final public static short  PL_PROFILE_CORE_OP_TIME_SET_UNACK   = 0x0492;
    final public static short  PL_PROFILE_CORE_OP_TIME_SET_ACKALL  = 0x0493;
    final public static short  PL_PROFILE_CORE_OP_TIME_STATUS      = 0x0494;
    final public static short  PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_GET = 0x0495;
    final public static short  PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_SET = 0x0496;
    final public static short  PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_SET_UNACK   = 0x0497;
    final public static short  PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_SET_ACKALL  = 0x0498;
    final public static short  PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_STATUS = 0x0499;

    final public static short  PL_PROFILE_CORE_OP_SENSOR_SETTING_GET               = 0x0450;
    final public static short  PL_PROFILE_CORE_OP_SENSOR_SETTING_SET               = 0x0451;
    final public static short  PL_PROFILE_CORE_OP_SENSOR_SETTING_SET_UNACK         = 0x0452;
    final public static short  PL_PROFILE_CORE_OP_SENSOR_SETTING_SET_ACKALL        = 0x0453;
    final public static short  PL_PROFILE_CORE_OP_SENSOR_SETTING_STATUS            = 0x0454;
    final public static short  PL_PROFILE_CORE_OP_SENSOR_SETTING_ONOFF_SET         = 0x0455;
    final public static short  PL_PROFILE_CORE_OP_SENSOR_SETTING_ONOFF_SET_UNACK   = 0x0456;
    final public static short  PL_PROFILE_CORE_OP_SENSOR_SETTING_ONOFF_SET_ACKALL  = 0x0457;
    final public static short  PL_PROFILE_CORE_OP_SENSOR_SETTING_SENSITIVITY_SET         = 0x0458;
    final public static short  PL_PROFILE_CORE_OP_SENSOR_SETTING_SENSITIVITY_SET_UNACK   = 0x0459;
    final public static short  PL_PROFILE_CORE_OP_SENSOR_SETTING_SENSITIVITY_SET_ACKALL  = 0x045A;

    final public static short  PL_PROFILE_CORE_OP_SCHEDULE_GET        = 0x04C0;
    final public static short  PL_PROFILE_CORE_OP_SCHEDULE_SET        = 0x04C1;
    final public static short  PL_PROFILE_CORE_OP_SCHEDULE_SET_UNACK  = 0x04C2;
    final public static short  PL_PROFILE_CORE_OP_SCHEDULE_SET_ACKALL = 0x04C3;
    final public static short  PL_PROFILE_CORE_OP_SCHEDULE_DEL        = 0x04C4;
    final public static short  PL_PROFILE_CORE_OP_SCHEDULE_DEL_UNACK  = 0x04C5;
    final public static short  PL_PROFILE_CORE_OP_SCHEDULE_DEL_ACKALL = 0x04C6;
    final public static short  PL_PROFILE_CORE_OP_SCHEDULE_STATUS     = 0x04C7;
    /**
     * handleStatus decodes SCHEDULE_LIST as a run of 28-byte schedule entries handed to
     * onScheduleList.
     */
    final public static short  PL_PROFILE_CORE_OP_SCHEDULE_LIST       = 0x04C8;

    final public static short  PL_PROFILE_CORE_OP_ASTRO_GET        		= 0x04F0;
    final public static short  PL_PROFILE_CORE_OP_ASTRO_SET        		= 0x04F1;
    final public static short  PL_PROFILE_CORE_OP_ASTRO_SET_UNACK  		= 0x04F2;
    final public static short  PL_PROFILE_CORE_OP_ASTRO_SET_ACKALL 		= 0x04F3;
    final public static short  PL_PROFILE_CORE_OP_ASTRO_STATUS     		= 0x04F4;
    /**
     * The astro register opcodes are not listed in numeric order: REG_GET is 0x04F5, one below
     * REG_SET.
     */
    final public static short  PL_PROFILE_CORE_OP_ASTRO_REG_SET        	= 0x04F6;
    final public static short  PL_PROFILE_CORE_OP_ASTRO_REG_SET_UNACK  	= 0x04F7;
    final public static short  PL_PROFILE_CORE_OP_ASTRO_REG_SET_ACKALL 	= 0x04F8;
    final public static short  PL_PROFILE_CORE_OP_ASTRO_REG_GET        	= 0x04F5;
    final public static short  PL_PROFILE_CORE_OP_ASTRO_REG_STATUS     	= 0x04F9;

    final public static short  PL_PROFILE_CORE_OP_ONOFF_GET        = 0x0340;
    final public static short  PL_PROFILE_CORE_OP_ONOFF_SET        = 0x0341;
    final public static short  PL_PROFILE_CORE_OP_ONOFF_SET_UNACK  = 0x0342;
    final public static short  PL_PROFILE_CORE_OP_ONOFF_SET_ACKALL = 0x0343;
    final public static short  PL_PROFILE_CORE_OP_ONOFF_STATUS     = 0x0344;
    final public static short  PL_PROFILE_CORE_OP_ONOFF_TOGGLE        = 0x0345;
    final public static short  PL_PROFILE_CORE_OP_ONOFF_TOGGLE_UNACK  = 0x0346;
    final public static short  PL_PROFILE_CORE_OP_ONOFF_TOGGLE_ACKALL = 0x0347;

    final public static short  PL_PROFILE_CORE_OP_LEVEL_GET               = 0x0360;
    final public static short  PL_PROFILE_CORE_OP_LEVEL_SET               = 0x0361;
    final public static short  PL_PROFILE_CORE_OP_LEVEL_SET_UNACK         = 0x0362;
    final public static short  PL_PROFILE_CORE_OP_LEVEL_SET_ACKALL        = 0x0363;
    final public static short  PL_PROFILE_CORE_OP_LEVEL_STATUS            = 0x0364;
    final public static short  PL_PROFILE_CORE_OP_LEVEL_DELTA_SET         = 0x0365;
    final public static short  PL_PROFILE_CORE_OP_LEVEL_DELTA_SET_UNACK   = 0x0366;
    final public static short  PL_PROFILE_CORE_OP_LEVEL_DELTA_SET_ACKALL  = 0x0367;
    /**
     * LEVEL_ONLY_SET carries the same 2-byte level as LEVEL_SET, but its senders update the cache
     * with sensorOnly true, which leaves some devices untouched.
     */
    final public static short  PL_PROFILE_CORE_OP_LEVEL_ONLY_SET          = 0x038C;
    final public static short  PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_UNACK    = 0x038D;
    final public static short  PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_ACKALL   = 0x038E;

    final public static short  PL_PROFILE_CORE_OP_CTL_GET                         = 0x0390;
    final public static short  PL_PROFILE_CORE_OP_CTL_SET                         = 0x0391;
    final public static short  PL_PROFILE_CORE_OP_CTL_SET_UNACK                   = 0x0392;
    final public static short  PL_PROFILE_CORE_OP_CTL_SET_ACKALL                  = 0x0393;
    final public static short  PL_PROFILE_CORE_OP_CTL_STATUS                      = 0x0394;
    final public static short  PL_PROFILE_CORE_OP_CTL_TEMPERATURE_DELTA_SET       = 0x039E;
    final public static short  PL_PROFILE_CORE_OP_CTL_TEMPERATURE_DELTA_SET_UNACK = 0x039F;
    final public static short  PL_PROFILE_CORE_OP_CTL_TEMPERATURE_DELTA_SET_ACKALL= 0x03A0;

    final public static short  PL_PROFILE_CORE_OP_HSL_GET  = 0x03D0;
    final public static short  PL_PROFILE_CORE_OP_HSL_SET  = 0x03D1;
    final public static short  PL_PROFILE_CORE_OP_HSL_SET_UNACK  = 0x03D2;
    final public static short  PL_PROFILE_CORE_OP_HSL_SET_ACKALL = 0x03D3;
    final public static short  PL_PROFILE_CORE_OP_HSL_STATUS = 0x03D4;

    final public static short  PL_PROFILE_CORE_OP_SCENE_REGISTER_GET  = 0x0300;
    final public static short  PL_PROFILE_CORE_OP_SCENE_REGISTER_STATUS  = 0x0301;
    final public static short  PL_PROFILE_CORE_OP_SCENE_STORE  = 0x0302;
    final public static short  PL_PROFILE_CORE_OP_SCENE_STORE_UNACK  = 0x0303;
    final public static short  PL_PROFILE_CORE_OP_SCENE_STORE_ACKALL = 0x0304;
    final public static short  PL_PROFILE_CORE_OP_SCENE_STORE_STATUS = 0x0305;
    final public static short  PL_PROFILE_CORE_OP_SCENE_DELETE  = 0x0306;
    final public static short  PL_PROFILE_CORE_OP_SCENE_DELETE_UNACK  = 0x0307;
    final public static short  PL_PROFILE_CORE_OP_SCENE_DELETE_ACKALL = 0x0308;
    final public static short  PL_PROFILE_CORE_OP_SCENE_DELETE_STATUS = 0x0309;
    final public static short  PL_PROFILE_CORE_OP_SCENE_GET  = 0x030A;
    final public static short  PL_PROFILE_CORE_OP_SCENE_RECALL = 0x030B;
    final public static short  PL_PROFILE_CORE_OP_SCENE_RECALL_UNACK = 0x030C;
    final public static short  PL_PROFILE_CORE_OP_SCENE_RECALL_ACKALL = 0x030D;
    final public static short  PL_PROFILE_CORE_OP_SCENE_STATUS = 0x030E;

    final public static short  PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_GET  = 0x0540;
    final public static short  PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_SET  = 0x0541;
    final public static short  PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_SET_UNACK = 0x0542;
    final public static short  PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_SET_ACKALL = 0x0543;
    final public static short  PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_STATUS = 0x0544;

    /**
     * Function ids are 16-bit values read from device reports. ONOFF, LEVEL, CTL and HSL decide
     * how many value bytes follow the id in a report; any other id is read with no values after
     * it.
     */
    final public static int  PL_PROFILE_FUNCTION_ID_INVALID = 0;
    final public static int  PL_PROFILE_FUNCTION_ID_CONFIG = 1;
    final public static int  PL_PROFILE_FUNCTION_ID_ONOFF   = 2;
    final public static int  PL_PROFILE_FUNCTION_ID_LEVEL   = 3;
    final public static int  PL_PROFILE_FUNCTION_ID_CTL   = 4;
    final public static int  PL_PROFILE_FUNCTION_ID_HSL   = 5;
    final public static int  PL_PROFILE_FUNCTION_ID_SCENE   = 6;
    final public static int  PL_PROFILE_FUNCTION_ID_TIME   = 7;
    final public static int  PL_PROFILE_FUNCTION_ID_SCHEDULER   = 8;
    final public static int  PL_PROFILE_FUNCTION_ID_CLIENT   = 9;

    final public static int  PL_PROFILE_FUNCTION_ID_SENSOR_SERVER   = 10;
    final public static int  PL_PROFILE_FUNCTION_ID_SENSOR_CLIENT   = 11;
    final public static int  PL_PROFILE_FUNCTION_ID_ASTRO           = 12;

    final public static int  PL_PROFILE_FUNCTION_ID_VENDOR_START = 0x8000;


    /**
     * Both are unit 0. UNIT0 fills header byte 3 of every built packet, indexes the unit that
     * holds sensor entries, and is the unit passed when a request always goes unicast.
     */
    final static public byte UNIT0 = 0;
    final static public byte CONFIG_UNIT = 0;

    public final static byte DST_ADDRESS_TYPE_VIRTUAL = 0;
    public final static byte DST_ADDRESS_TYPE_PUBLIC = 1;

    /**
     * Source address type as carried in header byte 4: VIRTUAL is followed by 4 address bytes,
     * PUBLIC by 6, and each WITH_UID form adds a 2-byte id after its address. The local cache
     * helpers report their callbacks with NONE, and most handleStatus callbacks are skipped when
     * the source is NONE.
     */
    public final static  byte SOURCE_ADDRESS_NONE = 0x00;
    public final static  byte SOURCE_ADDRESS_VIRTUAL = 0x01;
    public final static  byte SOURCE_ADDRESS_PUBLIC = 0x02;
    public final static  byte SOURCE_ADDRESS_VIRTUAL_WITH_UID = 0x03;
    public final static  byte SOURCE_ADDRESS_PUBLIC_WITH_UID = 0x04;


    /**
     * Ack type chooses the opcode variant in every sender; any other value makes the sender return
     * before anything is sent or cached.
     */
    public final static byte ACK_TYPE_NONE = 0;
    public final static byte ACK_TYPE_REMOTE = 1;
    public final static byte ACK_TYPE_ALL = 2;
    public final static byte PHONE_DEFUALT_UNIT = 0;

    /**
     * Byte 0 of a profile packet. handlePacket reads it to pick the layout: UNIT carries a 2-byte
     * unit mask, GROUP a counted list of group ids, CHANNEL a counted list of channels. The local
     * cache helpers use UNIT and GROUP to choose between one device and every unit in a group.
     */
    public final static byte CONTROL_MODE_UNIT = 0;
    public final static byte CONTROL_MODE_GROUP = 1;
    public final static byte CONTROL_MODE_CHANNEL = 2;

    public final static byte CLIENT_CONTROL_TYPE_ON  = 0x01;
    public final static byte CLIENT_CONTROL_TYPE_OFF  = 0x02;
    public final static byte CLIENT_CONTROL_TYPE_ONOFF_TOGGLE  = 0x03;
    public final static byte CLIENT_CONTROL_TYPE_SCENE  = 0x04;

    /**
     * SINGLE is also what CLIENT_CONTROL_TARGET_STATUS reports, with a null target, when a message
     * ends right after its status byte.
     */
    public final static byte CLIENT_CONTROL_TARGET_SINGLE = 0x01;
    public final static byte CLIENT_CONTROL_TARGET_MULTI = 0x02;

    /**
     * Both arrays are 7 bytes, the length sendScheduleAdd and sendClientControlTargetSet copy out
     * of control_target.
     */
    public final static byte[] CLIENT_CONTROL_ACTION_DATA_NONE={0x00, 0x00, 0x00, 0x00, 0x00,0x00,0x00};
    public final static byte[] CLIENT_CONTROL_ALL = {(byte)0xFF, (byte)0xFF, 0x00, 0x00, 0x00,0x00,0x00};

    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static MeshFunc instance = new MeshFunc();
    public static MeshFunc getInstance() {
        return instance;
    }

    /**
     * Turns a list of unit numbers into a 16-bit mask by setting bit n for each n. For [0, 2] the
     * mask is 0b101 = 5; an empty list gives 0 and a repeated unit changes nothing. Only units 0
     * to 15 survive the cast to short: unit 16 sets bit 16, which the cast drops.
     */
    static public short toBitMask(ArrayList<Integer> unit_list)
    {
        short mask = 0;
        for (int i = 0; i < unit_list.size(); i ++)
        {
            mask = (short)(mask | (0x01 << unit_list.get(i)));
        }
        return mask;
    }

    /**
     * Sends operation code 0 with an empty payload, addressed as in sendRawOp.
     */
    public final void sendNoPayload(byte[] device_addr, short  unit_mask, boolean lowPower, byte unit) {
        // Opcode 0 has the value of PL_PROFILE_CORE_OP_CONFIG_COMPOS_DATA_GET; with a null payload
        // and length 0, only the 11-byte header is built.
        sendRawOp(device_addr, unit_mask, (short) 0, null, 0, lowPower, unit);
    }

    /**
     * Addresses unit 0 only (mask 1) and sends no payload. The packet goes straight to
     * API_send_profile_data, without sendRawOp's address length check or its 6-byte Bluetooth
     * route.
     */
    public final void sendPing(byte[] device_addr, boolean lowPower){
        byte [] data = new byte[MAX_PACKET_LEN];
        ArrayList<Integer> source_unit_list = new ArrayList<>();

        source_unit_list.add(0);

        // buildPacket returns 0 only when the payload would overflow MAX_PACKET_LEN, so with no
        // payload the length here is always 11 and the check below always passes.
        short len = buildPacket(data, toBitMask(source_unit_list),  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                                MeshService.own_vAddr,
                                 PL_PROFILE_CORE_OP_CONFIG_PING,  null, (short)0);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }

    /**
     * Same unit-0, no-payload request as sendPing, with the test counter clear opcode.
     */
    public final void sendTestCounterClear(byte[] device_addr, boolean lowPower){
        byte [] data = new byte[MAX_PACKET_LEN];
        ArrayList<Integer> source_unit_list = new ArrayList<>();

        source_unit_list.add(0);

        short len = buildPacket(data, toBitMask(source_unit_list),  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_CLEAR,  null, (short)0);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }

    /**
     * payload must not be null, because its length is read before buildPacket runs. The
     * unacknowledged add opcode is always used, and a payload over 189 bytes makes buildPacket
     * return 0 so nothing is sent.
     */
    public final void sendTestCounterAdd(byte[] device_addr, byte[] payload, boolean lowPower){
        byte [] data = new byte[MAX_PACKET_LEN];
        ArrayList<Integer> source_unit_list = new ArrayList<>();

        source_unit_list.add(0);

        short len = buildPacket(data, toBitMask(source_unit_list),  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_ADD_UNACK,  payload, (short)payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }

    /**
     * Unit 0, no payload; TEST_COUNTER_STATUS messages are logged with the device's Bluetooth
     * address and counter.
     */
    public final void sendTestCounterGet(byte[] device_addr, boolean lowPower){
        byte [] data = new byte[MAX_PACKET_LEN];
        ArrayList<Integer> source_unit_list = new ArrayList<>();

        source_unit_list.add(0);

        short len = buildPacket(data, toBitMask(source_unit_list),  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_GET,  null, (short)0);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }
    /**
     * ackType picks the plain, unacknowledged or ack-all variant; any other value sends nothing
     * and leaves the cache alone.
     * The cache is updated right after sending, without waiting for a status. With lowPower, unit
     * is taken as a group id; otherwise the cache changes only when device_addr is a 4-byte
     * virtual address.
     */
    public final void sendOnoffSet(byte[] device_addr, short unit_mask, byte onoff, byte ackType, boolean lowPower, byte unit){
        // The whole payload is the single on/off byte; sendRawOp allocates the packet buffer
        // itself.
        byte [] data = new byte[1];
        int op = 0;

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_ONOFF_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_ONOFF_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_ONOFF_SET_ACKALL;
        else
            return;

        data[0] = onoff;

        sendRawOp(device_addr, unit_mask, (short)op, data, data.length, lowPower, unit);
        // In low power mode unit doubles as the group id, matching the broadcast sendRawOp just
        // made, so every cached unit in that group takes the new state.
        if (lowPower) {
            List<Integer> unit_list = new ArrayList<>();

            // Masking turns a negative byte back into 0 to 255, the range group ids have in
            // groupList: (byte)200 is -56 and becomes 200 again.
            unit_list.add(unit & 0x0ff);

            localOnoffSet(null, CONTROL_MODE_GROUP, unit_list, onoff);

        }
        else {
            if (device_addr != null && device_addr.length == 4) {
                // If the 4 bytes equal MeshService.broadcast_addr, every unit of every device is
                // set; otherwise only the units whose bits are set in unit_mask on the device with
                // this virtual address. For mask 0x0005 that is units 0 and 2.
                localOnoffSet(device_addr, CONTROL_MODE_UNIT, toBitList(unit_mask), onoff);
            }
        }
    }

    /**
     * The cached state of the unit_mask units of device_addr is inverted right after sending.
     */
    public final void sendOnoffToggle(byte[] device_addr, short unit_mask, byte ackType, boolean lowPower){
        // Unlike sendRawOp, this always sends through API_send_profile_data and has no low power
        // branch.
        byte [] data = new byte[MAX_PACKET_LEN];
        int op = 0;

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_ONOFF_TOGGLE_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_ONOFF_TOGGLE;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_ONOFF_TOGGLE_ACKALL;
        else
            return;

        // No payload: the toggle opcode alone carries the request, and the header's unit mask
        // picks the units.
        short len = buildPacket(data, unit_mask,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                (short)op,  null, (short)0);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }

        // localOnoffToggle inverts every cached unit when device_addr equals broadcast_addr, else
        // only unit_mask's units on the device found by virtual address, and logs a warning when
        // no device matches.
        localOnoffToggle(device_addr, CONTROL_MODE_UNIT,toBitList(unit_mask));
    }
    /**
     * Broadcasts a toggle to group group_id, then inverts the cached state of that group's
     * units.
     */
    public final void sendOnoffToggleLocal( byte group_id,  byte ack_type)
    {
        int op;
        if (ACK_TYPE_NONE == ack_type)
            op = PL_PROFILE_CORE_OP_ONOFF_TOGGLE_UNACK;
        else if (ACK_TYPE_REMOTE == ack_type)
            op = PL_PROFILE_CORE_OP_ONOFF_TOGGLE;
        else if (ACK_TYPE_ALL == ack_type)
            op = PL_PROFILE_CORE_OP_ONOFF_TOGGLE_ACKALL;
        else
            return;

        // Zero payload length makes sendBroadcast send the 11-byte group header alone.
        sendBroadcast(group_id, DST_ADDRESS_TYPE_VIRTUAL,SOURCE_ADDRESS_VIRTUAL,MeshService.own_vAddr, (short)op,
                null, (short) 0);
        List<Integer> unit_list = new ArrayList<>();

        // Same masking as in sendOnoffSet, so group 200, passed in as byte -56, matches the cached
        // group id 200.
        unit_list.add(group_id & 0x0ff);

        localOnoffToggle(null, CONTROL_MODE_GROUP, unit_list);

    }
    /**
     * Sent unicast to unit_mask with no payload; LEVEL_STATUS messages later set the unit's
     * function id, level and on/off in the cache.
     */
    public final void sendLevelGet(byte[] device_addr, short unit_mask, boolean lowPower, byte level_type){
        sendRawOp(device_addr, unit_mask, PL_PROFILE_CORE_OP_LEVEL_GET, null, 0, false, UNIT0);
    }
    /**
     * The cache stores the level unsigned, so (short)-1 is kept as 65535.
     */
    public final void sendLevelSet(byte[] device_addr, short unit_mask, short level, byte ackType){
        // The payload is the 2-byte level as written by Util.short2byte; the rest of data is
        // filled by buildPacket.
        byte [] data = new byte[MAX_PACKET_LEN];
        byte [] payload = new byte[2];

        Util.short2byte(level, payload, 0);

        int op = 0;

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_LEVEL_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_LEVEL_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_LEVEL_SET_ACKALL;
        else
            return;

        short len = buildPacket(data, unit_mask,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                (short)op,  payload, (short)payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }

        // sensorOnly false means localLevelSet skips only devices with appId -3837 or -3833.
        // level, ctl.lightness and hsl.lightness all take the value, and onoff becomes level != 0.
        localLevelSet(device_addr, CONTROL_MODE_UNIT, toBitList(unit_mask), level & 0x0ffff,false);

    }

    /**
     * Broadcasts the level set to one group, then updates every cached unit in that group the same
     * way sendLevelSet updates one device.
     */
    public final void sendLevelSetLocal( byte group_id, short level_value, byte ack_type)
    {
        byte [] payload = new byte[2];

        Util.short2byte(level_value, payload, 0);

        int op;
        if (ACK_TYPE_NONE == ack_type)
            op = PL_PROFILE_CORE_OP_LEVEL_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ack_type)
            op = PL_PROFILE_CORE_OP_LEVEL_SET;
        else if (ACK_TYPE_ALL == ack_type)
            op = PL_PROFILE_CORE_OP_LEVEL_SET_ACKALL;
        else
            return;

        sendBroadcast(group_id, DST_ADDRESS_TYPE_VIRTUAL,SOURCE_ADDRESS_VIRTUAL,MeshService.own_vAddr, (short)op,
                payload, (short) payload.length);

        List<Integer> unit_list = new ArrayList<>();

        unit_list.add(group_id & 0x0ff);

        // & 0x0ffff keeps the value unsigned, so level_value (short)0x8000 is cached as 32768, not
        // -32768.
        localLevelSet(null, CONTROL_MODE_GROUP, unit_list, level_value & 0x0ffff, false);

    }

    /**
     * Sends a signed 4-byte delta through sendRawOp, so lowPower picks unicast or a broadcast to
     * group unit. The cache is not updated here.
     */
    public final void sendLevelDeltaSet(byte[] device_addr, short unit_mask, int delta_value, byte ackType, boolean lowPower, byte unit){
        byte [] payload = new byte[4];

        Util.int2byte(delta_value, payload, 0);

        int op = 0;

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_LEVEL_DELTA_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_LEVEL_DELTA_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_LEVEL_DELTA_SET_ACKALL;
        else
            return;

        sendRawOp(device_addr, unit_mask, (short)op, payload, payload.length, lowPower, unit);

    }
    /**
     * Same 2-byte payload as sendLevelSet with the LEVEL_ONLY opcodes. The cache update passes
     * sensorOnly true, so a device with appId -3834 and productId 2 or 3 keeps its cached level.
     */
    public final void sendLevelOnlySet(byte[] device_addr, short unit_mask, short level, byte ackType){
        byte [] data = new byte[MAX_PACKET_LEN];
        byte [] payload = new byte[2];

        Util.short2byte(level, payload, 0);

        int op = 0;

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_LEVEL_ONLY_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_ACKALL;
        else
            return;

        short len = buildPacket(data, unit_mask,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                (short)op,  payload, (short)payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }

        localLevelSet(device_addr, CONTROL_MODE_UNIT,toBitList(unit_mask),level & 0x0ffff,true);

    }

    /**
     * Group form of sendLevelOnlySet: broadcast first, then the same sensorOnly cache rule applied
     * to every unit in group_id.
     */
    public final void sendLevelOnlySetLocal( byte group_id, short level_value, byte ack_type)
    {
        byte [] payload = new byte[2];

        Util.short2byte(level_value, payload, 0);

        int op;
        if (ACK_TYPE_NONE == ack_type)
            op = PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ack_type)
            op = PL_PROFILE_CORE_OP_LEVEL_ONLY_SET;
        else if (ACK_TYPE_ALL == ack_type)
            op = PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_ACKALL;
        else
            return;

        sendBroadcast(group_id, DST_ADDRESS_TYPE_VIRTUAL,SOURCE_ADDRESS_VIRTUAL,MeshService.own_vAddr, (short)op,
                payload, (short) payload.length);

        List<Integer> unit_list = new ArrayList<>();

        unit_list.add(group_id & 0x0ff);

        localLevelSet(null, CONTROL_MODE_GROUP,unit_list,level_value & 0x0ffff ,true);
    }

    /**
     * Payload is 8 bytes: lightness, temperature and delta UV at 2 bytes each, then fade and
     * delay as raw bytes.
     */
    public final void sendCtlSet(byte[] device_addr, short unit_mask, short lightness, short temperature, short deltaUv,
                           byte fade, byte delay, byte ackType){
        byte [] data = new byte[MAX_PACKET_LEN];
        byte [] payload = new byte[8];

        Util.short2byte(lightness, payload, 0);
        Util.short2byte(temperature, payload, 2);
        Util.short2byte(deltaUv, payload, 4);
        payload[6] = fade;
        payload[7] = delay;

        int op = 0;

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_CTL_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_CTL_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_CTL_SET_ACKALL;
        else
            return;

        // Sent unicast only. Unlike the level setters, this changes no cached state; the
        // CTL_STATUS case is what stores CTL values.
        short len = buildPacket(data, unit_mask,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                (short)op,  payload, (short)payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }

    }
    /**
     * Broadcasts the same 8-byte payload as sendCtlSet to group_id; the cache is left as it is.
     */
    public final void sendCtlSetLocal(byte group_id, short lightness, short temperature, short deltaUv,  byte fade,
                                byte delay, byte ackType )
    {
        byte [] payload = new byte[8];

        Util.short2byte(lightness, payload, 0);
        Util.short2byte(temperature, payload, 2);
        Util.short2byte(deltaUv, payload, 4);
        payload[6] = fade;
        payload[7] = delay;

        int op;
        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_CTL_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_CTL_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_CTL_SET_ACKALL;
        else
            return;

        sendBroadcast(group_id, DST_ADDRESS_TYPE_VIRTUAL,SOURCE_ADDRESS_VIRTUAL,MeshService.own_vAddr, (short)op,
                payload, (short) payload.length);

    }
    /**
     * Sent unicast with no payload; CTL_STATUS messages set the unit's function id to CTL and
     * store lightness, temperature and delta UV.
     */
    public final void sendCtlGet(byte[] device_addr, short unit_mask, boolean lowPower, byte unit){
        sendRawOp(device_addr, unit_mask, PL_PROFILE_CORE_OP_CTL_GET, null, 0, false, UNIT0);
    }

    /**
     * Sent unicast with no payload; the LIGHTNESS_RANGE_STATUS case reaches the callback only when
     * both limits are present.
     */
    public final void sendLightnessRangeGet(byte[] device_addr, short unit_mask, boolean lowPower, int type){
        sendRawOp(device_addr, unit_mask, PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_GET,null, 0, false, UNIT0);
    }
    /**
     * Payload is 4 bytes, minimum then maximum, the same order the LIGHTNESS_RANGE_STATUS case
     * reads them after its status byte.
     */
    public final void sendLightnessRangeSet(byte[] device_addr, short unit_mask, short lightness_min, short lightness_max, byte ackType){
        byte [] data = new byte[MAX_PACKET_LEN];
        byte [] payload = new byte[4];
        Util.short2byte(lightness_min, payload, 0);
        Util.short2byte(lightness_max, payload, 2);

        int op = 0;

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_ACKALL;
        else
            return;

        short len = buildPacket(data, unit_mask,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                (short)op,  payload, (short)payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }

    }

    /**
     * Group broadcast of the same 4-byte range payload; no range values are cached anywhere in
     * this class.
     */
    public final void sendLightnessRangeSetLocal( byte group_id,  short lightness_min, short lightness_max, byte ack_type)
    {
        byte [] payload = new byte[4];

        Util.short2byte(lightness_min, payload, 0);
        Util.short2byte(lightness_max, payload, 2);

        int op;
        if (ACK_TYPE_NONE == ack_type)
            op = PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ack_type)
            op = PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET;
        else if (ACK_TYPE_ALL == ack_type)
            op = PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_ACKALL;
        else
            return;

        sendBroadcast(group_id, DST_ADDRESS_TYPE_VIRTUAL,SOURCE_ADDRESS_VIRTUAL,MeshService.own_vAddr, (short)op,
                payload, (short) payload.length);
    }

    /**
     * The cast keeps the low 16 bits of vendor_id, so 0x12345 is sent as 0x2345.
     */
    public final void sendClientInMesh(byte[] device_addr, short unit_mask, int vendor_id, boolean lowPower, byte unit){
        byte [] payload = new byte[2];

        Util.short2byte((short) vendor_id, payload, 0);

        sendRawOp(device_addr, unit_mask, PL_PROFILE_CORE_OP_CLIENT_IN_MESH, payload, 2, lowPower, unit);
    }

    /**
     * Payload is the 2-byte dst_vAddr. The unit mask comes from MeshService.genUnitMask for unit 0
     * rather than from a caller argument.
     */
    public final void sendChannelConfigGet(byte[] device_addr, short dst_vAddr, boolean lowPower, byte unit){
        byte [] payload = new byte[2];

        Util.short2byte( dst_vAddr, payload, 0);
        sendRawOp(device_addr, MeshService.getInstance().genUnitMask(UNIT0), PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_GET, payload, 2, lowPower, unit);

    }

    /**
     * Payload is 9 bytes: dst_vAddr (2), channel (1), then the 6-byte address. bt_addr must hold
     * at least 6 bytes.
     */
    public final void sendChannelConfigUpdate(byte[] device_addr, short dst_vAddr, byte channel, byte[] bt_addr,
                                        boolean add, byte ack_type, boolean lowPower, byte unit){
        int op = 0;
        byte [] payload = new byte[9];

        Util.short2byte(dst_vAddr, payload, 0);
        payload[2] = channel;

        // address is sent in reversed byte order
        for(int i = 0; i < 6; i++){
            // For bt_addr {a0, a1, a2, a3, a4, a5}, payload bytes 3 to 8 hold a5, a4, a3, a2, a1,
            // a0. The CHANNEL_CONFIG_STATUS case copies its addresses without reversing them.
            payload[i+3] = bt_addr[5-i];
        }

        // add chooses the ADD family and false the DEL family; both send the same 9-byte payload.
        if (add) {
            if (ACK_TYPE_NONE == ack_type)
                op = PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_ADD_UNACK;
            else if (ACK_TYPE_REMOTE == ack_type)
                op = PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_ADD;
            else if (ACK_TYPE_ALL == ack_type)
                op = PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_ADD_ACKALL;
            else
                return;
        }
        else
        {
            if (ACK_TYPE_NONE == ack_type)
                op = PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_DEL_UNACK;
            else if (ACK_TYPE_REMOTE == ack_type)
                op = PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_DEL;
            else if (ACK_TYPE_ALL == ack_type)
                op = PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_DEL_ACKALL;
            else
                return;
        }

        sendRawOp(device_addr, MeshService.getInstance().genUnitMask(UNIT0), (short)op, payload, payload.length, lowPower, unit);

    }


    /**
     * Payload is the signed 4-byte delta; ctlUnit is the group id when lowPower makes sendRawOp
     * broadcast. Nothing is cached.
     */
    public final void sendCtlTemperatureDeltaSet(byte[] device_addr, short  unit_mask, int delta_value, byte ackType,
                                           boolean lowPower, byte ctlUnit){
        byte [] payload = new byte[4];

        Util.int2byte(delta_value, payload, 0);


        int op = 0;
        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_CTL_TEMPERATURE_DELTA_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_CTL_TEMPERATURE_DELTA_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_CTL_TEMPERATURE_DELTA_SET_ACKALL;
        else
            return;
        sendRawOp(device_addr, unit_mask, (short)op, payload, 4, lowPower, ctlUnit);

    }

    /**
     * Payload is 6 bytes: lightness, hue, saturation, the order the HSL_STATUS case reads them in.
     * Unicast only, and the cache waits for an HSL_STATUS message.
     */
    public final void sendHslSet(byte[] device_addr, short unit_mask, short lightness, short hue, short saturation,
                           byte ackType){
        byte [] data = new byte[MAX_PACKET_LEN];
        byte [] payload = new byte[6];

        Util.short2byte(lightness, payload, 0);
        Util.short2byte(hue, payload, 2);
        Util.short2byte(saturation, payload, 4);

        int op = 0;

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_HSL_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_HSL_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_HSL_SET_ACKALL;
        else
            return;

        short len = buildPacket(data, unit_mask,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                (short)op,  payload, (short)payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }

    }
    /**
     * Group broadcast of the 6-byte HSL payload; the cache is not changed.
     */
    public final void sendHslSetLocal( byte group_id, short lightness, short hue, short saturation, byte ack_type)
    {
        byte [] payload = new byte[6];

        Util.short2byte(lightness, payload, 0);
        Util.short2byte(hue, payload, 2);
        Util.short2byte(saturation, payload, 4);

        int op;
        if (ACK_TYPE_NONE == ack_type)
            op = PL_PROFILE_CORE_OP_HSL_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ack_type)
            op = PL_PROFILE_CORE_OP_HSL_SET;
        else if (ACK_TYPE_ALL == ack_type)
            op = PL_PROFILE_CORE_OP_HSL_SET_ACKALL;
        else
            return;

        sendBroadcast(group_id, DST_ADDRESS_TYPE_VIRTUAL,SOURCE_ADDRESS_VIRTUAL,MeshService.own_vAddr, (short)op,
                payload, (short) payload.length);
    }



    /**
     * Targets unit 0 (mask 0x0001) with the one-byte payload 0x01; EXIT_MESH_STATUS messages are
     * passed to onDeviceExited.
     */
    public final void sendExitMesh(byte[] device_addr){
        byte [] data = new byte[MAX_PACKET_LEN];

        byte [] payload = new byte[1];

        payload[0] = 0x01;

        short len = buildPacket(data, (short)0x0001,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH,  payload, (short)payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }

    /**
     * Payload is the first 4 bytes of MeshService.pwd, which must hold at least that many.
     * DELETE_MESH_STATUS messages go to onDeviceDeleted.
     */
    public final void sendDeleteMesh(byte[] device_addr){
        byte [] data = new byte[MAX_PACKET_LEN];

        byte [] payload = new byte[4];

        System.arraycopy(MeshService.pwd ,0, payload, 0, 4);


        short len = buildPacket(data, (short)0x0001,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH,  payload, (short)payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }

    /**
     * Same unit and 4-byte payload as sendDeleteMesh with the reboot opcode; REBOOT_STATUS
     * messages are reported through onDeviceRebooted.
     */
    public final void sendReboot(byte[] device_addr){
        byte [] data = new byte[MAX_PACKET_LEN];

        byte [] payload = new byte[4];

        System.arraycopy(MeshService.pwd ,0, payload, 0, 4);


        short len = buildPacket(data, (short)0x0001,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CONFIG_REBOOT,  payload, (short)payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }

    /**
     * Sends a vendor opcode unicast and picks the route by address length as sendRawOp does: 4
     * bytes through API_send_profile_data, 6 bytes through API_send_btmac_profile_data, and any
     * other length or null sends nothing.
     */
    public final void sendVendorData(byte[] device_addr, short unit_mask, short vendor_opcode, byte [] payload)
    {
        byte [] data = new byte[MAX_PACKET_LEN];
        // A null payload counts as length 0, so only the header is sent.
        short payload_len = (payload != null) ?(short)payload.length:0;

        if (device_addr == null || !(4 == device_addr.length || 6 == device_addr.length ))
        {
            return;
        }
        boolean is_bt = (6 == device_addr.length);

        // In 16-bit arithmetic subtracting 0x8000 flips bit 15: vendor_opcode 0x8005 goes out as
        // 0x0005, and 0x0005 would go out as 0x8005.
        short len = buildPacket(data, unit_mask,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                (short)(vendor_opcode-PL_PROFILE_CORE_OP_VENDOR_START), payload, payload_len);

        if (len <= 0){
            return;
        }

        if (!is_bt) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
        else {
            MeshService.getInstance().API_send_btmac_profile_data(device_addr, data, len);
        }

    }
    /**
     * Group form of sendVendorData with the same bit-15 flip on the opcode; payload_len is used as
     * given and must not exceed payload's length.
     */
    public final void sendVendorDataLocal( byte group_id,short opcode, byte [] payload, short payload_len)
    {
        sendBroadcast(group_id, DST_ADDRESS_TYPE_VIRTUAL,SOURCE_ADDRESS_VIRTUAL,MeshService.own_vAddr,
                (short)(opcode-PL_PROFILE_CORE_OP_VENDOR_START), payload, payload_len);
    }
    /**
     * Payload is the 1-byte scene id; add stores the scene and false deletes it.
     * SCENE_STORE_STATUS and SCENE_DELETE_STATUS messages carry a status and the scene id back to
     * the callback.
     */
    public final void sendSceneRegister(byte[] device_addr, short unit_mask, byte scene_id,
                                  boolean add, byte ackType){
        byte [] data = new byte[MAX_PACKET_LEN];
        int op = 0;

        byte [] payload = new byte[1];
        payload[0] = scene_id;

        if (add) {
            if (ACK_TYPE_NONE == ackType)
                op = PL_PROFILE_CORE_OP_SCENE_STORE_UNACK;
            else if (ACK_TYPE_REMOTE == ackType)
                op = PL_PROFILE_CORE_OP_SCENE_STORE;
            else if (ACK_TYPE_ALL == ackType)
                op = PL_PROFILE_CORE_OP_SCENE_STORE_ACKALL;
            else
                return;
        }
        else
        {
            if (ACK_TYPE_NONE == ackType)
                op = PL_PROFILE_CORE_OP_SCENE_DELETE_UNACK;
            else if (ACK_TYPE_REMOTE == ackType)
                op = PL_PROFILE_CORE_OP_SCENE_DELETE;
            else if (ACK_TYPE_ALL == ackType)
                op = PL_PROFILE_CORE_OP_SCENE_DELETE_ACKALL;
            else
                return;
        }


        short len = buildPacket(data, unit_mask,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                (short)op,  payload, (short)payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }

    }
    /**
     * Group broadcast version of sendSceneRegister with the same 1-byte payload and opcode choice.
     */
    public final void sendSceneRegisterLocal( byte group_id, byte scene_id, boolean add, byte ack_type) {
        byte[] payload = new byte[1];
        int op;
        payload[0] = scene_id;
        if (add) {
            if (ACK_TYPE_NONE == ack_type)
                op = PL_PROFILE_CORE_OP_SCENE_STORE_UNACK;
            else if (ACK_TYPE_REMOTE == ack_type)
                op = PL_PROFILE_CORE_OP_SCENE_STORE;
            else if (ACK_TYPE_ALL == ack_type)
                op = PL_PROFILE_CORE_OP_SCENE_STORE_ACKALL;
            else
                return;
        }
        else{
            if (ACK_TYPE_NONE == ack_type)
                op = PL_PROFILE_CORE_OP_SCENE_DELETE_UNACK;
            else if (ACK_TYPE_REMOTE == ack_type)
                op = PL_PROFILE_CORE_OP_SCENE_DELETE;
            else if (ACK_TYPE_ALL == ack_type)
                op = PL_PROFILE_CORE_OP_SCENE_DELETE_ACKALL;
            else
                return;
        }

        sendBroadcast(group_id, DST_ADDRESS_TYPE_VIRTUAL, SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr, (short) op,
                payload, (short) payload.length);
    }
    /**
     * No payload; SCENE_REGISTER_STATUS messages carry a 32-byte bitmap that handleStatus turns
     * into a list of up to 256 scene ids.
     */
    public final void sendSceneRegisterGet(byte[] device_addr, short  unit_mask){
        byte [] data = new byte[MAX_PACKET_LEN];

        short len = buildPacket(data, unit_mask,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_SCENE_REGISTER_GET,  null, (short)0);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);

        }
    }

    /**
     * The (byte)0 length widens to a short 0, so only the header is broadcast and the null payload
     * is never read.
     */
    public final void sendSceneRegisterGetLocal(byte group_id){
        sendBroadcast(group_id, DST_ADDRESS_TYPE_VIRTUAL,SOURCE_ADDRESS_VIRTUAL,MeshService.own_vAddr, PL_PROFILE_CORE_OP_SCENE_REGISTER_GET,
                null, (byte)0);

    }
    /**
     * Recall goes through sendRawOp, so lowPower can make it a group broadcast; SCENE_STATUS
     * messages carry the unit's resulting values.
     */
    public final void sendSceneRecall(byte[] device_addr, short unit_mask, byte scene_id, byte ackType, boolean lowPower, byte unit){
        int op = 0;

        byte [] payload = new byte[1];
        payload[0] = scene_id;

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_SCENE_RECALL_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_SCENE_RECALL;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_SCENE_RECALL_ACKALL;
        else
            return;


        sendRawOp(device_addr, unit_mask, (short)op, payload, 1, lowPower, unit);

    }

    /**
     * Sends name_len bytes of mesh_name to unit 0. name_len above 189 makes buildPacket return 0
     * so nothing is sent, and mesh_name must hold at least name_len bytes for the copy.
     */
    public final void sendMeshNameSet(byte[] device_addr, byte[] mesh_name, short  name_len, byte ackType, boolean lowPower){
        byte [] data = new byte[MAX_PACKET_LEN];
        int op = 0;

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET_ACKALL;
        else
            return;

        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add(0);

        short len = buildPacket(data, toBitMask(unit_list), SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                (short)op,  mesh_name, name_len);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }
    /**
     * Uses the whole mesh_name array as the payload; a name over 189 bytes is dropped by
     * sendBroadcast.
     */
    public final void sendMeshNameSetLocal(byte group_id, byte []mesh_name,   byte ack_type)
    {
        int op;
        if (ACK_TYPE_NONE == ack_type)
            op = PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ack_type)
            op = PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET;
        else if (ACK_TYPE_ALL == ack_type)
            op = PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET_ACKALL;
        else
            return;

        sendBroadcast(group_id, DST_ADDRESS_TYPE_VIRTUAL,SOURCE_ADDRESS_VIRTUAL,MeshService.own_vAddr, (short)op,
                mesh_name, (short) mesh_name.length);
    }
    /**
     * Unit 0, no payload; MESH_NAME_STATUS messages store the returned name in the device's
     * meshName.
     */
    public final void sendMeshNameGet(byte[] device_addr, boolean lowPower){
        byte [] data = new byte[MAX_PACKET_LEN];
        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add(0);

        short len = buildPacket(data, toBitMask(unit_list),  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_GET,  null, (short)0);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }

    /**
     * Same layout as sendMeshNameSet: name_len bytes of device_name to unit 0, dropped when over
     * 189.
     */
    public final void sendDeviceNameSet(byte[] device_addr, byte[] device_name, short  name_len, byte ackType, boolean lowPower){
        byte [] data = new byte[MAX_PACKET_LEN];
        int op = 0;

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET_ACKALL;
        else
            return;

        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add(0);

        short len = buildPacket(data, toBitMask(unit_list), SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                (short)op,  device_name, name_len);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }
    /**
     * Whole device_name array as the payload, broadcast to group_id.
     */
    public final void sendDeviceNameSetLocal(byte group_id, byte []device_name,   byte ack_type)
    {
        int op;
        if (ACK_TYPE_NONE == ack_type)
            op = PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ack_type)
            op = PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET;
        else if (ACK_TYPE_ALL == ack_type)
            op = PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET_ACKALL;
        else
            return;

        sendBroadcast(group_id, DST_ADDRESS_TYPE_VIRTUAL,SOURCE_ADDRESS_VIRTUAL,MeshService.own_vAddr, (short)op,
                device_name, (short) device_name.length);
    }

    /**
     * Unit 0, no payload; DEVICE_NAME_STATUS messages pass the returned name to setDeviceName on
     * the cached device.
     */
    public final void sendDeviceNameGet(byte[] device_addr, boolean lowPower){
        byte [] data = new byte[MAX_PACKET_LEN];
        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add(0);

        short len = buildPacket(data, toBitMask(unit_list),  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_GET,  null, (short)0);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }

    /**
     * Payload is group_id, g_local_ver (2 bytes), a length byte and the name, so a 3-byte name
     * makes a 7-byte payload and an 18-byte packet. The GROUP_NAME_STATUS case reads the same
     * layout after a status byte.
     */
    public final void sendGroupNameSet(byte[] device_addr, byte group_id,  short g_local_ver, byte [] group_name,
                                 byte ack_type, boolean lowPower){
        byte [] data = new byte[MAX_PACKET_LEN];
        byte [] payload = new byte[4 + group_name.length];
        int op;

        payload[0] = group_id;
        Util.short2byte(g_local_ver, payload, 1);
        // The length byte is read back with & 0xff, so lengths up to 185, the most that fits in
        // one packet here, survive the signed cast.
        payload[3] = (byte)group_name.length;
        System.arraycopy(group_name,0,payload,4,group_name.length);

        if (ACK_TYPE_NONE == ack_type)
            op = PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ack_type)
            op = PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_SET;
        else if (ACK_TYPE_ALL == ack_type)
            op = PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_SET_ACKALL;
        else
            return;

        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add(0);

        short len = buildPacket(data, toBitMask(unit_list), SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                (short)op,     payload, (short) payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }

    /**
     * One-byte payload naming the group whose name is wanted, always addressed to unit 0.
     */
    public final void sendGroupNameGet(byte[] device_addr,  byte group_id, boolean lowPower) {
        byte[] data = new byte[MAX_PACKET_LEN];
        byte[] payload = new byte[1];

        payload[0] = group_id;

        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add(0);

        short len = buildPacket(data, toBitMask(unit_list),  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_GET,payload, (short)payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }

    /**
     * Payload is the group id; the request always addresses unit 0.
     */
    public final void sendGroupGet(byte[] device_addr, byte group_id) {
        byte[] data = new byte[MAX_PACKET_LEN];
        byte[] payload = new byte[1];

        payload[0] = group_id;
        PlLog.d(TAG, "groupGet " + group_id);

        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add(0);

        short len = buildPacket(data, toBitMask(unit_list),  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CONFIG_GROUP_GET,payload, (short)payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }

    /**
     * Payload is 34 bytes: the first 32 bytes of mask, one bit per group id 0 to 255, then addr.
     * mask must hold at least 32 bytes. The GROUP_STATUS case reads the same 32-byte bitmap.
     */
    public final void sendGroupSet(byte[] device_addr, short addr, byte [] mask, byte ack_type) {
        byte[] data = new byte[MAX_PACKET_LEN];
        byte[] payload = new byte[32+2];
        int op;
        PlLog.d(TAG, "groupSet");

        if (ACK_TYPE_NONE == ack_type)
            op = PL_PROFILE_CORE_OP_CONFIG_GROUP_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ack_type)
            op = PL_PROFILE_CORE_OP_CONFIG_GROUP_SET;
        else if (ACK_TYPE_ALL == ack_type)
            op = PL_PROFILE_CORE_OP_CONFIG_GROUP_SET_ACKALL;
        else
            return;

        System.arraycopy(mask,0,payload,0,32);
        Util.short2byte(addr, payload, 32);

        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add(0);

        short len = buildPacket(data, toBitMask(unit_list),  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                (short)op, payload, (short)payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }
    /**
     * Payload is 3 bytes: group id, then addr. add picks the ADD family and false the DELETE
     * family.
     */
    public final void sendGroupAddDel(byte[] device_addr, short addr, byte group_id, boolean add, byte ack_type) {
        byte[] data = new byte[MAX_PACKET_LEN];
        byte[] payload = new byte[3];
        int op = 0;
        PlLog.d(TAG, "groupAddDel");

        if (add) {
            if (ACK_TYPE_NONE == ack_type)
                op = PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD_UNACK;
            else if (ACK_TYPE_REMOTE == ack_type)
                op = PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD;
            else if (ACK_TYPE_ALL == ack_type)
                op = PL_PROFILE_CORE_OP_CONFIG_GROUP_ADD_ACKALL;
            else
                return;
        }
        else
        {
            if (ACK_TYPE_NONE == ack_type)
                op = PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE_UNACK;
            else if (ACK_TYPE_REMOTE == ack_type)
                op = PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE;
            else if (ACK_TYPE_ALL == ack_type)
                op = PL_PROFILE_CORE_OP_CONFIG_GROUP_DELETE_ACKALL;
            else
                return;
        }

        payload[0] = group_id;
        Util.short2byte(addr, payload, 1);

        ArrayList<Integer> unit_list = new ArrayList<>();

        unit_list.add(0);

        short len = buildPacket(data, toBitMask(unit_list), SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                (short)op, payload, (short)payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }

    /**
     * Payload is 4 bytes: property, on/off as 1 or 0, sensitivity. sensorDevId is cut to a byte
     * and serves as the group id when lowPower makes sendRawOp broadcast.
     */
    public final void sendSensorSettingSet(byte[] device_addr, short  unit_mask, byte sensor_property, boolean onoff,
                                        short sensitivity, byte ackType, boolean lowPower, int sensorDevId){
        int op = 0;

        byte [] payload = new byte[4];

        payload[0] = sensor_property;
        payload[1] = onoff ? (byte)0x01 : (byte)0x00;
        Util.short2byte(sensitivity, payload, 2);

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_SENSOR_SETTING_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_SENSOR_SETTING_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_SENSOR_SETTING_SET_ACKALL;
        else
            return;

        sendRawOp(device_addr, unit_mask, (short)op, payload, 4, lowPower, (byte)sensorDevId);

    }



    /**
     * Two-byte form carrying only the property and the on/off flag.
     */
    public final void sendSensorOnoffSet(byte[] device_addr, short unit_mask, byte sensor_property, boolean onoff,
                                      byte ackType, boolean lowPower, int sensorDevId){
        int op = 0;

        byte [] payload = new byte[2];

        payload[0] = sensor_property;
        payload[1] = onoff ? (byte)0x01 : (byte)0x00;

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_SENSOR_SETTING_ONOFF_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_SENSOR_SETTING_ONOFF_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_SENSOR_SETTING_ONOFF_SET_ACKALL;
        else
            return;

        sendRawOp(device_addr, unit_mask, (short)op, payload, 2, lowPower, (byte)sensorDevId);

    }


    /**
     * Three-byte form: property, then sensitivity at offset 1.
     */
    public final void sendSensorSensitivitySet(byte[] device_addr, short unit_mask, byte sensor_property,
                                         short sensitivity, byte ackType, boolean lowPower, int sensorDevId){
        int op = 0;

        byte [] payload = new byte[3];

        payload[0] = sensor_property;

        Util.short2byte(sensitivity, payload, 1);

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_SENSOR_SETTING_SENSITIVITY_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_SENSOR_SETTING_SENSITIVITY_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_SENSOR_SETTING_SENSITIVITY_SET_ACKALL;
        else
            return;

        sendRawOp(device_addr, unit_mask, (short)op, payload, 3, lowPower, (byte)sensorDevId);

    }
    /**
     * Sent unicast with a one-byte payload naming the property. The SENSOR_SETTING_STATUS case
     * updates cached sensors only for devices with appId -3834.
     */
    public final void sendSensorSettingGet(byte[] device_addr, short  unit_mask, byte sensor_property,
                                     boolean lowPower, int sensorDevId){
        byte [] payload = new byte[1];
        payload[0] = sensor_property;

        sendRawOp(device_addr, unit_mask, PL_PROFILE_CORE_OP_SENSOR_SETTING_GET, payload,  1, false, (byte)0);

    }
    /**
     * Payload is 8 bytes: year (2), month, day, hour, minute, second, day of week. The TIME_STATUS
     * case reads the same fields after a status byte and adds 1 to the month byte.
     */
    public final void sendTimeSet(byte[] device_addr, short  unit_mask,
                            short year, byte month, byte day, byte hour, byte minute, byte second, byte day_of_week,
                            byte ackType){
        byte [] data = new byte[MAX_PACKET_LEN];
        int op = 0;

        byte [] payload = new byte[8];

        Util.short2byte(year, payload,0);
        payload[2] = month;
        payload[3] = day;
        payload[4] = hour;
        payload[5] = minute;
        payload[6] = second;
        payload[7] = day_of_week;
        PlLog.d(TAG, "timeSet " + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second + " " + day_of_week);

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_TIME_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_TIME_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_TIME_SET_ACKALL;
        else
            return;


        short len = buildPacket(data, unit_mask,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                (short)op,  payload, (short)payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }

    }

    /**
     * Group broadcast form of sendTimeSet with the same 8-byte payload.
     */
    private void sendTimeSetLocal(byte group_id,
                           short year, byte month, byte day, byte hour, byte minute, byte second, byte day_of_week,
                           byte ackType)
    {
        byte [] payload = new byte[8];
        int op;

        Util.short2byte(year, payload,0);
        payload[2] = month;
        payload[3] = day;
        payload[4] = hour;
        payload[5] = minute;
        payload[6] = second;
        payload[7] = day_of_week;

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_TIME_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_TIME_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_TIME_SET_ACKALL;
        else
            return;

        sendBroadcast(group_id, DST_ADDRESS_TYPE_VIRTUAL,SOURCE_ADDRESS_VIRTUAL,MeshService.own_vAddr, (short)op,
                payload, (short) payload.length);

    }

    /**
     * Sent unicast with no payload; TIME_STATUS messages report either a status alone or the full
     * date and time.
     */
    public final void sendTimeGet(byte[] device_addr, short unit_mask, boolean lowPower, byte unit){

        sendRawOp(device_addr, unit_mask, PL_PROFILE_CORE_OP_TIME_GET, null, 0, false, UNIT0);

    }
    /**
     * Payload is 7 bytes: sync type, period, 2-byte adjustment, hour, minute, second. With
     * lowPower, the same payload is broadcast to group unit.
     */
    public final void sendTimeSyncSettingSet(byte[] device_addr, short unit_mask,  byte sync_type, byte period,
                                       short adjust_sec_per_day, byte hour, byte minute, byte second,  byte ackType,
                                       boolean lowPower, byte unit){
        byte [] data = new byte[MAX_PACKET_LEN];
        int op = 0;

        byte [] payload = new byte[7];

        payload[0] = sync_type;
        payload[1] = period;
        Util.short2byte(adjust_sec_per_day, payload, 2);
        payload[4] = hour;
        payload[5] = minute;
        payload[6] = second;

        PlLog.d(TAG, "timeSyncSettingSet " + sync_type +", " + period + ", " + adjust_sec_per_day +", " + hour + ":"+ minute +":"+ second);


        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_TIME_SYNC_SETTING_SET_ACKALL;
        else
            return;

        if(!lowPower) {
            short len = buildPacket(data, unit_mask, SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                    MeshService.own_vAddr,
                    (short) op, payload, (short) 7);

            if (len > 0) {
                MeshService.getInstance().API_send_profile_data(device_addr, data, len);
            }
        }
        else{
            sendBroadcast(unit, DST_ADDRESS_TYPE_VIRTUAL, SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr, (short) op,
                    payload, (short) 7);
        }
    }

    /**
     * Uses the same SCHEDULE_SET opcodes as sendScheduleAdd; only the 2-byte payload, index then
     * on/off, tells the two apart. Always sent unicast.
     */
    public final void sendScheduleOnoff(byte[] device_addr, short  unit_mask, byte index, byte onoff, byte ackType,
                                     boolean lowPower, byte unit){

        byte [] payload = new byte[2];
        int op;

        PlLog.d(TAG, "scheduleOnoff " + index + ", onoff " + onoff);

        payload[0] = index;
        payload[1] = onoff;

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_SCHEDULE_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_SCHEDULE_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_SCHEDULE_SET_ACKALL;
        else
            return;

        sendRawOp(device_addr, unit_mask, (short)op, payload, payload.length, false, UNIT0);

    }

    /**
     * Payload is 29 bytes: 0 index, 1 type, 2 period, 3 reserved, 4-5 year, 6 month, 7 day, 8
     * hour, 9 minute, 10 second, 11 day of week, 12 target type, 13-19 target, 20 action, 21-26
     * action parameters, 27-28 transition. control_target needs 7 bytes and action_para 6.
     */
    public final void sendScheduleAdd(byte[] device_addr, short  unit_mask, byte index, byte schedule_type, byte period,
                                short year, byte month, byte day, byte hour, byte minute, byte second, byte day_of_week,
                                   byte control_target_type, byte[] control_target,
                                   byte action, byte [] action_para, short transition,
                                  byte ackType,
                                   boolean lowPower, byte unit){
        byte [] data = new byte[MAX_PACKET_LEN];
        int op = 0;

        byte [] payload = new byte[29];

        payload[0] = index;
        payload[1] = schedule_type;
        payload[2] = period;
        payload[3] = 0; //reserve

        Util.short2byte(year, payload,4);
        payload[6] = month;
        payload[7] = day;
        payload[8] = hour;
        payload[9] = minute;
        payload[10] = second;
        payload[11] = day_of_week;
        payload[12] = control_target_type;

        System.arraycopy(control_target,0,payload,13,7);

        payload[20] = action;

        System.arraycopy(action_para,0,payload,21,6);
        Util.short2byte(transition, payload,27);

        PlLog.d(TAG, "scheduleAdd " + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second + " " + day_of_week);

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_SCHEDULE_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_SCHEDULE_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_SCHEDULE_SET_ACKALL;
        else
            return;

        short len = buildPacket(data, unit_mask,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                (short)op,  payload, (short)payload.length);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }

    /**
     * One-byte payload with the schedule index; always sent unicast.
     */
    public final void sendScheduleDelete(byte[] device_addr, short  unit_mask, byte index,  byte ackType,
                                  boolean lowPower, byte unit){

        byte [] payload = new byte[1];
        int op;

        payload[0] = index;

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_SCHEDULE_DEL_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_SCHEDULE_DEL;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_SCHEDULE_DEL_ACKALL;
        else
            return;

        sendRawOp(device_addr, unit_mask, (short)op, payload, payload.length, false, UNIT0);
    }

    /**
     * No payload, unicast only, with the caller's unit mask.
     */
    public final void sendScheduleGet(byte[] device_addr, short  unit_mask) {

        byte[] data = new byte[MAX_PACKET_LEN];

        short len = buildPacket(data, unit_mask, SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_SCHEDULE_GET, null, (short) 0);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }

    /**
     * Payload is 10 bytes: onoff, hour, then latitude and longitude as 4-byte floats. With isGet
     * only the first byte is sent, on either path.
     */
    public final void sendAstroSet(byte[] device_addr, short  unit_mask, boolean isGet, byte onoff, byte hour, float lat, float lng, byte ackType,
                                  boolean lowPower, byte unit){
        byte [] data = new byte[MAX_PACKET_LEN];
        int op = 0;

        byte [] payload = new byte[10];

        payload[0] = onoff;
        payload[1] = hour;
        Util.float2byte(lat, payload,2);
        Util.float2byte(lng, payload,6);

        PlLog.d(TAG, "astroSet " + onoff);

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_ASTRO_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_ASTRO_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_ASTRO_SET_ACKALL;
        else
            return;

        if (!lowPower)
        {
            short len = buildPacket(data, unit_mask,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                    MeshService.own_vAddr,
                    (short)op,  payload, (short)(isGet? 1:payload.length));

            if (len > 0) {
                MeshService.getInstance().API_send_profile_data(device_addr, data, len);
            }
        }
        else {
            sendBroadcast(unit, DST_ADDRESS_TYPE_VIRTUAL,SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr, (short)op,
                    payload, (short)(isGet?1:payload.length));

        }
    }

    /**
     * Unicast only, no payload. The ASTRO_STATUS case accepts either a status alone or status plus
     * type, period, latitude and longitude.
     */
    public final void sendAstroGet(byte[] device_addr, short unit_mask, boolean lowPower, byte unit){

        byte[] data = new byte[MAX_PACKET_LEN];

        short len = buildPacket(data, unit_mask, SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_ASTRO_GET, null, (short) 0);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }

    }

    /**
     * Payload is a count byte followed by 11 bytes per clock: index, offsetMinute (2), funcId (2),
     * funcPara (6). Three clocks make 34 bytes; 17 is the most that fits (188 bytes), and 18 make
     * buildPacket return 0 or sendBroadcast drop the packet.
     */
    public final void sendAstroRegSet(byte[] device_addr, short  unit_mask, List<DeviceBean.AstroClock> astro_list, byte ackType,
                           boolean lowPower, byte unit){
        byte [] data = new byte[MAX_PACKET_LEN];
        int op = 0;
        byte [] payload = new byte[11*astro_list.size()+1];
        int offset = 0;

        // offset ends at 1 + 11 * size, equal to the array length, and that is the length sent.
        payload[offset++] = (byte)astro_list.size();

        for (int i = 0; i < astro_list.size(); i++)
        {
            payload[offset++] = (byte)astro_list.get(i).index;
            Util.short2byte((short)astro_list.get(i).offsetMinute, payload,offset);
            offset += 2;
            Util.short2byte((short)astro_list.get(i).funcId, payload,offset);
            offset += 2;
            // funcPara must hold at least 6 bytes for this copy.
            System.arraycopy(astro_list.get(i).funcPara,0,payload,offset,6);
            offset += 6;
        }


        PlLog.d(TAG, "astroRegSet " + astro_list.size());

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_ASTRO_REG_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_ASTRO_REG_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_ASTRO_REG_SET_ACKALL;
        else
            return;

        if (!lowPower)
        {
            short len = buildPacket(data, unit_mask,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                    MeshService.own_vAddr,
                    (short)op,  payload, (short)offset);

            if (len > 0) {
                MeshService.getInstance().API_send_profile_data(device_addr, data, len);
            }
        }
        else {
            sendBroadcast(unit, DST_ADDRESS_TYPE_VIRTUAL,SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr, (short)op,
                    payload, (short)offset);

        }
    }
    /**
     * One-byte index payload, unicast or broadcast to group unit in low power mode; the
     * ASTRO_REG_STATUS case reads the same 11-byte clock layout.
     */
    public final void sendAstroRegGet(byte[] device_addr, short unit_mask, byte index, boolean lowPower, byte unit){

        byte[] data = new byte[MAX_PACKET_LEN];

        byte [] payload = new byte[1];
        payload[0] = index;

        if (!lowPower)
        {
            short len = buildPacket(data, unit_mask, SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                    MeshService.own_vAddr,
                    PL_PROFILE_CORE_OP_ASTRO_REG_GET, payload, (short) payload.length);
            if (len > 0) {
                MeshService.getInstance().API_send_profile_data(device_addr, data, len);
            }
        }
        else{
            sendBroadcast(unit, DST_ADDRESS_TYPE_VIRTUAL,SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr, PL_PROFILE_CORE_OP_ASTRO_REG_GET,
                    payload, (short)payload.length);

        }


    }
    /**
     * Payload is the target type byte followed by 7 bytes of control_target, such as the 7-byte
     * CLIENT_CONTROL_ALL.
     */
    public final void sendClientControlTargetSet(byte[] device_addr, short  unit_mask, byte control_target_type, byte [] control_target, byte ackType,
                                         boolean lowPower, byte unit){
        byte [] data = new byte[MAX_PACKET_LEN];
        int op = 0;

        byte [] payload = new byte[8];

        payload[0] = control_target_type;
        System.arraycopy(control_target,0,payload,1,7);

        PlLog.d(TAG, "clientControlTargetSet " + Util.byte2HexStr(payload));

        if (ACK_TYPE_NONE == ackType)
            op = PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_SET_UNACK;
        else if (ACK_TYPE_REMOTE == ackType)
            op = PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_SET;
        else if (ACK_TYPE_ALL == ackType)
            op = PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_SET_ACKALL;
        else
            return;

        if (!lowPower)
        {
            short len = buildPacket(data, unit_mask,  SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                    MeshService.own_vAddr,
                    (short)op,  payload, (short)payload.length);

            if (len > 0) {
                MeshService.getInstance().API_send_profile_data(device_addr, data, len);
            }
        }
        else {
            sendBroadcast(unit, DST_ADDRESS_TYPE_VIRTUAL,SOURCE_ADDRESS_VIRTUAL, MeshService.own_vAddr, (short)op,
                    payload, (short)payload.length);

        }
    }

    /**
     * Unicast only, no payload; the CLIENT_CONTROL_TARGET_STATUS case decodes the reply.
     */
    public final void sendClientControlTargetGet(byte[] device_addr, short unit_mask, boolean lowPower, byte unit){

        byte[] data = new byte[MAX_PACKET_LEN];

        short len = buildPacket(data, unit_mask, SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                MeshService.own_vAddr,
                PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_GET, null, (short) 0);

        if (len > 0) {
            MeshService.getInstance().API_send_profile_data(device_addr, data, len);
        }
    }
    /**
     *
     * @param cmd_data            cmd content
     * @param cmd_len             len of cmd data
     * Cmd[op(2byte)] | Cmd_paras
     */
    public final void sendRawOp(byte[] device_addr, short unit_mask, short cmd_op, byte [] cmd_data, int cmd_len, boolean lowPower, int unit){
        // Sends one command. With lowPower false it is unicast: unit_mask is the destination unit
        // mask written to header bytes 1-2, and cmd_op is the operation code. With lowPower true
        // it is a group broadcast: unit is the group id and device_addr is not used. A null
        // address, or an address that is not 4 or 6 bytes, sends nothing on the unicast path.
        byte [] data = new byte[MAX_PACKET_LEN];

        if (!lowPower) {
            if (device_addr == null || !(4 == device_addr.length || 6 == device_addr.length ))
            {
               return;
            }
            boolean is_bt = (6 == device_addr.length);

            short len = buildPacket(data, unit_mask, SOURCE_ADDRESS_NONE, DST_ADDRESS_TYPE_PUBLIC,
                    MeshService.own_vAddr,
                    cmd_op, cmd_data, (short) cmd_len);
            if (len <= 0){
                return;
            }

            if (!is_bt) {
                MeshService.getInstance().API_send_profile_data(device_addr, data, len);
            }
            else {
                MeshService.getInstance().API_send_btmac_profile_data(device_addr, data, len);
            }
        }
        else{
            // (byte)unit keeps the low 8 bits, so a unit of 300 becomes group 44.
            sendBroadcast((byte)unit, DST_ADDRESS_TYPE_VIRTUAL,SOURCE_ADDRESS_VIRTUAL,MeshService.own_vAddr, cmd_op,
                    cmd_data, (short) cmd_len);

        }
    }
    /**
     * Builds a group-addressed packet and sends it to MeshService.broadcast_addr. The first three
     * bytes follow handlePacket's CONTROL_MODE_GROUP form: mode 1, a group count of 1, then
     * group_id as the single group id. The rest of the header matches buildPacket, which keeps
     * the header at 11 bytes in both forms.
     */
    static public void sendBroadcast(byte group_id, byte dst_address_type, byte src_address_type,
                                     byte[] src_addr, short opcode, byte [] payload, short payload_len) {

        byte[] data = new byte[MAX_PACKET_LEN];

        data[0] = CONTROL_MODE_GROUP;
        data[1] = 0x01;
        // Read back as the only group id. The *Local senders mirror this by updating the cache for
        // group group_id.
        data[2] = group_id;

        // src_addr must hold at least 4 bytes; only those are copied into bytes 5 to 8.
        data[3] = UNIT0;
        data[4] = SOURCE_ADDRESS_VIRTUAL;

        System.arraycopy(src_addr, 0, data, 5, 4); //unicast vaddr
        Util.short2byte(opcode, data, 9);

        int total_len = 11 + payload_len;

        // The header is already written when this check fails, but nothing is sent: a 190-byte
        // payload gives 201 and is dropped.
        if (total_len > MAX_PACKET_LEN )
        {
            return;
        }

        short len = 11;
        // A zero or negative payload_len sends only the 11-byte header, and payload may then be
        // null.
        if (payload_len > 0) {
            System.arraycopy(payload, 0, data, 11, payload_len);
            len = (short) total_len;
        }

        MeshService.getInstance().API_send_profile_data(MeshService.broadcast_addr, data, len);

    }

    /**
     * Writes the unit-addressed header into data and appends the payload: byte 0 mode, 1-2 unit
     * mask, 3 unit, 4 source type, 5-8 the first 4 bytes of src_addr, 9-10 opcode, payload from
     * byte 11. Returns the packet length, or 0 when 11 + payload_len exceeds MAX_PACKET_LEN; an
     * 8-byte payload gives 19. data must be at least as long as the result.
     */
    static public short buildPacket(byte[] data, short unit_mask, byte src_address_type, byte dst_address_type,
                                byte[] src_addr, short opcode, byte [] payload, short payload_len) {

        data[0] = CONTROL_MODE_UNIT;
        Util.short2byte(unit_mask, data, 1);

        data[3] = UNIT0;
        data[4] = SOURCE_ADDRESS_VIRTUAL;

        System.arraycopy(src_addr, 0, data, 5, 4); //unicast vaddr
        Util.short2byte(opcode, data, 9);

        int total_len = 11 + payload_len;

        // Returning 0 is the only failure signal; every caller checks len before sending.
        if (total_len > MAX_PACKET_LEN )
        {
            return 0;
        }

        // Zero or negative payload_len yields a header-only packet of 11, and payload may then be
        // null.
        short len = 11;
        if (payload_len > 0) {
            System.arraycopy(payload, 0, data, 11, payload_len);
            len = (short) total_len;
        }

        return len;

    }
    /**
     * The source of one received packet: the unit and address type from its header and the address
     * bytes. A virtual address fills only the first 4 of the 6 bytes.
     */
    public static final class PacketSource{
        byte unit;
        byte addrType;
        byte [] addr = new byte[PL_PROFILE_ADDRESS_PUBLIC_LEN];
        private void print()
        {
            PlLog.d(TAG, "PacketSource unit:" + unit + ", addrType: " + addrType + ", addr:" +
                    Util.byte2HexStr(addr));
        }
    }
    /**
     * Reads the group section used by the newer report formats and returns the index after it, or
     * -1 when the mask section is missing or short. Layout: a mask length byte, one mask of that
     * length per unit, then an optional name (length byte plus bytes) and an optional list of
     * (group id, 2-byte version) triples. device.unitInfoList must already hold unitNum entries.
     */
    private static short parseUnitGroups(short index, byte[] data, short len, DeviceBean device)
    {
        byte [] mask;
        byte mask_len;
        byte name_len;
        int group_count;

        // With no bytes left, not even the mask length byte is present.
        if (len - index < 1) {
            return -1;
        }
        mask_len = data[index];
        index++;
        // A mask length over 127 reads as negative and is refused, as is a report too short for
        // every unit's mask.
        if (mask_len < 0 || len - index < device.unitNum * mask_len) {
            return -1;
        }
        for (int i = 0; i < device.unitNum; i ++)
        {
            DeviceBean.UnitInfo unitInfo = device.unitInfoList.get(i);
            mask = new byte[mask_len];
            System.arraycopy(data,index, mask,0,mask_len);
            index += mask_len;

            // Clearing first makes the report replace earlier membership rather than add to it.
            unitInfo.groupList.clear();

            // Bit j of the mask means group j, lowest bit first: with mask_len 2 and bytes 0x05,
            // 0x01 the unit's groups are [0, 2, 8].
            for (int j = 0; j < (mask_len << 3); j ++){
                if ((mask[j / 8] & (0x01 << (j % 8))) != 0){
                    unitInfo.groupList.add(j);
                }
            }
        }

        name_len = (len - index > 0) ? data[index++] : 0;
        // name_len is a signed byte, so names over 127 bytes are skipped, as is any name that does
        // not fully fit.
        if (name_len > 0 && (len - index >= name_len)){
            byte[] name = new byte[name_len];
            System.arraycopy(data, index,name,0,name_len);
            index += name_len;
            device.setDeviceName(Util.FromUtf8(name));

        }
        // The count is read unsigned. If fewer than count * 3 bytes follow, the whole list is
        // skipped, but the index past the count byte is still returned.
        group_count = (len - index > 0) ? (data[index++] & 0x0ff) : 0;
        if ((len - index >= group_count*3)){
            for (int j = 0; j < group_count; j ++){
                int group_id = data[index++] & 0x0ff;
                int group_version = 0x0ffff & Util.byte2short(data, index);
                index += 2;

                // Each group's version goes to GroupNameManagement with this device's virtual
                // address in hex and its Bluetooth address string.
                GroupNameManagement.getInstance().pingRespGroupNameCheck(
                        group_id, group_version, Util.byte2HexStr(device.vAddr), device.btAddrStr);
            }
        }
        return index;
    }
    /**
     * Drops list entries whose btAddrStr matches the new device, appends it and re-sorts the
     * shared list in DeviceBean's natural order. When the list size equals API_get_dev_num, group
     * name updating starts, and it starts again on each report that leaves the list at that size.
     */
    private static void addOrReplaceDevice(DeviceBean device)
    {
        for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {

            if (MeshService.getInstance().API_get_list().get(i).getBtAddrStr().equals(device.btAddrStr)) {
                MeshService.getInstance().API_get_list().remove(i);
            }
        }

        MeshService.getInstance().API_get_list().add(device);
        Collections.sort(MeshService.getInstance().API_get_list());


        if (MeshService.getInstance().API_get_list().size() == MeshService.getInstance().API_get_dev_num())
        {
            GroupNameManagement.getInstance().startGroupNameUpdate();
        }

    }

    /**
     * Appends a sensor entry to unit 0, off and at sensitivity 0. The device must have at least
     * one unit; parseUnitInfo checks this before calling.
     */
    private static void addSensor(DeviceBean device, byte property)
    {
        DeviceBean.SensorSetting sensorSetting = new DeviceBean.SensorSetting();
        sensorSetting.property = property;

        sensorSetting.onoff = false;
        sensorSetting.sensitivity = 0;
        device.unitInfoList.get(UNIT0).sensorList.add(sensorSetting);
    }

    /**
     * Parses the report format for appId -3834: the group section, unit 0's function id and
     * values, two sensor on/off bytes, an optional block of ADC flag, motion sensitivity and auto
     * mode, and an optional block of two step times. An early return leaves the device out of the
     * shared list; otherwise it replaces the entry with the same Bluetooth address.
     */
    private void parseUnitInfo(PacketSource src, short index, byte[] data, short len, DeviceBean device)
    {
        index = parseUnitGroups(index, data, len, device);
        if (index < 0 || device.unitInfoList.isEmpty()) {
            return;
        }

        // The call order fixes the positions used later: motion at sensorList index 0, luminance
        // at 1.
        addSensor(device, SENSOR_PROPERTY_MOTION);
        addSensor(device, SENSOR_PROPERTY_LUMINANCE);

        //parse unit 0 info
        DeviceBean.UnitInfo unitInfo = device.unitInfoList.get(UNIT0);
        if (len - index < 2) {
            return;
        }
        unitInfo.functionId = 0x0ffff & Util.byte2short(data, index);
        index += 2;

        // LEVEL carries 2 value bytes and CTL 6, and on/off is derived as level or lightness not
        // equal to 0. Any other function id reads no values here.
        if ((PL_PROFILE_FUNCTION_ID_LEVEL == unitInfo.functionId) && (len - index >= 2)) {
            unitInfo.level = 0x0ffff & Util.byte2short(data, index);
            index += 2;
            unitInfo.onoff = unitInfo.level != 0;
        }
        else if ((PL_PROFILE_FUNCTION_ID_CTL == unitInfo.functionId) && (len - index >= 6)){
            unitInfo.ctl.lightness = 0x0ffff & Util.byte2short(data, index);
            index += 2;
            unitInfo.ctl.temperature = 0x0ffff & Util.byte2short(data, index);
            index += 2;
            unitInfo.ctl.deltaUv = 0x0ffff & Util.byte2short(data, index);
            index += 2;
            unitInfo.onoff = unitInfo.ctl.lightness != 0;
        }

        // With both sensors present and 2 bytes left, each byte means on only when it equals 1.
        // Otherwise 2 bytes are skipped anyway; if fewer remained, index passes len and the later
        // length checks fail.
        if (unitInfo.sensorList.size() >= 2 && len - index >= 2) {
            unitInfo.sensorList.get(0).onoff = (data[index++] == 1);
            unitInfo.sensorList.get(1).onoff = (data[index++] == 1);
        }
        else{
            index += 2;
        }

        // This block needs 4 bytes: the ADC flag, 2 sensitivity bytes for the motion sensor, then
        // auto mode.
        if ( (len - index >= 4)) {
            unitInfo.isOnoffSensorAdc = data[index++];
            if (unitInfo.sensorList.size() > 0) {
                unitInfo.sensorList.get(0).sensitivity = 0x0ffff & Util.byte2short(data, index);
            }
            index += 2;

            unitInfo.autoMode = data[index++];
        }

        if ( (len - index >= 4)) {
            unitInfo.step1Time = 0x0ffff & Util.byte2short(data, index);
            index += 2;
            unitInfo.step2Time = 0x0ffff & Util.byte2short(data, index);

        }

        device.printj2();
        addOrReplaceDevice(device);

    }

    /**
     * Parses the format for appId -3835: the group section, then, when 16 or more bytes remain
     * before the end of the array, a 16-byte product id and the rest of the array as a version
     * string. Both go into vendorData after the PRO_KEY: and MCU_ver: labels. The device is added
     * even when that text is absent.
     */
    private void parseVendorInfo(PacketSource src, short index, byte[] data, short len, DeviceBean device)
    {
        index = parseUnitGroups(index, data, len, device);
        if (index < 0) {
            return;
        }

        if (data.length - index >= 16){
            String product_id = Util.FromUtf8(data,index,index+16);
            index+=16;
            String ver_str;

            ver_str =  ((data.length - index ) > 0)? Util.FromUtf8(data,index,data.length):"";

            device.vendorData = "PRO_KEY:" + product_id + " MCU_ver:" + ver_str;
        }

        addOrReplaceDevice(device);

    }

    /**
     * Parses the format for appId -3827: the group section, then one byte naming the device kind;
     * 0, 1 and 2 map to the three labels below and any other value to the fallback label. A report
     * that ends before that byte leaves the device out of the list.
     */
    private void parseGatewayInfo(PacketSource src, short index, byte[] data, short len, DeviceBean device)
    {
        index = parseUnitGroups(index, data, len, device);
        if (index < 0 || len - index < 1) {
            return;
        }

        if (0 == data[index]) {
            device.vendorData = "Normal";
        }
        else if (1 == data[index]) {
            device.vendorData = "Gateway";
        }
        else if (2 == data[index]) {
            device.vendorData = "Gateway_T";
        }
        else{
            device.vendorData = "Unkonwn";
        }
        addOrReplaceDevice(device);

    }
    /**
     * Builds a new DeviceBean from a ping report. The fixed part is 15 bytes: appId (2), major,
     * minor, companyId (2), productId (2), Bluetooth address (6), unit count; the check asks for
     * 16 so the old format's mask length byte is there too. appIds -3834, -3835 and -3827 hand off
     * to their own parsers, and any other appId is read in the old format below.
     */
    private void parseDeviceInfo(PacketSource src, short index, byte[] data, short len)
    {
        if (len - index < 16) {
            return;
        }
        DeviceBean deviceBean = new DeviceBean();
        int i;

        // rtt is the time since MeshService.startTime, taken when the report is parsed.
        deviceBean.rtt = System.currentTimeMillis() - MeshService.startTime;

        // Only a virtual source fills vAddr; with other source types it keeps DeviceBean's initial
        // value.
        if (SOURCE_ADDRESS_VIRTUAL == src.addrType){
            System.arraycopy(src.addr,0,deviceBean.vAddr,0,4);
        }

        deviceBean.appId = Util.byte2short(data, index);
        index += 2;
        deviceBean.versionMajor = data[index++];
        deviceBean.versionMinor = data[index++];
        // ver joins the unsigned appId and the two version bytes: appId 258 with 1 and 5 gives 258
        // 1.5.
        deviceBean.ver = (deviceBean.appId & 0x0ffff) + " " + (deviceBean.versionMajor & 0x0ff) + "." + (deviceBean.versionMinor & 0x0ff);
        deviceBean.companyId = Util.byte2short(data, index);
        index += 2;

        deviceBean.productId = Util.byte2short(data, index);
        index += 2;

        deviceBean.btAddrStr = Util.byte2BtAddr(data, index, index+6);
        index += 6;

        // unitNum is a signed byte, so a value over 127 reads negative and creates no units.
        deviceBean.unitNum = data[index++];

        deviceBean.unitInfoList.clear();

        // One empty UnitInfo per unit, so the parsers can index units 0 to unitNum - 1.
        for (i = 0; i < deviceBean.unitNum; i ++)
        {
            DeviceBean.UnitInfo unitInfo = new DeviceBean.UnitInfo();
            deviceBean.unitInfoList.add(unitInfo);
        }

        if (-3834  == deviceBean.appId){  //J2
            parseUnitInfo(src, index, data, len, deviceBean);
            return;
        }
        else if (-3835  == deviceBean.appId){  //vendor
            parseVendorInfo(src, index, data, len, deviceBean);
            return;
        }
        else if (-3827  == deviceBean.appId){  //gateway
            parseGatewayInfo(src, index, data, len, deviceBean);
            return;
        }
        //old format unit info
        byte[] mask;
        byte mask_len = data[index++];
        // A mask length of 0 skips the whole unit, name and group section; the device is still
        // added, with units that hold no state.
        if (mask_len != 0) {
            if (mask_len > 0 && len - index >= deviceBean.unitNum*mask_len){
                for (i = 0; i < deviceBean.unitNum; i ++)
                {
                    DeviceBean.UnitInfo unitInfo = deviceBean.unitInfoList.get(i);
                    mask = new byte[mask_len];
                    System.arraycopy(data,index, mask,0,mask_len);
                    index += mask_len;

                    unitInfo.groupList.clear();

                    for (int j = 0; j < (mask_len << 3); j ++){
                        if ((mask[j / 8] & (0x01 << (j % 8))) != 0){
                            unitInfo.groupList.add(j);
                        }
                    }

                }
            }

            // Each unit starts with a 2-byte function id; ONOFF adds 1 value byte, LEVEL 2, CTL
            // and HSL 6 each, and on/off is derived from the value or lightness. The loop stops
            // early when fewer than 2 bytes remain.
            for (i = 0; (i < deviceBean.unitNum) && (len - index >= 2); i++)
            {
                DeviceBean.UnitInfo unitInfo = deviceBean.unitInfoList.get(i);
                unitInfo.functionId = 0x0ffff & Util.byte2short(data, index);

                index += 2;

                if ((PL_PROFILE_FUNCTION_ID_ONOFF == unitInfo.functionId) && (len - index >= 1)) {
                    unitInfo.onoff = data[index] != 0;
                    index += 1;

                }

                else if ((PL_PROFILE_FUNCTION_ID_LEVEL == unitInfo.functionId) && (len - index >= 2)) {
                    unitInfo.level = 0x0ffff & Util.byte2short(data, index);
                    index += 2;
                    unitInfo.onoff = unitInfo.level != 0;
                }
                else if ((PL_PROFILE_FUNCTION_ID_CTL == unitInfo.functionId) && (len - index >= 6)){
                    unitInfo.ctl.lightness = 0x0ffff & Util.byte2short(data, index);
                    index += 2;
                    unitInfo.ctl.temperature = 0x0ffff & Util.byte2short(data, index);
                    index += 2;
                    unitInfo.ctl.deltaUv = 0x0ffff & Util.byte2short(data, index);
                    index += 2;
                    unitInfo.onoff = unitInfo.ctl.lightness != 0;
                }
                else if ((PL_PROFILE_FUNCTION_ID_HSL == unitInfo.functionId) && (len - index >= 6)){
                    unitInfo.hsl.lightness = 0x0ffff & Util.byte2short(data, index);
                    index += 2;
                    unitInfo.hsl.hue = 0x0ffff & Util.byte2short(data, index);
                    index += 2;
                    unitInfo.hsl.saturation = 0x0ffff & Util.byte2short(data, index);
                    index += 2;
                    unitInfo.onoff = unitInfo.hsl.lightness != 0;
                }
            }

            byte name_len = 0;
            byte[] name;
            // name_len is signed, so names longer than 127 bytes are skipped.
            if (len - index > 0) {
                name_len = data[index++];
            }

            if (name_len > 0 && (len - index >= name_len)){
                name = new byte[name_len];
                System.arraycopy(data, index,name,0,name_len);
                index += name_len;
                deviceBean.setDeviceName(Util.FromUtf8(name));

            }

            int group_count = 0;
            if (len - index > 0) {
                group_count = data[index++] & 0x0ff;
            }

            // Same group version triples as in parseUnitGroups; too few bytes for every triple
            // skips them all.
            if ((len - index >= group_count*3)){
                for (int j = 0; j < group_count; j ++){
                    int group_id = data[index++] & 0x0ff;
                    int group_version = 0x0ffff & Util.byte2short(data, index);
                    index += 2;

                    GroupNameManagement.getInstance().pingRespGroupNameCheck(
                            group_id, group_version, Util.byte2HexStr(deviceBean.vAddr), deviceBean.btAddrStr);
                }
            }
        }

        deviceBean.print();

        // Same replace, sort and completion check as addOrReplaceDevice, with the response time
        // and list size written to TestLog in between.
        for (i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {

            if (MeshService.getInstance().API_get_list().get(i).getBtAddrStr().equals(deviceBean.btAddrStr)) {
                MeshService.getInstance().API_get_list().remove(i);
            }
        }

        MeshService.getInstance().API_get_list().add(deviceBean);
        Collections.sort(MeshService.getInstance().API_get_list());

        TestLog.writeData(MeshService.test_func, " #   @@ping_resp in " + deviceBean.rtt +
                "ms, list size: " + MeshService.getInstance().API_get_list().size() +
                "/" + MeshService.device_num + ", ver: " + deviceBean.ver);

        if (MeshService.getInstance().API_get_list().size() == MeshService.getInstance().API_get_dev_num())
        {
            GroupNameManagement.getInstance().startGroupNameUpdate();
        }


    }
    /**
     * Dispatches one unit-addressed message with index at its 2-byte opcode. The sender is looked
     * up by virtual address for the two virtual source types and by public address for the two
     * public ones, and may be null. Vendor opcodes go straight to onVendorDataReceived; core
     * opcodes update that device's cache and call MeshService.mCallback. upload is handlePacket's
     * fromAdv flag and only gates the list-wide updates for seen set and toggle commands.
     */
    private void handleStatus(PacketSource src, short index, byte[] data, short len, boolean upload) {
        if (len - index < 2) {
            return;
        }
        short opcode = Util.byte2short(data, index);
        index += 2;

        DeviceBean device = null;

        if ((SOURCE_ADDRESS_VIRTUAL == src.addrType) || (SOURCE_ADDRESS_VIRTUAL_WITH_UID == src.addrType)) {
            device = MeshService.getInstance().API_get_device_by_vaddr(src.addr);
        }
        else if ((SOURCE_ADDRESS_PUBLIC == src.addrType)||(SOURCE_ADDRESS_PUBLIC_WITH_UID== src.addrType))  {
            device = MeshService.getInstance().API_get_device_by_mac(src.addr);
        }

        int opcode_value = opcode & 0x0ffff;

        // Masking makes the comparison unsigned: opcode (short)0x8001 is 32769 and counts as
        // vendor. The payload handed on runs from after the opcode to the end of the array.
        if (opcode_value >= (PL_PROFILE_CORE_OP_VENDOR_START & 0x0ffff)){
            PlLog.d(TAG, "vendor :0x" + Integer.toHexString(opcode_value) + ", data:" +
                    Util.byte2HexStr(data, index, data.length));
            if (MeshService.getInstance().mCallback != null){
                byte [] payload = new byte[data.length - index];
                System.arraycopy(data,index,payload, 0, data.length - index);
                MeshService.getInstance().mCallback.onVendorDataReceived(src.addrType, src.addr, opcode, payload);
            }
            return;
        }



        switch (opcode) {
            // Layout: unit count, then per unit a function count, that many 2-byte function ids
            // and a 2-byte appearance. Each matching unit's functionList is replaced, then the
            // device is handed to AttributesManagement.
            case PL_PROFILE_CORE_OP_CONFIG_COMPOS_DATA_STATUS:
            {
                if (device != null && len - index > 0) {
                    byte unit_count = data[index];
                    short offset = (short) (index + 1);
                    for (int i = 0; i < unit_count; i++) {
                        if (device.unitInfoList.size() > i && len - offset > 0) {
                            byte function_count = data[offset];
                            device.unitInfoList.get(i).functionList.clear();
                            offset++;
                            for (int j = 0; j < function_count && len - offset >= 2; j++) {
                                device.unitInfoList.get(i).functionList.add(0x0ffff & Util.byte2short(data, offset));
                                offset += 2;
                            }
                            if (len - offset >= 2) {
                                device.unitInfoList.get(i).appearance = 0x0ffff & Util.byte2short(data, offset);
                                offset += 2;
                            }
                        }
                    }
                    AttributesManagement.getInstance().add(device);
                }
            }
            break;

            // The list-changed broadcast and callback are sent even when parseDeviceInfo stopped
            // early on a short report.
            case PL_PROFILE_CORE_OP_CONFIG_PING_STATUS:
            {
                parseDeviceInfo(src, index, data, len);
                MeshService.getInstance().broadcastUpdate(MeshService.UPDATE_DEVICE_LIST, "");
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
                }
            }
            break;

            // Layout: status, group id, 16-bit unit mask. For each unit below unitNum a set bit
            // adds the group if missing and a clear bit removes it: mask 0x0003 on a 3-unit device
            // puts units 0 and 1 in the group and takes unit 2 out.
            case PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS_BY_GROUPID: {

                if (len - index < 4) {
                    break;
                }
                byte group_status = data[index++];
                int group_id = data[index++] & 0xff;
                short mask = Util.byte2short(data, index);
                PlLog.d(TAG,"groupId:" + group_id + ", unitMask:" + mask);

                if (device != null){
                    for(int i = 0; i < device.unitNum; i ++){
                        if ( ((1 << i) & mask) != 0) {
                            if (!device.unitInfoList.get(i).groupList.contains(group_id)){
                                device.unitInfoList.get(i).groupList.add(group_id);
                                PlLog.d(TAG,"add to unit:" + i + ", " + device.unitInfoList.get(i).groupList.toString());
                            }
                        }
                        else {
                            int group_index = device.unitInfoList.get(i).groupList.indexOf(group_id);
                            if (-1 != group_index){
                                device.unitInfoList.get(i).groupList.remove(group_index);
                            }
                        }
                    }
                }

                if ((MeshService.getInstance().mCallback != null) && ( !(SOURCE_ADDRESS_NONE == src.addrType))){
                    PlLog.d(TAG, "onGroupStatus");
                    MeshService.getInstance().mCallback.onGroupStatus(src.addrType, src.addr, group_status, (byte) group_id, device);
                }
                break;
            }

            // Needs exactly 32 bytes after the opcode: a bitmap of groups 0 to 255, lowest bit
            // first, that replaces the membership of the reporting unit.
            case PL_PROFILE_CORE_OP_CONFIG_GROUP_STATUS:
                if((device != null) && (src.unit >= 0) && (device.unitInfoList.size() > src.unit) && (32 == len - index))
                {
                    device.unitInfoList.get(src.unit).groupList.clear();

                    for (int i = 0; i < 256; i ++){
                        if ((data[i / 8 + index] & (0x01 << (i % 8))) != 0){
                            device.unitInfoList.get(src.unit).groupList.add(i);
                        }
                    }

                    if ((MeshService.getInstance().mCallback != null)) {
                        PlLog.d(TAG, "onGroupStatus# ");
                        MeshService.getInstance().mCallback.onGroupStatus(src.addrType, src.addr, (byte) 0, (byte) 0, device);
                    }

                }

                break;

            // The 4-byte counter is only logged, and only when the device is known.
            case  PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_STATUS :
            {
                if (len - index < 4) {
                    break;
                }
                int  counter = Util.byte2int(data, index);

                if( device != null){
                    TestLog.writeData(MeshService.test_func, device.btAddrStr + ", counter:" + counter);
                }
            }
                break;

            // A set command seen from another sender. With upload true, every unit of every cached
            // device takes the value; the callback runs either way.
            case PL_PROFILE_CORE_OP_ONOFF_SET:
            case PL_PROFILE_CORE_OP_ONOFF_SET_UNACK:
            case PL_PROFILE_CORE_OP_ONOFF_SET_ACKALL:
            {
                if (len - index < 1) {
                    break;
                }
                List<DeviceBean> list = MeshService.getInstance().API_get_list();
                PlLog.d(TAG, "all ONOFF_SET " + upload);
                if (upload) {
                    for (int k = 0; k < list.size(); k++) {
                        for (int i = 0; i < list.get(k).unitInfoList.size(); i++) {
                            list.get(k).unitInfoList.get(i).onoff = data[index] != 0;
                        }
                    }
                }

                if ((MeshService.getInstance().mCallback != null) ) {
                    MeshService.getInstance().mCallback.onOnoffStatus(src.addrType, src.addr, src.unit, data[index]);
                }
            }
            break;
            // With upload true, every cached unit is inverted; the callback always reports 0 as
            // the value.
            case PL_PROFILE_CORE_OP_ONOFF_TOGGLE:
            case PL_PROFILE_CORE_OP_ONOFF_TOGGLE_UNACK:
            case PL_PROFILE_CORE_OP_ONOFF_TOGGLE_ACKALL:
            {
                List<DeviceBean> list = MeshService.getInstance().API_get_list();

                if (upload) {
                    for (int k = 0; k < list.size(); k++) {
                        for (int i = 0; i < list.get(k).unitInfoList.size(); i++) {
                            list.get(k).unitInfoList.get(i).onoff = !list.get(k).unitInfoList.get(i).onoff;
                        }
                    }
                }

                if ((MeshService.getInstance().mCallback != null) ) {
                    MeshService.getInstance().mCallback.onOnoffStatus(src.addrType, src.addr, src.unit, (byte) 0);
                }
            }
            break;
            // Layout: status byte, then optionally a function id with its values. The id needs
            // more than 2 bytes left, then LEVEL needs 2 more and CTL or HSL 6. The status byte
            // sets on/off even when no values follow.
            case PL_PROFILE_CORE_OP_ONOFF_STATUS:
            {
                if (len - index < 1) {
                    break;
                }
                byte status = data[index++];

                PlLog.d(TAG, "onoff status:" + status);

                if ((device != null) && (src.unit >= 0) && (device.unitInfoList.size() > src.unit)) {
                    device.unitInfoList.get(src.unit).onoff = status != 0;
                    if (len - index > 2) {
                        int func_id = 0x0ffff & Util.byte2short(data, index);
                        index += 2;
                        if ((PL_PROFILE_FUNCTION_ID_LEVEL == func_id) && (len - index >= 2)) {
                            device.unitInfoList.get(src.unit).functionId = PL_PROFILE_FUNCTION_ID_LEVEL;

                            short level = Util.byte2short(data, index);
                            device.unitInfoList.get(src.unit).level = level & 0x0ffff;
                        }
                        else if ((PL_PROFILE_FUNCTION_ID_CTL == func_id) && (len - index >= 6)) {
                            device.unitInfoList.get(src.unit).functionId = PL_PROFILE_FUNCTION_ID_CTL;
                            device.unitInfoList.get(src.unit).ctl.lightness  = 0x0ffff & Util.byte2short(data, index);
                            index += 2;
                            device.unitInfoList.get(src.unit).ctl.temperature  = 0x0ffff & Util.byte2short(data, index);
                            index += 2;
                            device.unitInfoList.get(src.unit).ctl.deltaUv  = 0x0ffff & Util.byte2short(data, index);
                        }
                        else if ((PL_PROFILE_FUNCTION_ID_HSL == func_id) && (len - index >= 6)) {
                            device.unitInfoList.get(src.unit).functionId = PL_PROFILE_FUNCTION_ID_HSL;
                            device.unitInfoList.get(src.unit).hsl.lightness  = 0x0ffff & Util.byte2short(data, index);
                            index += 2;
                            device.unitInfoList.get(src.unit).hsl.hue  = 0x0ffff & Util.byte2short(data, index);
                            index += 2;
                            device.unitInfoList.get(src.unit).hsl.saturation  = 0x0ffff & Util.byte2short(data, index);
                        }

                    }
                }

                if ((MeshService.getInstance().mCallback != null) && ( !(SOURCE_ADDRESS_NONE == src.addrType))) {
                    MeshService.getInstance().mCallback.onOnoffStatus(src.addrType, src.addr, src.unit, status);
                }
            }
            break;

            // Needs 6 bytes: lightness, temperature, delta UV. One further byte, read only for
            // appId -3834, is the unit's auto mode.
            case PL_PROFILE_CORE_OP_CTL_STATUS:
            {
                if (len - index < 6) {
                    break;
                }
                short ctlLightness = Util.byte2short(data, index);
                index += 2;
                short ctlTemperature = Util.byte2short(data, index);
                index += 2;
                short ctlDeltaUv = Util.byte2short(data, index);
                index += 2;

                if((device != null) && (src.unit >= 0) && (device.unitInfoList.size() > src.unit))
                {

                    device.unitInfoList.get(src.unit).functionId = PL_PROFILE_FUNCTION_ID_CTL;
                    device.unitInfoList.get(src.unit).ctl.lightness  = ctlLightness & 0x0ffff;
                    device.unitInfoList.get(src.unit).ctl.temperature  = ctlTemperature & 0x0ffff;
                    device.unitInfoList.get(src.unit).ctl.deltaUv  = ctlDeltaUv & 0x0ffff;
                    device.unitInfoList.get(src.unit).onoff = ctlLightness != 0;


                    if ((len - index > 0) && (device.appId == -3834)){
                        device.unitInfoList.get(src.unit).autoMode = data[index];
                        PlLog.d(TAG, "J2 auto " + data[index]);
                    }

                }
                PlLog.d(TAG, "ctl lightness:" + (ctlLightness & 0x0ffff) + ",temperature:" + (ctlTemperature & 0x0ffff)+ ",delta_uv:" + (ctlDeltaUv & 0x0ffff));
                if ((MeshService.getInstance().mCallback != null) && ( !(SOURCE_ADDRESS_NONE == src.addrType))) {
                    MeshService.getInstance().mCallback.onCTLStatus(src.addrType, src.addr, src.unit,ctlLightness, ctlTemperature, ctlDeltaUv);
                }
            }
            break;

            // Needs 6 bytes: lightness, hue, saturation; on/off follows lightness != 0.
            case PL_PROFILE_CORE_OP_HSL_STATUS:
            {
                if (len - index < 6) {
                    break;
                }
                short hslLightness = Util.byte2short(data, index);
                index += 2;
                short hslHue = Util.byte2short(data, index);
                index += 2;
                short hslSaturation = Util.byte2short(data, index);

                if((device != null) && (src.unit >= 0) && (device.unitInfoList.size() > src.unit))
                {

                    device.unitInfoList.get(src.unit).functionId = PL_PROFILE_FUNCTION_ID_HSL;
                    device.unitInfoList.get(src.unit).hsl.lightness  = hslLightness & 0x0ffff;
                    device.unitInfoList.get(src.unit).hsl.hue  = hslHue & 0x0ffff;
                    device.unitInfoList.get(src.unit).hsl.saturation  = hslSaturation & 0x0ffff;
                    device.unitInfoList.get(src.unit).onoff = hslLightness != 0;

                }
                PlLog.d(TAG, "hsl lightness:" + (hslLightness & 0x0ffff) + ",hue:" + (hslHue & 0x0ffff)+ ",saturation:" + (hslSaturation & 0x0ffff));
                if ((MeshService.getInstance().mCallback != null) && ( !(SOURCE_ADDRESS_NONE == src.addrType))) {
                    MeshService.getInstance().mCallback.onHSLStatus(src.addrType, src.addr, src.unit,hslLightness, hslHue, hslSaturation);
                }
            }
            break;

            // A level set seen from another sender. With upload true, every unit of every device
            // except appId -3837 takes the level as level, CTL lightness and HSL lightness; the
            // cache stores it unsigned while the callback gets the signed value.
            case PL_PROFILE_CORE_OP_LEVEL_SET:
            case PL_PROFILE_CORE_OP_LEVEL_SET_UNACK:
            case PL_PROFILE_CORE_OP_LEVEL_SET_ACKALL:
            {
                List<DeviceBean> list = MeshService.getInstance().API_get_list();
                short level_value;

                if (len - index < 2) {
                    break;
                }
                level_value = Util.byte2short(data, index);

                if (upload) {
                    for (int k = 0; k < list.size(); k++) {
                        if (-3837 == list.get(k).appId)
                            continue;
                        for (int i = 0; i < list.get(k).unitInfoList.size(); i++) {
                            list.get(k).unitInfoList.get(i).level = level_value & 0x0ffff;
                            list.get(k).unitInfoList.get(i).ctl.lightness = level_value & 0x0ffff;
                            list.get(k).unitInfoList.get(i).hsl.lightness = level_value & 0x0ffff;
                            list.get(k).unitInfoList.get(i).onoff = (level_value != 0);
                        }
                    }
                }

                if ((MeshService.getInstance().mCallback != null) ) {
                    MeshService.getInstance().mCallback.onLevelStatus(src.addrType, src.addr, src.unit, level_value);
                }
           }
            break;
            // Needs 2 bytes of level; a trailing byte is auto mode for appId -3834, as in the
            // CTL_STATUS case.
            case PL_PROFILE_CORE_OP_LEVEL_STATUS:
            {
                short level_value;

                if (len - index < 2) {
                    break;
                }
                level_value = Util.byte2short(data, index);
                index += 2;

                PlLog.d(TAG, "level status:" + (level_value & 0x0ffff));

                if ((device != null) && (src.unit >= 0) && (device.unitInfoList.size() > src.unit))
                {
                    device.unitInfoList.get(src.unit).functionId = PL_PROFILE_FUNCTION_ID_LEVEL;
                    device.unitInfoList.get(src.unit).level = level_value & 0x0ffff;
                    device.unitInfoList.get(src.unit).onoff = level_value != 0;

                    if ((len - index > 0) && (device.appId == -3834)){
                        device.unitInfoList.get(src.unit).autoMode = data[index];
                        PlLog.d(TAG, "J2 auto " + data[index]);
                    }

                }

                if ((MeshService.getInstance().mCallback != null) && ( !(SOURCE_ADDRESS_NONE == src.addrType))) {
                    MeshService.getInstance().mCallback.onLevelStatus(src.addrType, src.addr, src.unit, level_value);
                }
            }
            break;

            // Only status 0 with at least 32 bytes yields scene ids, one per set bit from 0 to
            // 255; otherwise the callback gets an empty list.
            case PL_PROFILE_CORE_OP_SCENE_REGISTER_STATUS:
            {
                if (len - index < 1) {
                    break;
                }
                byte status = data[index++];
                List<Integer> sceneList = new ArrayList<>();
                if (status == 0 && len - index >= 32) {
                    for (int i = 0; i < 256; i++) {
                        if ((data[i / 8 + index] & (0x01 << (i % 8))) != 0) {
                            sceneList.add(i);
                        }
                    }
                }

                PlLog.d(TAG, "scene reg status:" + status + ", sceneList:" + sceneList.toString());

                if ((MeshService.getInstance().mCallback != null) && ( !(SOURCE_ADDRESS_NONE == src.addrType))) {
                    MeshService.getInstance().mCallback.onSceneRegStatus(src.addrType, src.addr, src.unit, status, sceneList);
                }
            }
            break;
            // Status then scene id; the cache is not changed, only the callback is told.
            case PL_PROFILE_CORE_OP_SCENE_STORE_STATUS:
            {
                if (len - index < 2) {
                    break;
                }
                byte status = data[index++];
                byte sceneId = data[index++];
                PlLog.d(TAG, "scene store status:" + status);

                if ((MeshService.getInstance().mCallback != null) && ( !(SOURCE_ADDRESS_NONE == src.addrType))) {
                    MeshService.getInstance().mCallback.onSceneRegStoreStatus(src.addrType, src.addr, src.unit, status, sceneId);
                }

            }
            break;
            case PL_PROFILE_CORE_OP_SCENE_DELETE_STATUS:
            {
                if (len - index < 2) {
                    break;
                }
                byte status = data[index++];
                byte sceneId = data[index++];
                PlLog.d(TAG, "scene delete status:" + status);

                if ((MeshService.getInstance().mCallback != null) && ( !(SOURCE_ADDRESS_NONE == src.addrType))) {
                    MeshService.getInstance().mCallback.onSceneRegDeleteStatus(src.addrType, src.addr, src.unit, status, sceneId);
                }

            }
            break;

            // Status and scene id, then optionally the recalled unit's function id and values,
            // read as in ONOFF_STATUS but with a 1-byte ONOFF value also handled. More than 2
            // bytes must follow for the function id to be read.
            case PL_PROFILE_CORE_OP_SCENE_STATUS:
            {
                if (len - index < 2) {
                    break;
                }
                byte status = data[index++];
                byte sceneId = data[index++];
                PlLog.d(TAG, "scene status:" + status);


                if ((device != null) && (src.unit >= 0) && (device.unitInfoList.size() > src.unit)) {
                    if (len - index > 2) {
                        int func_id = 0x0ffff & Util.byte2short(data, index);
                        index += 2;
                        int para_len = len - index;
                        PlLog.d(TAG, "scene status functionId:" + func_id + " " + para_len);
                        if ((PL_PROFILE_FUNCTION_ID_ONOFF == func_id) && (para_len > 0)) {
                            device.unitInfoList.get(src.unit).onoff = data[index] != 0;
                        }
                        else if ((PL_PROFILE_FUNCTION_ID_LEVEL == func_id) && (para_len >= 2)) {
                            short level = Util.byte2short(data, index);
                            PlLog.d(TAG, "scene status set level:" + func_id);
                            device.unitInfoList.get(src.unit).functionId = PL_PROFILE_FUNCTION_ID_LEVEL;
                            device.unitInfoList.get(src.unit).level  = level & 0x0ffff;
                            device.unitInfoList.get(src.unit).onoff = level != 0;
                        }
                        else if ((PL_PROFILE_FUNCTION_ID_CTL == func_id) && (para_len >= 6)) {
                            device.unitInfoList.get(src.unit).functionId = PL_PROFILE_FUNCTION_ID_CTL;
                            device.unitInfoList.get(src.unit).ctl.lightness  = 0x0ffff & Util.byte2short(data, index);
                            device.unitInfoList.get(src.unit).onoff = device.unitInfoList.get(src.unit).ctl.lightness != 0;
                            index += 2;
                            device.unitInfoList.get(src.unit).ctl.temperature  = 0x0ffff & Util.byte2short(data, index);
                            index += 2;
                            device.unitInfoList.get(src.unit).ctl.deltaUv  = 0x0ffff & Util.byte2short(data, index);
                        }

                        else if ((PL_PROFILE_FUNCTION_ID_HSL == func_id) && (para_len >= 6)) {
                            device.unitInfoList.get(src.unit).functionId = PL_PROFILE_FUNCTION_ID_HSL;
                            device.unitInfoList.get(src.unit).hsl.lightness  = 0x0ffff & Util.byte2short(data, index);
                            device.unitInfoList.get(src.unit).onoff = device.unitInfoList.get(src.unit).hsl.lightness != 0;
                            index += 2;
                            device.unitInfoList.get(src.unit).hsl.hue  = 0x0ffff & Util.byte2short(data, index);
                            index += 2;
                            device.unitInfoList.get(src.unit).hsl.saturation  = 0x0ffff & Util.byte2short(data, index);
                        }

                    }
                }

                if ((MeshService.getInstance().mCallback != null) && ( !(SOURCE_ADDRESS_NONE == src.addrType))) {
                    MeshService.getInstance().mCallback.onSceneRecallStatus(src.addrType, src.addr, src.unit, status, sceneId);
                }

            }
            break;
            case PL_PROFILE_CORE_OP_CONFIG_EXIT_MESH_STATUS:
            {
                if (len - index < 1) {
                    break;
                }
                byte status = data[index++];
                PlLog.d(TAG, "exit ok:" + status);

                if ((MeshService.getInstance().mCallback != null) && ( !(SOURCE_ADDRESS_NONE == src.addrType))) {
                    MeshService.getInstance().mCallback.onDeviceExited(src.addrType, src.addr, status);
                }
            }
            break;
            case PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH_STATUS:
            {
                if (len - index < 1) {
                    break;
                }
                byte status = data[index++];
                PlLog.d(TAG, "delete_status:" + status);

                if ((MeshService.getInstance().mCallback != null) && ( !(SOURCE_ADDRESS_NONE == src.addrType))) {
                    MeshService.getInstance().mCallback.onDeviceDeleted(src.addrType, src.addr, status);
                }

            }
            break;


            case PL_PROFILE_CORE_OP_CONFIG_REBOOT_STATUS:
            {
                if (len - index < 1) {
                    break;
                }
                byte status = data[index++];
                PlLog.d(TAG, "reboot_status:" + status);

                if ((MeshService.getInstance().mCallback != null) && ( !(SOURCE_ADDRESS_NONE == src.addrType))) {
                    MeshService.getInstance().mCallback.onDeviceRebooted(src.addrType, src.addr, status);
                }

            }
            break;


            //mesh name related
            case PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_STATUS:
            {
                // Everything after the status byte up to len is the name, which may be empty.
                if (len - index < 1) {
                    break;
                }
                byte status = data[index++];

                byte [] mesh_name = new byte[len - index];
                System.arraycopy(data, index, mesh_name, 0, len - index);
                PlLog.d(TAG, "mesh name_status:" + status + ", name:" + Util.FromUtf8(mesh_name));

                if ((device != null) ){
                    device.meshName = Util.FromUtf8(mesh_name);
                }

                if ((MeshService.getInstance().mCallback != null) && ( !(SOURCE_ADDRESS_NONE == src.addrType))) {
                    MeshService.getInstance().mCallback.onMeshNameChanged(
                            src.addrType, src.addr, status, Util.FromUtf8(mesh_name));
                }

            }
            break;


            case PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_STATUS:
            {

                if (len - index < 1) {
                    break;
                }
                byte status = data[index++];
                byte [] device_name = new byte[len - index];

                System.arraycopy(data, index, device_name, 0, len - index);
                PlLog.d(TAG, "device name_status:" + status + ", device_name:" + Util.FromUtf8(device_name));

                if ((device != null) ){
                    device.setDeviceName(Util.FromUtf8(device_name));
                }

                if ((MeshService.getInstance().mCallback != null) && ( !(SOURCE_ADDRESS_NONE == src.addrType))) {
                    MeshService.getInstance().mCallback.onDeviceNameChanged(
                            src.addrType, src.addr, status, Util.FromUtf8(device_name));
                }

            }
            break;

            // Layout: status, group id, then for status 0 a 2-byte version, a length byte and the
            // name. The name is used only when the length byte equals the bytes left exactly;
            // otherwise the callback gets an empty name and GroupNameManagement is not told.
            case PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_STATUS:
            {
                if (len - index < 2) {
                    break;
                }
                byte status = data[index++];
                int group_id = data[index++] & 0xff;
                byte [] group_name = null;
                String group_name_str = "";

                if (status == 0 && len - index >= 3) {
                    int g_local_ver = 0x0ffff & Util.byte2short(data, index);
                    index += 2;
                    int name_len = data[index++] & 0xff;

                    if (len - index == name_len) {
                        group_name = new byte[name_len];
                        System.arraycopy(data, index, group_name, 0, name_len);
                        group_name_str = Util.FromUtf8(group_name);

                        PlLog.d(TAG, "group name_status:" + status + ", group id: " + group_id + ", ver:" + g_local_ver + ", group_name:" + Util.FromUtf8(group_name));

                        GroupNameManagement.getInstance().onGroupNameChanged(group_id, g_local_ver, group_name_str);
                    }
                }

                if ((MeshService.getInstance().mCallback != null) && ( !(SOURCE_ADDRESS_NONE == src.addrType))) {
                    MeshService.getInstance().mCallback.onGroupNameChanged(
                            src.addrType, src.addr, status, group_id, group_name_str);
                }

            }
            break;

            // Unlike most cases, the callback runs for any source type, but only when both 2-byte
            // limits follow the status.
            case PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_STATUS:
            {
                if (len - index < 1) {
                    break;
                }
                byte status = data[index++];

                if (4 <= len - index) {
                    short min = Util.byte2short(data, index);
                    index += 2;
                    short max = Util.byte2short(data, index);

                    if(MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onLightnessRangeChanged(
                                src.addrType, src.addr, status, min, max);
                    }
                }

            }
            break;

            // The body after the status must be whole 7-byte entries, a channel then 6 address
            // bytes as received: 14 bytes give two entries, while 15 log an error and stop. 0xffff
            // & status turns status -1 into 65535.
            case PL_PROFILE_CORE_OP_CONFIG_CHANNEL_CONFIG_STATUS:
            {
                if (len - index < 1) {
                    break;
                }
                byte status = data[index++];
                List<ChannelConfigParameter> list;

                int body_len = len - index;
                if (body_len % 7 != 0){
                    PlLog.e(TAG, "CHANNEL status len err " + body_len);
                    return;
                }

                list = new ArrayList<>();

                for (int i = 0; i * 7 < body_len; i ++){
                    ChannelConfigParameter parameter = new ChannelConfigParameter();
                    parameter.channel = data[index];

                    System.arraycopy(data,index + 1,parameter.btAddr,0,6);
                    list.add(parameter);
                    index += 7;
                    PlLog.d(TAG, i + ", channel " + parameter.channel + ", addr " + Util.byte2HexStr(parameter.btAddr));
                }

                if ((MeshService.getInstance().mCallback  != null)){
                    MeshService.getInstance().mCallback.onChannelConfigStatus(
                            src.addrType, src.addr, src.unit, 0xffff & status, list);
                }

            }
            break;

            // A 1-byte body reports the status with zeros; 9 or more bytes give status, 2-byte
            // year, month plus 1, day, hour, minute, second and day of week. Bodies of 2 to 8
            // bytes produce no callback.
            case PL_PROFILE_CORE_OP_TIME_STATUS:
            {
                int len_tmp = len - index;
                PlLog.d(TAG, "PL_PROFILE_CORE_OP_TIME_STATUS " + len_tmp);

                if (MeshService.getInstance().mCallback != null){
                    if ( 1 == len_tmp) {
                        MeshService.getInstance().mCallback.onTimeStatus(
                                src.addrType, src.addr, data[index], 0, 0, 0, 0, 0, 0, 0);
                    }
                    else if (9 <= len_tmp) {
                        MeshService.getInstance().mCallback.onTimeStatus(
                                src.addrType, src.addr,
                                data[index],
                                Util.byte2short(data, index + 1),
                                data[index + 3] + 1,
                                data[index + 4],
                                data[index + 5],
                                data[index + 6],
                                data[index + 7],
                                data[index + 8]
                        );
                    }
                }

            }
            break;

            // Needs the status plus 4 bytes: property, on/off, sensitivity. Cached sensors change
            // only for appId -3834 devices that hold both sensor entries; motion stores on/off and
            // sensitivity, luminance only on/off.
            case PL_PROFILE_CORE_OP_SENSOR_SETTING_STATUS:
            {

                if (len - index < 1) {
                    break;
                }
                byte status = data[index++];
                if (4 <= len - index){
                    byte sensorProperty = data[index++];
                    byte sensorOnoff = data[index++];
                    short sensitivity = Util.byte2short(data, index);

                    if (device != null && -3834 == device.appId
                            && !device.unitInfoList.isEmpty()
                            && device.unitInfoList.get(0).sensorList.size() >= 2)
                    {
                        if (SENSOR_PROPERTY_MOTION == sensorProperty) {
                            device.unitInfoList.get(0).sensorList.get(0).onoff = sensorOnoff != 0;
                            device.unitInfoList.get(0).sensorList.get(0).sensitivity = sensitivity & 0x0ffff;
                        } else if (SENSOR_PROPERTY_LUMINANCE == sensorProperty) {
                            device.unitInfoList.get(0).sensorList.get(1).onoff = sensorOnoff != 0;
                        }
                    }

                    if ((MeshService.getInstance().mCallback != null)){
                        MeshService.getInstance().mCallback.onSensorSettingChanged(
                                src.addrType, src.addr, status, sensorProperty, sensorOnoff, sensitivity);
                    }
                }

            }
            break;

            case PL_PROFILE_CORE_OP_SCHEDULE_STATUS:
            {
                if ((MeshService.getInstance().mCallback  != null) && (len - index > 0)){
                    MeshService.getInstance().mCallback.onScheduleStatus(src.addrType, src.addr, data[index]);
                }
            }
            break;


            // The body must be whole 28-byte entries, 56 bytes giving two, and an empty body gives
            // an empty list. Each entry is read at fixed offsets: 0 onoff, 1 type, 3-4 year, 5
            // month, 6 day, 7 hour, 8 minute, 10 day of week, 11 target type, 12-18 target, 19
            // action, 20-25 parameters, 26-27 transition.
            case PL_PROFILE_CORE_OP_SCHEDULE_LIST:
            {
                int body_len = len - index;
                int event_count;
                if (body_len%28 != 0){
                    PlLog.e(TAG, "SCHEDULE_LIST len err " + body_len);
                    return;
                }
                event_count = body_len/28;


                List<ScheduleParameter> parameterList = new ArrayList<>();

                for (int i = 0; i < event_count; i ++){
                    ScheduleParameter eventParameter = new ScheduleParameter();
                    eventParameter.onoff = data[index+28*i];
                    eventParameter.scheduleType = data[index+1+28*i];
                    eventParameter.year = Util.byte2short(data,index+3+28*i);
                    eventParameter.month = data[index+5+28*i];
                    eventParameter.day = data[index+6+28*i];
                    eventParameter.hour = data[index+7+28*i];
                    eventParameter.minute = data[index+8+28*i];
                    eventParameter.dayOfWeek = data[index+10+28*i];
                    eventParameter.controlTargetType = data[index+11+28*i];
                    System.arraycopy(data,index+12+28*i, eventParameter.controlTarget,0,7);
                    eventParameter.action = data[index+19+28*i];
                    System.arraycopy(data,index+20+28*i, eventParameter.actionPara,0,6);
                    eventParameter.actionTransitionTIme = Util.byte2short(data, index+26+28*i);

                    parameterList.add(eventParameter);
                    PlLog.d(TAG, i + ", onoff " + eventParameter.onoff + ", schedule_type " +  eventParameter.scheduleType + ", dayofweek:" + Integer.toHexString(eventParameter.dayOfWeek & 0x0ff)
                            + ", date" + parameterList.get(i).year + "-" + parameterList.get(i).month + "-" + parameterList.get(i).day + ", time:" + eventParameter.hour + ":" + eventParameter.minute);
                    PlLog.d(TAG, "control_type " + eventParameter.controlTargetType + ", target:" + Util.byte2HexStr(eventParameter.controlTarget) + ", action:" + eventParameter.action  + " " +
                            Util.byte2HexStr(eventParameter.actionPara) + ", transition:" + parameterList.get(i).actionTransitionTIme);
                }

                if ((MeshService.getInstance().mCallback  != null)){
                    MeshService.getInstance().mCallback.onScheduleList(
                            src.addrType, src.addr, parameterList);
                }
            }
            break;

            // Status alone gives a callback with zeros; otherwise 10 bytes must follow: type,
            // period, then latitude and longitude as 4-byte floats.
            case PL_PROFILE_CORE_OP_ASTRO_STATUS:
            {
                if (len - index < 1) {
                    break;
                }
                byte status = data[index++];

                if (len - index == 0){
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onAstroStatus(
                                src.addrType, src.addr, status,(byte)0, (byte)0, 0.0F, 0.0F);
                    }

                    break;
                }

                if (len - index < 10) {
                    break;
                }
                byte type = data[index++];
                byte period = data[index++];
                float lat = Util.byte2float(data, index);
                index += 4;
                float lng = Util.byte2float(data, index);

                PlLog.d(TAG, "astro status " + type + ", " + period + ", " + lat + ", " + lng + ", ");

                if ((MeshService.getInstance().mCallback  != null)){
                    MeshService.getInstance().mCallback.onAstroStatus(
                            src.addrType, src.addr, status,type, period, lat, lng);
                }
            }
                break;

            // Status alone gives a null list. Otherwise a count byte is followed by 11-byte
            // clocks; a clock with fewer than 11 bytes left is not added, so the list may be
            // shorter than the count, and a count over 127 reads negative and gives an empty list.
            case PL_PROFILE_CORE_OP_ASTRO_REG_STATUS:
            {
                List<DeviceBean.AstroClock> timer_reg = new ArrayList<>();
                if (len - index < 1) {
                    break;
                }
                byte status = data[index++];

                if (len - index == 0){
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onAstroRegStatus(
                                src.addrType, src.addr, status,null);
                    }

                    break;
                }

                int count = data[index++];
                for (int i = 0; i < count; i ++){
                    DeviceBean.AstroClock clock = new DeviceBean.AstroClock();

                    if (len - index >= 11) {
                        clock.index = data[index++];
                        clock.offsetMinute = Util.byte2short(data, index);
                        index += 2;
                        clock.funcId = Util.byte2short(data, index);
                        index += 2;
                        System.arraycopy(data, index, clock.funcPara, 0, 6);
                        index += 6;
                        timer_reg.add(clock);
                    }
                }

                if ((MeshService.getInstance().mCallback  != null)){
                    MeshService.getInstance().mCallback.onAstroRegStatus(
                            src.addrType, src.addr, status,timer_reg);
                }
            }
                break;

            // Status alone reports SINGLE with a null target; otherwise 8 bytes, target type and 7
            // target bytes, are needed before the callback runs.
            case PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_STATUS:
            {
                if (len - index < 1) {
                    break;
                }
                byte status = data[index++];

                if (len - index == 0){
                    if (MeshService.getInstance().mCallback != null) {
                        MeshService.getInstance().mCallback.onClientControlTargetStatus(
                                src.addrType, src.addr, status,CLIENT_CONTROL_TARGET_SINGLE,null);
                    }

                    break;
                }

                if (len - index >= 8) {
                    byte controlTargetType = data[index++];
                    byte[] controlTarget = new byte[7];

                    System.arraycopy(data, index, controlTarget, 0, 7);
                    PlLog.d(TAG, "CONTROL_TARGET_STATUS " + controlTargetType + ", " + Util.byte2HexStr(controlTarget));

                    if ((MeshService.getInstance().mCallback != null)) {
                        MeshService.getInstance().mCallback.onClientControlTargetStatus(
                                src.addrType, src.addr, status, controlTargetType, controlTarget);
                    }
                }
            }
                break;

            default:
                PlLog.d(TAG, "unknow op 0x" + Integer.toHexString(opcode_value));
                break;
        }
    }


    /**
     * Entry point for received profile bytes. For addrType 1 the data must hold at least 14 bytes,
     * pass the broadcast_mac_addr check and carry CHANNEL_0 at byte 12, and the profile part
     * starts at 13; for any other addrType it starts at 6. The byte there picks the unit, group or
     * channel layout, and each path checks lengths before reading and returns on a short packet.
     */
    public final void handlePacket(byte addrType, byte [] data, short len, boolean fromAdv)
    {
        short index;
        PacketSource packetSrc = new PacketSource();

        // Clamping len keeps reads inside the array when the caller's length is larger than the
        // data.
        if (len > data.length) {
            len = (short) data.length;
        }

        if (1 == addrType) {
            if (len < 14) {
                return;
            }
            if (!Util.byte_equal(MeshService.broadcast_mac_addr, data, 6, 6)){
                PlLog.d(TAG, "public not broadcast ");
                return;
            }
            index = 13;

            if (MeshService.CHANNEL_0 != data[12]){
                PlLog.d(TAG, "public channel fail "+ data[12]);
                return;
            }
        }
        else{
            index = 6;
        }

        if (len - index < 1) {
            return;
        }
        byte dstType = data[index++];

        // Unit layout, mirroring buildPacket: 2-byte unit mask (skipped), unit, source type, then
        // the address, 4 bytes for virtual and 6 for public, each WITH_UID form followed by a
        // 2-byte id that is only logged.
        if (CONTROL_MODE_UNIT == dstType) {
            if (len - index < 4) {
                return;
            }
            Util.byte2short(data, index);
            index += 2;

            packetSrc.unit = data[index++];
            packetSrc.addrType = data[index++];

            if (SOURCE_ADDRESS_VIRTUAL == packetSrc.addrType) {
                if (len - index < PL_PROFILE_ADDRESS_VIRTUAL_LEN) {
                    return;
                }
                System.arraycopy(data, index, packetSrc.addr, 0, PL_PROFILE_ADDRESS_VIRTUAL_LEN);
                index += PL_PROFILE_ADDRESS_VIRTUAL_LEN;
                handleStatus(packetSrc, index, data, len, fromAdv);

            } else if (SOURCE_ADDRESS_PUBLIC == packetSrc.addrType) {
                if (len - index < PL_PROFILE_ADDRESS_PUBLIC_LEN) {
                    return;
                }
                System.arraycopy(data, index, packetSrc.addr, 0, PL_PROFILE_ADDRESS_PUBLIC_LEN);
                index += PL_PROFILE_ADDRESS_PUBLIC_LEN;
                handleStatus(packetSrc, index, data, len, fromAdv);

            } else if (SOURCE_ADDRESS_VIRTUAL_WITH_UID == packetSrc.addrType){
                if (len - index < PL_PROFILE_ADDRESS_VIRTUAL_LEN + 2) {
                    return;
                }
                System.arraycopy(data, index, packetSrc.addr, 0, PL_PROFILE_ADDRESS_VIRTUAL_LEN);
                index += PL_PROFILE_ADDRESS_VIRTUAL_LEN;
                int uid = 0xffff & Util.byte2short(data, index);
                index += 2;
                PlLog.d(TAG, "src with uid " + uid);
                handleStatus(packetSrc, index, data, len, fromAdv);

            }else if (SOURCE_ADDRESS_PUBLIC_WITH_UID == packetSrc.addrType){
                if (len - index < PL_PROFILE_ADDRESS_PUBLIC_LEN + 2) {
                    return;
                }
                System.arraycopy(data, index, packetSrc.addr, 0, PL_PROFILE_ADDRESS_PUBLIC_LEN);
                index += PL_PROFILE_ADDRESS_PUBLIC_LEN;
                int uid = 0xffff & Util.byte2short(data, index);
                index += 2;
                PlLog.d(TAG, "src with uid " + uid);
                handleStatus(packetSrc, index, data, len, fromAdv);
            }
            else {
                PlLog.d(TAG, "packetSrc addrType err: " + (int) packetSrc.addrType);
            }
        }
        else if (CONTROL_MODE_GROUP == dstType){
            // Group layout, mirroring sendBroadcast: group count, the group ids, unit, source type
            // and address. This check covers the ids plus the unit and type bytes; the opcode's 2
            // bytes are checked after the address is skipped.
            List<Integer> group_id_list = new ArrayList<>();
            if (len - index < 1) {
                return;
            }
            int group_count = data[index++] & 0x0ff;
            if (len - index < group_count + 2) {
                return;
            }

            for (int i = 0; i < group_count; i ++, index++){
                group_id_list.add(data[index] & 0x0ff);
            }
            packetSrc.unit = data[index++];
            packetSrc.addrType = data[index++];

            if (SOURCE_ADDRESS_VIRTUAL == packetSrc.addrType){
                index += PL_PROFILE_ADDRESS_VIRTUAL_LEN;
            }
            else if (SOURCE_ADDRESS_PUBLIC == packetSrc.addrType){
                index += PL_PROFILE_ADDRESS_PUBLIC_LEN;
            }
            else {
                PlLog.e(TAG, "group packetSrc addrType err: " + (int) packetSrc.addrType);
            }

            if (len - index < 2) {
                return;
            }
            handleGroupStatus(packetSrc, group_id_list, index, data);
        }
        else if (CONTROL_MODE_CHANNEL == dstType) {
            // Channel layout: channel count, the channels, unit, source type, and for a public
            // source a 6-byte Bluetooth address. Math.max treats a negative count as 0 in the
            // length check.
            if (len - index < 1) {
                return;
            }
            byte channel_count = data[index++];
            byte channel_value = 0;
            if (len - index < Math.max(channel_count, 0) + 2) {
                return;
            }

            // the last listed channel is reported
            for (int i = 0; i < channel_count; i ++, index++){
                channel_value = data[index];
            }
            packetSrc.unit = data[index++];
            packetSrc.addrType = data[index++];

            // Only a public source with all 6 address bytes present reaches onChannelMsgReceived,
            // with the address formatted by Util.byte2BtAddr.
            if ((SOURCE_ADDRESS_PUBLIC == packetSrc.addrType) && (len - index >= PL_PROFILE_ADDRESS_PUBLIC_LEN)) {
                PlLog.d(TAG, channel_value + " channel addr " + Util.byte2BtAddr(data, index, index + 6));
                if (MeshService.getInstance().mCallback != null) {
                    MeshService.getInstance().mCallback.onChannelMsgReceived(
                            Util.byte2BtAddr(data, index, index + 6),channel_value);
                }

            }
        }

    }

    /**
     * Handles a group-addressed message. It receives no len, so its bounds checks measure against
     * the array length. Only on/off set, toggle and level set are applied, each to every cached
     * unit in any listed group; for toggle, a unit in two listed groups is inverted twice.
     */
    private static void handleGroupStatus(PacketSource src, List<Integer> group_id_list, short index, byte[] data)
    {
        short opcode = Util.byte2short(data, index);
        index += 2;

        if ((opcode & 0x0ffff) >= (PL_PROFILE_CORE_OP_VENDOR_START & 0x0ffff)){
            if (MeshService.getInstance().mCallback != null){
                byte [] payload = new byte[data.length - index];
                System.arraycopy(data,index,payload, 0, data.length - index);
                MeshService.getInstance().mCallback.onVendorDataReceived(src.addrType, src.addr, opcode, payload);
            }
            return;
        }

        switch (opcode) {
            case PL_PROFILE_CORE_OP_ONOFF_SET:
            case PL_PROFILE_CORE_OP_ONOFF_SET_UNACK:
            case PL_PROFILE_CORE_OP_ONOFF_SET_ACKALL:
            {
                if (data.length - index < 1) {
                    break;
                }
                List<DeviceBean> list = MeshService.getInstance().API_get_list();

                for (int j = 0; j < group_id_list.size(); j ++) {
                    for (int k = 0; k < list.size(); k ++)
                    {
                        for (int i = 0; i < list.get(k).unitInfoList.size(); i ++)
                        {
                            if (list.get(k).unitInfoList.get(i).groupList.contains(group_id_list.get(j)))
                            {
                                list.get(k).unitInfoList.get(i).onoff = data[index] != 0;
                            }
                        }
                    }
                }

                if ( (MeshService.getInstance().mCallback != null)) {
                    MeshService.getInstance().mCallback.onOnoffStatus(src.addrType, src.addr, src.unit, data[index]);
                }
            }
            break;
            case PL_PROFILE_CORE_OP_ONOFF_TOGGLE:
            case PL_PROFILE_CORE_OP_ONOFF_TOGGLE_UNACK:
            case PL_PROFILE_CORE_OP_ONOFF_TOGGLE_ACKALL:
            {
                List<DeviceBean> list = MeshService.getInstance().API_get_list();

                for (int j = 0; j < group_id_list.size(); j ++) {
                    for (int k = 0; k < list.size(); k ++)
                    {
                        for (int i = 0; i < list.get(k).unitInfoList.size(); i ++)
                        {
                            if (list.get(k).unitInfoList.get(i).groupList.contains(group_id_list.get(j)))
                            {
                                list.get(k).unitInfoList.get(i).onoff =  !list.get(k).unitInfoList.get(i).onoff;
                            }
                        }
                    }
                }

                if ((MeshService.getInstance().mCallback != null)) {
                    MeshService.getInstance().mCallback.onOnoffStatus(src.addrType, src.addr, src.unit, (byte)0);
                }
            }
            break;
            case PL_PROFILE_CORE_OP_LEVEL_SET:
            case PL_PROFILE_CORE_OP_LEVEL_SET_UNACK:
            case PL_PROFILE_CORE_OP_LEVEL_SET_ACKALL:
            {
                List<DeviceBean> list = MeshService.getInstance().API_get_list();

                if (data.length - index < 2) {
                    break;
                }
                // The level is read unsigned, so bytes giving -1 store 65535 and the callback gets
                // -1 back from the cast; devices with appId -3837 are left alone.
                int level_value = 0x0ffff & Util.byte2short(data, index);

                for (int j = 0; j < group_id_list.size(); j ++) {
                    for (int k = 0; k < list.size(); k ++)
                    {
                        if (-3837 == list.get(k).appId)
                            continue;

                        for (int i = 0; i < list.get(k).unitInfoList.size(); i ++)
                        {
                            if (list.get(k).unitInfoList.get(i).groupList.contains(group_id_list.get(j)))
                            {

                                list.get(k).unitInfoList.get(i).level = level_value;
                                list.get(k).unitInfoList.get(i).ctl.lightness  = level_value;
                                list.get(k).unitInfoList.get(i).hsl.lightness  = level_value;
                                list.get(k).unitInfoList.get(i).onoff = level_value != 0;
                            }
                        }
                    }
                }

                if ((MeshService.getInstance().mCallback != null) ){
                    MeshService.getInstance().mCallback.onLevelStatus(src.addrType, src.addr, src.unit, (short)level_value);
                }
            }

            break;

            default:
                PlLog.d(TAG, "group msg unHandled");
                break;
        }
    }

    /**
     * Inverse of toBitMask: lists the set bits of a 16-bit mask from bit 0 up, so 0x0005 gives [0,
     * 2] and (short)0x8000 gives [15].
     */
    private static List<Integer> toBitList(short data)
    {
        List<Integer>list = new ArrayList<>();

        for (int i = 0; i < 16; i ++) {
            if ((data & (0x01 << i)) != 0) {
                list.add(i);
            }
        }
        return list;
    }
    /**
     * Inverts cached on/off without any network traffic. In UNIT mode, addr matching
     * broadcast_addr in its first 4 bytes inverts every unit of every device; otherwise the units
     * in target on the device with that virtual address, skipping unit numbers it lacks. In GROUP
     * mode target holds group ids and every unit in any of them is inverted. Each call ends with a
     * callback from source NONE with value 0.
     */
    static public void localOnoffToggle(byte[] addr, int mode, List<Integer> target)
    {
        if (CONTROL_MODE_UNIT == mode) {

            if (Util.byte_equal(addr, MeshService.broadcast_addr, 0, 4)) {
                List<DeviceBean> list = MeshService.getInstance().API_get_list();

                for (int k = 0; k < list.size(); k++) {
                    for (int i = 0; i < list.get(k).unitInfoList.size(); i++) {
                        list.get(k).unitInfoList.get(i).onoff = !list.get(k).unitInfoList.get(i).onoff;
                    }
                }
            }
            else {

                DeviceBean device = MeshService.getInstance().API_get_device_by_vaddr(addr);

                if (device != null) {
                    PlLog.w(TAG, "localOnoffSet " + target);
                    for (int i = 0; i < target.size(); i++) {
                        if (device.unitInfoList.size() > target.get(i)) {
                            device.unitInfoList.get(target.get(i)).onoff = !device.unitInfoList.get(target.get(i)).onoff;
                        }
                    }
                } else {
                    PlLog.w(TAG, "localOnoffSet devicebean not found " + Util.byte2HexStr(addr));
                }
            }
        }
        else if (CONTROL_MODE_GROUP == mode) {
            List<DeviceBean> list = MeshService.getInstance().API_get_list();

            for (int j = 0; j < target.size(); j ++) {
                for (int k = 0; k < list.size(); k ++) {
                    for (int i = 0; i < list.get(k).unitInfoList.size(); i ++) {
                        if (list.get(k).unitInfoList.get(i).groupList.contains(target.get(j)))
                        {
                            list.get(k).unitInfoList.get(i).onoff =  !list.get(k).unitInfoList.get(i).onoff;
                        }
                    }
                }
            }
        }
        if(MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onOnoffStatus(SOURCE_ADDRESS_NONE, null, (byte) 0, (byte) 0);
        }

    }

    /**
     * Same targeting as localOnoffToggle, but stores val != 0 instead of inverting, and the
     * closing callback carries val.
     */
    static private void localOnoffSet(byte[] addr, int mode, List<Integer> target, byte val)
    {

        if (CONTROL_MODE_UNIT == mode) {

            if (Util.byte_equal(addr, MeshService.broadcast_addr, 0, 4)) {
                List<DeviceBean> list = MeshService.getInstance().API_get_list();

                for (int k = 0; k < list.size(); k++) {
                    for (int i = 0; i < list.get(k).unitInfoList.size(); i++) {
                        list.get(k).unitInfoList.get(i).onoff = (val != 0);
                    }
                }
            }
            else {

                DeviceBean device = MeshService.getInstance().API_get_device_by_vaddr(addr);

                if (device != null) {
                    PlLog.w(TAG, "localOnoffSet " + target);
                    for (int i = 0; i < target.size(); i++) {
                        if (device.unitInfoList.size() > target.get(i)) {
                            device.unitInfoList.get(target.get(i)).onoff = (val != 0);
                        }
                    }
                } else {
                    PlLog.w(TAG, "localOnoffSet devicebean not found " + Util.byte2HexStr(addr));
                }
            }
        }
        else if (CONTROL_MODE_GROUP == mode) {
            List<DeviceBean> list = MeshService.getInstance().API_get_list();

            for (int j = 0; j < target.size(); j ++) {
                for (int k = 0; k < list.size(); k ++) {
                    for (int i = 0; i < list.get(k).unitInfoList.size(); i ++) {
                        if (list.get(k).unitInfoList.get(i).groupList.contains(target.get(j)))
                        {
                            list.get(k).unitInfoList.get(i).onoff = (val != 0);
                        }
                    }
                }
            }
        }
        if(MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onOnoffStatus(SOURCE_ADDRESS_NONE, null, (byte) 0, val);
        }

    }

    /**
     * Same targeting again, storing level into level, CTL lightness and HSL lightness with on/off
     * as level != 0. Devices with appId -3837 or -3833 are always skipped, and with sensorOnly so
     * are appId -3834 devices whose productId is 2 or 3. The closing callback casts level back to
     * short, so 65535 is reported as -1.
     */
    static public void localLevelSet(byte[] addr, int mode, List<Integer> target, int level, boolean sensorOnly)
    {

        if (CONTROL_MODE_UNIT == mode) {

            if (Util.byte_equal(addr, MeshService.broadcast_addr, 0, 4)) {
                List<DeviceBean> list = MeshService.getInstance().API_get_list();

                for (int k = 0; k < list.size(); k++) {
                    if (-3837 == list.get(k).appId)
                        continue;
                    if (-3833 == list.get(k).appId)
                        continue;

                    if (sensorOnly) {
                        if ((-3834 == list.get(k).appId) && ((2 == list.get(k).productId) || (3 == list.get(k).productId))) {
                            continue;
                        }

                    }

                    for (int i = 0; i < list.get(k).unitInfoList.size(); i++) {
                        list.get(k).unitInfoList.get(i).level = level;
                        list.get(k).unitInfoList.get(i).ctl.lightness  = level;
                        list.get(k).unitInfoList.get(i).hsl.lightness  = level;
                        list.get(k).unitInfoList.get(i).onoff = level != 0;
                    }
                }
            }
            else {

                DeviceBean device = MeshService.getInstance().API_get_device_by_vaddr(addr);

                if (device != null) {
                    PlLog.w(TAG, sensorOnly + "localLevelSet " + target + ", " + device.appId + " " + device.productId + " " + (-3834 == device.appId));

                    // The skip tests do not depend on i, so for a skipped device every target unit
                    // is passed over.
                    for (int i = 0; i < target.size(); i++) {
                        if (-3837 == device.appId)
                            continue;
                        if (-3833 == device.appId)
                            continue;
                        if (sensorOnly) {
                            if ((-3834 == device.appId) && ((2 == device.productId) || (3 == device.productId))) {
                                continue;
                            }
                        }
                        if (device.unitInfoList.size() > target.get(i)) {
                            device.unitInfoList.get(target.get(i)).level = level;
                            device.unitInfoList.get(target.get(i)).ctl.lightness = level;
                            device.unitInfoList.get(target.get(i)).hsl.lightness  = level;
                            device.unitInfoList.get(target.get(i)).onoff = level != 0;
                        }
                    }
                } else {
                    PlLog.w(TAG, "localOnoffSet devicebean not found " + Util.byte2HexStr(addr));
                }
            }
        }
        else if (CONTROL_MODE_GROUP == mode) {
            List<DeviceBean> list = MeshService.getInstance().API_get_list();

            for (int j = 0; j < target.size(); j ++) {
                for (int k = 0; k < list.size(); k ++) {
                    if (-3837 == list.get(k).appId)
                        continue;
                    if (-3833 == list.get(k).appId)
                        continue;

                    if (sensorOnly) {
                        if ((-3834 == list.get(k).appId) && ((2 == list.get(k).productId) || (3 == list.get(k).productId))) {
                            continue;
                        }
                    }
                    for (int i = 0; i < list.get(k).unitInfoList.size(); i ++) {
                        if (list.get(k).unitInfoList.get(i).groupList.contains(target.get(j)))
                        {
                            list.get(k).unitInfoList.get(i).level = level;
                            list.get(k).unitInfoList.get(i).ctl.lightness  = level;
                            list.get(k).unitInfoList.get(i).hsl.lightness  = level;
                            list.get(k).unitInfoList.get(i).onoff = level != 0;

                        }
                    }
                }
            }
        }

        if(MeshService.getInstance().mCallback != null) {
            MeshService.getInstance().mCallback.onLevelStatus(SOURCE_ADDRESS_NONE, null, (byte) 0, (short) level);
        }

    }


    /**
     * One schedule entry as decoded by the SCHEDULE_LIST case; controlTarget and actionPara are
     * sized to the 7 and 6 bytes copied per entry.
     */
    public static class ScheduleParameter{
        public byte onoff;
        public byte scheduleType;
        public byte second;
        public short year;
        public byte month;
        public byte day;
        public byte hour;
        public byte minute;
        public byte dayOfWeek;

        public byte controlTargetType;
        public byte [] controlTarget=  new byte[7];

        public byte action;
        public byte [] actionPara = new byte[6];
        public short actionTransitionTIme;
    }


    /**
     * One entry of the CHANNEL_CONFIG_STATUS case: the channel byte and 6 address bytes in the
     * order received.
     */
    public static class ChannelConfigParameter{
        public byte channel;
        public byte [] btAddr = new byte[6];
    }

}
