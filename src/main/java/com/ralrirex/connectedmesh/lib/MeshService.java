package com.ralrirex.connectedmesh.lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;
import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.AttributesManagement;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.DeviceLogger;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.TestLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Most state lives in static fields shared by every caller, while the Bluetooth handles, handler
 * and device list belong to the object that getInstance returns; onCreate makes that object the
 * running service.
 */
public class MeshService extends Service {
    /**
     * Intent actions for local broadcasts. broadcastUpdate stores the data string as an extra
     * whose key is the action string itself. In this class only MESH_SERVICE_CREATE and
     * MESH_SERVICE_DESTROY are sent, from onCreate and onDestroy.
     */
    public final static String LOCAL_GATT_SERVER_CONNECTED = "com.example.bluetooth.le.LOCAL_GATT_SERVER_CONNECTED";
    public final static String LOCAL_GATT_SERVER_DISCONNECTED = "com.example.bluetooth.le.LOCAL_GATT_SERVER_DISCONNECTED";
    public final static String JOIN_MESH_SUCCESS = "com.example.bluetooth.le.JOIN_MESH_SUCCESS";
    public final static String UPDATE_DEVICE_LIST = "com.example.bluetooth.le.UPDATE_DEVICE_LIST";
    public final static String REMOTE_ADDR = "com.example.bluetooth.le.REMOTE_ADDR";
    public final static String MESH_SERVICE_CREATE = "com.example.bluetooth.le.MESH_SERVICE_CREATE";
    public final static String MESH_SERVICE_DESTROY = "com.example.bluetooth.le.MESH_SERVICE_DESTROY";
    public final static String MESHINFO_UPDATE = "com.example.bluetooth.le.MESHINFO_UPDATE";

    /**
     * Status codes passed to MeshCallback.onMeshStatusChanged. This class reports
     * MeshStatusJoinStarted, MeshStatusScaning and MeshStatusPeripheral itself; the central join
     * paths report scanning, and the peripheral path and the join timeout report peripheral mode.
     */
    public static final int MeshStatusScaning = 0;
    public static final int MeshStatusConnecting = 1;
    public static final int MeshStatusReconnecting = 2;
    public static final int MeshStatusConnected = 3;
    public static final int MeshStatusConnectionReady = 4;
    public static final int MeshStatusDisconnected = 5;
    public static final int MeshStatusWelcome = 6;
    public static final int MeshStatusMeshChanged = 7;
    public static final int MeshStatusMeshListChanged = 8;
    public static final int MeshStatusWrongPwd = 9;
    public static final int MeshStatusAlreadyConnected = 10;
    public static final int MeshStatusPeripheral = 11;
    public static final int MeshStatusJoinFail = 12;
    public static final int MeshStatusJoinStarted = 13;

    public static final int MAX_MTU_SIZE = 214;
    /**
     * Frame type codes used as the first byte of a mesh frame. Every packet assembled by hand in
     * this class starts with DATA_EVENT; exit_cmd starts with CMD.
     */
    public final static byte CMD = 0x01;
    public final static byte RESPONSE = 0x02;
    public final static byte DATA_EVENT = 0x03;
    public final static byte MESH_EVENT = 0x04;

    public final static byte BROADCAST_MESHINFO = 0x02;

    /**
     * Command codes. In this class DISABLE_MESH, GET_SIGN_STATUS and GET_MLIB_VER are placed at
     * byte 6 of remote command packets, and CHANNEL_MAC and CHANNEL_0 are used as the channel byte
     * at offset 5 of profile frames.
     */
    public final static byte GET_PASSWORD = 0x00;
    public final static byte WELCOME = 0x01;
    public final static byte SET_MESH = 0x03;
    public final static byte DISABLE_MESH = 0x04;
    public final static byte GET_PWM_STATUS = 0x05;
    public final static byte GET_OWN_ADDRESS = 0x06;
    public final static byte GET_DEVICE_INFO = 0x07;
    public final static byte SET_FRIENDLY_NAME = 0x08;
    public final static byte GET_FRIENDLY_NAME = 0x09;
    public final static byte GET_VIRTUAL_ADDR = 0x0A;
    public final static byte GET_SLAVE_ROLE_INTERVAL = 0x0B;
    public final static byte SET_MESH_NETNAME = 0x0C;
    public final static byte SET_LINK = 0x10;
    public final static byte CENTRAL_LOGIN = 0x16;
    public final static byte PERIPHERAL_LOGIN = 0x19;
    public final static byte CENTRAL_GET_PWD = 0x20;
    public final static byte GET_SIGN_STATUS = 0x30;
    public final static byte GET_MLIB_VER = 0x24;
    public final static byte SEND_SEGMENT = 0x21;
    public final static byte MESH_EVENT_SEGMENT_PACKET = 0x04;
    public final static byte CHANNEL_MAC = 0x14;
    public final static byte CHANNEL_0 = 0x20;
    public final static byte SET_MESH_ENCRY = 0x22;


    /**
     * Remote log and RSSI command codes, written at byte 6 of the 11- or 12-byte packets built by
     * API_get_rssi, API_set_rssi, API_set_loglevel, API_get_loglevel and API_get_logdata, right
     * after DATA_CHANNEL_REMOTE_CMD at byte 5.
     */
    public final static byte MESH_COMMAND_LOG_RSSI_GET = 0x25;
    public final static byte MESH_COMMAND_LOG_RSSI_SET = 0x26;
    public final static byte MESH_COMMAND_LOG_LEVEL_SET = 0x27;
    public final static byte MESH_COMMAND_LOG_LEVEL_GET = 0x28;
    public final static byte MESH_COMMAND_LOG_LEVEL_DATA = 0x29;

    /**
     * Result codes a node can put in a response frame.
     */
    public final static byte MESH_RESPONSE_SUCCESS = 0x0;
    public final static byte MESH_RESPONSE_INVALID_LENGTH = 0x1;
    public final static byte MESH_RESPONSE_INVALID_CMD = 0x2;
    public final static byte MESH_RESPONSE_INVALID_PARAMETER = 0x3;

    /**
     * Channel codes for byte 5 of a data frame. DATA_CHANNEL_REMOTE_CMD prefixes the remote
     * commands above, and DATA_CHANNEL_PWM is the type handed to MeshCommon.buildMeshFrame by
     * API_CMD_send_pwm.
     */
    public final static byte DATA_CHANNEL_REMOTE_CMD = 0x11;
    public final static byte DATA_CHANNEL_REMOTE_RESPONSE = 0x12;
    public final static byte DATA_CHANNEL_UART0 = (byte) 0xA0;
    public final static byte DATA_CHANNEL_UART1 = (byte) 0xA1;
    public final static byte DATA_CHANNEL_PWM = (byte) 0xA2;
    public final static byte DATA_CHANNEL_PWM_STATUS = (byte) 0xB0;

    /**
     * Written as (byte)0xFF, this constant holds the value -1 as a signed byte.
     */
    public final static byte DATA_CHANNEL_PING_RESPONSE = (byte) (0xFF);
    /**
     * genUnitMask tests this top bit: when it is clear, the argument is a unit index; when it is
     * set, the low 16 bits are used as a ready-made mask. UNIT_MASK_ALL has the top bit set and
     * low half 0xffff, so genUnitMask(UNIT_MASK_ALL) yields 0xffff.
     */
    private static final int SIGN_BIT_MASK = 0x80000000;
    public static final int UNIT_MASK_ALL = 0x8000ffff;

    /**
     * Advertising types passed as the second argument of MeshCommon.startAdvertise. ADV_PHONE is
     * used for peripheral joining, ADV_HOMEID for home id sharing, ADV_RESET for resetDevice, and
     * the two SETMESH variants for mesh creation. ADV_CONNECTABLE, ADV_SINGLE and ADV_BROADCAST
     * are also matched inside scanned advertising data.
     */
    public final static byte ADV_SINGLE = 0x01;
    public final static byte ADV_BROADCAST = 0x02;
    public final static byte ADV_NORMAL = 0x03;
    public final static byte ADV_NORMAL_SETMESH = 0x04;
    public final static byte ADV_PHONE = 0x05;

    public final static byte ADV_PHONE_E1 = 0x08;

    public final static byte ADV_DISCOVERABLE = 0x09;
    public final static byte ADV_BROADCAST_E1 = 0x0a;

    public final static byte ADV_RESET = 0x07;
    public final static byte ADV_HOMEID = 0x0c;

    public final static byte ADV_NORMAL_SETMESH_E1 = 0x0d;
    public final static byte ADV_NORMAL_SETMESH_E2 = 0x21;

    public final static byte ADV_CONNECTABLE = (byte) 0x82;

    private static final String TAG = MeshService.class.getSimpleName();

    /**
     * Device count for the current mesh. The exit paths set it back to 0 at the same time as they
     * clear deviceList.
     */
    public static int device_num = 0;

    /**
     * Chooses the transport in sendMeshData and the teardown branch in API_exit_mesh. Peripheral
     * joining and the central join timeout set it to peripheral; API_central_connect_dev sets it
     * back to central.
     */
    public static int join_mode = Util.PL_JOIN_MODE_CENTRAL;   //0 central,  1 peripheral
    /**
     * Set to 1 by the central join methods. centralJoinTimeoutTask acts only while it is still 1,
     * and the central branch of API_exit_mesh sets it to 0, so exiting turns a pending fallback
     * into a no-op.
     */
    public static int join_state = 0;   //0 init,  1 waiting connect

    /**
     * Home id and password of the current mesh, four bytes each. API_set_mesh_info overwrites them
     * in place with System.arraycopy, and this class never assigns new arrays to these fields.
     */
    public static byte[] homeid = new byte[4];
    public static byte[] pwd = new byte[4];

    /**
     * Set to System.currentTimeMillis() when ping, pingAll or API_ping_all sends a ping.
     */
    public static long startTime = 0;
    /**
     * The phone's four-byte virtual address. This class only reads it: it becomes the source
     * address in remote commands and in packets built with MeshFunc.buildPacket.
     */
    public static byte[] own_vAddr = new byte[4];

    /**
     * Main gate for the send APIs. onCreate sets it to false; this class only reads it after that.
     */
    public static boolean connection_st = false;

    /**
     * Four 0xFF bytes address every node. Several methods compare dstAddr with this array to
     * decide whether to update every local DeviceBean or only the matching one.
     */
    public static final byte[] broadcast_addr = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
    public static final byte[] broadcast_mac_addr = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
    /**
     * Three-byte frame that API_exit_cmd sends to each backup peer and then on the current
     * peripheral link.
     */
    public static final byte[] exit_cmd = {CMD, 0x15, (byte) 0x55};

    /**
     * Selects the marker byte that API_get_mesh_homeid_from_scan looks for: 0xC1 when true and
     * 0xC0 when false.
     */
    public static boolean flow_control_enable = false;
    /**
     * When false, API_scan_dev returns PL_OK at once and scanning is left as it is.
     */
    public static boolean scan_rssi_enable = true;   //是否扫描APP和Gateway RSSI信号强度, 无需CONNECT的广播包
    /**
     * API_auto_join_mesh sets this to true before it starts a peripheral join.
     */
    public static boolean peripheral_stop_adv_after_welcome = true;
    public static boolean scan_mac_check = false;

    public static String lib_ver = "2.0.4";

    /**
     * Starts as an object built with new, which has no Context; onCreate replaces it with the
     * service the framework created, so code that calls getInstance before the service exists
     * reaches an object without Bluetooth handles.
     */
    private static MeshService instance = new MeshService();

    /**
     * Set to true with the MAC string by API_add_device, and set back to false by every join
     * method.
     */
    public static boolean g_is_add_device = false;    //是否在主动添加设备中;
    public static String g_add_device_str = "";


    public static boolean test_logging = false;
    public static String test_func = "";
    /**
     * When true, API_join_mesh waits the longer scan period before falling back to peripheral.
     * API_set_mesh_info resets it to false.
     */
    public boolean g_central_joined = false;

    /**
     * Set by API_auto_join_mesh when the stored join method is still the initial value.
     */
    public static boolean need_ask_join_method = false;

    public static MeshService getInstance() {
        return instance;
    }

    public static String API_get_ver(){
        return lib_ver;
    }
    /**
     * Returned from onBind; LocalBinder.getMesh gives bound clients this service object directly.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * RSSI byte appended to mesh creation advertising data. API_set_mesh_info replaces the initial
     * value.
     */
    private byte defaultRssi = (byte)0xb0;

    /**
     * API_get_list returns this same list object, so callers see and can change the live contents.
     * The ping-all methods clear it before sending, and the exit paths clear it too.
     */
    private List<DeviceBean> deviceList =  Collections.synchronizedList(new ArrayList<DeviceBean>());

    /**
     * Data channel types registered by the application, kept without duplicates.
     */
    public List<Byte> type_list = new ArrayList<Byte>();

    private Context appContext;
    public MeshCallback mCallback;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGattServer gattServer;
    private String bluetoothAddress;

    public void init(boolean debug, int server_num){
    }


    /**
     * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
     * constructs this object.
     */
    Handler mHandler = new Handler();
    /**
     * Fallback from central to peripheral joining. API_join_mesh posts it after the scan period;
     * when it runs while join_state is still 1, it stops the connectable scan and starts
     * advertising as a peripheral.
     */
    private Runnable centralJoinTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Exiting or a successful connection can reset join_state before the delay ends; in
            // that case the task does nothing.
            if (1 == join_state) {
                API_scan_connectable_dev(false);
                join_mode = Util.PL_JOIN_MODE_PERIPHERAL;
                byte[] advData = new byte[10];
                System.arraycopy(homeid, 0, advData, 0, 4);
                // The advertising data is ten bytes: home id at offsets 0 to 3, then six address
                // bytes at offsets 4 to 9. The copy takes six bytes, so the converted address must
                // be at least six bytes long.
                byte[] mac = Util.hexStringToBytes(bluetoothAddress);
                System.arraycopy(mac, 0, advData, 4, 6);

                // Advertising is stopped and the code pauses 100 ms before it restarts with the
                // new data and type ADV_PHONE.
                MeshCommon.getInstance().stopAdvertise();
                Util.sleep(100);
                if (mCallback != null) {
                    mCallback.onMeshStatusChanged(MeshStatusPeripheral, "");
                }
                MeshCommon.getInstance().startAdvertise(advData, ADV_PHONE);

                PlLog.d(TAG, "timeout adv join: " + join_state);
            }
        }
    };
    /**
     * Picks the join path from the stored MeshJoinMethod.join_method: central or the initial value
     * leads to a central join, peripheral leads to a peripheral join, and any other value returns
     * PL_INTERNAL_ERR without joining. PL_OK is returned even when the chosen join method itself
     * reports PL_BT_ALREADY_CONNECTED.
     */
    public int API_auto_join_mesh() {
        need_ask_join_method = (MeshJoinMethod.join_method == MeshJoinMethod.JOIN_METHOD_INIT);   //需要询问模式
        // 可用设备作为中心
        if (MeshJoinMethod.JOIN_METHOD_CENTRAL == MeshJoinMethod.join_method || MeshJoinMethod.join_method == MeshJoinMethod.JOIN_METHOD_INIT) {
            API_central_join_mesh();
        }

        // 手机作为外设
        else if (MeshJoinMethod.JOIN_METHOD_PERIPHERAL == MeshJoinMethod.join_method) {
            peripheral_stop_adv_after_welcome = true;
            API_peripheral_join_mesh();
        } else {
            return Util.PL_INTERNAL_ERR;
        }
        return Util.PL_OK;
    }

    private Runnable centralRejoinTask = new Runnable() {
        @Override
        public void run() {
            API_central_join_mesh();
        }
    };
    /**
     * Exits, then schedules a central join 300 ms later. The pending task is removed before it is
     * posted, so repeated calls within that time lead to one join. The join runs later rather than
     * at once because API_central_connect_dev refuses with PL_BT_ALREADY_CONNECTED while
     * connection_st is still true.
     */
    public void API_rejoin_mesh() {
        PlLog.w(TAG, "API_rejoin_mesh");
        API_exit_mesh();

        // API_exit_mesh has already removed this task; removing it again here keeps exactly one
        // copy queued after the post.
        mHandler.removeCallbacks(centralRejoinTask);
        mHandler.postDelayed(centralRejoinTask, 300);
    }

    private Runnable peripheralRejoinTask = new Runnable() {
        @Override
        public void run() {
            API_peripheral_join_mesh();
        }
    };
    /**
     * Exits and delays the join by 300 ms only when a link is up; otherwise it joins at once. Any
     * pending peripheral rejoin is cancelled first in both cases.
     */
    public void API_peripheral_rejoin_mesh() {
        PlLog.w(TAG, "API_peripheral_rejoin_mesh");
        mHandler.removeCallbacks(peripheralRejoinTask);
        if (connection_st) {
            API_exit_mesh();
            mHandler.postDelayed(peripheralRejoinTask, 300);
        } else {
            API_peripheral_join_mesh();
        }
    }

    private Runnable autoJoinTask = new Runnable() {
        @Override
        public void run() {
            API_auto_join_mesh();
        }
    };
    /**
     * Same pattern as API_peripheral_rejoin_mesh, but the delayed step is API_auto_join_mesh, so
     * the stored join method decides the transport again.
     */
    public void API_auto_rejoin_mesh() {
        PlLog.w(TAG, "API_auto_rejoin_mesh");
        mHandler.removeCallbacks(autoJoinTask);
        if (connection_st) {
            API_exit_mesh();
            mHandler.postDelayed(autoJoinTask, 300);
        } else {
            API_auto_join_mesh();
        }
    }

    /**
     * The mode argument is not read; this overload always starts a central join.
     */
    public int API_join_mesh(int mode) {
        return API_central_join_mesh();
    }

    public void API_set_scan_rss_enable(boolean enable) {
        scan_rssi_enable = enable;
    }

    /**
     * Starts a central scan without a timeout. It removes any pending centralJoinTimeoutTask and
     * does not post a new one, so unlike API_join_mesh this path does not fall back to peripheral
     * mode. Returns PL_BT_ALREADY_CONNECTED while a link is up.
     */
    public int API_central_join_mesh() {
        PlLog.w(TAG, "API_central_join_mesh " + connection_st);
        g_is_add_device = false;
        if (!connection_st) {

            if (mCallback != null) {
                mCallback.onMeshStatusChanged(MeshStatusJoinStarted, "");
            }
            join_state = 1; //centralJoinMesh;

            API_scan_connectable_dev(true);
            // Cancelling here stops a fallback left over from an earlier API_join_mesh from
            // switching this new central join to peripheral mode.
            mHandler.removeCallbacks(centralJoinTimeoutTask);
            if (mCallback != null) {
                mCallback.onMeshStatusChanged(MeshStatusScaning, "");
            }

        } else {
            return Util.PL_BT_ALREADY_CONNECTED;
        }
        return Util.PL_OK;
    }

    /**
     * Joins with the phone as a peripheral: it reinitialises PlMeshPeripheral, switches join_mode,
     * and advertises the same ten-byte home id plus address data as the central timeout fallback.
     * join_state is not changed here. Returns PL_BT_ALREADY_CONNECTED while a link is up.
     */
    public int API_peripheral_join_mesh() {
        PlLog.w(TAG, "API_peripheral_join_mesh " + connection_st);
        g_is_add_device = false;
        if (!connection_st) {

            PlMeshPeripheral.getInstance().logConnectedDevices(bluetoothManager);

            if (mCallback != null) {
                mCallback.onMeshStatusChanged(MeshStatusJoinStarted, "");
            }

            // 重新初始化peri
            PlMeshPeripheral.getInstance().init();

            // join_mode is switched before advertising starts, so sendMeshData routes through the
            // peripheral once a peer connects.
            join_mode = Util.PL_JOIN_MODE_PERIPHERAL;
            byte[] advData = new byte[10];
            System.arraycopy(homeid, 0, advData, 0, 4);
            byte[] mac = Util.hexStringToBytes(bluetoothAddress);
            System.arraycopy(mac, 0, advData, 4, 6);

            MeshCommon.getInstance().stopAdvertise();
            Util.sleep(100);
            // peripheral 方式连接
            MeshCommon.getInstance().startAdvertise(advData, ADV_PHONE);
            if (mCallback != null) {
                mCallback.onMeshStatusChanged(MeshStatusPeripheral, "");
            }

            PlLog.d(TAG, "API_peripheral_join_mesh: " + join_state);
        } else {
            PlLog.d(TAG, "API_peripheral_join_mesh fail, connected");
            return Util.PL_BT_ALREADY_CONNECTED;
        }
        return Util.PL_OK;
    }

    /**
     * Central join with fallback: after scanning for scan_tick milliseconds,
     * centralJoinTimeoutTask switches to peripheral advertising unless join_state was reset or
     * clear_central_join_timeout cancelled it.
     */
    public int API_join_mesh() {
        PlLog.w(TAG, "API_join_mesh " + connection_st);
        g_is_add_device = false;
        if (!connection_st) {

            int scan_tick = Util.DEFAULT_CENTRAL_JOIN_TIMEOUT; // 3s
            // After a central join with the current credentials, the wait is the default plus
            // ADDITION_CENTRAL_JOIN_TIMEOUT. API_set_mesh_info resets the flag, so new credentials
            // start with the default wait again.
            if (g_central_joined) {
                scan_tick = Util.DEFAULT_CENTRAL_JOIN_TIMEOUT + Util.ADDITION_CENTRAL_JOIN_TIMEOUT;
            }

            PlLog.d(TAG, "API_join_mesh " + scan_tick);
            join_state = 1; //centralJoinMesh;
            if (mCallback != null) {
                mCallback.onMeshStatusChanged(MeshStatusScaning, "");
            }
            API_scan_connectable_dev(true);
            // Any earlier timeout is removed before posting, so only the latest scan period
            // counts.
            mHandler.removeCallbacks(centralJoinTimeoutTask);
            mHandler.postDelayed(centralJoinTimeoutTask, scan_tick);

        } else {
            PlLog.e(TAG, "API_join_mesh fail, connected");
            return Util.PL_BT_ALREADY_CONNECTED;
        }
        return Util.PL_OK;
    }

    /**
     * Tears down the link for the current join_mode and then clears the local device list.
     * connection_st is not changed here, so the callers that rejoin wait 300 ms before calling a
     * join method.
     */
    public void API_exit_mesh() {
        PlLog.w(TAG, "API_exit_mesh ");
        mHandler.removeCallbacks(centralRejoinTask);
        // In peripheral mode, PlMeshPeripheral.joinState is set to 1, scanning stops through
        // API_scan_dev(false) (a no-op when scan_rssi_enable is false), and exit_cmd goes out
        // through API_exit_cmd.
        if (Util.PL_JOIN_MODE_PERIPHERAL == join_mode) {                                       // peripheral
            PlMeshPeripheral.getInstance().joinState = 1;
            API_scan_dev(false);
            API_exit_cmd();
            PlLog.d(TAG, "API_exit_mesh peripheral");

        } else if (Util.PL_JOIN_MODE_CENTRAL == join_mode) { //central
            PlLog.d(TAG, "API_exit_mesh central");
            // Resetting join_state turns a pending centralJoinTimeoutTask into a no-op. The scan
            // is reset with true and every GATT link of the central manager is disconnected when
            // the manager exists.
            join_state = 0; //centralJoinMesh;
            PlMeshCentral.getInstance().resetScan(true);
            PlMeshCentral central = PlMeshCentral.getInstance();
            if (central.gattManager != null) {
                central.gattManager.disconnectAll();
            }
        }

        // Cleared for both modes, and also for any other join_mode value, so callers see an empty
        // list right after exit.
        deviceList.clear();
        device_num = 0;
    }

    /**
     * The parameters hide the static homeid and pwd fields, so the values passed in are the ones
     * advertised, not the stored credentials.
     */
    public void API_adv_homeid(byte[] homeid, byte[] pwd) {
        // Eleven bytes: two fixed header bytes, the home id at offsets 2 to 5, the password at 6
        // to 9, and 0x01 at offset 10.
        byte[] advData = new byte[11];

        advData[0] = (byte) 0xf0;
        advData[1] = (byte) 0xfa;
        System.arraycopy(homeid, 0, advData, 2, 4);
        System.arraycopy(pwd, 0, advData, 6, 4);
        advData[10] = 0x01;

        MeshCommon.getInstance().startAdvertise(advData, ADV_HOMEID);

        // Scanning for the share result starts right after advertising, and homeidShareTimeoutTask
        // is reposted for 5000 ms, so a second call restarts the wait.
        scanShareHomeIdResult(true);
        mHandler.removeCallbacks(homeidShareTimeoutTask);
        mHandler.postDelayed(homeidShareTimeoutTask, 5*1000);

        PlLog.d(TAG, "adv homeid: " + Util.byte2HexStr(advData));
    }

    /**
     * Ends a share that got no result in time: besides calling back, it stops the result scan and
     * the advertising that API_adv_homeid started.
     */
    private Runnable homeidShareTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // A timeout is reported to the callback, if one is registered, as an empty string with
            // result 1.
            if (getInstance().mCallback != null) {
                getInstance().mCallback.onHomeidShareSendResult("", 1);
            }
            scanShareHomeIdResult(false);
            MeshCommon.getInstance().stopAdvertise();

            PlLog.d(TAG, "API_adv_homeid timeout");
        }
    };

    /**
     * Cancels the pending share timeout so that the timeout report and the advertising stop do not
     * happen.
     */
    public void stopRunableShareHomeid() {
        mHandler.removeCallbacks(homeidShareTimeoutTask);
    }

    /**
     * Stops advertising, sends exit_cmd to each device in PlMeshPeripheral.backupDevices and then
     * on the current link, and clears the local device list.
     */
    public void API_exit_cmd() {
        MeshCommon.getInstance().stopAdvertise();

        for (int i = 0; i < PlMeshPeripheral.backupDevices.size(); i++) {
            PlMeshPeripheral.getInstance().sendDataTo(exit_cmd, PlMeshPeripheral.backupDevices.get(i).device);
            Log.d(TAG, "exit back" + PlMeshPeripheral.backupDevices.get(i).device.getAddress());
        }
        PlMeshPeripheral.getInstance().sendBtData(exit_cmd);

        deviceList.clear();
        device_num = 0;
    }

    /**
     * Advertises the given bytes with type ADV_RESET and keeps advertising until something else
     * stops it.
     */
    public void resetDevice(byte[] mac) {

        MeshCommon.getInstance().stopAdvertise();
        MeshCommon.getInstance().startAdvertise(mac, ADV_RESET);

        PlLog.d(TAG, "adv reset");
    }

    public boolean API_get_connection_status() {
        return connection_st;
    }

    /**
     * Reports MeshCommon's current payload size as the MTU.
     */
    public int API_get_mtu() {
        return MeshCommon.getInstance().mPayloadSize;
    }

    public int API_get_dev_num() {
        return device_num;
    }

    /**
     * Returns the live synchronized list, not a copy.
     */
    public List<DeviceBean> API_get_list() {
        return deviceList;
    }

    /**
     * Linear search for the first entry whose first four virtual address bytes match. Returns null
     * for null or shorter input and when nothing matches; longer input is compared on its first
     * four bytes.
     */
    public DeviceBean API_get_device_by_vaddr(byte[] vAddr) {
        DeviceBean deviceBean = null;
        if (vAddr != null && vAddr.length >= 4) {
            for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                if (Util.byte_equal(MeshService.getInstance().API_get_list().get(i).getvAddr(), vAddr, 0, 4)) {
                    deviceBean = MeshService.getInstance().API_get_list().get(i);
                    break;
                }
            }
        }
        return deviceBean;
    }

    /**
     * Each entry's btAddrStr goes through Util.hexStringToBytesInv, the same conversion
     * API_get_mesh_homeid_from_scan applies to scanned MAC strings, and six bytes are compared
     * with macAddr. Returns the first match or null.
     */
    public DeviceBean API_get_device_by_mac(byte[] macAddr) {

        DeviceBean deviceBean = null;
        if (macAddr != null && macAddr.length >= 4) {
            for (int i = 0; i < MeshService.getInstance().API_get_list().size(); i++) {
                if (Util.byte_equal(Util.hexStringToBytesInv(MeshService.getInstance().API_get_list().get(i).btAddrStr), macAddr, 0, 6)) {
                    deviceBean = MeshService.getInstance().API_get_list().get(i);
                    break;
                }
            }
        }

        return deviceBean;
    }

    // DeviceBean查询入口: 4字节虚地址或6字节mac
    public DeviceBean getDeviceBean(byte[] dstAddr){
        // A four-byte array is looked up as a virtual address and a six-byte array as a MAC; null
        // or any other length returns null, so callers such as onoffSet and sceneRecall then skip
        // the local update.
        if (dstAddr == null || (dstAddr.length != 4 && dstAddr.length != 6))
            return null;
        else{
            DeviceBean deviceBean = null;
            if (dstAddr.length == 4) {
                deviceBean = API_get_device_by_vaddr(dstAddr);
            } else if (dstAddr.length == 6) {
                deviceBean = API_get_device_by_mac(dstAddr);
            }
            return deviceBean;
        }
    }
    /**
     * Only one callback is kept; a second call replaces the first.
     */
    public void API_register_mesh_callback(MeshCallback callback) {
        mCallback = callback;

        PlLog.d(TAG, "API_register_mesh_data_callback");
    }

    /**
     * Adds the type once; the result is true whether or not it was already present.
     */
    public boolean API_register_mesh_data_channel(byte type) {
        boolean result = true;
        if (!type_list.contains(type)) {
            type_list.add(type);
        }
        return result;
    }

    public boolean API_unregister_mesh_data_channel(byte type) {
        boolean result = true;
        if (type_list.contains(type)) {
            // Removal goes through indexOf because remove with a byte argument would widen it to
            // an int and be taken as a list position instead of a value.
            type_list.remove(type_list.indexOf(type));
        }
        return result;
    }

    /**
     * Ignores null or empty data. In central mode the frame is always sent encrypted by
     * PlMeshCentral; in peripheral mode the state of PlMeshPeripheral.currentPeer picks the send.
     * With any other join_mode nothing is sent.
     */
    private static void sendMeshData(byte[] mesh_send_data) {
        if (mesh_send_data == null || mesh_send_data.length == 0)
            return;
        PlLog.d(TAG, join_mode + " " + (PlMeshPeripheral.currentPeer != null ? PlMeshPeripheral.currentPeer.state : "") + ", " + "mesh_send_data " + Util.byte2HexStr_haspace(mesh_send_data));
        if (Util.PL_JOIN_MODE_CENTRAL == join_mode) {                           // central
            PlMeshCentral.getInstance().sendEncryptedData(mesh_send_data);
        } else if (Util.PL_JOIN_MODE_PERIPHERAL == join_mode) {                    // peripheral
            // In peripheral mode currentPeer is dereferenced, so it must be set. state 1
            // selects the encrypted send.
            if (1 == PlMeshPeripheral.currentPeer.state) {
                PlMeshPeripheral.getInstance().sendBtDataEncry(mesh_send_data);
            } else {
                PlMeshPeripheral.getInstance().sendBtData(mesh_send_data);
            }
        }
    }

    private int scanCount = 0;

    /**
     * Turns scanning back on through the central GATT manager when one exists.
     */
    Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            if (PlMeshCentral.getInstance().gattManager != null) {
                PlMeshCentral.getInstance().gattManager.enableScan(true);
            }
        }
    };

    /**
     * Turns scanning off, then posts startScanTask to turn it on again 1000 ms later.
     */
    private Runnable restartScanTask = new Runnable() {
        @Override
        public void run() {

            if (PlMeshCentral.getInstance().gattManager != null)
                PlMeshCentral.getInstance().gattManager.enableScan(false);
            mHandler.postDelayed(startScanTask, 1000);
        }
    };

    /**
     * No broadcast goes out until onCreate has set appContext.
     */
    public void broadcastUpdate(final String action, String data) {
        final Intent intent = new Intent(action);
        intent.putExtra(action, data);

        if (appContext != null)
            appContext.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        PlLog.d(TAG, "onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        PlLog.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Order matters here: instance is replaced first so getInstance returns this service, the join
     * method is loaded from the "mesh_lib" preferences before the GATT setup reads it, and the
     * Bluetooth handles and phone address are set before PlMeshPeripheral and PlMeshCentral are
     * initialised.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        instance = this;

        connection_st = false;
        SharedPreferences mPrefs = getSharedPreferences("mesh_lib", Context.MODE_PRIVATE);
        MeshJoinMethod.getInstance().init(mPrefs);
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Reads the "bluetooth_address" key from secure settings.
        bluetoothAddress = Settings.Secure.getString(getApplicationContext().getContentResolver(), "bluetooth_address");     // 获取本地mac地址

        if (bluetoothAddress == null) {
            // When no address is available, one is built from the current time: a literal "01"
            // followed by month, day, hour, minute and second, giving six colon-separated pairs
            // such as 01:03:15:09:42:07, so the join paths still have six address bytes to copy.
            bluetoothAddress = DateFormat.format("01:MM:dd:hh:mm:ss", new Date()).toString();
        }

        // MeshCommon gets the adapter before the peripheral and central parts are initialised,
        // since advertising goes through MeshCommon.
        MeshCommon.getInstance().setBluetoothAdapter(bluetoothAdapter);

        PlMeshPeripheral.getInstance().init();
        PlMeshCentral.getInstance().init(MeshService.this);
        GroupNameManagement.getInstance().init(this);
        AttributesManagement.getInstance().init(this);

        // 注册service和callback
        gattServer = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).openGattServer(this, PlMeshPeripheral.getInstance());
        // The GATT server is opened with PlMeshPeripheral as its callback. If opening fails and
        // null comes back, peripheral GATT setup is skipped but the rest of onCreate still runs.
        if (gattServer != null) {
            gattServer.clearServices();
            PlMeshPeripheral.getInstance().initGattServer(gattServer);

            PlMeshPeripheral.getInstance().logConnectedDevices(bluetoothManager);
            // Only when the stored join method is peripheral are matching devices that are already
            // connected disconnected.
            if(MeshJoinMethod.JOIN_METHOD_PERIPHERAL == MeshJoinMethod.join_method) {
                PlMeshPeripheral.getInstance().disconnectMatchedDevices(bluetoothManager);
            }
        }
        PlLog.d(TAG, "MeshService  " + bluetoothAddress);
        broadcastUpdate(MESH_SERVICE_CREATE, "");

        // Registered at the end of onCreate and unregistered in onDestroy, so the pair stays
        // balanced for one service lifetime.
        registerReceiver(adapterStateReceiver, createAdapterStateFilter());

        DeviceLogger.init();
        TestLog.init();
    }

    /**
     * Sends four bytes of PWM data to a four-byte virtual address. The frame comes from
     * MeshCommon.buildMeshFrame with channel DATA_CHANNEL_PWM. Returns false without sending when
     * not connected or when either array is null or not exactly four bytes long.
     */
    public boolean API_CMD_send_pwm(byte[] pBlAddress, byte[] pwmData) {
        if (connection_st
                && pBlAddress != null && !hasWrongLength(pBlAddress, 4)
                && pwmData != null && !hasWrongLength(pwmData, 4)) {
            byte[] mesh_send_data = MeshCommon.buildMeshFrame(pBlAddress, DATA_CHANNEL_PWM, pwmData);
            MeshService.sendMeshData(mesh_send_data);

            return true;
        } else
            return false;
    }

    /**
     * Stops central scanning, closes the GATT server, broadcasts MESH_SERVICE_DESTROY and
     * unregisters the adapter receiver.
     */
    @Override
    public void onDestroy() {
        if (PlMeshCentral.getInstance().gattManager != null) {
            PlMeshCentral.getInstance().gattManager.enableScan(false);
        }
        if (gattServer != null) {
            gattServer.close();
        }
        broadcastUpdate(MESH_SERVICE_DESTROY, "");
        PlLog.d(TAG, "=== MeshService onDestroy()");
        unregisterReceiver(adapterStateReceiver);
        super.onDestroy();
    }


    // 蓝牙适配器状态变化的BroadCast
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        // Forwards each adapter state change to the callback, with state 0 when the extra is
        // missing, and resets the central scan with false as the adapter starts turning off; the
        // other states are only logged.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if(mCallback!=null) {
                    mCallback.onBluetoothAdapterChanged(state);
                }

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        PlLog.e(TAG, "BT STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        PlMeshCentral.getInstance().resetScan(false);
                        PlLog.e(TAG, "BT STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        PlLog.e(TAG, "BT STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        PlLog.e(TAG, "BT STATE_TURNING_ON");
                        break;
                }
            }
        }
    };
    /**
     * Only adapter state changes are delivered to adapterStateReceiver.
     */
    private static IntentFilter createAdapterStateFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }



    /**
     * Handed to clients in onBind; getMesh returns the service instance that created this binder.
     */
    public class LocalBinder extends Binder {
        private MeshService service = MeshService.this;

        public MeshService getMesh() {
            return service;
        }
    }

    /**
     * Returns the home id of a scanned mesh device as decimal text, or null. The MAC must end in
     * one of two fixed three-byte patterns, and the advertising data must hold the marker sequence
     * described below.
     */
    public String API_get_mesh_homeid_from_scan(String mac, byte[] adv) {
        String homeid = null;

        // cur_mac is read at indices 3 to 5, so the converted MAC must have at least six bytes.
        byte[] cur_mac = Util.hexStringToBytesInv(mac);
        if ((((byte) 0x69 == cur_mac[3]) && ((byte) 0x95 == cur_mac[4]) && ((byte) 0x00 == cur_mac[5])) || (((byte) 0xd7 == cur_mac[3]) && ((byte) 0xac == cur_mac[4]) && ((byte) 0xf0 == cur_mac[5]))) {     //mesh设备
            for (int i = 0; i < 7; i++) {
                // The search start i runs from 0 to 6, and each match reads adv[i..i+6], so adv
                // needs at least 13 bytes. The marker byte is 0xC1 when flow control is enabled
                // and 0xC0 otherwise. It must be followed by 0xFF (-1) and then ADV_CONNECTABLE,
                // ADV_SINGLE or ADV_BROADCAST. The four bytes after that are the home id.
                if (((flow_control_enable ? (byte) 0xC1 : (byte) 0xC0) == adv[i]) && (-1 == adv[i + 1])
                        && ((ADV_CONNECTABLE == adv[i + 2]) || (ADV_SINGLE == adv[i + 2] || ADV_BROADCAST == adv[i + 2]))) {  //adv packet
                    byte[] homeidBytes = new byte[4];
                    homeidBytes[0] = adv[i + 3];
                    homeidBytes[1] = adv[i + 4];
                    homeidBytes[2] = adv[i + 5];
                    homeidBytes[3] = adv[i + 6];
                    // The four bytes become an int through Util.byte2int, and its decimal text is
                    // the result; the first match ends the search.
                    homeid = String.valueOf(Util.byte2int(homeidBytes));
                    break;
                }
            }
        }

        return homeid;
    }

    // 由上层设置的mesh信息
    public boolean API_set_mesh_info(byte[] homeid, byte[] password, byte rssi) {
        // Both arrays must be exactly four bytes long; otherwise false is returned and nothing
        // changes.
        boolean result = false;
        if (!hasWrongLength(homeid, 4) && !hasWrongLength(password, 4)) {
            result = true;
            PlLog.d(TAG, "API_set_mesh_info homeid:" + Util.byte2HexStr(homeid) + ", pwd:" + Util.byte2HexStr(password) + ", rssi:" + rssi);
            // Copied into the static arrays in place, so MeshCommon receives the same array
            // objects it was given on earlier calls.
            System.arraycopy(homeid, 0, MeshService.homeid, 0, 4);
            System.arraycopy(password, 0, MeshService.pwd, 0, 4);
            defaultRssi = rssi;
            // New credentials reset the longer central scan period that API_join_mesh uses after a
            // central join.
            g_central_joined = false;
            MeshCommon.getInstance().setHomeidPassword(MeshService.homeid, MeshService.pwd);

            // Group name information is set up under the hex text of the new home id.
            GroupNameManagement.getInstance().initMeshGroupNameInfo(Util.byte2HexStr(MeshService.homeid));
        }
        return result;

    }

    /**
     * Returns a new eight-byte array: home id at offsets 0 to 3, then the password at 4 to 7.
     */
    public byte[] API_get_mesh_info() {
        byte[] mesh_info = new byte[8];
        System.arraycopy(homeid, 0, mesh_info, 0, 4);
        System.arraycopy(pwd, 0, mesh_info, 4, 4);
        return mesh_info;
    }

    /**
     * Advertises nine bytes with type ADV_NORMAL_SETMESH_E1: home id, password and defaultRssi,
     * with the credentials copied unchanged, unlike genMeshSetData.
     */
    public void API_create_mesh() {
        byte[] advData = new byte[4 + 4 + 1];
        System.arraycopy(homeid, 0, advData, 0, 4);
        System.arraycopy(pwd, 0, advData, 4, 4);

        advData[8] = defaultRssi;
        MeshCommon.getInstance().startAdvertise(advData, ADV_NORMAL_SETMESH_E1);
        PlLog.d(TAG, "API_create_mesh");

    }

    /**
     * Builds the eleven-byte creation payload: eight bytes from MeshCommon.genCreateData over home
     * id plus password, then defaultRssi at offset 8, then a 16-bit sum of the eight plain bytes
     * at offset 9. Returns null when genCreateData fails.
     */
    public byte[] genMeshSetData(){
        byte[] authData = new byte[8];
        byte[] advData = new byte[4 + 4 + 1 + 2];
        System.arraycopy(homeid, 0, authData, 0, 4);
        System.arraycopy(pwd, 0, authData, 4, 4);
        byte[] encDatas = MeshCommon.getInstance().genCreateData(authData, authData.length);
        if (encDatas == null) {
            PlLog.e(TAG, "genMeshSetData fail");
            return null;
        }
        System.arraycopy(encDatas, 0, advData, 0, 8);
        advData[8] = defaultRssi;
        // The sum adds unsigned byte values, so it stays between 0 and 2040 and fits in a short.
        // For example home id 01 02 03 04 and password 05 06 07 08 give 36, which is 0x0024.
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            sum += authData[i] & 0xFF;
        }

        Util.short2byte((short) sum, advData, 9);
        return advData;
    }
    /**
     * Advertises the genMeshSetData payload with type ADV_NORMAL_SETMESH_E2; when that payload is
     * null, nothing is advertised.
     */
    public void API_create_mesh_encry() {
        byte[] advData = genMeshSetData();
        if(advData == null){
            return;
        }
        PlLog.w(TAG, "encry adv create mesh:" + Util.byte2HexStr(advData));
        MeshCommon.getInstance().startAdvertise(advData, ADV_NORMAL_SETMESH_E2);
    }


    /**
     * Extends the eleven-byte creation payload to sixteen bytes: the short 23 at offset 11, the
     * low byte of unitGroupBit at 13, and 0xffff at 14. Because of the byte cast, unitGroupBit
     * 0x1FF is sent as 0xFF.
     */
    public void API_create_mesh_with_groupAdd(int unitGroupBit){
        byte[] meshSetData = genMeshSetData();
        if(meshSetData == null || meshSetData.length != 11){
            PlLog.e(TAG, "genMeshSetData fail " + (meshSetData == null ? "null" : meshSetData.length));
            return;
        }

        byte[] advData = new byte[16];

        System.arraycopy(meshSetData, 0, advData, 0, 11);

        Util.short2byte((short)23, advData, 11);
        advData[13] = (byte)unitGroupBit;
        Util.short2byte((short)0xffff, advData, 14);
        PlLog.w(TAG, "encry adv create mesh with_groupAdd" +  unitGroupBit + Util.byte2HexStr(advData));
        MeshCommon.getInstance().startAdvertise(advData, ADV_NORMAL_SETMESH_E2);
    }

    /**
     * Marks that a device is being added and connects to it as a central.
     * BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a string that is not a
     * valid Bluetooth address.
     */
    public void API_add_device(final String macStr) {
        // 蓝牙不可用, 添加失败
        if(bluetoothAdapter == null) {
            PlLog.e(TAG, "API_add_device fail, adapter null");
            return;
        }
        g_is_add_device = true;
        g_add_device_str = macStr;

        // API_central_connect_dev also sets join_mode to central and records the MAC in
        // MeshCommon.connectMac.
        API_central_connect_dev(bluetoothAdapter.getRemoteDevice(macStr));
    }

    /**
     * Only stops advertising.
     */
    public void API_exit_create_mesh() {
        MeshCommon.getInstance().stopAdvertise();
    }


    /**
     * Cancels the pending fallback so that a central join started by API_join_mesh keeps scanning
     * instead of switching to peripheral advertising.
     */
    public void clear_central_join_timeout() {
        mHandler.removeCallbacks(centralJoinTimeoutTask);
    }

    /**
     * Starts join method detection; when a link is up it exits first and passes 500 to the
     * detector, otherwise 0.
     */
    public int API_join_mesh_method_detect() {

        PlLog.e(TAG, "API_join_mesh_method_detect enter  " + MeshJoinMethod.getInstance().getJoinCheckType());
        if (connection_st) {
            API_exit_mesh();
            MeshJoinMethod.getInstance().joinMeshMethodDetectStart(500);
        } else {
            MeshJoinMethod.getInstance().joinMeshMethodDetectStart(0);
        }
        return Util.PL_OK;
    }

    /**
     * Only an exact length passes. The array is dereferenced, so callers that accept null test for
     * it before calling.
     */
    private static boolean hasWrongLength(byte[] parameter, int correctLength) {
        return parameter.length != correctLength;
    }

    /**
     * Broadcast ping: the local device list is emptied first so replies rebuild it, and startTime
     * is taken after the send.
     */
    public boolean API_ping_all() {
        if (!connection_st) {
            return false;
        }
        PlLog.d(TAG, "API_ping_all");
        // Ten bytes: DATA_EVENT, the broadcast address at offsets 1 to 4, 0xFE at 5, and own_vAddr
        // at 6 to 9.
        byte[] mesh_packet = new byte[10];
        deviceList.clear();
        mesh_packet[0] = DATA_EVENT;
        System.arraycopy(broadcast_addr, 0, mesh_packet, 1, 4);
        mesh_packet[5] = (byte) 0xFE;
        System.arraycopy(own_vAddr, 0, mesh_packet, 6, 4);
        TestLog.writeData(test_func, "#  #   API_ping_all ");
        sendMeshData(mesh_packet);
        startTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Clears the stored RSSI data before asking for it again: only the first matching entry for a
     * single address, or every entry for the broadcast address. The request is eleven bytes:
     * DATA_EVENT, destination, DATA_CHANNEL_REMOTE_CMD, MESH_COMMAND_LOG_RSSI_GET and own_vAddr.
     */
    public boolean API_get_rssi(byte[] dstAddr) {
        if (connection_st && dstAddr != null && !hasWrongLength(dstAddr, 4)) {
            if (!Util.byte_equal(dstAddr, broadcast_addr, 0, 4)) {
                for (int i = 0; i < deviceList.size(); i++) {
                    if (Util.byte_equal(dstAddr, deviceList.get(i).getvAddr(), 0, 4)) {
                        deviceList.get(i).child_rssi_list.clear();
                        deviceList.get(i).setting_rssi = 0;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < deviceList.size(); i++) {
                    deviceList.get(i).child_rssi_list.clear();
                    deviceList.get(i).setting_rssi = 0;
                }
            }
            PlLog.d(TAG, "API_get_rssi");
            byte[] mesh_packet = new byte[11];
            mesh_packet[0] = DATA_EVENT;
            System.arraycopy(dstAddr, 0, mesh_packet, 1, 4);
            mesh_packet[5] = DATA_CHANNEL_REMOTE_CMD;
            mesh_packet[6] = MESH_COMMAND_LOG_RSSI_GET;
            System.arraycopy(own_vAddr, 0, mesh_packet, 7, 4);
            sendMeshData(mesh_packet);
            return true;
        }
        return false;
    }

    /**
     * Twelve-byte remote command with the RSSI value as the last byte at offset 11.
     */
    public boolean API_set_rssi(byte[] dstAddr, byte rssi) {
        if (connection_st && dstAddr != null && !hasWrongLength(dstAddr, 4)) {
            PlLog.d(TAG, "API_set_rssi");
            byte[] mesh_packet = new byte[12];
            mesh_packet[0] = DATA_EVENT;
            System.arraycopy(dstAddr, 0, mesh_packet, 1, 4);
            mesh_packet[5] = DATA_CHANNEL_REMOTE_CMD;
            mesh_packet[6] = MESH_COMMAND_LOG_RSSI_SET;
            System.arraycopy(own_vAddr, 0, mesh_packet, 7, 4);
            mesh_packet[11] = rssi;
            sendMeshData(mesh_packet);
            return true;
        }
        return false;
    }

    /**
     * Same twelve-byte layout as API_set_rssi with the level at offset 11.
     */
    public boolean API_set_loglevel(byte[] dstAddr, byte level) {
        if (connection_st && dstAddr != null && !hasWrongLength(dstAddr, 4)) {
            PlLog.d(TAG, "API_set_loglevel " + level);
            byte[] mesh_packet = new byte[12];
            mesh_packet[0] = DATA_EVENT;
            System.arraycopy(dstAddr, 0, mesh_packet, 1, 4);
            mesh_packet[5] = DATA_CHANNEL_REMOTE_CMD;
            mesh_packet[6] = MESH_COMMAND_LOG_LEVEL_SET;
            System.arraycopy(own_vAddr, 0, mesh_packet, 7, 4);
            mesh_packet[11] = level;
            sendMeshData(mesh_packet);
            return true;
        }
        return false;
    }

    /**
     * Eleven-byte remote command with no argument after the source address.
     */
    public boolean API_get_loglevel(byte[] dstAddr) {
        if (connection_st && dstAddr != null && !hasWrongLength(dstAddr, 4)) {
            PlLog.d(TAG, "API_get_loglevel ");
            byte[] mesh_packet = new byte[11];
            mesh_packet[0] = DATA_EVENT;
            System.arraycopy(dstAddr, 0, mesh_packet, 1, 4);
            mesh_packet[5] = DATA_CHANNEL_REMOTE_CMD;
            mesh_packet[6] = MESH_COMMAND_LOG_LEVEL_GET;
            System.arraycopy(own_vAddr, 0, mesh_packet, 7, 4);
            sendMeshData(mesh_packet);
            return true;
        }
        return false;
    }

    /**
     * Twelve-byte remote command that carries the log index at offset 11.
     */
    public boolean API_get_logdata(byte[] dstAddr, byte index) {
        if (connection_st && dstAddr != null && !hasWrongLength(dstAddr, 4)) {
            PlLog.d(TAG, "API_get_logdata " + index);
            byte[] mesh_packet = new byte[12];
            mesh_packet[0] = DATA_EVENT;
            System.arraycopy(dstAddr, 0, mesh_packet, 1, 4);
            mesh_packet[5] = DATA_CHANNEL_REMOTE_CMD;
            mesh_packet[6] = MESH_COMMAND_LOG_LEVEL_DATA;
            System.arraycopy(own_vAddr, 0, mesh_packet, 7, 4);
            mesh_packet[11] = index;
            sendMeshData(mesh_packet);
            return true;
        }
        return false;
    }

    /**
     * Clears signStatus before asking: every entry for the broadcast address, otherwise every
     * entry whose address matches, since this loop does not stop at the first match.
     */
    public boolean apiGetSignStatus(byte[] dstAddr) {
        if (connection_st && dstAddr != null && !hasWrongLength(dstAddr, 4)) {
            if (Util.byte_equal(dstAddr, broadcast_addr, 0, 4)) {
                for (int i = 0; i < deviceList.size(); i++) {
                    deviceList.get(i).signStatus = "";
                }
            } else {
                for (int i = 0; i < deviceList.size(); i++) {
                    if (Util.byte_equal(dstAddr, deviceList.get(i).getvAddr(), 0, 4)) {
                        deviceList.get(i).signStatus = "";
                    }
                }
            }
            PlLog.d(TAG, "apiGetSignStatus");
            byte[] mesh_packet = new byte[11];
            mesh_packet[0] = DATA_EVENT;
            System.arraycopy(dstAddr, 0, mesh_packet, 1, 4);
            mesh_packet[5] = DATA_CHANNEL_REMOTE_CMD;
            mesh_packet[6] = GET_SIGN_STATUS;
            System.arraycopy(own_vAddr, 0, mesh_packet, 7, 4);
            sendMeshData(mesh_packet);
            return true;
        }
        return false;
    }

    /**
     * Same clearing rule as apiGetSignStatus, applied to mlibVer, followed by an eleven-byte
     * GET_MLIB_VER request.
     */
    public boolean apiGetMlibVer(byte[] dstAddr) {
        if (connection_st && dstAddr != null && !hasWrongLength(dstAddr, 4)) {
            if (Util.byte_equal(dstAddr, broadcast_addr, 0, 4)) {
                for (int i = 0; i < deviceList.size(); i++) {
                    deviceList.get(i).mlibVer = "";
                }
            } else {
                for (int i = 0; i < deviceList.size(); i++) {
                    if (Util.byte_equal(dstAddr, deviceList.get(i).getvAddr(), 0, 4)) {
                        deviceList.get(i).mlibVer = "";
                    }
                }
            }
            PlLog.d(TAG, "apiGetMlibVer");
            byte[] mesh_packet = new byte[11];
            mesh_packet[0] = DATA_EVENT;
            System.arraycopy(dstAddr, 0, mesh_packet, 1, 4);
            mesh_packet[5] = DATA_CHANNEL_REMOTE_CMD;
            mesh_packet[6] = GET_MLIB_VER;
            System.arraycopy(own_vAddr, 0, mesh_packet, 7, 4);
            sendMeshData(mesh_packet);
            return true;
        }
        return false;
    }

    /**
     * Fifteen bytes: the usual eleven-byte remote command header with DISABLE_MESH, followed by
     * the stored four-byte password at offsets 11 to 14.
     */
    public boolean API_CMD_remove_device(byte[] dstAddr) {
        if (connection_st && dstAddr != null && !hasWrongLength(dstAddr, 4)) {
            byte[] mesh_packet = new byte[15];
            mesh_packet[0] = DATA_EVENT;
            System.arraycopy(dstAddr, 0, mesh_packet, 1, dstAddr.length);
            mesh_packet[5] = DATA_CHANNEL_REMOTE_CMD;
            mesh_packet[6] = DISABLE_MESH;
            System.arraycopy(own_vAddr, 0, mesh_packet, 7, 4);
            System.arraycopy(pwd, 0, mesh_packet, 11, 4);
            sendMeshData(mesh_packet);
            return true;
        }
        return false;
    }

    /**
     * Single-target ping with the same ten-byte layout as API_ping_all.
     */
    public boolean API_ping(byte[] dstAddr) {
        if (dstAddr != null && !hasWrongLength(dstAddr, 4)) {
            byte[] mesh_packet = new byte[10];
            mesh_packet[0] = DATA_EVENT;
            System.arraycopy(dstAddr, 0, mesh_packet, 1, dstAddr.length);
            // dstAddr is exactly four bytes long here, so this writes 0xFE at offset 5.
            mesh_packet[dstAddr.length + 1] = (byte) 0xFE;
            System.arraycopy(own_vAddr, 0, mesh_packet, 6, 4);
            sendMeshData(mesh_packet);
            return true;
        }
        return false;
    }

    /**
     * Wraps the data in a broadcast frame with channel byte 0xFC, so the frame is six bytes longer
     * than data; 20 bytes of data give a 26-byte frame.
     */
    public boolean API_CMD_ota_cmd(byte[] data) {
        if (connection_st && data != null) {
            byte[] mesh_packet = new byte[data.length + 6];
            mesh_packet[0] = DATA_EVENT;
            System.arraycopy(broadcast_addr, 0, mesh_packet, 1, broadcast_addr.length);
            mesh_packet[5] = (byte) 0xFC;
            System.arraycopy(data, 0, mesh_packet, 6, data.length);
            sendMeshData(mesh_packet);
            return true;
        }
        return false;
    }

    /**
     * Same framing as API_CMD_ota_cmd with channel byte 0xFD.
     */
    public boolean API_CMD_ota_data(byte[] data) {
        if (connection_st && data != null) {
            byte[] mesh_packet = new byte[data.length + 6];
            mesh_packet[0] = DATA_EVENT;
            System.arraycopy(broadcast_addr, 0, mesh_packet, 1, broadcast_addr.length);
            mesh_packet[5] = (byte) 0xFD;
            System.arraycopy(data, 0, mesh_packet, 6, data.length);
            sendMeshData(mesh_packet);
            return true;
        }
        return false;
    }

    /**
     * Raw frame: DATA_EVENT, destination, then type as the channel byte and the data from offset
     * 6, with no source address, unlike API_send_user_defined_data.
     */
    public boolean API_send_user_defined_data_without_vaddr(byte[] dstAddr, byte type, byte[] data) {
        if (connection_st && dstAddr != null && !hasWrongLength(dstAddr, 4) && data != null) {
            PlLog.d(TAG, "API_send no vaddr, target addr " + Util.byte2HexStr(dstAddr) + " " + type + " " + Util.byte2HexStr(data));
            byte[] mesh_packet = new byte[data.length + 6];
            mesh_packet[0] = DATA_EVENT;
            System.arraycopy(dstAddr, 0, mesh_packet, 1, 4);
            mesh_packet[5] = type;
            System.arraycopy(data, 0, mesh_packet, 6, data.length);
            sendMeshData(mesh_packet);
            return true;
        }
        Log.e(TAG, "API_send_user_defined_data_without_vaddr fail");
        return false;
    }

    /**
     * The frame is built by MeshCommon.buildMeshFrame, the same builder API_CMD_send_pwm uses.
     */
    public boolean API_send_user_defined_data(byte[] dstAddr, byte type, byte[] data) {
        if (connection_st && dstAddr != null && !hasWrongLength(dstAddr, 4) && data != null) {
            PlLog.d(TAG, "API_send with vaddr, target addr " + Util.byte2HexStr(dstAddr) + " " + type + " " + Util.byte2HexStr(data));
            sendMeshData(MeshCommon.buildMeshFrame(dstAddr, type, data));
            return true;
        }
        PlLog.e(TAG, "API_send_user_defined_data fail");
        return false;
    }

    /**
     * Delegates the check to Util.is_device_discoverable.
     */
    public boolean API_is_in_discoverable(byte[] advData){
        return Util.is_device_discoverable(advData);
    }
    /**
     * Delegates home id scanning to PlMeshCentral; the result is always PL_OK.
     */
    public int API_scan_homeid(boolean scan_enable) {
        PlLog.d(TAG, "API_scan_homeid homeid:" + scan_enable);
        PlMeshCentral.getInstance().scanHomeId(scan_enable);
        return Util.PL_OK;
    }

    /**
     * Enables or disables the connectable device scan in PlMeshCentral; the join methods turn it
     * on, and the timeout fallback turns it off.
     */
    public int API_scan_connectable_dev(boolean connectable_dev_enable) {

        PlLog.d(TAG, "API_scan_connectable_dev " + connectable_dev_enable);
        PlMeshCentral.getInstance().scanConnectable(connectable_dev_enable);
        return Util.PL_OK;
    }


    /**
     * Enables or disables the discoverable device scan in PlMeshCentral.
     */
    public int API_scan_discoverable_dev(boolean discoverable_dev_enable) {

        PlLog.d(TAG, "API_scan_discoverable_dev " + discoverable_dev_enable);
        PlMeshCentral.getInstance().scanDiscoverable(discoverable_dev_enable);
        return Util.PL_OK;
    }


    /**
     * Starts or stops the scan for home id share results; API_adv_homeid turns it on and the share
     * timeout turns it off.
     */
    public int scanShareHomeIdResult(boolean enable) {

        PlLog.d(TAG, "scanShareHomeIdResult " + enable);
        PlMeshCentral.getInstance().scanShareHomeIdResult(enable);
        return Util.PL_OK;
    }

    /**
     * Unlike API_scan_dev, this ignores scan_rssi_enable and updates scanWanted after changing the
     * scan.
     */
    public void API_rescan_dev(boolean scan_enable) {

        PlMeshCentral.getInstance().scanHomeIdDevices(scan_enable);
        PlMeshCentral.getInstance().scanWanted = scan_enable;
    }

    /**
     * Sets scanCount and scanWanted and then changes the home id device scan, unless
     * scan_rssi_enable is false.
     */
    public int API_scan_dev(boolean scan_enable) {

        PlLog.d(TAG, scan_rssi_enable + " API_scan_dev homeid:" + Util.byte2HexStr(homeid) + ", " + scan_enable);
        if (!scan_rssi_enable) {
            return Util.PL_OK;
        }
        scanCount = 0;
        PlMeshCentral.getInstance().scanWanted = scan_enable;
        PlMeshCentral.getInstance().scanHomeIdDevices(scan_enable);

        return Util.PL_OK;
    }

    public int API_central_connect_dev(BluetoothDevice device) {
        join_mode = Util.PL_JOIN_MODE_CENTRAL;
        // The MAC is recorded in MeshCommon before the connection starts.
        MeshCommon.connectMac = device.getAddress();
        PlMeshCentral.getInstance().connectDevice(device);
        return Util.PL_OK;
    }

    /**
     * True once onCreate has obtained an adapter from BluetoothManager.
     */
    public boolean API_is_mesh_supported() {
        return bluetoothAdapter != null;
    }

    /**
     * Static setter for the file log level kept in Util.
     */
    public static void set_filelog_level(int level) {
        Util.g_filelog_level = level;
    }

    /**
     * Sends a payload-free request to one address for the unit picked by genUnitMask.
     */
    public int composGet(byte[] dstAddr, int unit){

        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        short unitV = genUnitMask(unit);
        MeshFunc.getInstance().sendNoPayload(dstAddr, unitV, false, (byte)0);
        return Util.PL_OK;

    }
    /**
     * Group form of composGet. The group variants in this class pass a null address, unit mask 0,
     * the group flag true and the group id to MeshFunc instead of an address.
     */
    public int composGetGroup(byte gid){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendNoPayload(null, (short)0, true, gid);
        return Util.PL_OK;
    }

    /**
     * Group name updates are stopped before the ping is sent, and startTime records when it went
     * out.
     */
    public int ping(byte[] dstaddr){

        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        GroupNameManagement.getInstance().stopGroupNameUpdate();

        startTime = System.currentTimeMillis();
        MeshFunc.getInstance().sendPing(dstaddr, false);
        return Util.PL_OK;
    }
    /**
     * Like ping, but the device list is cleared first so that replies rebuild it.
     */
    public int pingAll(){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        GroupNameManagement.getInstance().stopGroupNameUpdate();

        deviceList.clear();
        startTime = System.currentTimeMillis();
        TestLog.writeData(test_func, "#  #   pingAll ");
        MeshFunc.getInstance().sendPing(broadcast_addr, false);
        return Util.PL_OK;
    }

    /**
     * Builds a test counter clear packet for all nodes; the unit field comes from
     * MeshFunc.toBitMask of a list holding only 0. The packet is sent only when buildPacket
     * returns a positive length, and PL_OK is returned either way.
     */
    public int testCountClear(){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        TestLog.writeData(test_func, "##testCountClear");
        byte[] dstAddr = broadcast_addr;

        byte[] packet = new byte[MeshFunc.MAX_PACKET_LEN];
        ArrayList<Integer> al = new ArrayList<Integer>();
        al.add(0);
        short packetLen = MeshFunc.buildPacket(packet, MeshFunc.toBitMask(al), (byte)0, (byte)1, own_vAddr, MeshFunc.PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_CLEAR, null, (short)0);
        if(packetLen > 0){
            getInstance().API_send_profile_data(dstAddr, packet, packetLen);
        }

        return Util.PL_OK;
    }

    /**
     * Payloads over 200 bytes are rejected with PL_INPUT_ERR. Otherwise every payload byte holds
     * the low byte of n, so n = 3 sends 03 03 03.
     */
    public int testCountAdd(short n){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        if(n > 200){
            return Util.PL_INPUT_ERR;
        }
        byte[] data = new byte[n];
        for(int i=0; i<n; ++i){
            data[i] = (byte)n;
        }

        byte[] dstAddr = broadcast_addr;

        byte[] packet = new byte[MeshFunc.MAX_PACKET_LEN];
        ArrayList<Integer> al = new ArrayList<Integer>();
        al.add(0);
        short packetLen = MeshFunc.buildPacket(packet, MeshFunc.toBitMask(al), (byte)0, (byte)1, own_vAddr, MeshFunc.PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_ADD_UNACK, data, (short)data.length);
        if(packetLen > 0){
            getInstance().API_send_profile_data(dstAddr, packet, packetLen);
        }

        return Util.PL_OK;
    }

    public int testCountGet(){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        TestLog.writeData(test_func, "##testCountGet ");

        byte[] dstAddr = broadcast_addr;

        byte[] packet = new byte[MeshFunc.MAX_PACKET_LEN];
        ArrayList<Integer> al = new ArrayList<Integer>();
        al.add(0);
        short packetLen = MeshFunc.buildPacket(packet, MeshFunc.toBitMask(al), (byte)0, (byte)1, own_vAddr, MeshFunc.PL_PROFILE_CORE_OP_CONFIG_TEST_COUNTER_GET, null, (short)0);
        if(packetLen > 0){
            getInstance().API_send_profile_data(dstAddr, packet, packetLen);
        }

        return Util.PL_OK;
    }

    /**
     * The local state of unit 0 is updated before sending: autoMode becomes 1 for on and 0 for
     * off, on every entry when the address is broadcast and on the entry found by getDeviceBean.
     * Each entry that is updated must have at least one unit.
     */
    public int onoffSet(byte[] dstAddr, int unit, boolean onoff, byte ackType){
        PlLog.d(TAG, "onoffSet " + onoff + ", unitIndex " + unit);
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unit);

        if(dstAddr != null){
            if(Util.byte_equal(dstAddr, broadcast_addr, 0, 4)) {
                for (int i = 0; i < deviceList.size(); i++) {
                    deviceList.get(i).unitInfoList.get(0).autoMode = (onoff) ? 1 : 0;
                }
            }
        }
        DeviceBean deviceBean = getDeviceBean(dstAddr);
        if(deviceBean!=null){
            deviceBean.unitInfoList.get(0).autoMode = (onoff) ? 1 : 0;
        }

        MeshFunc.getInstance().sendOnoffSet(dstAddr, unitV, (byte)(onoff ? 1:0), ackType, false, (byte)0);
        return Util.PL_OK;
    }

    /**
     * Entries whose unit 0 lists the group are updated locally before the group command goes out.
     * The group id is compared as an unsigned value, so (byte)0x85 matches group 133.
     */
    public int onoffSetGroup(byte gid, boolean onoff, byte ackType){
        PlLog.d(TAG, "onoffSetGroup " + gid + ", " + onoff);
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        for (int i = 0; i < deviceList.size(); i++) {
            if(deviceList.get(i).unitInfoList.get(0).groupList.contains(((int)gid)&0xFF)) {
                deviceList.get(i).unitInfoList.get(0).autoMode = (onoff) ? 1 : 0;
            }
        }

        MeshFunc.getInstance().sendOnoffSet(null, (short)0, (byte)(onoff ? 1:0), ackType, true, gid);
        return Util.PL_OK;
    }

    /**
     * Rejects a null address or one that is not four bytes long with PL_INPUT_ERR after computing
     * the mask.
     */
    public int onoffToggle(byte[] dstAddr, int unit, byte ackType){
        PlLog.d(TAG, "onoffToggle ");
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unit);

        if(dstAddr == null || dstAddr.length != 4){
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendOnoffToggle(dstAddr, unitV, ackType, false);
        return Util.PL_OK;
    }
    public int onoffToggleGroup(byte gid, byte ackType){
        PlLog.d(TAG, "onoffToggleGroup " + gid);
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc mf = MeshFunc.getInstance();

        int opCode;
        // Each group command maps ackType 0, 1 and 2 to its own opcode. Any other ackType returns
        // PL_OK without sending anything.
        if(ackType == MeshFunc.ACK_TYPE_NONE){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_ONOFF_TOGGLE_UNACK;
        }
        else if(MeshFunc.ACK_TYPE_REMOTE == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_ONOFF_TOGGLE;
        }
        else if(MeshFunc.ACK_TYPE_ALL == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_ONOFF_TOGGLE_ACKALL;
        }
        else
            return Util.PL_OK;

        // After the broadcast, localOnoffToggle updates the local state for the same group, with
        // the id as an unsigned value.
        mf.sendBroadcast(gid, (byte)0, (byte)1, own_vAddr, (short)opCode, null, (short)0);
        List<Integer> groupIds = new ArrayList<>();
        groupIds.add(((int)gid)&0xFF);

        mf.localOnoffToggle(null, MeshFunc.CONTROL_MODE_GROUP, groupIds);

        return Util.PL_OK;
    }

    public int onoffToggleAll(byte ackType){
        PlLog.d(TAG, "onoffToggleAll ");
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        // Toggles every unit of every node: broadcast address with mask 0xffff.
        MeshFunc.getInstance().sendOnoffToggle(broadcast_addr, (short)0xffff, ackType, false);
        return Util.PL_OK;
    }

    /**
     * Raw level get with no payload for the chosen unit.
     */
    public int levelGet(byte[] dst, int unit){
        PlLog.d(TAG, "ctlGet ");
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        short unitV = genUnitMask(unit);

        MeshFunc.getInstance().sendRawOp(dst, unitV, MeshFunc.PL_PROFILE_CORE_OP_LEVEL_GET, null, 0, false, 0);
        return Util.PL_OK;
    }

    /**
     * Level set for one unit; MeshFunc.sendLevelSet builds the payload.
     */
    public int levelSet(byte[] dstAddr, int unitIndex, short level, byte ackType){
        PlLog.d(TAG, "levelSet " + (level&0xFFFF));
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendLevelSet(dstAddr, unitV, level, ackType);

        return Util.PL_OK;
    }

    /**
     * Two-byte level payload. Only ackType values 0, 1 and 2 send; any other returns PL_OK without
     * sending.
     */
    public int levelSetGroup(byte gid, short level, byte ackType){
        PlLog.d(TAG, "levelSetGroup " + gid + ", " + (level&0xFFFF));
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc mf = MeshFunc.getInstance();

        byte[] data = new byte[2];
        Util.short2byte(level, data, 0);

        int opCode;
        if(ackType == MeshFunc.ACK_TYPE_NONE){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_LEVEL_SET_UNACK;
        }
        else if(MeshFunc.ACK_TYPE_REMOTE == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_LEVEL_SET;
        }
        else if(MeshFunc.ACK_TYPE_ALL == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_LEVEL_SET_ACKALL;
        }
        else
            return Util.PL_OK;

        mf.sendBroadcast(gid, (byte)0, (byte)1, own_vAddr, (short)opCode, data, (short)data.length);
        List<Integer> groupIds = new ArrayList<>();
        groupIds.add(((int)gid)&0xFF);

        // The local update gets the level as an unsigned value, so (short)-1 becomes 65535. The
        // last argument is false here and true in levelOnlySetGroup.
        mf.localLevelSet(null, MeshFunc.CONTROL_MODE_GROUP, groupIds, level&0xFFFF, false);

        return Util.PL_OK;
    }

    /**
     * Level set for every unit of every node.
     */
    public int levelSetAll(short level, byte ackType){
        PlLog.d(TAG, "levelSetAll " + (level&0xFFFF));
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().sendLevelSet(broadcast_addr, (short)0xffff, level, ackType);
        return Util.PL_OK;
    }

    /**
     * Delta change for one unit; the int delta goes to MeshFunc unchanged.
     */
    public int levelDeltaSet(byte[] dstAddr, int unitIndex, int delta, byte ackType){

        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendLevelDeltaSet(dstAddr, unitV, delta, ackType, false, (byte)0);

        return Util.PL_OK;
    }

    public int levelDeltaSetGroup(byte gid, int delta, byte ackType){

        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().sendLevelDeltaSet(null, (short)0, delta, ackType, true, gid);
        return Util.PL_OK;
    }


    /**
     * Colour temperature delta for one unit, built like levelDeltaSet.
     */
    public int ctlTemperatureDeltaSet(byte[] dstAddr, int unitIndex, int delta, byte ackType){

        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendCtlTemperatureDeltaSet(dstAddr, unitV, delta, ackType, false, (byte)0);

        return Util.PL_OK;
    }

    public int ctlTemperatureDeltaSetGroup(byte gid, int delta, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().sendCtlTemperatureDeltaSet(null, (short)0, delta, ackType, true, gid);
        return Util.PL_OK;
    }



    /**
     * Level-only set for one unit through MeshFunc.sendLevelOnlySet.
     */
    public int levelOnlySet(byte[] dstAddr, int unitIndex, short level, byte ackType){
        PlLog.d(TAG, "levelOnlySet " + (level&0xFFFF));
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendLevelOnlySet(dstAddr, unitV, level, ackType);

        return Util.PL_OK;
    }

    /**
     * Same layout and ackType mapping as levelSetGroup, with the level-only opcodes and true
     * passed to localLevelSet.
     */
    public int levelOnlySetGroup(byte gid, short level, byte ackType){
        PlLog.d(TAG, "levelOnlySetGroup " + gid + ", " + (level&0xFFFF));
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc mf = MeshFunc.getInstance();

        byte[] data = new byte[2];
        Util.short2byte(level, data, 0);

        int opCode;
        if(ackType == MeshFunc.ACK_TYPE_NONE){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_UNACK;
        }
        else if(MeshFunc.ACK_TYPE_REMOTE == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_LEVEL_ONLY_SET;
        }
        else if(MeshFunc.ACK_TYPE_ALL == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_LEVEL_ONLY_SET_ACKALL;
        }
        else
            return Util.PL_OK;

        mf.sendBroadcast(gid, (byte)0, (byte)1, own_vAddr, (short)opCode, data, (short)data.length);
        List<Integer> groupIds = new ArrayList<>();
        groupIds.add(((int)gid)&0xFF);

        mf.localLevelSet(null, MeshFunc.CONTROL_MODE_GROUP, groupIds, level&0xFFFF, true);

        return Util.PL_OK;
    }

    /**
     * Level-only set for every unit of every node.
     */
    public int levelOnlySetAll(short level, byte ackType){
        PlLog.d(TAG, "levelOnlySetAll " + (level&0xFFFF));
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().sendLevelOnlySet(broadcast_addr, (short)0xffff, level, ackType);
        return Util.PL_OK;
    }



    /**
     * CTL set for one unit; MeshFunc builds the payload from lightness, temperature, deltaUV, fade
     * and delay.
     */
    public int ctlSet(byte[] dstAddr, int unitIndex, short lightness, short temperature, short deltaUV, byte fade, byte delay, byte ackType){
        PlLog.d(TAG, "ctlSet " + (lightness&0xffff) + " " + (temperature&0xffff) + " " + (deltaUV&0xffff));
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendCtlSet(dstAddr, unitV, lightness, temperature, deltaUV, fade, delay, ackType);


        return Util.PL_OK;
    }

    public int ctlSetGroup(byte gid, short lightness, short temperature, short deltaUV, byte fade, byte delay, byte ackType){
        PlLog.d(TAG, "ctlSetGroup " + gid + ", " + (lightness&0xffff) + " " + (temperature&0xffff) + " " + (deltaUV&0xffff));
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc mf = MeshFunc.getInstance();

        // Eight bytes: lightness at 0, temperature at 2, deltaUV at 4, fade at 6 and delay at 7.
        // Unlike the level group methods, no local state is updated.
        byte[] data = new byte[8];
        Util.short2byte(lightness, data, 0);
        Util.short2byte(temperature, data, 2);
        Util.short2byte(deltaUV, data, 4);
        data[6] = fade;
        data[7] = delay;

        int opCode;
        if(ackType == MeshFunc.ACK_TYPE_NONE){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_CTL_SET_UNACK;
            mf.sendBroadcast(gid, (byte)0, (byte)1, own_vAddr, (short)opCode, data, (short)data.length);
        }
        else if(MeshFunc.ACK_TYPE_REMOTE == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_CTL_SET;
            mf.sendBroadcast(gid, (byte)0, (byte)1, own_vAddr, (short)opCode, data, (short)data.length);
        }
        else if(MeshFunc.ACK_TYPE_ALL == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_CTL_SET_ACKALL;
            mf.sendBroadcast(gid, (byte)0, (byte)1, own_vAddr, (short)opCode, data, (short)data.length);
        }
        else
            return Util.PL_OK;

        return Util.PL_OK;
    }

    /**
     * CTL set for every unit of every node.
     */
    public int ctlSetAll(short lightness, short temperature, short deltaUV, byte fade, byte delay, byte ackType){
        PlLog.d(TAG, "ctlSetAll " + (lightness&0xffff) + " " + (temperature&0xffff) + " " + (deltaUV&0xffff));
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().sendCtlSet(broadcast_addr, (short)0xffff, lightness, temperature, deltaUV, fade, delay, ackType);

        return Util.PL_OK;
    }

    /**
     * Raw CTL get with no payload for the chosen unit.
     */
    public int ctlGet(byte[] dst, int unitIndex){
        PlLog.d(TAG, "ctlGet ");
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendRawOp(dst, unitV, MeshFunc.PL_PROFILE_CORE_OP_CTL_GET, null, 0, false, 0);

        return Util.PL_OK;
    }

    /**
     * Raw lightness range get with no payload.
     */
    public int configLightnessRangeGet(byte[] dst, int unitIndex){
        PlLog.d(TAG, "configLightnessRangeGet ");
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendRawOp(dst, unitV, MeshFunc.PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_GET, null, 0, false, 0);

        return Util.PL_OK;
    }
    /**
     * The range is checked as unsigned values before the link check, so a bad range gives
     * PL_INPUT_ERR even when not joined. For example (short)0x8000 counts as 32768, so min 100
     * with that max passes.
     */
    public int configLightnessRangeSet(byte[] dst, int unitIndex, short rangeMin, short rangeMax, byte ackType){
        PlLog.d(TAG, "configLightnessRangeSet " + (rangeMin&0xffff) + " " + (rangeMax&0xffff));
        if((rangeMin&0xffff) >= (rangeMax&0xffff)){
            PlLog.w(TAG, "input err, min:" + (rangeMin&0xffff) + ", max:" + (rangeMax&0xffff));
            return Util.PL_INPUT_ERR;
        }
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendLightnessRangeSet(dst, unitV, rangeMin, rangeMax, ackType);

        return Util.PL_OK;
    }

    public int configLightnessRangeSetGroup(byte gid, short rangeMin, short rangeMax, byte ackType){
        PlLog.d(TAG, "configLightnessRangeSetGroup " + gid + ", " + (rangeMin&0xffff) + " " + (rangeMax&0xffff));
        if((rangeMin&0xffff) >= (rangeMax&0xffff)){
            PlLog.w(TAG, "input err, min:" + (rangeMin&0xffff) + ", max:" + (rangeMax&0xffff));
            return Util.PL_INPUT_ERR;
        }
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc mf = MeshFunc.getInstance();
        // Four bytes: rangeMin at offset 0 and rangeMax at offset 2.
        byte[] data = new byte[4];
        Util.short2byte(rangeMin, data, 0);
        Util.short2byte(rangeMax, data, 2);

        int opCode;
        if(ackType == MeshFunc.ACK_TYPE_NONE){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_UNACK;
            mf.sendBroadcast(gid, (byte)0, (byte)1, own_vAddr, (short)opCode, data, (short)data.length);
        }
        else if(MeshFunc.ACK_TYPE_REMOTE == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET;
            mf.sendBroadcast(gid, (byte)0, (byte)1, own_vAddr, (short)opCode, data, (short)data.length);
        }
        else if(MeshFunc.ACK_TYPE_ALL == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_LIGHTNESS_RANGE_SET_ACKALL;
            mf.sendBroadcast(gid, (byte)0, (byte)1, own_vAddr, (short)opCode, data, (short)data.length);
        }
        else
            return Util.PL_OK;

        return Util.PL_OK;
    }

    /**
     * Same unsigned range check as configLightnessRangeSet, then a send to every unit of every
     * node.
     */
    public int ctlLightnessRangeSetAll(short rangeMin, short rangeMax, byte ackType){
        PlLog.d(TAG, "ctlLightnessRangeSetAll " + (rangeMin&0xffff) + " " + (rangeMax&0xffff));
        if((rangeMin&0xffff) >= (rangeMax&0xffff)){
            PlLog.w(TAG, "input err, min:" + (rangeMin&0xffff) + ", max:" + (rangeMax&0xffff));
            return Util.PL_INPUT_ERR;
        }
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().sendLightnessRangeSet(broadcast_addr, (short)0xffff, rangeMin, rangeMax, ackType);

        return Util.PL_OK;
    }

    /**
     * Reports the phone's presence to one unit; dataSource is passed to MeshFunc unchanged.
     */
    public int phoneInMesh(byte[] dstAddr, int unitIndex, int dataSource){

        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendClientInMesh(dstAddr, unitV, dataSource, false, (byte)0);

        return Util.PL_OK;
    }
    public int phoneInMeshGroup(byte gid, int dataSource){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendClientInMesh(null, (short)0, dataSource, true, gid);
        return Util.PL_OK;
    }

    /**
     * Asks one unit for its channel configuration.
     */
    public int channelGet(byte[] dst, int unitIndex){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendChannelConfigGet(dst, unitV, false, (byte)0);

        return Util.PL_OK;
    }
    public int channelGetGroup(byte gid){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendChannelConfigGet(null, (short)0, true, gid);
        return Util.PL_OK;

    }

    /**
     * Adds a MAC to a channel when add is true, or removes it when false.
     */
    public int channelAddDel(byte[] dst, int unitIndex, byte channelIndex, byte[] btAddr, boolean add, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendChannelConfigUpdate(dst, unitV, channelIndex, btAddr, add, ackType, false, (byte)0);
        return Util.PL_OK;
    }

    public int channelAddDelGroup(byte gid, byte channelIndex, byte[] btAddr, boolean add, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendChannelConfigUpdate(null, (short)0, channelIndex, btAddr, add, ackType, true, gid);
        return Util.PL_OK;
    }


    /**
     * HSL set for one unit through MeshFunc.sendHslSet.
     */
    public int hslSet(byte[] dstAddr, int unitIndex, short lightness, short hue, short saturation, byte ackType) {
        PlLog.d(TAG, "hslSet " + (lightness & 0xffff) + " " + (hue & 0xffff) + " " + (saturation & 0xffff));
        if (!connection_st) {
            return Util.PL_MESH_NOT_JOINED;
        }

        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendHslSet(dstAddr, unitV, lightness, hue, saturation, ackType);

        return Util.PL_OK;
    }

    public int hslSetGroup(byte gid, short lightness, short hue, short saturation, byte ackType) {
        PlLog.d(TAG, "ctlSetGroup " + gid + ", " + (lightness & 0xffff) + " " + (hue & 0xffff) + " " + (saturation & 0xffff));
        if (!connection_st) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc mf = MeshFunc.getInstance();

        // Six bytes: lightness at 0, hue at 2 and saturation at 4; no local state is updated.
        byte[] data = new byte[6];
        Util.short2byte(lightness, data, 0);
        Util.short2byte(hue, data, 2);
        Util.short2byte(saturation, data, 4);

        int opCode;
        if (ackType == MeshFunc.ACK_TYPE_NONE) {
            opCode = MeshFunc.PL_PROFILE_CORE_OP_HSL_SET_UNACK;
            mf.sendBroadcast(gid, (byte) 0, (byte) 1, own_vAddr, (short) opCode, data, (short) data.length);
        } else if (MeshFunc.ACK_TYPE_REMOTE == ackType) {
            opCode = MeshFunc.PL_PROFILE_CORE_OP_HSL_SET;
            mf.sendBroadcast(gid, (byte) 0, (byte) 1, own_vAddr, (short) opCode, data, (short) data.length);
        } else if (MeshFunc.ACK_TYPE_ALL == ackType) {
            opCode = MeshFunc.PL_PROFILE_CORE_OP_HSL_SET_ACKALL;
            mf.sendBroadcast(gid, (byte) 0, (byte) 1, own_vAddr, (short) opCode, data, (short) data.length);
        } else
            return Util.PL_OK;

        return Util.PL_OK;
    }

    /**
     * HSL set for every unit of every node.
     */
    public int hslSetAll(short lightness, short hue, short saturation, byte ackType) {
        PlLog.d(TAG, "hslSetAll " + (lightness & 0xffff) + " " + (hue & 0xffff) + " " + (saturation & 0xffff));
        if (!connection_st) {
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().sendHslSet(broadcast_addr, (short) 0xffff, lightness, hue, saturation, ackType);

        return Util.PL_OK;
    }




    /**
     * Asks one node to leave the mesh through MeshFunc.sendExitMesh.
     */
    public int exitDevice(byte[] dstAddr){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendExitMesh(dstAddr);
        return Util.PL_OK;
    }

    /**
     * Asks every node to leave the mesh, using the broadcast address.
     */
    public int exitDeviceAll(){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendExitMesh(broadcast_addr);
        return Util.PL_OK;

    }

    public int deleteDevice(byte[] dstAddr){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        byte[] packet = new byte[MeshFunc.MAX_PACKET_LEN];
        // The packet carries a copy of the stored password as its four-byte payload with unit mask
        // 1.
        byte[] pwdbytes = new byte[4];
        System.arraycopy(pwd, 0, pwdbytes, 0, 4);
        short packetLen = MeshFunc.buildPacket(packet, (short)1, (byte)0, (byte)1, own_vAddr, MeshFunc.PL_PROFILE_CORE_OP_CONFIG_DELETE_MESH, pwdbytes, (short)pwdbytes.length);
        if(packetLen > 0){
            getInstance().API_send_profile_data(dstAddr, packet, packetLen);
        }
        return Util.PL_OK;
    }

    /**
     * Reboot request with unit mask 1 and no payload, sent through API_send_profile_data.
     */
    public int rebootDevice(byte[] dstAddr){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        byte[] packet = new byte[MeshFunc.MAX_PACKET_LEN];
        short packetLen = MeshFunc.buildPacket(packet, (short)1, (byte)0, (byte)1, own_vAddr, MeshFunc.PL_PROFILE_CORE_OP_CONFIG_REBOOT, null, (short)0);
        if(packetLen > 0){
            getInstance().API_send_profile_data(dstAddr, packet, packetLen);
        }
        return Util.PL_OK;
    }

    /**
     * vendorId is narrowed to a short before it is handed to MeshFunc.sendVendorData.
     */
    public int vendorSend(byte[] dstAddr, int unitIndex, int vendorId, byte[] payload){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendVendorData(dstAddr, unitV, (short)vendorId, payload);

        return Util.PL_OK;
    }

    public int vendorSendGroup(byte gid, short vendorId, byte[] payload){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc mf = MeshFunc.getInstance();

        // For groups the opcode is vendorId minus PL_PROFILE_CORE_OP_VENDOR_START. payload must
        // not be null, since its length is read.
        mf.sendBroadcast(gid, (byte) 0, (byte) 1, own_vAddr, (short)(vendorId-MeshFunc.PL_PROFILE_CORE_OP_VENDOR_START), payload, (short)payload.length);

        return Util.PL_OK;

    }

    /**
     * Vendor data to every unit of every node.
     */
    public int vendorSendAll(short vendorId, byte[] payload){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendVendorData(broadcast_addr, (short)0xffff, vendorId, payload);

        return Util.PL_OK;
    }

    /**
     * Registers a scene on one unit; true marks an add.
     */
    public int sceneAdd(byte[] dstAddr, int unitIndex, byte sceneId, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendSceneRegister(dstAddr, unitV, sceneId, true, ackType);
        return Util.PL_OK;
    }
    /**
     * Group scenes go through sendSceneRegisterLocal rather than sendSceneRegister.
     */
    public int sceneAddGroup(byte gid, byte sceneId, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendSceneRegisterLocal(gid, sceneId, true, ackType);
        return Util.PL_OK;
    }

    /**
     * Adds the scene on every unit of every node.
     */
    public int sceneAddAll(byte sceneId, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        MeshFunc.getInstance().sendSceneRegister(broadcast_addr, (short)0xffff, sceneId, true, ackType);
        return Util.PL_OK;

    }

    /**
     * Same call as sceneAdd with false, which marks a removal.
     */
    public int sceneDel(byte[] dstAddr, int unitIndex, byte sceneId, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendSceneRegister(dstAddr, unitV, sceneId, false, ackType);
        return Util.PL_OK;
    }
    public int sceneDelGroup(byte gid, byte sceneId, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendSceneRegisterLocal(gid, sceneId, false, ackType);
        return Util.PL_OK;
    }

    /**
     * Sends to the broadcast address with mask 0xffff.
     */
    public int sceneDelAll(int unit, byte sceneId, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        MeshFunc.getInstance().sendSceneRegister(broadcast_addr, (short)0xffff, sceneId, false, ackType);
        return Util.PL_OK;
    }
    /**
     * Asks one unit for its registered scenes.
     */
    public int sceneGet(byte[] dstAddr, int unitIndex){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendSceneRegisterGet(dstAddr, unitV);
        return Util.PL_OK;
    }
    /**
     * Sends a scene register get broadcast to the group with no payload.
     */
    public int sceneGetGroup(byte gid){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        MeshFunc.getInstance().sendBroadcast(gid, (byte)0, (byte)1, own_vAddr, MeshFunc.PL_PROFILE_CORE_OP_SCENE_REGISTER_GET, null, (short)0);
        return Util.PL_OK;
    }

    public int sceneGetAll(){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        MeshFunc.getInstance().sendSceneRegisterGet(broadcast_addr, (short)0xffff);
        return Util.PL_OK;
    }
    public int sceneRecall(byte[] dstAddr, int unitIndex, byte sceneId, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        short unitV = genUnitMask(unitIndex);
        // A recalled scene turns off auto mode locally: on every entry for the broadcast address
        // and on the entry getDeviceBean finds.
        if(dstAddr != null){
            if(Util.byte_equal(dstAddr, broadcast_addr, 0, 4)) {
                for (int i = 0; i < deviceList.size(); i++) {
                    deviceList.get(i).unitInfoList.get(0).autoMode = 0;
                }
            }
        }
        DeviceBean deviceBean = getDeviceBean(dstAddr);
        if(deviceBean!=null){
            deviceBean.unitInfoList.get(0).autoMode = 0;
        }
        MeshFunc.getInstance().sendSceneRecall(dstAddr, unitV, sceneId, ackType, false, (byte)0);
        return Util.PL_OK;
    }

    /**
     * Entries whose unit 0 lists the group, compared as an unsigned id, get autoMode 0 before the
     * recall goes out.
     */
    public int sceneRecallGroup(byte gid, byte sceneId, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).unitInfoList.get(0).groupList.contains(((int) gid) & 0xFF)) {
                deviceList.get(i).unitInfoList.get(0).autoMode = 0;
            }
        }
        MeshFunc.getInstance().sendSceneRecall(null, (short)0, sceneId, ackType, true, gid);
        return Util.PL_OK;
    }



    public int setGroups(byte[] dstAddr, int unitIndex, List<Integer> gl, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);

        // 256个组的位图
        byte[] gbitmask = new byte[32];

        // Starts from a zeroed 32-byte bitmap covering groups 0 to 255.
        for(int i=0; i<32; ++i){
            gbitmask[i] = 0;
        }
        // Group g sets bit g % 8 of byte g / 8, so group 10 sets 0x04 in byte 1 and group 255 sets
        // 0x80 in byte 31.
        for(int i=0; i<gl.size(); ++i){
            int g = gl.get(i);
            // Masking keeps ids in 0 to 255, so 300 lands on group 44.
            g &= 0xFF;
            gbitmask[g/8] |= (1<<(g%8));
        }
        PlLog.w(TAG, "setGroups unit:" + Integer.toHexString(unitIndex) + ", grouplist:" + gl);

        byte[] packet = new byte[MeshFunc.MAX_PACKET_LEN];
        // 34 bytes: the bitmap at offsets 0 to 31 and the unit mask at 32. The packet's own unit
        // field is built from a list holding only 0, so the target unit travels in the payload.
        byte[] data = new byte[32+2];
        PlLog.d("MeshFunc", "groupSet");
        int opCode = 0;
        if(ackType == MeshFunc.ACK_TYPE_NONE){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_CONFIG_GROUP_SET_UNACK;
        }
        else if(MeshFunc.ACK_TYPE_REMOTE == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_CONFIG_GROUP_SET;
        }
        else if(MeshFunc.ACK_TYPE_ALL == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_CONFIG_GROUP_SET_ACKALL;
        }
        else
            return Util.PL_OK;
        System.arraycopy(gbitmask, 0, data, 0, 32);
        Util.short2byte(unitV, data, 32);
        ArrayList<Integer> al = new ArrayList<Integer>();
        al.add(0);
        short packetLen = MeshFunc.buildPacket(packet, MeshFunc.toBitMask(al), (byte)0, (byte)1, own_vAddr, (short)opCode, data, (short)data.length);
        if(packetLen > 0){
            getInstance().API_send_profile_data(dstAddr, packet, packetLen);
        }
        return Util.PL_OK;
    }
    /**
     * Adds one group to one unit; gid is narrowed to a byte, so 256 becomes 0.
     */
    public int addGroups(byte[] dstAddr, int unitIndex, int gid, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendGroupAddDel(dstAddr, unitV, (byte)gid, true, ackType);
        return Util.PL_OK;
    }

    /**
     * Adds one group on every node, using the mask from unitIndex.
     */
    public int addGroupsAll(int unitIndex, int gid, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendGroupAddDel(broadcast_addr, unitV, (byte)gid, true, ackType);
        return Util.PL_OK;

    }
    public int delGroups(byte[] dstAddr, int unitIndex, int gid, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendGroupAddDel(dstAddr, unitV, (byte)gid, false, ackType);
        return Util.PL_OK;
    }
    public int delGroupsAll(int unitIndex, int gid, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendGroupAddDel(broadcast_addr, unitV, (byte)gid, false, ackType);
        return Util.PL_OK;

    }
    /**
     * One-byte payload: the low byte of page.
     */
    public int getGroup(byte[] dst, int page){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        byte[] packet = new byte[MeshFunc.MAX_PACKET_LEN];
        byte bPage = (byte)page;
        byte[] data = new byte[1];
        data[0] = bPage;
        PlLog.d("MeshFunc", "groupGet " + bPage);
        ArrayList<Integer> al = new ArrayList<Integer>();
        al.add(0);
        short packetLen = MeshFunc.buildPacket(packet, MeshFunc.toBitMask(al), (byte)0, (byte)1, own_vAddr, MeshFunc.PL_PROFILE_CORE_OP_CONFIG_GROUP_GET, data, (short)data.length);
        if(packetLen > 0){
            getInstance().API_send_profile_data(dst, packet, packetLen);
        }
        return Util.PL_OK;
    }

    /**
     * Names longer than 29 bytes, or null, are rejected with PL_INPUT_ERR.
     */
    public int meshNameSet(byte[] dstAddr, byte[] meshName, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        if(meshName == null || meshName.length > 29){
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendMeshNameSet(dstAddr, meshName, (short)meshName.length, ackType, false);

        return Util.PL_OK;
    }

    public int meshNameSetAll(byte[] meshName, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        if(meshName == null || meshName.length > 29){
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendMeshNameSet(broadcast_addr, meshName, (short)meshName.length, ackType, false);

        return Util.PL_OK;
    }
    /**
     * Same 29-byte limit and ackType mapping as the other group setters; the name bytes are the
     * payload.
     */
    public int meshNameSetGroup(byte gid, byte[] meshName, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        if(meshName == null || meshName.length > 29){
            return Util.PL_INPUT_ERR;
        }

        MeshFunc mf = MeshFunc.getInstance();

        int opCode;
        if(ackType == MeshFunc.ACK_TYPE_NONE){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET_UNACK;
            mf.sendBroadcast(gid, (byte)0, (byte)1, own_vAddr, (short)opCode, meshName, (short)meshName.length);
        }
        else if(MeshFunc.ACK_TYPE_REMOTE == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET;
            mf.sendBroadcast(gid, (byte)0, (byte)1, own_vAddr, (short)opCode, meshName, (short)meshName.length);
        }
        else if(MeshFunc.ACK_TYPE_ALL == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_SET_ACKALL;
            mf.sendBroadcast(gid, (byte)0, (byte)1, own_vAddr, (short)opCode, meshName, (short)meshName.length);
        }
        else
            return Util.PL_OK;

        return Util.PL_OK;
    }

    /**
     * Mesh name get with no payload and the fixed unit list holding only 0.
     */
    public int meshNameGet(byte[] dst){

        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        byte[] packet = new byte[MeshFunc.MAX_PACKET_LEN];
        ArrayList<Integer> al = new ArrayList<Integer>();
        al.add(0);
        short packetLen = MeshFunc.buildPacket(packet, MeshFunc.toBitMask(al), (byte)0, (byte)1, own_vAddr, MeshFunc.PL_PROFILE_CORE_OP_CONFIG_MESH_NAME_GET, null, (short)0);
        if(packetLen > 0){
            getInstance().API_send_profile_data(dst, packet, packetLen);
        }
        return Util.PL_OK;
    }

    /**
     * Device names are limited to 29 bytes, like mesh names.
     */
    public int deviceNameSet(byte[] dstAddr, byte[] deviceName, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        if(deviceName == null || deviceName.length > 29){
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendDeviceNameSet(dstAddr, deviceName, (short)deviceName.length, ackType, false);

        return Util.PL_OK;
    }

    public int deviceNameSetAll(byte[] deviceName, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        if(deviceName == null || deviceName.length > 29){
            return Util.PL_INPUT_ERR;
        }
        MeshFunc.getInstance().sendDeviceNameSet(broadcast_addr, deviceName, (short)deviceName.length, ackType, false);

        return Util.PL_OK;
    }
    /**
     * Group form of deviceNameSet with the same length limit and ackType mapping.
     */
    public int deviceNameSetGroup(byte gid, byte[] deviceName, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;

        }
        if(deviceName == null || deviceName.length > 29){
            return Util.PL_INPUT_ERR;
        }

        MeshFunc mf = MeshFunc.getInstance();

        int opCode;
        if(ackType == MeshFunc.ACK_TYPE_NONE){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET_UNACK;
            mf.sendBroadcast(gid, (byte)0, (byte)1, own_vAddr, (short)opCode, deviceName, (short)deviceName.length);
        }
        else if(MeshFunc.ACK_TYPE_REMOTE == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET;
            mf.sendBroadcast(gid, (byte)0, (byte)1, own_vAddr, (short)opCode, deviceName, (short)deviceName.length);
        }
        else if(MeshFunc.ACK_TYPE_ALL == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_SET_ACKALL;
            mf.sendBroadcast(gid, (byte)0, (byte)1, own_vAddr, (short)opCode, deviceName, (short)deviceName.length);
        }
        else
            return Util.PL_OK;

        return Util.PL_OK;
    }

    /**
     * Device name get with no payload.
     */
    public int deviceNameGet(byte[] dst){

        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        byte[] packet = new byte[MeshFunc.MAX_PACKET_LEN];
        ArrayList<Integer> al = new ArrayList<Integer>();
        al.add(0);
        short packetLen = MeshFunc.buildPacket(packet, MeshFunc.toBitMask(al), (byte)0, (byte)1, own_vAddr, MeshFunc.PL_PROFILE_CORE_OP_CONFIG_DEVICE_NAME_GET, null, (short)0);
        if(packetLen > 0){
            getInstance().API_send_profile_data(dst, packet, packetLen);
        }
        return Util.PL_OK;
    }

    public int groupNameSet(byte[] dstAddr, byte gid, short version, byte[] groupName, byte ackType){

        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        // Group names may be up to 30 bytes, one more than mesh and device names.
        if(groupName == null || groupName.length > 30){
            return Util.PL_INPUT_ERR;
        }
        // The name is logged after decoding with Util.FromUtf8.
        PlLog.w(TAG, "groupNameSet, group:" + gid  + ", version:" + version + ", name:" + Util.FromUtf8(groupName));

        MeshFunc.getInstance().sendGroupNameSet(dstAddr, gid, version, groupName, ackType, false);

        return Util.PL_OK;
    }

    public int groupNameSetAll(byte gid, short version, byte[] groupName, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        if(groupName == null || groupName.length > 30){
            return Util.PL_INPUT_ERR;
        }
        PlLog.w(TAG, "groupNameSetAll, group:" + gid  + ", version:" + version + ", name:" + Util.FromUtf8(groupName));

        MeshFunc.getInstance().sendGroupNameSet(broadcast_addr, gid, version, groupName, ackType, false);

        return Util.PL_OK;
    }

    /**
     * One-byte payload holding the group id.
     */
    public int groupNameGet(byte[] dst, byte gid){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        byte[] packet = new byte[MeshFunc.MAX_PACKET_LEN];
        byte[] data = new byte[1];
        data[0] = gid;
        ArrayList<Integer> al = new ArrayList<Integer>();
        al.add(0);
        short packetLen = MeshFunc.buildPacket(packet, MeshFunc.toBitMask(al), (byte)0, (byte)1, own_vAddr, MeshFunc.PL_PROFILE_CORE_OP_CONFIG_GROUP_NAME_GET, data, (short)data.length);
        if(packetLen > 0){
            getInstance().API_send_profile_data(dst, packet, packetLen);
        }
        return Util.PL_OK;
    }

    // 传感器设置
    public int sensorSettingSet(byte[] dstAddr, int unitIndex, byte pid, boolean enable, short value, byte ackType){
        // Sensor setting for one unit: pid selects the setting, and enable and value go to
        // MeshFunc unchanged.
        PlLog.d(TAG, pid + ", sensorSet " + enable + " " + (value&0xffff));
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);

        MeshFunc.getInstance().sendSensorSettingSet(dstAddr, unitV, pid, enable, value, ackType, false, 0);
        return Util.PL_OK;
    }

    /**
     * Group form of sensorSettingSet.
     */
    public int sensorSettingSetGroup(byte gid, byte pid, boolean enable, short value, byte ackType){
        PlLog.d(TAG, pid + ", sensorSetGroup " + gid + ", " + enable + " " + (value&0xffff));
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().sendSensorSettingSet(null, (short)0, pid, enable, value, ackType, true, gid);
        return Util.PL_OK;
    }
    /**
     * Turns the pid setting on or off for one unit without a value.
     */
    public int sensorSettingOnoffSet(byte[] dstAddr, int unitIndex, byte pid, boolean enable, byte ackType){
        PlLog.d(TAG, pid + ", sensorSetOnoff " + enable);
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        short unitV = genUnitMask(unitIndex);

        MeshFunc.getInstance().sendSensorOnoffSet(dstAddr, unitV, pid, enable, ackType, false, 0);

        return Util.PL_OK;
    }

    public int sensorSettingOnoffSetGroup(byte gid, byte pid, boolean enable, byte ackType){
        PlLog.d(TAG, pid + ", sensorSetOnoffGroup " + gid + ", " + enable);
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().sendSensorOnoffSet(null, (short)0, pid, enable, ackType, true, gid);
        return Util.PL_OK;
    }



    /**
     * Sensitivity value for the pid setting on one unit.
     */
    public int sensorSettingSensitivitySet(byte[] dstAddr, int unitIndex, byte pid, short value, byte ackType){
        PlLog.d(TAG, pid + ", sensorSetSensitivity " + (value&0xffff));
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);

        MeshFunc.getInstance().sendSensorSensitivitySet(dstAddr, unitV, pid, value, ackType, false, 0);

        return Util.PL_OK;
    }


    /**
     * Group form of sensorSettingSensitivitySet.
     */
    public int sensorSettingSensitivitySetGroup(byte gid, byte pid, short value, byte ackType){
        PlLog.d(TAG, pid + ", sensorSetSensitivityGroup " + gid + ", " + (value&0xffff));
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        MeshFunc.getInstance().sendSensorSensitivitySet(null, (short)0, pid, value, ackType, true, gid);
        return Util.PL_OK;
    }

    public int sensorSettingGet(byte[] dst, int unitIndex, byte pid){
        PlLog.d(TAG, "sensorSettingGet ");
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);
        // The payload is one byte holding pid.
        MeshFunc.getInstance().sendRawOp(dst, unitV, MeshFunc.PL_PROFILE_CORE_OP_SENSOR_SETTING_GET, new byte[] {pid}, 1, false, 0);

        return Util.PL_OK;
    }

    public int timeSet(byte[] dstAddr, int unitIndex, Calendar originalDate, byte ackType){
        // A null Calendar is rejected before the link check.
        if(originalDate == null){
            return Util.PL_INPUT_ERR;
        }
        Calendar calendar = originalDate;
        PlLog.d(TAG, "timeSet " + calendar.toString());
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        short unitV = genUnitMask(unitIndex);

        // Each field is read from the Calendar's own time zone and narrowed to the payload width.
        short year = (short)calendar.get(Calendar.YEAR);
        byte month = (byte)calendar.get(Calendar.MONTH);   // zero-based
        byte day = (byte)calendar.get(Calendar.DAY_OF_MONTH);
        byte hour = (byte)calendar.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte)calendar.get(Calendar.MINUTE);
        byte seconds = (byte)calendar.get(Calendar.SECOND);

        // Calendar numbers Sunday as 1, so Saturday, 7, becomes 6.
        byte dayOfWeek = (byte)(calendar.get(Calendar.DAY_OF_WEEK)-1); // 0 = Sunday

        byte[] packet = new byte[MeshFunc.MAX_PACKET_LEN];
        // Eight bytes: year at 0 to 1, month at 2, day at 3, hour at 4, minute at 5, second at 6
        // and day of week at 7.
        byte[] data = new byte[8];
        Util.short2byte(year, data, 0);
        data[2] = month;
        data[3] = day;
        data[4] = hour;
        data[5] = minute;
        data[6] = seconds;
        data[7] = dayOfWeek;

        PlLog.d("MeshFunc", "timeSet " +
            year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + seconds + " " + dayOfWeek);

        int opCode = 0;
        if(ackType == MeshFunc.ACK_TYPE_NONE){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_TIME_SET_UNACK;
        }
        else if(MeshFunc.ACK_TYPE_REMOTE == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_TIME_SET;
        }
        else if(MeshFunc.ACK_TYPE_ALL == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_TIME_SET_ACKALL;
        }
        else
            return Util.PL_OK;
        // Sent only when buildPacket returns a positive length.
        short packetLen = MeshFunc.buildPacket(packet, unitV, (byte)0, (byte)1, own_vAddr, (short)opCode, data, (short)data.length);
        if(packetLen > 0){
            getInstance().API_send_profile_data(dstAddr, packet, packetLen);
        }
        return Util.PL_OK;
    }
    public int timeSetGroup(byte gid, Date originalDate, byte ackType){
        if(originalDate == null){
            return Util.PL_INPUT_ERR;
        }

        PlLog.d(TAG, "timeSetGroup " + originalDate.toString());
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        return Util.PL_OK;
    }
    /**
     * Raw time get with no payload for the chosen unit.
     */
    public int timeGet(byte[] dst, int unitIndex){
        PlLog.d(TAG, "timeGet ");
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        short unitV = genUnitMask(unitIndex);

        MeshFunc.getInstance().sendRawOp(dst, unitV, MeshFunc.PL_PROFILE_CORE_OP_TIME_GET, null, 0, false, 0);
        return Util.PL_OK;
    }

    public int timeSetAll(Date originalDate, byte ackType){
        if(originalDate == null){
            return Util.PL_INPUT_ERR;
        }

        PlLog.d(TAG, "timeSetAll " + originalDate.toString());
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        return Util.PL_OK;
    }

    /**
     * Time sync settings for one unit; every value goes to MeshFunc unchanged.
     */
    public int timeSyncSettingSet(byte[] dstAddr, int unitIndex, byte syncProtocol, byte period, short adjustSecPerDay,
                                          byte hour, byte minute, byte second, byte ackType){


        PlLog.d(TAG, "timeSyncSettingSet ");
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }

        short unitV = genUnitMask(unitIndex);

        MeshFunc.getInstance().sendTimeSyncSettingSet(dstAddr, unitV, syncProtocol, period, adjustSecPerDay,
                hour, minute, second, ackType, false, (byte)0);
        return Util.PL_OK;
    }

    /**
     * Group form of timeSyncSettingSet.
     */
    public int timeSyncSettingGroup(byte gid, byte syncProtocol, byte period, short adjustSecPerDay,
                                          byte hour, byte minute, byte second, byte ackType){

        PlLog.d(TAG, "timeSyncSettingGroup " + gid);
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendTimeSyncSettingSet(null, (short)0, syncProtocol, period, adjustSecPerDay,
                hour, minute, second, ackType, true, gid);

        return Util.PL_OK;
    }

    /**
     * Time sync settings for every unit of every node.
     */
    public int timeSyncSettingAll(byte syncProtocol, byte period, short adjustSecPerDay,
                                          byte hour, byte minute, byte second, byte ackType){

        PlLog.d(TAG, "timeSyncSettingAll ");
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendTimeSyncSettingSet(broadcast_addr, (short)0xffff, syncProtocol, period, adjustSecPerDay,
                hour, minute, second, ackType, false, (byte)0);
        return Util.PL_OK;
    }

    public int scheduleOnoff(byte[] dstAddr, int unitIndex, byte index, byte onoff, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);
        MeshFunc mf = MeshFunc.getInstance();
        // Two bytes: schedule index, then the on/off value.
        byte[] data = new byte[2];
        PlLog.d("MeshFunc", "scheduleOnoff " + index + ", onoff " + onoff);
        data[0] = index;
        data[1] = onoff;

        int opCode;
        if(ackType == MeshFunc.ACK_TYPE_NONE){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_SCHEDULE_SET_UNACK;
            mf.sendRawOp(dstAddr, unitV, (short)opCode, data, (short)data.length, false, 0);
        }
        else if(MeshFunc.ACK_TYPE_REMOTE == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_SCHEDULE_SET;
            mf.sendRawOp(dstAddr, unitV, (short)opCode, data, (short)data.length, false, 0);
        }
        else if(MeshFunc.ACK_TYPE_ALL == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_SCHEDULE_SET_ACKALL;
            mf.sendRawOp(dstAddr, unitV, (short)opCode, data, (short)data.length, false, 0);
        }
        else
            return Util.PL_OK;
        return Util.PL_OK;
    }

    public int scheduleSet(byte[] dstAddr, int unitIndex, byte index, byte enable, byte mode,
            short year, byte month, byte day, byte hour,
            byte minute, byte second, byte week, byte onoffComm, byte[] unit, byte trans, byte[] pwm, short param,
            byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);

        byte[] packet = new byte[MeshFunc.MAX_PACKET_LEN];
        // index(1byte),enable(1byte),mode(1byte),reserved(1byte),year(2byte),month(1byte)
        // day(1byte),hour(1byte),minute(1byte),second(1byte),week(1byte),onoffComm(1byte),unit(7byte)
        // trans(1byte),pwm(6byte),param(2byte)
        byte[] data = new byte[29];
        // The caller's unit array must hold at least 7 bytes and pwm at least 6, since both are
        // copied at fixed lengths.
        data[0] = index;
        data[1] = enable;
        data[2] = mode;
        data[3] = 0;
        Util.short2byte(year, data, 4);
        data[6] = month;
        data[7] = day;
        data[8] = hour;
        data[9] = minute;
        data[10] = second;
        data[11] = week;
        data[12] = onoffComm;
        System.arraycopy(unit, 0, data, 13, 7);
        data[20] = trans;
        System.arraycopy(pwm, 0, data, 21, 6);
        Util.short2byte(param, data, 27);

        PlLog.d("MeshFunc", "scheduleAdd " + year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second + " " + week);

        int opCode = 0;
        if(ackType == MeshFunc.ACK_TYPE_NONE){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_SCHEDULE_SET_UNACK;
        }
        else if(MeshFunc.ACK_TYPE_REMOTE == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_SCHEDULE_SET;
        }
        else if(MeshFunc.ACK_TYPE_ALL == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_SCHEDULE_SET_ACKALL;
        }
        else
            return Util.PL_OK;

        // Sent with the mask from unitIndex only when buildPacket returns a positive length.
        short packetLen = MeshFunc.buildPacket(packet, unitV, (byte)0, (byte)1, own_vAddr, (short)opCode, data, (short)data.length);
        if(packetLen > 0){
            getInstance().API_send_profile_data(dstAddr, packet, packetLen);
        }
        return Util.PL_OK;
    }

    /**
     * One-byte payload holding the schedule index, with the usual ackType mapping.
     */
    public int scheduleDel(byte[]dstAddr, int unitIndex, byte index, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);
        MeshFunc mf = MeshFunc.getInstance();

        byte[] data = new byte[1];
        data[0] = index;

        int opCode;
        if(ackType == MeshFunc.ACK_TYPE_NONE){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_SCHEDULE_DEL_UNACK;
            mf.sendRawOp(dstAddr, unitV, (short)opCode, data, (short)data.length, false, 0);
        }
        else if(MeshFunc.ACK_TYPE_REMOTE == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_SCHEDULE_DEL;
            mf.sendRawOp(dstAddr, unitV, (short)opCode, data, (short)data.length, false, 0);
        }
        else if(MeshFunc.ACK_TYPE_ALL == ackType){
            opCode = MeshFunc.PL_PROFILE_CORE_OP_SCHEDULE_DEL_ACKALL;
            mf.sendRawOp(dstAddr, unitV, (short)opCode, data, (short)data.length, false, 0);
        }
        else
            return Util.PL_OK;

        return Util.PL_OK;
    }

    public int scheduleGet(byte[] dstAddr, int unitIndex){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);
        byte[] packet = new byte[MeshFunc.MAX_PACKET_LEN];
        // Schedule get with no payload for the chosen unit.
        short packetLen = MeshFunc.buildPacket(packet, unitV, (byte)0, (byte)1, own_vAddr, MeshFunc.PL_PROFILE_CORE_OP_SCHEDULE_GET, null, (short)0);
        if(packetLen > 0){
            getInstance().API_send_profile_data(dstAddr, packet, packetLen);
        }
        return Util.PL_OK;
    }

    /**
     * Astronomical clock settings for one unit, passed to MeshFunc unchanged.
     */
    public int astroSet(byte[] dstAddr, int unitIndex, boolean enable, byte longitude_degree, byte ewModel,
                        float longitude_minute, float latitude_minute, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);

        MeshFunc.getInstance().sendAstroSet(dstAddr, unitV, enable, longitude_degree, ewModel,
                longitude_minute, latitude_minute, ackType, false, (byte) 0);

        return Util.PL_OK;
    }

    /**
     * Group form of astroSet.
     */
    public int astroSetGroup(byte gid, boolean enable, byte longitude_degree, byte ewModel,
                             float longitude_minute, float latitude_minute, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendAstroSet(null, (short)0, enable, longitude_degree, ewModel,
                longitude_minute, latitude_minute, ackType, true, gid);
        return Util.PL_OK;
    }




    /**
     * Astro get with no payload for the chosen unit.
     */
    public int astroGet(byte[] dstAddr, int unitIndex){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);
        byte[] packet = new byte[MeshFunc.MAX_PACKET_LEN];
        short packetLen = MeshFunc.buildPacket(packet, unitV, (byte)0, (byte)1, own_vAddr, MeshFunc.PL_PROFILE_CORE_OP_ASTRO_GET, null, (short)0);
        if(packetLen > 0){
            getInstance().API_send_profile_data(dstAddr, packet, packetLen);
        }
        return Util.PL_OK;
    }
    /**
     * Sends the list of astro entries for one unit.
     */
    public int astroRegSet(byte[] dstAddr, int unitIndex, List<DeviceBean.AstroClock> astroList, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendAstroRegSet(dstAddr, unitV, astroList, ackType, false, (byte)0);
        return Util.PL_OK;
    }
    /**
     * Group form of astroRegSet.
     */
    public int astroRegSetGroup(byte gid, List<DeviceBean.AstroClock> astroList, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendAstroRegSet(null, (short)0, astroList, ackType, true, gid);
        return Util.PL_OK;
    }
    /**
     * Asks one unit for its astro entries of the given type.
     */
    public int astroRegGet(byte[] dstAddr, int unitIndex, byte astroType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendAstroRegGet(dstAddr, unitV, astroType, false, (byte)0);
        return Util.PL_OK;
    }
    public int astroRegGetGroup(byte gid, byte astroType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendAstroRegGet(null, (short)0, astroType, true, gid);
        return Util.PL_OK;
    }

    /**
     * Sets the control target of one client unit.
     */
    public int clientControlTargetSet(byte[] dstAddr, int unitIndex, byte controlTargetType, byte[] controlTarget, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);
        MeshFunc.getInstance().sendClientControlTargetSet(dstAddr, unitV, controlTargetType, controlTarget, ackType, false, (byte)0);
        return Util.PL_OK;

    }
    public int clientControlTargetSetGroup(byte gid, byte controlTargetType, byte[] controlTarget, byte ackType){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        MeshFunc.getInstance().sendClientControlTargetSet(null, (short)0, controlTargetType, controlTarget, ackType, true, gid);
        return Util.PL_OK;
    }

    /**
     * Client control target get with no payload.
     */
    public int clientControlTargetGet(byte[] dstAddr, int unitIndex){
        if(!connection_st){
            return Util.PL_MESH_NOT_JOINED;
        }
        short unitV = genUnitMask(unitIndex);
        byte[] packet = new byte[MeshFunc.MAX_PACKET_LEN];
        short packetLen = MeshFunc.buildPacket(packet, unitV, (byte)0, (byte)1, own_vAddr, MeshFunc.PL_PROFILE_CORE_OP_CLIENT_CONTROL_TARGET_GET, null, (short)0);
        if(packetLen > 0){
            getInstance().API_send_profile_data(dstAddr, packet, packetLen);
        }
        return Util.PL_OK;
    }

    /**
     * Writes the enable flag straight into GroupNameManagement.
     */
    public void groupNameManagementEnable(boolean enable){
        GroupNameManagement.getInstance().group_management_enable = enable;
    }

    /**
     * Clears stored group names for the mesh given as a home id string; the overload below clears
     * one group.
     */
    public void groupNameManagementClear(String meshHomeid){
        GroupNameManagement.getInstance().clearMeshGroupNameInfo(meshHomeid);
    }
    public void groupNameManagementClear(String meshHomeid, int gid){
        GroupNameManagement.getInstance().clearMeshGroupNameInfo(meshHomeid, gid);

    }
    /**
     * Returns the stored group name information for the given home id string.
     */
    public GroupNameManagement.MeshGroupNameInfo groupNameManagementGet(String meshHomeid){
        return GroupNameManagement.getInstance().getMeshGroupNameInfo(meshHomeid);
    }

    /// 硬件开发的透传API
    /**
     * OP code 为profile 数据
     * @param dstAddr
     * @param data
     * @param length
     * @return
     */

    public boolean API_send_profile_data(final byte[] dstAddr, final byte[] data, final short length) {
        // Frame: DATA_EVENT, four-byte destination, CHANNEL_0, then the first length bytes of
        // data. Callers pass a MAX_PACKET_LEN buffer with the length from buildPacket, so a packet
        // length of 12 gives an 18-byte frame.
        boolean success = false;
        if (connection_st && dstAddr != null && !hasWrongLength(dstAddr, 4) && data != null) {
            // length may be smaller than data.length; only the first length bytes are copied.
            byte[] mesh_packet = new byte[length + 6];
            mesh_packet[0] = DATA_EVENT;
            System.arraycopy(dstAddr, 0, mesh_packet, 1, 4);
            mesh_packet[5] = CHANNEL_0;
            System.arraycopy(data, 0, mesh_packet, 6, length);
            sendMeshData(mesh_packet);
            success = true;
        }

        if (!success) {
            Log.e(TAG, "API_send_profile_data fail");
        }
        return success;
    }

    /**
     * OP code 为 MAC值和Profile数据,
     * @param mac_addr
     * @param data
     * @param length
     * @return
     */
    public boolean API_send_btmac_profile_data(final byte[] mac_addr,final byte[] data, final short length) {
        // The MAC must be exactly six bytes long.
        if (connection_st && mac_addr != null && !hasWrongLength(mac_addr, 6) && data != null) {
            PlLog.d(TAG, "API_send_btmac_profile_data " + Util.byte2HexStr(mac_addr) + " " + Util.byte2HexStr(data, 0, length));
            // Frame of length + 13 bytes: DATA_EVENT, broadcast address, CHANNEL_MAC at 5, the MAC
            // at 6 to 11, CHANNEL_0 at 12 and the profile data from 13; length 10 gives 23 bytes.
            byte[] mesh_packet = new byte[length + 6 + 7];
            mesh_packet[0] = DATA_EVENT;
            System.arraycopy(broadcast_addr, 0, mesh_packet, 1, 4);
            mesh_packet[5] = CHANNEL_MAC;
            System.arraycopy(mac_addr, 0, mesh_packet, 6, 6);
            mesh_packet[12] = CHANNEL_0;
            System.arraycopy(data, 0, mesh_packet, 13, length);
            sendMeshData(mesh_packet);
            return true;
        }

        Log.e(TAG, "API_send_btmac_profile_data fail");
        return false;
    }

    // 最高位为0时按单元序号生成掩码, 否则直接作为掩码
    public short genUnitMask(int unit) {
        // Index form: unit 3 gives 0x0008, and unit 15 gives 0x8000, a negative short. Only
        // indices 0 to 15 give a nonzero mask after the cast. Mask form: 0x80000005 keeps its low
        // half, 0x0005.
        return (short) ((unit & SIGN_BIT_MASK) == 0 ? (1 << unit) : unit);
    }

}
