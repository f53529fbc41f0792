/*
 * Runs a Bluetooth LE GATT server for peripheral join mode, exposing one primary service with a
 * writable characteristic for incoming data and a notify characteristic for outgoing data. A newly
 * connected central is first kept in backupDevices; the one that is welcomed becomes currentPeer,
 * with its address in remoteAddress, while the other backups only get login, password and welcome
 * handling and later an exit command. Outgoing packets, except those from
 * disconnectMatchedDevices, go through sendChecked and enqueueTask. These queue a NotifyTask and
 * submit a SendTask to a single-thread executor that waits on a one-permit fair semaphore, and
 * completeSend, called from onNotificationSent or on a failed send, pops the queue head and
 * returns the permit, so notifications leave one at a time in queue order. initGattServer must run
 * before any callback or send uses gattServer or the characteristics.
 */
package com.ralrirex.connectedmesh.lib.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.MeshCommon;
import com.ralrirex.connectedmesh.lib.MeshJoinMethod;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.GattEventHandler;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.lib.util.UtilLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class PlMeshPeripheral extends BluetoothGattServerCallback {

    private static final String TAG = PlMeshPeripheral.class.getSimpleName();
    /**
     * The service and both characteristic UUIDs are 16-bit values placed in the Bluetooth base
     * UUID.
     */
    private final static String serviceUuid     = "0000ffd0-0000-1000-8000-00805f9b34fb";
    private final static String writeUuid  = "0000ffd1-0000-1000-8000-00805f9b34fb";

    private final static String notifyUuid = "0000ffd2-0000-1000-8000-00805f9b34fb";
    /**
     * The server and GATT objects are static, so initGattServer sets them for every instance, and
     * each NotifyTask captures the server and notify characteristic as they are when the packet is
     * queued.
     */
    private static BluetoothGattServer gattServer = null;
    private static BluetoothGattService gattService = null;
    private static BluetoothGattCharacteristic writeCharacteristic = null;
    private static BluetoothGattCharacteristic notifyCharacteristic = null;
    private static BluetoothGattDescriptor notifyDescriptor = null;

    /**
     * Flow-control counters: localBufferSize counts down from maxBufferSize once per
     * ackLocalBuffer call, and remoteBufferSize adds the credits the peer reports through
     * updateRemoteBuffer; both are reset when the welcomed peer disconnects.
     */
    private static int maxBufferSize = 100;
    private static int remoteBufferSize = 0;
    private static int localBufferSize = maxBufferSize;
    /**
     * Centrals that are connected but not welcomed; every lookup below matches by address string,
     * so different BluetoothDevice objects for the same device still match.
     */
    public static List<MeshCommon.DeviceRecord> backupDevices = new ArrayList<>();

    private static byte[] meshVAddr = {0x0,0x0,0x0,0x0};
    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class, so the scan
     * and backup-check runnables run on that thread.
     */
    private static  Handler mHandler=new Handler();
    public static MeshCommon.DeviceRecord currentPeer;
    private static PlMeshPeripheral instance = new PlMeshPeripheral();
    private static boolean sendBusy = false;

    public static PlMeshPeripheral getInstance() {
        return instance;
    }

    /**
     * NotifyTask calls this just before sending, so a packet for a device that is neither
     * currentPeer nor a backup is dropped and its send is completed.
     */
    public static boolean isConnected(BluetoothDevice device) {
        if (currentPeer != null &&
                currentPeer.device.getAddress().equals(device.getAddress())) {
            return true;
        }
        else {
            for (int i = 0; i < backupDevices.size(); i++) {
                if (device.getAddress().equals(backupDevices.get(i).device.getAddress())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isBackupDevice(BluetoothDevice device) {
        for (int i = 0; i < backupDevices.size();i++) {
            if (device.getAddress().equals(backupDevices.get(i).device.getAddress())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Removes only the first record with a matching address.
     */
    private static void  removeBackupDevice(BluetoothDevice device) {
        for (int i = 0; i < backupDevices.size();i++) {
            if (device.getAddress().equals(backupDevices.get(i).device.getAddress())) {
                backupDevices.remove(i);
                return;
            }
        }
    }

    private static MeshCommon.DeviceRecord findBackupDevice(BluetoothDevice device) {
        for (int i = 0; i < backupDevices.size();i++) {
            if (device.getAddress().equals(backupDevices.get(i).device.getAddress())) {
                return backupDevices.get(i);
            }
        }
        return null;
    }

    /**
     * For each device connected to the GATT server whose address starts with either prefix, writes
     * exit_cmd into the notify characteristic and notifies it directly, outside the send queue, so
     * the resulting onNotificationSent finds the queue empty. It does not close the link itself;
     * it only sends the command and logs.
     */
    public static void disconnectMatchedDevices(BluetoothManager mg) {
        if (mg == null) {
            return;
        }
        for (int i = 0; i < mg.getConnectedDevices(BluetoothProfile.GATT_SERVER).size();i++){
            if (mg.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i).getAddress().startsWith("F0:AC:D7")
                    || mg.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i).getAddress().startsWith("EC:C5:7F") ) {

                notifyCharacteristic.setValue(MeshService.exit_cmd);
                try {
                    gattServer.notifyCharacteristicChanged(mg.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i),
                            notifyCharacteristic,false);
                }catch (Exception e) {
                    Log.e(TAG, "notify exception", e);
                }
                PlLog.w(TAG," TRY disconnect: " + mg.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i).getAddress());
            }
        }
    }

    public static void logConnectedDevices(BluetoothManager mg) {
        if (mg == null) {
            return;
        }
        for (int i = 0; i < mg.getConnectedDevices(BluetoothProfile.GATT_SERVER).size();i++){

            PlLog.w(TAG," found connected: " + mg.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(i).getAddress());
        }
    }

    /**
     * After a disconnect no onNotificationSent arrives for the packet in flight (the queue head,
     * holding the one permit), so it is completed here; each waiting SendTask then finds its peer
     * gone and completes itself, so the executor thread is not blocked.
     */
    private void releaseSendPermits()
    {
        if (sendQueue.size() > 0 && sendSemaphore.availablePermits() == 0) {
            completeSend();
        }

    }

    /**
     * drainPermits followed by release leaves exactly one permit whatever the count was before;
     * for example, zero permits while a send was in flight becomes one, and two also becomes one.
     */
    public final void init() {
        backupDevices.clear();
        currentPeer = null;
        remoteAddress = "";


        sendQueue.clear();
        sendSemaphore.drainPermits();
        sendSemaphore.release();

    }



    /**
     * addService finishes asynchronously, and its result is reported in onServiceAdded.
     */
    public final void initGattServer(BluetoothGattServer gattServer) {
        if (gattServer == null) {
            PlLog.e(TAG, "gattServer is null");
            throw new IllegalArgumentException("gattServer is null");
        }
        this.gattServer = gattServer;
        gattService = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(writeUuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // These stored values are set on the characteristics, but read requests are answered from
        // the writeValue and notifyValue arrays in onCharacteristicReadRequest.
        writeCharacteristic.setValue(writeValue);
        gattService.addCharacteristic(writeCharacteristic);
        notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(notifyUuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyDescriptor = new BluetoothGattDescriptor(Util.UUID_CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        notifyCharacteristic.addDescriptor(notifyDescriptor);
        notifyCharacteristic.setValue(notifyValue);
        gattService.addCharacteristic(notifyCharacteristic);
        this.gattServer.addService(gattService);
    }

    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        if( status == BluetoothGatt.GATT_SUCCESS ) {
            PlLog.d(TAG, "onServiceAdded status=GATT_SUCCESS service=" + service.getUuid().toString());
        } else{
            PlLog.e(TAG, "onServiceAdded status fail");
        }
    }

    /**
     * Posted 60 seconds after a welcome and cancelled on the peer's disconnect; running it changes
     * nothing.
     */
    private Runnable welcomeTimeout = new Runnable() {
        public void run() {
        }
    };


    Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            PlLog.e(TAG, "startScan");
            MeshService.getInstance().API_scan_dev(true);
        }
    };

    /**
     * While peripheral_stop_adv_after_welcome is set, it sends exit_cmd to every backup device and
     * checks again 800 ms later, until backups drop out of the list on their disconnects; then it
     * schedules a scan 500 ms later. Calling removeCallbacks before each postDelayed keeps at most
     * one copy of each task pending.
     */
    Runnable checkBackupTask = new Runnable() {
        @Override
        public void run() {
            int i;

            PlLog.w(TAG,"check_backup "+MeshService.peripheral_stop_adv_after_welcome + ", " + backupDevices.size() );
            if (MeshService.peripheral_stop_adv_after_welcome) {
                if (backupDevices.size() > 0) {
                    for (i = 0; i < backupDevices.size(); i ++) {
                        PlMeshPeripheral.getInstance().sendDataTo(MeshService.exit_cmd,backupDevices.get(i).device);
                        PlLog.e(TAG,"check_backup exit back" + backupDevices.get(i).device.getAddress());
                    }

                    mHandler.removeCallbacks(checkBackupTask);
                    mHandler.postDelayed(checkBackupTask, 800);
                    return;
                }

                PlLog.w(TAG, "mhandler startScan");
                mHandler.removeCallbacks(startScanTask);
                mHandler.postDelayed(startScanTask, 500);
            }
        }
    };
    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {

        PlLog.d(TAG,"onConnectionStateChange status=" + status + "->" + newState + " address: " + device.getAddress());

        // With scan_mac_check on, any device whose upper-cased address starts with neither prefix
        // is ignored; for example, "aa:bb:..." becomes "AA:BB:..." and is skipped.
        boolean skip_scan_mac_check = false;
        if (MeshService.scan_mac_check == true) {
            if (!device.getAddress().toUpperCase().startsWith("F0:AC:D7")
                    && !device.getAddress().toUpperCase().startsWith("EC:C5:7F")
               )
            {
                skip_scan_mac_check = true;
            }
        }

        if (MeshService.join_mode != Util.PL_JOIN_MODE_PERIPHERAL || skip_scan_mac_check == true) {

            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // joinState starts at 1, and while it stays 1 new connections are not recorded.
            if (joinState == 1) {
                return;
            }

            // A first connection is stored as a backup with state 0, while a repeat connection of
            // a known backup only reports the connected status, so the list holds no duplicates.
            if (!isBackupDevice(device)) {

                MeshCommon.DeviceRecord dr = new MeshCommon.DeviceRecord();

                dr.device = device;
                dr.state = 0;

                backupDevices.add(dr);
                PlLog.d(TAG, "@@backup dev connected: " + device.getAddress() + ", size:" + backupDevices.size());

                if (!MeshService.peripheral_stop_adv_after_welcome) {
                    MeshService.getInstance().API_scan_dev(true);
                }

            }
            else {

                if (MeshService.getInstance().mCallback != null) {

                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusConnected,"");

                }
            }

        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            // MeshCommon is told of every disconnect; after that a backup is only removed, the
            // welcomed peer gets the full teardown below, and any other device is left alone.
            MeshCommon.getInstance().deviceDisconnected(Util.hexStringToBytes(device.getAddress()));



            if (isBackupDevice(device)) {
                removeBackupDevice(device);
                PlLog.d(TAG, "@@backup dev disconnect: " + device.getAddress() + ", size:" + backupDevices.size());
                return;
            }

            // remoteAddress and currentPeer are cleared before releaseSendPermits, so isConnected
            // is false for queued packets to this peer; those then complete themselves, while the
            // exit commands queued below still pass because their targets are backups.
            if (remoteAddress.equals(device.getAddress())) {
                remoteAddress = "";

                MeshService.connection_st = false;
                currentPeer = null;
                MeshService.getInstance().API_get_list().clear();
                PlLog.w(TAG, "@@mesh dev disconnected: " + device.getAddress());
                UtilLog.writeData(UtilLog.refFormatNowDate()+"#Peripheral Exited");
                // Restores meshVAddr to defaultVAddr, which re-enables the copy in updateVAddr.
                System.arraycopy(defaultVAddr,0,meshVAddr,0,4);



                MeshService.getInstance().API_scan_dev(false);
                if (MeshService.getInstance().mCallback != null) {

                    MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusDisconnected,"");

                }

                PlLog.w(TAG, "Disconnected from local GATT server. remote addr: " + device.getAddress());
                MeshService.getInstance().broadcastUpdate(MeshService.LOCAL_GATT_SERVER_DISCONNECTED, "");
                MeshCommon.getInstance().meshExited();
                localBufferSize = maxBufferSize;
                remoteBufferSize = 0;



                releaseSendPermits();
                mHandler.removeCallbacks(welcomeTimeout);
                mHandler.removeCallbacks(emptyTask);
                // 20 is the payload of the default 23-byte ATT MTU less the 3-byte header,
                // matching the mtu - 3 rule in onMtuChanged.
                MeshCommon.getInstance().mPayloadSize = 20;
                for (int i = 0; i < backupDevices.size(); i ++) {
                    instance.sendDataTo(MeshService.exit_cmd,backupDevices.get(i).device);
                    PlLog.w(TAG,"exit back" + backupDevices.get(i).device.getAddress());
                }


                mHandler.removeCallbacks(startScanTask);
                mHandler.removeCallbacks(checkBackupTask);

                MeshJoinMethod.getInstance().connectionChange(false);

            }
        }
    }

    /**
     * Reads are answered with the fixed writeValue or notifyValue arrays at the requested offset;
     * a read of any other characteristic gets no response.
     */
    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        if (MeshService.join_mode != Util.PL_JOIN_MODE_PERIPHERAL) {

            return;
        }


        PlLog.d(TAG,"onCharacteristicReadRequest requestId=" + requestId + " offset=" + offset +"dev :" + device.getAddress());
        if (characteristic.getUuid().equals(UUID.fromString(writeUuid))) {
            boolean res = gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, writeValue);
            PlLog.d(TAG, "@read WRITE_READ_CHAR response: " + Util.byte2HexStr(writeValue) + " state: " + res);
        }else if (characteristic.getUuid().equals(UUID.fromString(notifyUuid))) {
            boolean res = gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, notifyValue);
            PlLog.d(TAG, "@read NOTIFY_CHAR response: "+Util.byte2HexStr(notifyValue)+" state: "+res);
        }
    }

    /**
     * An empty string means no peer has been welcomed, which changes how
     * onCharacteristicWriteRequest routes writes from backups.
     */
    private String remoteAddress = "";
    private byte[] defaultVAddr = {
            0,0,0,0,
    };
    public int joinState = 1;

    /**
     * 当本设备被其它设备连接并发送数据过来时，会调用此回调函数
     */
    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, final int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, final boolean responseNeeded, int offset, final byte[] value) {

        // Writes are processed only in peripheral mode with joinState not 1. The do/while(false)
        // lets each check break out early, and the success response below is sent in every case,
        // including ignored writes.
        if (MeshService.join_mode == Util.PL_JOIN_MODE_PERIPHERAL && joinState != 1) {
            do {
                if (!characteristic.getUuid().equals(UUID.fromString(writeUuid))) {
                    PlLog.d(TAG, "wrong uuid, ignore " + characteristic.getUuid().toString());
                    break;
                }

                if (value == null || value.length == 0) {
                    PlLog.d(TAG, "empty write, ignore " + device.getAddress());
                    break;
                }


                // Applies only when another device is already welcomed and the writer is still a
                // backup; before any welcome all writes fall through to processReceivedData. A
                // login command marks the backup with state 1.
                if (!"".equals(remoteAddress) && !remoteAddress.equals(device.getAddress())
                        && isBackupDevice(device)) {

                    if (value.length >= 2 && MeshService.CMD == value[0] && MeshService.PERIPHERAL_LOGIN == value[1]) {
                        MeshCommon.setDeviceState(device, 1);
                    }
                    PlLog.d(TAG, "recv backup:" + Util.byte2HexStr(value) + " dev:" + device.getAddress());
                    MeshCommon.getInstance().processData(Util.hexStringToBytes(device.getAddress()), value, value.length);
                    // A 6-byte GET_PASSWORD is answered only while the backup's state is still 0,
                    // so it is skipped after that backup's login. A 2-byte WELCOME gets a fixed
                    // two-byte reply.
                    if (value.length == 6 && value[0] == MeshService.CMD && value[1] == MeshService.GET_PASSWORD) {
                        if (MeshCommon.getDeviceState(device) == 0) {
                            sendGetPassword(value, device);

                        }
                        else {
                            PlLog.d(TAG,"skip backup no encry get pwd");
                        }
                    }
                    else if (value.length == 2 && value[0] == MeshService.CMD && value[1] == MeshService.WELCOME) {

                        byte[] welcomeReply = {0x1, 0x10};
                        PlLog.d(TAG, "@@mesh backup dev WELCOME " + Util.byte2HexStr(welcomeReply));
                        sendChecked(welcomeReply, device);
                    }
                    break;
                }

                PlLog.d(TAG, "peripheral " + device.getAddress() + " recv " + Util.byte2HexStr(value));
                // Data from the welcomed peer, or from any device before a welcome, goes to
                // MeshCommon's main receive path.
                MeshCommon.getInstance().processReceivedData(value, device);
            } while (false);
        }

        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        if (MeshService.join_mode != Util.PL_JOIN_MODE_PERIPHERAL) {

            return;
        }


        PlLog.d(TAG,"onDescriptorReadRequest" );
        // Descriptor reads return the fixed descriptorValue, and descriptor writes below echo the
        // written bytes back in the response.
        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, descriptorValue);
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        if (MeshService.join_mode != Util.PL_JOIN_MODE_PERIPHERAL) {

            return;
        }


        PlLog.d(TAG,"onDescriptorWriteRequest " + device.getAddress());

        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
    }

    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        if (MeshService.join_mode != Util.PL_JOIN_MODE_PERIPHERAL) {

            return;
        }

        PlLog.d(TAG,"onNotificationSent status:" + status + ", " + device.getAddress());
        // The queue head is still the packet this callback confirms, so it must be inspected
        // before completeSend pops it. With an empty queue the notification was not sent from it
        // (disconnectMatchedDevices), and there is nothing to complete.
        if (sendQueue.size() == 0) {
            return;
        }
        // Only the head's byte at index 5 is checked, and only for payloads longer than 5 bytes,
        // before the head is popped.
        if (sendQueue.getFirst().getPayload().length > 5
                && sendQueue.getFirst().getPayload()[5] == (byte) 0xfe ) {

            MeshService.startTime = System.currentTimeMillis();

        }

        completeSend();

    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        PlLog.d(TAG, "onMtuChanged " + device.getAddress() + " " + mtu);
        // The payload size is the negotiated MTU less the 3-byte ATT header; for example, mtu 247
        // gives 244.
        MeshCommon.getInstance().mPayloadSize = mtu - 3;

    }

    /**
     * Returns 1 when there is no welcomed peer or connection_st is false, and 0 once the packet is
     * queued; 0 does not mean it was delivered.
     */
    public final int sendBtData(final byte[] data) {
        if (null == currentPeer  || MeshService.connection_st == false) {
            PlLog.d(TAG, "sendBtData remote_device err " + MeshService.connection_st);
            return 1;
        }
        sendChecked(data, currentPeer.device);
        return 0;
    }

    public int sendBtDataEncry(final byte [] data) {
        if (null == currentPeer || MeshService.connection_st == false) {
            return 1;
        }
        // Encrypts through MeshCommon using the peer's address bytes, then queues the result like
        // sendBtData.
        byte[] enc = MeshCommon.getInstance().sendEncry(Util.hexStringToBytes(currentPeer.device.getAddress()),data,data.length);
        sendChecked(enc, currentPeer.device);

        return 0;
    }

    public final int sendDataTo(final byte [] data, BluetoothDevice dev) {
        if (null == dev ) {
            PlLog.d(TAG, "sendBtData device err ");
            return 1;
        }

        sendChecked(data, dev);

        return 0;
    }

    /**
     * 当peripheral收到central的welcome消息时，会调用此函数
     */
    public final void handleWelcome(BluetoothDevice device) {
        // The device must still be in backupDevices, because its record's state is copied into
        // currentPeer before the record is removed; afterwards isBackupDevice is false for it, so
        // its writes take the main receive path.
        remoteAddress = device.getAddress();
        MeshService.connection_st = true;
        currentPeer = new MeshCommon.DeviceRecord();

        MeshCommon.DeviceRecord dr = findBackupDevice(device);

        currentPeer.state = dr.state;

        currentPeer.device = device;

        PlLog.w(TAG, "@@welcome " + device.getAddress());



        removeBackupDevice(device);

        mHandler.postDelayed(welcomeTimeout,60000);

        UtilLog.writeData(UtilLog.refFormatNowDate()+"#Peripheral WELCOME");



        for (int i = 0; i < backupDevices.size();i++) {
            PlLog.d(TAG,"@@mesh WELCOME backup dev : " + backupDevices.get(i).device.getAddress());
        }



        MeshService.getInstance().API_get_list().clear();
        MeshService.getInstance().broadcastUpdate(MeshService.LOCAL_GATT_SERVER_CONNECTED, device.getAddress());

        if (MeshService.getInstance().mCallback != null) {

            MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusWelcome,"");

        }

        MeshJoinMethod.getInstance().connectionChange(true);

        // When set, stops advertising and starts the backup check one second later, which pushes
        // the remaining backups out.
        if (MeshService.peripheral_stop_adv_after_welcome){
            PlLog.w(TAG,"stop adv "+MeshJoinMethod.getInstance().getJoinCheckType());
            MeshCommon.getInstance().stopAdvertise();
            mHandler.removeCallbacks(checkBackupTask);
            mHandler.postDelayed(checkBackupTask,1000);
        }


        // With flow control on, tells the peer its starting credit: the third byte carries
        // localBufferSize, and 100 fits in a byte.
        if (MeshService.flow_control_enable) {


            byte[] res = {1,18,0};
            res[2] = (byte) localBufferSize;
            sendDataTo(res, currentPeer.device);


        }


    }

    /**
     * Builds the reply from the request's first 6 bytes with byte 0 replaced by RESPONSE, then
     * copies exactly four bytes of pwd at index 6. pwd must therefore hold at least four bytes,
     * and any bytes after index 9 stay zero.
     */
    public final void sendGetPassword(final byte[] value, BluetoothDevice device) {
        byte[] password = new byte[6 + MeshService.pwd.length];
        System.arraycopy(value,0,password,0,6);
        password[0] = MeshService.RESPONSE;
        System.arraycopy(MeshService.pwd,0,password,6,4);
        PlLog.d(TAG, "@@mesh backup dev GET_PASSWORD " + Util.byte2HexStr(password));
        sendChecked(password, device);
    }

    /**
     * Only the welcomed peer's packets count, and value[2] is added as a signed byte; for example,
     * 50 adds 50, while 0xC8 adds -56.
     */
    public final void updateRemoteBuffer(byte[] value, BluetoothDevice device) {
        if (remoteAddress.equals(device.getAddress()) == false) {
            return;
        }
        if (MeshService.flow_control_enable == false) {
            return;
        }
        if (value == null || value.length < 3) {
            return;
        }
        remoteBufferSize += value[2];
        PlLog.d(TAG,"update remote_buffer_size: "+ remoteBufferSize);
    }

    /**
     * Each call uses one local credit, and once the count drops below half it returns the used
     * credits to currentPeer and resets. For example, starting from 100, the 51st call leaves 49,
     * which is below 50, so it sends 51 and sets the count back to 100. currentPeer must be set.
     */
    public final void ackLocalBuffer() {
        if (MeshService.flow_control_enable == false) {
            return;
        }
        localBufferSize --;
        PlLog.d(TAG,"local_buffer_size "+ localBufferSize);

        if (localBufferSize < maxBufferSize / 2) {
            PlLog.d(TAG,"---local_buffer_size "+ localBufferSize);
            byte[] res = {1,18,0};
            res[2] = (byte) (maxBufferSize - localBufferSize);
            sendDataTo(res,currentPeer.device);
            localBufferSize = maxBufferSize;
        }

    }

    public final void updateVAddr(String remoteAddr, byte[] value) {
        if (value == null || value.length < 4) {
            return;
        }
        // Compares both addresses from character 8 on, ignoring case; for "AA:BB:CC:DD:EE:FF" that
        // is ":DD:EE:FF", the last three octets. remoteAddr must have at least 8 characters. The
        // first four bytes of value are copied only while Util.compareVAddr accepts meshVAddr
        // against defaultVAddr.
        if (remoteAddress.length() >= 8 &&
                remoteAddr.substring(8).equalsIgnoreCase(remoteAddress.substring(8)) &&
          Util.compareVAddr(meshVAddr,defaultVAddr)){
            System.arraycopy(value, 0, meshVAddr, 0, 4);
        }
    }
    private final byte[] writeValue = {0x44};
    private final byte[] notifyValue = {0x66};
    private final byte[] descriptorValue = {0x1, 0x0};


    /**
     * PL_OK only means the packet was queued; the send result comes later through
     * onNotificationSent or completeSend.
     */
    private int sendChecked(byte[] packet, BluetoothDevice dev) {
        if (packet == null) {
            PlLog.e(TAG, "null packet");
            return Util.PL_BT_ERR;
        }

        sendPacket(packet,dev,0);


        return Util.PL_OK;
    }


    private void sendPacket(byte[] packet, BluetoothDevice dev, int send_delay) {
        // Each packet is sent with zero delay, using the server and notify characteristic held
        // when it is queued.
        enqueueTask(new NotifyTask(packet, dev, gattServer, notifyCharacteristic,0));
    }

    /**
     * The queue holds packets in the order their SendTasks were submitted, so its head is the
     * packet currently holding the permit. The single-thread executor and the one-permit fair
     * semaphore keep one send in flight.
     */
    private LinkedList<GattEventHandler> sendQueue = new LinkedList<GattEventHandler>();
    private Executor executor = Executors.newSingleThreadExecutor();
    Semaphore sendSemaphore = new Semaphore(1, true);

    private void enqueueTask(GattEventHandler task)
    {
        // Adding to the queue and submitting to the executor under the same lock as completeSend
        // keeps queue order the same as execution order.
        synchronized (sendQueue) {
            sendQueue.add(task);
            executor.execute(new SendTask(task));
        }
    }

    /**
     * Pops the head if there is one, and releases a permit even when the queue is empty.
     */
    protected final void completeSend()
    {
        synchronized (sendQueue) {
            if (sendQueue.size() > 0) {
                sendQueue.pop();
            }
            sendSemaphore.release();
        }
    }

    final class SendTask implements Runnable
    {
        private PlMeshPeripheral owner;
        private GattEventHandler packet;


        public SendTask(GattEventHandler packet)
        {
            owner = PlMeshPeripheral.this;
            this.packet = packet;
        }

        /**
         * Blocks the executor's only thread until the previous send completes; onGattReady is then
         * given null, because NotifyTask uses its own fields.
         */
        @Override
        public final void run() {
            owner.sendSemaphore.acquireUninterruptibly();
            packet.onGattReady(null);
        }
    }

    private static Runnable emptyTask = new Runnable() {
        public void run() {
        }
    };
}
