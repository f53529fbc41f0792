/*
 * Acts as a Bluetooth LE central for the mesh library: it scans for advertisers, connects to one
 * device at a time over GATT and queues characteristic writes. Scan results go to the
 * ScanResultListener. Link events arrive in GattCallback, which updates this manager's
 * package-private fields and drives discovery, notification enabling and the MTU request before
 * reporting READY to the MeshCentralCallback. Connection work and timed retries are posted on
 * mHandler. Writes run one after another on a single-thread executor, gated by a semaphore that
 * write callbacks release. init supplies the Context that connectGatt uses and moves mHandler onto
 * the main looper, so it belongs before connecting.
 */
package com.ralrirex.connectedmesh.lib.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.GattEventHandler;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public final class BleCentralManager{
    private static final String TAG = "PlBleService";
    /**
     * Created eagerly when the class loads. The constructor is public as well, so getInstance
     * returns this shared object but does not stop other instances from being made.
     */
    private static BleCentralManager instance = new BleCentralManager();

    public static BleCentralManager getInstance() {
        return instance;
    }

    public BleCentralManager() {
    }

    /**
     * Static, so the Context from the latest init call is shared by every instance and passed to
     * connectGatt.
     */
    private static Context appContext = null;
    private BluetoothManager bluetoothManager = null; //bluetooth 返回状态
    private BluetoothAdapter bluetoothAdapter = null; //蓝牙适配器

    BluetoothGatt gatt = null;
    BluetoothDevice device = null;
    MeshCentralCallback listener = null; //Ble状态callback
    ScanResultListener scanListener = null; //Scan结果callback
    ArrayList<UUID> readUuids = new ArrayList<UUID>(); //收数据Service UUID
    ArrayList<UUID> writeUuids = new ArrayList<UUID>(); //写Service UUID
    ArrayList<UUID> notifyUuids = new ArrayList<UUID>(); //notify Service UUID
    int expectedCharCount = 0; // 期望收到char数
    int notifyIndex = 0; //当前写notify的char index
    ArrayList<BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
    /**
     * Holds the ATT MTU to request, header included. connectInternal stores payload +
     * ATT_HEADER_SIZE, so a payload of 20 gives 23, and GattCallback subtracts 3 again when it
     * reconnects.
     */
    int mtu = 23; // ble 协议规定默认mtu为23
    int connectionState = Util.PL_BLE_STATUS_DISCONNECTED; //ble连接状态
    /**
     * 0 while the app wants the link (set by connect), 1 after disconnect. GattCallback schedules
     * a reconnect only when it is 0.
     */
    int userDisconnected = 1; // app app_force disconnect标志
    /**
     * Counts the remaining automatic reconnects. connect resets it to MAX_RETRIES, each reconnect
     * call uses one, and a finished setup sets it to 0 so that a later drop is reported instead of
     * retried.
     */
    int retryCount = MAX_RETRIES; // 最大MAX_RETRIES次重连
    /**
     * True from connect until setup finishes or disconnect runs. Together with retryCount at 0, it
     * tells a failed first connection (CONNECTION_FAIL) apart from the loss of a working link
     * (DISCONNECTED).
     */
    boolean connecting = false; //app是否主动connect
    private static final int MAX_RETRIES = 8;

    /**
     * Replaced by a main-looper Handler in init and again in scanDevicesLegacy. The connect,
     * discovery, MTU, retry and scan-start tasks are all posted here.
     */
    static Handler mHandler = new Handler();

    public  void init(Context context){
        appContext = context;
        // The Handler is swapped before the Bluetooth checks, so it moves to the main looper even
        // when init returns early.
        mHandler = new Handler(Looper.getMainLooper());

        // 检查手机是否支持ble
        BluetoothAdapter adapter = null;
        // Returns early with only a log if there is no adapter or Bluetooth is off. No error
        // reaches the caller.
        if((null==(adapter = BluetoothAdapter.getDefaultAdapter())) || !adapter.isEnabled()) {
            PlLog.e(TAG, "init fail");
            return;
        }
        // 检查是否有蓝牙manager
        if(bluetoothManager == null) {
            // Manager and adapter are fetched only while still null, so a repeated init keeps the
            // objects from the first successful call.
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                PlLog.e(TAG, "Bluetooth Manager is null");
                return;
            }
        }
        // 检查是否有蓝牙adapter
        if(bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if(bluetoothAdapter == null) {
                PlLog.e(TAG, "Bluetooth Adapter is null");
                return ;
            }
        }
    }

    private void reset() {
        disconnect();
    }

    public void setListener(MeshCentralCallback listener) {
        this.listener = listener;
    }

    public void setScanListener(ScanResultListener listener) {
        this.scanListener = listener;
    }

    /**
     * Starts a scan with a null filter list in low-latency mode, with results going to
     * scanCallback. It is posted through mHandler so that a start can be delayed or cancelled.
     */
    private Runnable scanRunnable = new Runnable(){
        public void run() {
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            bleScanner.startScan(null, scanSettings, scanCallback);
            Log.e(TAG, "startScan");
        }
    };


    /**
     * Static, fetched lazily by scanDevices or stopScanAndCleanup and then reused.
     */
    private static BluetoothLeScanner bleScanner;


    // 是否正在扫描
    private boolean scanning = false;

    /**
     * Returns PL_BT_ERR when no adapter or LE scanner is available, otherwise PL_OK. The scan
     * itself starts later on mHandler, so PL_OK does not mean scanning has begun.
     */
    public int scanDevices(boolean enable) {
        Log.e(TAG, "scanDevices " + enable);
        //创建一个Bluetoothadapter
        if(bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter == null)
                return Util.PL_BT_ERR;
        }
        //获取BLE scanner
        if (bleScanner == null) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            if(bleScanner == null) {
                return Util.PL_BT_ERR;
            }
        }

        // Drops any start that is still pending, so repeated calls leave at most one queued start
        // from this Handler.
        mHandler.removeCallbacks(scanRunnable);

        // There are three cases. Disabling stops and flushes at once. Enabling while already
        // scanning stops, flushes and restarts 500 ms later, with scanning left true. Enabling
        // from idle marks scanning and posts the start with no delay.
        if(!enable) {
            scanning = enable;
            bleScanner.stopScan(scanCallback);
            stopScanAndCleanup();
            Log.e(TAG, "stopScan ");
        } else if(scanning) {
            bleScanner.stopScan(scanCallback);
            stopScanAndCleanup();
            Log.e(TAG, "stopScan *");

            mHandler.postDelayed(scanRunnable, 500);
        } else {
            scanning = enable;
            mHandler.postDelayed(scanRunnable, 0);
        }

        return Util.PL_OK;
    }

    //callback
    private final ScanCallback scanCallback = new ScanCallback() {
        // Results without a scan record are dropped. The listener gets the device, the raw
        // advertisement bytes and the RSSI.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // 返回扫描结果给scanListener
            if(scanListener != null && result.getScanRecord() != null)
                scanListener.onScanResult(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
        }
        @Override
        public void onScanFailed(int error) {
            PlLog.e(TAG, "onScanFailed " + error);
        }
    };

    /**
     * Callback for the older BluetoothAdapter scan API; scanDevicesLegacy passes it to stopLeScan.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // 返回扫描结果给scanListener
                    if(scanListener != null)
                        scanListener.onScanResult(device, scanRecord, rssi);
                }
            };


    /**
     * 扫描开关，停止时使用stopLeScan
     * @param enable 是否开始扫描
     */
    private int scanDevicesLegacy(boolean enable){

        // 查看蓝牙是否有准备
        if(bluetoothAdapter == null) {
            Log.d(TAG, "!!!===!!! BLE doesn't ready");
            return Util.PL_BT_ERR;
        }

        Log.e(TAG, "scanDevices ## " + enable);
        mHandler = new Handler(Looper.getMainLooper());

        mHandler.removeCallbacks(scanRunnable);

        // Same three cases as scanDevices, except that stops go through stopLeScan on a
        // main-looper Handler with no flush or cleanup. A start always goes through scanRunnable.
        if(!enable) {
            scanning = enable;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            });
            Log.w(TAG, "stopScan ");
        } else if(scanning) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(leScanCallback); //停止扫描
                }
            });
            Log.w(TAG, "stopScan *");

            mHandler.postDelayed(scanRunnable, 500);
        } else {
            scanning = enable;
            mHandler.postDelayed(scanRunnable, 0);
        }

        return Util.PL_OK;
    }



    /**
     * Builds a BluetoothDevice from an address string; needs bluetoothAdapter set by init.
     */
    private BluetoothDevice getRemoteDevice(String address) {
        return bluetoothAdapter.getRemoteDevice(address);
    }

    //refresh ble缓存
    public static boolean refreshGattCache(BluetoothGatt gatt) {
        if(gatt != null) {
            try {
                // The refresh method is looked up by name through reflection and its Boolean
                // result is returned. A null gatt, or any lookup or call failure, yields false;
                // failures are logged.
                Method localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
                if (localMethod != null) {
                    return ((Boolean) localMethod.invoke(gatt, new Object[0]))
                            .booleanValue();
                }
            } catch (Exception localException) {
                PlLog.e(TAG, "An exception occured while refreshing device");
            }
        }
        return false;
    }




    //清除扫描缓存并清理scanner
    private void stopScanAndCleanup() {
        // Fetches the scanner here if scanDevices never did.
        if(bleScanner == null && bluetoothAdapter != null) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        if(bleScanner != null) {
            // Hands any batched results still held by the stack to scanCallback before the
            // reflective cleanup call, whose failures are only logged.
            bleScanner.flushPendingScanResults(scanCallback);

            try {
                Method localMethod = bleScanner.getClass().getMethod("cleanup",
                        new Class[0]);
                if (localMethod != null) {
                    localMethod.invoke(bleScanner, new Object[0]);
                    PlLog.w(TAG, "cleanup ok");
                }
            } catch (Exception localException) {
                PlLog.e(TAG, "An exception occured while cleanup device " + localException.toString());
            }
        }
    }

    /**
     * Schedules one reconnect attempt 500 ms later unless the app asked to disconnect, and uses
     * one unit of retryCount. mtu here is the payload size, which connectInternal turns back into
     * a full ATT MTU.
     */
    void reconnect( int mtu, ArrayList<UUID> readUuids, ArrayList<UUID>notifyUuids, ArrayList<UUID> writeUuids) {
        if(userDisconnected != 0) {
            PlLog.w(TAG, "reconnect ret app status");
            return;
        }
        PlLog.d(TAG, "reconnect " + device.getAddress());
        retryCount--;
        mHandler.postDelayed( new ConnectRetryTask(this, mtu, readUuids, notifyUuids, writeUuids), 500 );
    }

    /**
     * 连接
     */
    public int connectInternal(BluetoothDevice device, int mtu, ArrayList<UUID> readUuids, ArrayList<UUID>notifyUuids, ArrayList<UUID> writeUuids) {
        PlLog.d(TAG, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?"LE ":"NORMAL") + "connect_internal " + device.getAddress());

        // An existing link is torn down and the connect retried after 500 ms with the requested
        // device. disconnect() also sets userDisconnected to 1, so this path turns auto-reconnect
        // off.
        if(gatt != null) {
            PlLog.d(TAG, "gatt busy");
            disconnect();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    PlLog.w(TAG, "busy connect_internal " + retryCount);
                    connectInternal(device, mtu, readUuids, notifyUuids, writeUuids);
                }
            }, 500);
            return Util.PL_OK;
        }

        // The arguments are copied before the fields are cleared because a reconnect passes these
        // very field lists back in; clearing first would empty them.
        ArrayList<UUID> myRead = new ArrayList<UUID>();
        ArrayList<UUID> myWrite = new ArrayList<UUID>();
        ArrayList<UUID> myNotify = new ArrayList<UUID>();
        if(readUuids != null) myRead.addAll(readUuids);
        if(notifyUuids != null) myNotify.addAll(notifyUuids);
        if(writeUuids != null) myWrite.addAll(writeUuids);
        this.mtu = mtu + ATT_HEADER_SIZE;
        this.readUuids.clear(); this.readUuids.addAll(myRead);
        this.notifyUuids.clear(); this.notifyUuids.addAll(myNotify);
        this.writeUuids.clear(); this.writeUuids.addAll(myWrite);
        // The number of characteristic matches onServicesDiscovered must reach. For example, one
        // read UUID, one notify UUID and no write UUIDs give 2.
        this.expectedCharCount = this.readUuids.size() + this.notifyUuids.size() + this.writeUuids.size();
        this.notifyIndex = 0;
        this.device = device;

        // connectGatt runs on mHandler with autoConnect false, and from Android M on the LE
        // transport is forced. gatt stays null until that posted task has run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
           mHandler.post(new Runnable() {
                public void run() {
                    gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                }
            });

        } else {
            mHandler.post(new Runnable() {
                public void run() {
                    gatt = device.connectGatt(appContext, false, gattCallback);
                }
            });
        }
        return Util.PL_OK;
    }
    /**
     * Entry point for an app-requested link. It re-enables auto-reconnect, refills the retry
     * budget and marks the attempt as a first connection. It then hands off to connectInternal
     * with MeshService.MAX_MTU_SIZE as the payload size.
     */
    public int connect(BluetoothDevice device, int mtu, ArrayList<UUID> readUuids, ArrayList<UUID>notifyUuids, ArrayList<UUID> writeUuids) {
        PlLog.d(TAG, "connect " + device.getAddress());
        userDisconnected = 0;
        retryCount = MAX_RETRIES;
        connecting = true;
        return connectInternal(device, MeshService.MAX_MTU_SIZE, readUuids, notifyUuids, null);
    }
    /**
     * Marks the drop as app-requested so GattCallback will not reconnect. It forgets gatt at once
     * so that sends fail with PL_BT_ERR. Closing that object is left to onConnectionStateChange,
     * which receives it as an argument. Always returns PL_OK.
     */
    public int disconnect() {
        PlLog.d(TAG, "disconnect" + (null==gatt?"ignore":""));
        userDisconnected = 1;
        connecting = false;
        if(gatt != null) {
            gatt.disconnect();

            gatt = null;
        }
        releaseWriteSlots(); //释放等待中的写操作
        return Util.PL_OK;
    }


    /**
     * This manager holds one link at most, so every link is that one.
     */
    public int disconnectAll() {
        return disconnect();
    }

    public int enableScan(boolean enable) {
        return scanDevices(enable);
    }

    /**
     * Releases one permit per queued request so that WriteTask threads blocked in acquire can move
     * on after the link is gone. The queue entries stay until onWriteCompleted or clearWriteQueue
     * removes them.
     */
    final void releaseWriteSlots() {
        for(int i=0; i<writeQueue.size(); i++) {
            writeSemaphore.release();
        }
    }
    /**
     * Resets the write pipeline: the queue is emptied and the semaphore goes back to exactly one
     * permit whatever its count was. For example, 3 permits are drained to 0 and then released to
     * 1.
     */
    void clearWriteQueue() {
        writeQueue.clear();
        writeSemaphore.drainPermits();
        writeSemaphore.release();
    }

    /**
     * Turns on local notification delivery, then writes ENABLE_NOTIFICATION_VALUE to the client
     * configuration descriptor. PL_OK only means the descriptor write was started; its outcome
     * arrives in onDescriptorWrite, which moves on to the next notify characteristic.
     */
    int enableNotification(BluetoothGattCharacteristic characteristic ) {
        // enable notifications in bluez
        boolean result = gatt.setCharacteristicNotification(characteristic, true);
        PlLog.d(TAG, "enableNotification result " + result);
        if(result) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Util.UUID_CLIENT_CONFIGURATION);

            if(descriptor != null && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) &&
                    (gatt != null) && gatt.writeDescriptor(descriptor)) {
                return Util.PL_OK;
            }
        }
        return Util.PL_BT_ERR;
    }

    /**
     * Repeats requestMtu every 500 ms while mtuRetryCount is positive and a link exists;
     * onMtuChanged or a disconnect cancels it. With the count of 3 set by requestMtuWithRetry,
     * requests go out at 0, 200, 700 and 1200 ms at most.
     */
    Runnable mtuRetryRunnable = new Runnable() {
        public void run() {
            if(mtuRetryCount > 0) {
                PlLog.d(TAG, "###retry requestMtu " + mtuRetryCount);
                mtuRetryCount--;
                if(gatt != null) {
                    gatt.requestMtu(mtu);
                    mHandler.postDelayed(mtuRetryRunnable, 500);
                }
            }
        }
    };

    /**
     * Posted 100 ms after a connection. It checks gatt again because a disconnect in between sets
     * it to null.
     */
    Runnable discoverRunnable = new Runnable() {
        public void run() {
            if(gatt != null) {
                gatt.discoverServices();
            }
        }
    };

    /**
     * Sends the first MTU request right away through MtuRequestTask and arms the retries, the
     * first after 200 ms.
     */
    void requestMtuWithRetry() {
        mHandler.postDelayed( new MtuRequestTask(this), 0);
        mtuRetryCount = 3;
        mHandler.postDelayed(mtuRetryRunnable, 200);
    }
    int mtuRetryCount = 0;
    /**
     * Zeroing the count also stops a retry that is already running from posting another.
     */
    final void cancelMtuRetry() {
        mtuRetryCount = 0;
        mHandler.removeCallbacks(mtuRetryRunnable);
    }

    /**
     * Returns PL_BT_ERR when there is no link or the service or characteristic is missing. The
     * value arrives in GattCallback.onCharacteristicRead.
     */
    private int readCharacteristic(UUID service, UUID char_uuid) {
        PlLog.d(TAG, "readChar " + char_uuid.toString());
        if(gatt == null) {
            PlLog.e(TAG, "readChar lost connection");
            return Util.PL_BT_ERR;
        }

        BluetoothGattService ble_service = gatt.getService(service);
        if(ble_service == null) {
            PlLog.e(TAG, "readChar service not found!");
            return Util.PL_BT_ERR;
        }

        BluetoothGattCharacteristic characteristic = ble_service.getCharacteristic(char_uuid);
        if (characteristic == null) {
            PlLog.e(TAG, "readChar char not found!");
            return Util.PL_BT_ERR;
        }

        gatt.readCharacteristic(characteristic);
        return Util.PL_OK;
    }



    /**
     * Bytes of ATT overhead added to the payload size to form the MTU that is requested.
     */
    private final static int ATT_HEADER_SIZE = 3;

    /**
     * Checks that the service and characteristic exist on the current link, then queues a
     * GattWriteTask. PL_OK means queued, not sent. The write, with its delay and write type,
     * happens when the writer thread gets a permit.
     */
    public int sendPacket(byte[] data, int delay, boolean writeNoResponse, UUID service, UUID char_uuid) {
        PlLog.w(TAG, "send packet:" + Util.byte2HexStr_haspace(data));
        if((gatt == null) || (null==data)) {
            PlLog.e(TAG, "sendPacket lost connection");
            return Util.PL_BT_ERR;
        }

        BluetoothGattService ble_service = gatt.getService(service);
        if(ble_service == null) {
            PlLog.e(TAG, "sendPacket service not found!");
            return Util.PL_BT_ERR;
        }

        BluetoothGattCharacteristic characteristic = ble_service.getCharacteristic(char_uuid);
        if (characteristic == null) {
            PlLog.e(TAG, "sendPacket char not found!");
            return Util.PL_BT_ERR;
        }


        enqueueWrite(new GattWriteTask(data, device, delay, writeNoResponse, service, char_uuid));

        return Util.PL_OK;
    }

    /**
     * Queues a write without the link and characteristic checks that sendPacket makes.
     */
    private void enqueuePacket(byte[] value, int delay, boolean writeNoResponse, UUID service, UUID char_uuid ) {
        enqueueWrite(new GattWriteTask(value, device, delay, writeNoResponse, service, char_uuid));
    }

    /**
     * Starts with one fair permit, so requests are handed the link one after another. WriteTask
     * takes a permit and onWriteCompleted gives it back.
     */
    Semaphore writeSemaphore = new Semaphore(1, true);
    /**
     * Pending requests in submission order. The head is the request whose write is in flight, and
     * it is popped when its write callback arrives.
     */
    LinkedList<GattEventHandler> writeQueue = new LinkedList<GattEventHandler>();
    /**
     * A single thread, so WriteTasks run in submission order and any blocking on the semaphore
     * happens there rather than in the caller.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Blocks the writer thread until a permit is free, then hands the request the manager's gatt
     * as it is at that moment, which is null if the link has gone.
     */
    final class WriteTask implements Runnable {
        private BleCentralManager owner = BleCentralManager.this;
        private GattEventHandler request;
        public WriteTask(GattEventHandler request) {
            this.request = request;
        }
        @Override
        public void run() {
            owner.writeSemaphore.acquireUninterruptibly();
            request.onGattReady(owner.gatt);
        }
    }

    /**
     * Adding to the queue and submitting the task under one lock keeps queue order and executor
     * order the same.
     */
    private void enqueueWrite(GattEventHandler request) {
        synchronized (writeQueue) {
            writeQueue.add(request);
            WriteTask task = new WriteTask(request);
            executor.execute(task);
        }
    }

    /**
     * Called for each characteristic write callback. It pops the finished request, ignoring an
     * empty queue, and returns the permit so the next WriteTask can run.
     */
    protected final void onWriteCompleted() {
        synchronized (writeQueue) {
            if(writeQueue.size() > 0) {
                writeQueue.pop();
            }
            writeSemaphore.release();
        }
    }


    /**
     * GattCallback keeps a reference back to this manager and changes its fields directly.
     */
    private final BluetoothGattCallback gattCallback = new GattCallback(this);
}
