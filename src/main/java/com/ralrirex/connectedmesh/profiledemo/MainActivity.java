/*
 * Drives a demo screen for a Bluetooth mesh library. It registers one MeshCallback with the
 * MeshService singleton and turns each callback into text, toasts and a rebuilt device list on the
 * UI thread. It sends commands chosen by two spinners and either a button or a tapped list row.
 * The function spinner sets the static func code and the group spinner sets groupId; a button or
 * row click then switches on func and either sends a command at once or opens a dialog activity.
 * Two flags, need_reconnect and pre_need_reconnect, decide whether a disconnect or a re-enabled
 * Bluetooth adapter starts an automatic rejoin. Devices picked in SearchDialog are added one at a
 * time through a queue driven by Handler callbacks, the device-add status callback and a timeout.
 */
package com.ralrirex.connectedmesh.profiledemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshCallback;
import com.ralrirex.connectedmesh.lib.MeshFunc;
import com.ralrirex.connectedmesh.lib.MeshJoinMethod;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.AttributesManagement;
import com.ralrirex.connectedmesh.lib.util.BleUtil;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.profiledemo.dialog.GroupDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.JiechangConfigDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.LevelDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.LightCTLDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.LogSetDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.LowpowerSettingDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.MeshView;
import com.ralrirex.connectedmesh.profiledemo.dialog.NameSetDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.SceneDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.SearchDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.SensorDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.TestDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.TimeScheduleDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.UartSendDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.hsl.ColorBallDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

	private static final String TAG = MainActivity.class.getSimpleName();
	private final static boolean test_flag = false;

	private ListView btAddrList;
	private Button mJoinMesh;
	private Button mExitMesh;
	private Button mOnOff;
	private ImageButton ButtonBack;
	private Button mPing;
	private TextView info;
	private TextView sub_info;
	private Spinner spnrGroup;
	private Spinner spnrFunc;
	private Button mCreateMesh;

	private BTAddrAdapter btAddrAdapter;
	public static BluetoothAdapter mBluetoothAdapter;

	/**
	 * Set to this activity in onCreate. Because it is public static, other classes can reach the
	 * activity without being handed a reference.
	 */
	public static MainActivity instance;

	public final static int ENABLE_BT = 2;

	public final static int SEARCH_DIALOG = 1;

	/**
	 * When true, a Disconnected status makes the callback call API_auto_join_mesh. JoinStarted
	 * sets it. Exit actions, a wrong password, the add-device queue and Bluetooth turning off
	 * clear it.
	 */
	boolean need_reconnect = false;
	/**
	 * Keeps the wish to rejoin across a Bluetooth off/on cycle. Turning the adapter off clears
	 * only need_reconnect, so after the user enables Bluetooth again onActivityResult reads this
	 * flag to decide whether to rejoin.
	 */
	boolean pre_need_reconnect = false;

	public static byte[] homeid;
	/**
	 * Holds the group spinner position, where 0 means no group. The button then sends to the
	 * broadcast address, while position n targets group n-1; for example, position 3 sends
	 * onoffSetGroup with group 2.
	 */
	public static short groupId;
	public static String bt_addr;
	/**
	 * The 4-byte target address used by this screen. The button copies the broadcast address into
	 * it and a row tap copies that row's vAddr into it, always in place, so the same array object
	 * is kept.
	 */
	public static byte[] target_vaddr = new byte[4];
	/**
	 * Set true by a row tap and false by a button press. In the exit dialog it decides whether one
	 * device or all devices are told to exit.
	 */
	public static boolean singleControl = false;

	/**
	 * Reset to false whenever the function spinner changes and whenever the UART dialog is opened
	 * from here.
	 */
	public static boolean isTuya = false;

	/**
	 * Created while the activity is constructed on the main thread. It runs the stress test,
	 * progress-bar and device-add runnables on the UI thread.
	 */
	Handler mHandler = new Handler();
	/**
	 * The last on/off state sent by the button. It is flipped before each send, so the first press
	 * after selecting FUNC_ONOFF sends on and relabels the button Off.
	 */
	boolean group_onoff = false;
	short group_level = 0;
	/**
	 * Unit index of the last tapped row, set together with target_vaddr.
	 */
	public static int target_unit_index;

	/**
	 * Function codes. The function spinner maps each position to one of these through the
	 * func_codes integer array resource, and both click handlers switch on them, so the values in
	 * that resource must match these constants.
	 */
	public final static int FUNC_UART = 0;
	public final static int FUNC_VENDOR = 1;
	public final static int FUNC_GROUP = 2;
	public final static int FUNC_LEVEL = 101;
	public final static int FUNC_CTL = 102;
	public final static int FUNC_HSL = 103;
	public final static int FUNC_ONOFF = 100;
	public final static int FUNC_SCENE = 107;
	public final static int FUNC_EXIT = 108;
	public final static int FUNC_NAME = 109;
	public final static int FUNC_SENSOR = 110;
	public final static int FUNC_TIME = 111;
	public final static int FUNC_LOWPOWER = 112;
	public final static int FUNC_LOG_CONFIG = 113;
	public final static int FUNC_TEST = 114;
	public final static byte DEFAULT_UNIT_INDEX = 0;


	/**
	 * Prefix for the info line. On MeshListChanged the device count is appended to it.
	 */
	String welcome_join = "Welcome.";
	/**
	 * True while a create-mesh flow is running. The create button checks it to choose between
	 * starting and stopping, and onActivityResult clears it when SearchDialog returns.
	 */
	private boolean mesh_creating_flag = false;
    public final static byte MESH_CREATE_ALL = (byte) 0x00;
    public final static byte MESH_CREATE_SINGLE = (byte) 0x01;

	/**
	 * Only ALL mode lets a second press of the create button stop creation. Single mode ends when
	 * SearchDialog returns a result.
	 */
	private int mesh_creat_mode = MESH_CREATE_ALL;

	public String connectionInfo = "";

	/**
	 * Tracks the long-press stress-test toggle, so the next long press either starts or stops the
	 * test.
	 */
	private boolean testing = false;
	/**
	 * While true, onMeshStatusChanged drops every status after logging it, so join-method
	 * detection neither rewrites the UI nor starts rejoins. It is set when detection starts and
	 * cleared when the result dialog is shown.
	 */
	private boolean bleOptimizing = false;

	/**
	 * Queue of MAC strings still to be added. The head is the device currently being added; it is
	 * removed when its add status arrives or when its timeout fires.
	 */
	public List<String> devicesAddList = new ArrayList<>();
	private ProgressDialog mProgressDialog;
	/**
	 * The function code currently selected, defaulting to on/off. It is public static, so other
	 * classes can read which function is chosen.
	 */
	public static int func = FUNC_ONOFF;
	/**
	 * Start time in milliseconds of the current join phase, where 0 turns timing off. JoinStarted
	 * sets it. Connecting moves it forward after storing the scan duration. A device-add status
	 * zeroes it.
	 */
	public static long joinTime = 0;
	public static long scanTime = 0;
	/**
	 * Ack type passed with the button's on/off commands. It starts at 0 and, being public static,
	 * can be changed from other classes.
	 */
	public static byte ackType = 0;
	/**
	 * Rebuilt on every channel config status, holding one "MAC channel" string per unit, before
	 * LowpowerSettingDialog is told to refresh.
	 */
	public static List<String> channelStatusList = new ArrayList<>();

    /**
     * The single callback object registered with MeshService. Every view change inside it goes
     * through runOnUiThread.
     */
    private final MeshCallback mcallback = new MeshCallback() {
        @Override
        public void onMeshStatusChanged(final int status, final String btAddr) {

            // Every status except MeshListChanged is logged, together with the current rejoin
            // flag.
            if(MeshService.MeshStatusMeshListChanged!=status){
                Log.w(TAG, "onMeshStatusChanged " + status +", need_reconnect:"+need_reconnect);
            }

            // While join-method detection runs, statuses are dropped entirely. This includes
            // Disconnected, so no automatic rejoin is started from here during detection.
            if (bleOptimizing)return;
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (status) {
                        case MeshService.MeshStatusScaning:
                            sub_info.setText("Scaning");
                            break;
                        case MeshService.MeshStatusConnecting:
                            // Scan time is the gap from JoinStarted to Connecting, and joinTime is
                            // then restarted so the Ready branch measures only the connect phase.
                            // For example, with JoinStarted at t, Connecting at t+1500 and Ready
                            // at t+3840, the line reads "Scan: 1.50 s, Conenct: 2.34s".
                            if(0!= joinTime){
                                scanTime = System.currentTimeMillis() - joinTime;
                                joinTime = System.currentTimeMillis();
                            }
                            sub_info.setText("Connecting, " + btAddr);

                            break;
                        case MeshService.MeshStatusReconnecting:
                            sub_info.setText("Reconnecting, " + btAddr);
                            break;
                        case MeshService.MeshStatusConnected:
                            sub_info.setText("Connected, " + btAddr);

                            break;
                        case MeshService.MeshStatusConnectionReady:
                            // A joinTime of 0 means no join was timed, for example after a device
                            // add, so only the address is shown.
                            if(0!= joinTime) {
                                double scanTimeS = (double)scanTime/1000d;
                                double joinTimeS = (double)(System.currentTimeMillis() - joinTime)/1000d;
                                DecimalFormat df = new DecimalFormat("0.00");//格式化小数
                                String s1 = df.format(scanTimeS);//返回的是String类型的
                                String s2 = df.format(joinTimeS);//返回的是String类型的
                                sub_info.setText("Ready, "+ btAddr+"\nScan: "+s1+" s, Conenct: "+s2+"s");
                                Log.e(TAG, "Ready, "+ btAddr+", Scan: "+s1+" s, Conenct: "+s2+"s");
                            }else {
                                sub_info.setText("Ready, " + btAddr);
                            }
                            break;
                        case MeshService.MeshStatusDisconnected:
                            MainActivity.this.info.setTextColor(getResources().getColor(R.color.dark_blue_background));
                            MainActivity.this.info.setText("Exited");
                            sub_info.setText("Disconnected");
                            // A disconnect empties the list. If a join is still wanted, a new auto
                            // join starts at once.
                            btAddrAdapter.clearDeviceList();
                            if(need_reconnect) {
                                MeshService.getInstance().API_auto_join_mesh();
                            }
                            break;
                        case MeshService.MeshStatusWelcome:

                            // Clears the list and resets testing, so the next long press starts a
                            // test instead of stopping one.
                            btAddrAdapter.clearDeviceList();
                            MainActivity.this.info.setTextColor(getResources().getColor(R.color.dark_blue_background));
                            MainActivity.this.info.setText(welcome_join);
                            testing = false;
                            break;
                        case MeshService.MeshStatusMeshChanged:
                            MeshService.getInstance().pingAll();
                            break;
                        case MeshService.MeshStatusMeshListChanged:
                            // Shows the list size over the expected device count. For example, it
                            // reads "Welcome.devices:3/5" when API_get_list holds 3 entries and
                            // API_get_dev_num returns 5.
                            String text = welcome_join + "devices:" + MeshService.getInstance().API_get_list().size() + "/" + MeshService.getInstance().API_get_dev_num();
                            MainActivity.this.info.setText(text);
                            btAddrAdapter.setDeviceList(MeshService.getInstance().API_get_list());
                            break;
                        case MeshService.MeshStatusPeripheral:
                            sub_info.setText("Peripheral");
                            break;
                        case MeshService.MeshStatusWrongPwd:
                            MainActivity.this.info.setText("Wrong password");
                            Toast.makeText(MainActivity.this, "Wrong password ", Toast.LENGTH_SHORT).show();
                            Log.w(TAG, "wrong password");
                            // Both rejoin flags are cleared before exiting, so the Disconnected
                            // status that follows does not start another join with the same wrong
                            // password.
                            need_reconnect = false;
                            pre_need_reconnect = false;
                            MeshService.getInstance().API_exit_mesh();

                            break;
                        case MeshService.MeshStatusAlreadyConnected:
                            Toast.makeText(MainActivity.this, "Already Connected", Toast.LENGTH_SHORT).show();
                            break;
                        case MeshService.MeshStatusJoinStarted:
                            // JoinStarted sets both rejoin flags and starts the timer that
                            // Connecting and Ready read.
                            need_reconnect = true;
                            pre_need_reconnect = true;
                            joinTime = System.currentTimeMillis();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onDeviceAddStatus(final String btAddr, final int status) {
            Log.w(TAG, "onDeviceAddStatus " + btAddr +" " + status);
            // Zeroing joinTime makes later Ready statuses skip the timing text until the next
            // JoinStarted.
            joinTime = 0;
            // The head of the queue is the device this status belongs to. It is dropped and the
            // next device, if any, is started. The size check matters because ArrayList.remove(0)
            // throws on an empty list, for example when a timeout has already removed the head.
            if(devicesAddList.size()>0)
                devicesAddList.remove(0);
            processDevicesAdd();
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Status 0 counts as success. Any other value is shown in the failure toast
                    // along with the address.
                    if(0==status)
                        Toast.makeText(MainActivity.this, "add Device Success, " + btAddr, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(MainActivity.this, "add Device Fail, status:"+status +", addr: "+btAddr, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onGroupStatus(byte status, byte[] target_vaddr,byte unit_index,byte funcId,DeviceBean deviceBean) {
            Log.w(TAG, "##onGroupStatus " + unit_index + " "  + Util.byte2HexStr(target_vaddr) + " " + funcId+" ");
            deviceBean.print();
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "Group changed", Toast.LENGTH_SHORT).show();
                    // Group membership is stored in each unit's groupList, so the whole list is
                    // rebuilt from the service to redraw the Group line.
                    btAddrAdapter.setDeviceList(MeshService.getInstance().API_get_list());
                }
            });
        }

        @Override
        public void onOnoffStatus(byte status, byte[] target_vaddr,byte funcId,byte onoff) {
            Log.w(TAG, "##onOnoffStatus " + onoff+ " "  + Util.byte2HexStr(target_vaddr) + " " + funcId);
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The arguments are only logged. The row icons are redrawn by rebuilding the
                    // list from the service's device list, which supplies each row's onoff.
                    btAddrAdapter.setDeviceList(MeshService.getInstance().API_get_list());
                }
            });
        }

        @Override
        public void onLevelStatus(byte target_type, byte[] target,byte funcId,short level) {
            // level is masked with 0xffff so it is logged as unsigned; for example, (short)-1 is
            // logged as 65535.
            Log.w(TAG, "##onLevelStatus " + (level&0xffff)+ " "  + Util.byte2HexStr(target) + " " + funcId);
            DeviceBean deviceBean;
            // The target bytes are looked up as a virtual address or as a MAC depending on
            // target_type. The null check covers a lookup that finds nothing, and in that case
            // only the print is skipped.
            if(MeshFunc.SOURCE_ADDRESS_VIRTUAL==target_type)
                deviceBean = MeshService.getInstance().API_get_device_by_vaddr(target);
                else
                deviceBean= MeshService.getInstance().API_get_device_by_mac(target);

            if(null!=deviceBean)
                deviceBean.print();
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btAddrAdapter.setDeviceList(MeshService.getInstance().API_get_list());
                }
            });
        }
        @Override
        public void onCTLStatus(byte target_type, byte[] target,byte funcId,short lightness,short ctl_temperature,short ctl_deltaUV) {
            // CTL and HSL statuses are only logged and looked up. The list is not rebuilt here, so
            // rows show new lightness values only after a later refresh.
            Log.w(TAG,"##onCTLStatus " + (lightness&0xffff)+" "+(ctl_temperature&0xffff)+" "+(ctl_deltaUV&0xffff));
            DeviceBean deviceBean;
            if(MeshFunc.SOURCE_ADDRESS_VIRTUAL==target_type)
                deviceBean = MeshService.getInstance().API_get_device_by_vaddr(target);
            else
                deviceBean= MeshService.getInstance().API_get_device_by_mac(target);
            if(null!=deviceBean)
                deviceBean.print();
        }

        @Override
        public void onHSLStatus(byte target_type, byte[] target,byte funcId,short lightness,short hlsHue,short hlsSaturation) {
            Log.w(TAG,"##onHSLStatus " + (lightness&0xffff)+" "+(hlsHue&0xffff)+" "+(hlsSaturation&0xffff));
            DeviceBean deviceBean;
            if(MeshFunc.SOURCE_ADDRESS_VIRTUAL==target_type)
                deviceBean = MeshService.getInstance().API_get_device_by_vaddr(target);
            else
                deviceBean= MeshService.getInstance().API_get_device_by_mac(target);
            if(null!=deviceBean)
                deviceBean.print();
        }

        @Override
        public void onSceneRegStoreStatus(byte addrType, byte[] target_vaddr,byte unit_index,byte status,byte sceneId) {
			// Scene store, delete and register-list replies all follow one pattern: log, then show
			// a success toast on status 0 or the status code otherwise.
			Log.w(TAG,"##onSceneRegStoreStatus status:"+status+" "+Util.byte2HexStr(target_vaddr)+" "+sceneId+" "+unit_index);
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(0==status)
						Toast.makeText(MainActivity.this, "Scene Store Success", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(MainActivity.this, "Scene Store Fail, status:"+status, Toast.LENGTH_SHORT).show();
				}
			});
        }

        @Override
        public void onSceneRegDeleteStatus(byte addrType, byte[] target_vaddr,byte unit_index,byte status,byte sceneId) {
			Log.w(TAG,"##onSceneRegDeleteStatus status:"+status+" "+Util.byte2HexStr(target_vaddr)+" "+sceneId+" "+unit_index);
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(0==status)
						Toast.makeText(MainActivity.this, "Scene Delete Success", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(MainActivity.this, "Scene Delete Fail, status:"+status, Toast.LENGTH_SHORT).show();
				}
			});

        }
        @Override
        public void onSceneRegStatus(byte addrType, byte[] target_vaddr,byte unit_index,byte status,List<Integer> sceneIdlist) {
			// sceneIdlist is printed directly, so this callback relies on receiving a non-null
			// list.
			Log.w(TAG,"##onSceneRegStatus status:"+status+", list:"+sceneIdlist.toString()+", addr:"+Util.byte2HexStr(target_vaddr)+", unit:"+unit_index);
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(0==status)
						Toast.makeText(MainActivity.this, "Get Scene Reg Status Success", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(MainActivity.this, "Get Scene Reg Status Fail, status:"+status, Toast.LENGTH_SHORT).show();
				}
			});
        }
        @Override
        public void onSceneRecallStatus(byte addrType, byte[] target_vaddr,byte unit_index,byte status,byte sceneId) {
            // A recall changes unit state, so the list is rebuilt here the same way as for on/off
            // and level statuses.
            Log.w(TAG, "##onSceneRecallStatus status:" + status+" " + Util.byte2HexStr(target_vaddr) + " " + sceneId + " " + unit_index);
            DeviceBean deviceBean;
            if(MeshFunc.SOURCE_ADDRESS_VIRTUAL==addrType)
                deviceBean = MeshService.getInstance().API_get_device_by_vaddr(target_vaddr);
            else
                deviceBean= MeshService.getInstance().API_get_device_by_mac(target_vaddr);

            if(null!=deviceBean)
                deviceBean.print();

            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btAddrAdapter.setDeviceList(MeshService.getInstance().API_get_list());
                }
            });
        }

        @Override
        public void onDeviceExited(final byte addrType,final byte[] addr,final byte status) {
			// Exit, delete and reboot notices only log the address and show a toast; the list is
			// left as it is.
			Log.w(TAG,"##onDeviceExited " + Util.byte2HexStr(addr));
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
						Toast.makeText(MainActivity.this, "Device Exited", Toast.LENGTH_SHORT).show();
				}
			});
        }

        @Override
        public void onDeviceDeleted(byte type,byte[] addr,byte status) {
			Log.w(TAG,"##onDeviceDeleted " + Util.byte2HexStr(addr));
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
						Toast.makeText(MainActivity.this, "Device Deleted", Toast.LENGTH_SHORT).show();
				}
			});
        }

        @Override
        public void onDeviceRebooted(byte type,byte[] addr,byte status) {
			Log.w(TAG,"##onDeviceRebooted " + Util.byte2HexStr(addr));
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
						Toast.makeText(MainActivity.this, "Device Rebooted", Toast.LENGTH_SHORT).show();
				}
			});
        }

        @Override
        public void onMeshNameChanged(byte type,byte[] addr,byte status,final String meshName) {
			Log.w(TAG,"##onMeshNameChanged " + meshName);
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, "meshName "+meshName, Toast.LENGTH_SHORT).show();
				}
			});
        }

        @Override
        public void onDeviceNameChanged(byte type,byte[] addr,byte status,final String deviceName) {
			Log.w(TAG,"##onDeviceNameChanged " + deviceName);

			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btAddrAdapter.setDeviceList(MeshService.getInstance().API_get_list());
					Toast.makeText(MainActivity.this, "deviceName "+deviceName, Toast.LENGTH_SHORT).show();
				}
			});
        }

        @Override
        public void onGroupNameChanged(byte type,byte[] addr,byte status,final int group,final String group_name) {
			// Status 0 logs the new name and any other status logs only the code, but the toast
			// shows group_name either way.
			if(0==status)
				Log.w(TAG,"##onGroupNameChanged group:"+group+", name:"+group_name);
			else
				Log.w(TAG,"##onGroupNameChanged group:"+group+", status:"+status);
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, "groupName "+group_name, Toast.LENGTH_SHORT).show();
				}
			});
        }
        @Override
        public void onVendorDataReceived(byte type,byte[] addr,final short company_id,byte[] vendor_data) {
			Log.w(TAG,"##onVendorDataReceived " + Util.byte2HexStr(vendor_data));
			// Only this company id with a first byte of 4 is handled. Any other vendor data is
			// just logged.
			if(-32764==company_id){
				if(4==vendor_data[0]){
					final int index = vendor_data[1];
					// Replies of seven or more bytes carry a config. The flag in byte 3 and the
					// int that Util.byte2int reads from byte 4 are passed to JiechangConfigDialog.
					// Shorter replies only show a set-success toast.
					if(vendor_data.length>=0x07){

						boolean low_en = 0!=vendor_data[2];
						boolean high_en= 0!=vendor_data[3];
						int value = Util.byte2int(vendor_data,4);
						JiechangConfigDialog.update_ui(high_en,value);
					}else
						MainActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MainActivity.this, "Set Success", Toast.LENGTH_SHORT).show();
							}
						});
				}
			}
        }

		@Override
		public void onAdvertiseCallback(int status) {
			PlLog.w(TAG, "onAdvertiseCallback "+status);
		}

		@Override
		public void onHomeidDeviceFound(String homeid, int rssi) {
			// The found home id and rssi are not used here; the list is simply rebuilt.
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btAddrAdapter.setDeviceList(MeshService.getInstance().API_get_list());
				}
			});
		}

		@Override
		public void onGroupManagementStatusChanged(int status) {
			// Group name sync reports start, finish and timeout. On finish, the names for the
			// current homeid are fetched using its hex string and logged. A null result ends the
			// call without doing anything.
			if (status == GroupNameManagement.GroupNameManagementStart) {
				Log.w(TAG, "GroupNameManagementStart");
			}
			else if (status == GroupNameManagement.GroupNameManagementFinish) {
				Log.w(TAG, "GroupNameManagement Finish");
				GroupNameManagement.MeshGroupNameInfo groupNameInfo = MeshService.getInstance().groupNameManagementGet(Util.byte2HexStr(homeid));
				if (groupNameInfo == null) {
					return;
				}
				//Use group name info in your code
				for (int i = 0; i < groupNameInfo.groupList.size(); i++) {
					Log.w(TAG, "group id:" + groupNameInfo.groupList.get(i).groupId + ", name:" + groupNameInfo.groupList.get(i).name);
				}
			}
			else if (status == GroupNameManagement.GroupNameManagementTimeout) {
				Log.w(TAG, "GroupNameManagementTimeout");
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MainActivity.this, "Group Sync Timeout", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		@Override
		public void onLogLevelGet(byte[] addr, byte logLevel) {
			Log.w(TAG,"##onLogLevelGet " + logLevel);
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, "Log level get " + logLevel, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onLogLevelStatus(byte[] addr, byte result) {
			Log.w(TAG,"##onLogLevelStatus " + result);
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, "Log level set status" + result, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onLogDataFinish() {
			Log.w(TAG,"##onLogDataFinish ");
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, "Log Data Finish", Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onJoinMethodAutoSelect(final int status, final int para) {

			Log.w(TAG, status+" ##onJoinMethodAutoSelect "+status+" "+para);
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (status) {
						// On ASK the app starts the same detection as the join-type menu item: it
						// shows the progress dialog and mutes status handling.
						case MeshJoinMethod.JOIN_DETECT_ASK:
							showProgressDialog();
							bleOptimizing = true;
							MeshService.getInstance().API_join_mesh_method_detect();

							break;
						case MeshJoinMethod.JOIN_DETECT_PROGRESS:
							// Only a progress of exactly 100 closes the dialog. Lower values leave
							// the timer-driven bar running.
							if(100 == para)
								hideProgressDialog();
							break;
						case MeshJoinMethod.JOIN_DETECT_OK:
							// OK and FAIL both end detection through showJoinDetectDialog, which
							// also clears bleOptimizing.
							showJoinDetectDialog("Use Peripheral Join");
							break;
						case MeshJoinMethod.JOIN_DETECT_FAIL:
							// para is the peripheral fail count
							showJoinDetectDialog("Use Central Join, Peripheral Fail Num: "+para+"/3");
							break;
						default:
							break;
					}
				}
			});
		}

		@Override
		public void onBluetoothAdapterChanged(int status) {
			PlLog.e(TAG, "onBluetoothAdapterChanged "+status);
			// Clearing only need_reconnect stops the Disconnected branch from rejoining while the
			// adapter shuts down. pre_need_reconnect keeps the wish, so onActivityResult can
			// rejoin once Bluetooth is back on.
			if(BluetoothAdapter.STATE_TURNING_OFF==status){
				//蓝牙关闭，自动断开
				need_reconnect = false;
			}else if(BluetoothAdapter.STATE_OFF==status) {
				// Once the adapter is fully off, the system enable prompt is shown. The answer
				// arrives in onActivityResult under ENABLE_BT.
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, ENABLE_BT);
			}
		}

		@Override
		public void onLightnessRangeChanged(byte addrType, byte[] addr, byte funcId, short minLightness, short maxLightness) {
			Log.w(TAG, "onLightnessRangeChanged "+(minLightness&0xffff)+" - "+(maxLightness&0xffff));
		}

		@Override
		public void onSensorSettingChanged(byte addrType, byte[] addr, byte funcId, byte type, byte onoff, short sensativity) {
			Log.w(TAG, "onSensorSettingChanged type:"+(type&0xff)+", onoff:"+(onoff)+" "+(sensativity&0xffff));
			// Type 1 is shown as Motion and any other type as Luminance, and onoff 1 is shown as
			// On. The raw sensitivity is masked to unsigned and converted to a percent by
			// Util.plLevel2Percent before display.
			String sensor = (type==1?"Motion ":"Luminance ")+(onoff==1?"On":"Off")+", Sensitivity: "+Util.plLevel2Percent(sensativity&0xffff)+"%";
			if (MeshFunc.SOURCE_ADDRESS_VIRTUAL == addrType)
				MeshService.getInstance().API_get_device_by_vaddr(addr);
			else
				MeshService.getInstance().API_get_device_by_mac(addr);

			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this, sensor, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onAstroRegStatus(byte addrType, byte[] addr, byte funcId, List<DeviceBean.AstroClock> astroList) {
			Log.w(TAG,"onAstroRegStatus status:"+(funcId)+" "+"astroList "+(astroList==null?"":astroList.size()));

			// A funcId of 0xfe marks a get reply that carries the list. Any other value is logged
			// as the result of a set.
			if(0xfe==(funcId&0xff)) {
				Log.w(TAG,"get");
				if(null!=astroList && 0!=astroList.size()) {
					Log.w(TAG,"get "+astroList.size());
				}else{
					Log.w(TAG,"nothing get");
				}

			}else {
				Log.w(TAG,"set result "+funcId);
			}
		}

		@Override
		public void onAstroStatus(byte addrType, byte[] addr, byte funcId, byte enable, byte alert, float lon, float lat) {
			Log.w(TAG,"onAstroStatus status:"+(funcId)+", "+enable+", "+alert+", "+lon+", "+lat);
		}

		@Override
		public void onClientControlTargetStatus(byte addrType, byte[] addr, byte funcId, byte target_num, byte[] target) {
			Log.w(TAG,"onClientControlTargetStatus "+(funcId)+", "+funcId+", "+target_num+", "+Util.byte2HexStr(target));

			// For get replies, target_num 1 means bytes 0 to 5 hold a device address and byte 6
			// holds its unit. target_num 2 means a group whose number is in byte 0, and 0xff in
			// both leading bytes means all devices.
			if(0xfe==(funcId&0xff)) {
				Log.w(TAG,"get");
				if(null==target) {
					Log.w(TAG,"nothing get");
				}else if(1==target_num){
					Log.w(TAG,"addr "+Util.byte2HexStr(target, 0, 6) + ", unit "+target[6]);
				}else if(2==target_num){
					// group
					if(-1==target[0] && -1==target[1])
						Log.w(TAG,"control all");
					else
						Log.w(TAG,"control group "+(target[0]&0xff));
				}

			}else {
				Log.w(TAG,"set result "+funcId);
			}
		}

		@Override
		public void onComposDataStatus(byte ack_req, byte[] addr, DeviceBean deviceBean) {

		}

		@Override
		public void onScheduleStatus(byte ackType, byte[] targetAddr, byte result) {
			Log.w(TAG,"onScheduleStatus "+(result));
		}

		@Override
		public void onScheduleList(byte ackType, byte[] targetAddr, List<MeshFunc.ScheduleParameter> scheduleList) {
			// Each schedule entry is logged on two lines, with dayOfWeek in hex and the target and
			// action parameters as hex strings. scheduleList must not be null.
			Log.w(TAG,"onScheduleList "+(scheduleList.size()));
			for(int i=0;i<scheduleList.size(); i++) {
				PlLog.d(TAG, i + ", schedule_type " + scheduleList.get(i).scheduleType+", dayofweek:" +Integer.toHexString(scheduleList.get(i).dayOfWeek&0xff)+", data" +
						+scheduleList.get(i).year+"-"+scheduleList.get(i).month+"-"+scheduleList.get(i).day+", time:"+scheduleList.get(i).hour+":"+scheduleList.get(i).minute );
				PlLog.d(TAG, "control_type " + scheduleList.get(i).controlTargetType + ", target:" +Util.byte2HexStr(scheduleList.get(i).controlTarget)+", action:" +
						+scheduleList.get(i).action+" "+ Util.byte2HexStr(scheduleList.get(i).actionPara)+", transition:"+scheduleList.get(i).actionTransitionTIme);

			}
		}

		@Override
		public void onTimeStatus(byte ackType, byte[] targetAddr, byte result, int year, int month, int day, int hour, int minute, int second, int dayoffeek) {
			Log.w(TAG,"onTimeStatus "+year+"-"+month+"-"+day+" "+hour+":"+minute+":"+second);
		}

		@Override
		public void onChannelConfigStatus(byte ackType, byte[] targetAddr, int channelId, int page, List<MeshFunc.ChannelConfigParameter> unitAddrList) {
			Log.w(TAG,channelId+" onChanneConfigStatus "+(unitAddrList.size()));
			// The shared list is cleared first, so after each call it holds only the entries from
			// the latest status.
			channelStatusList.clear();

			for(int i=0;i<unitAddrList.size(); i++) {
				// Each entry is the MAC in reversed byte order from byte2HexStrInv, then four
				// spaces, then the channel read as unsigned.
				channelStatusList.add(Util.byte2HexStrInv(unitAddrList.get(i).btAddr, 0, 6) +"    "+(unitAddrList.get(i).channel&0xff));
				Log.w(TAG,"onChanneConfigStatus "+(unitAddrList.get(i).channel&0xff)+"    "+Util.byte2HexStr(unitAddrList.get(i).btAddr));
			}

			// The dialog is notified only while its instance is neither destroyed nor finishing.
			// Otherwise its two states are logged.
			if(!LowpowerSettingDialog.getInstance().isDestroyed() && !LowpowerSettingDialog.getInstance().isFinishing())
				LowpowerSettingDialog.getInstance().channelChanged();
			else{
				Log.w(TAG,"LowpowerSettingDialog destroy "+LowpowerSettingDialog.getInstance().isDestroyed()+", finishing "+LowpowerSettingDialog.getInstance().isFinishing());
			}
		}

		@Override
		public void onHomeidShareSendResult(String homeid, int result) {
			if(0 == result){
				Log.w(TAG, "onHomeidShareSendResult success "+homeid);
			}else{
				Log.w(TAG, "onHomeidShareSendResult timeout");
			}
		}

		@Override
		public void onDataReceived(byte channel, byte[] data, boolean isBroadcast) {
			Log.w(TAG,"on_recv, type:"+Integer.toHexString(channel&0xff)+" flag:"+ isBroadcast +" "+BleUtil.bytesToHexString(data));

			// net OTA retransmit request: bytes 7..8 carry the block index to resume from
			if(9 == data.length && -5 == channel){
				// The index is read low byte first: byte 7 is the low byte and byte 8 the high
				// byte. For example, 0x05 then 0x01 gives 0x0105 = 261, and the offset becomes
				// DATA_BLOCK_SIZE × 261. Channel -5 is the one registered in onCreate.
				OtaUpgrader.pre_retransmit_seq = (short) ((data[8]&0xff) << 8 | data[7]&0xff);
				OtaUpgrader.seq_num = OtaUpgrader.pre_retransmit_seq;
				OtaUpgrader.mOffset = OtaUpgrader.DATA_BLOCK_SIZE*OtaUpgrader.pre_retransmit_seq;
				OtaUpgrader.retransmit_wait = 1;
				Log.e(TAG, "net ota recv index "+OtaUpgrader.pre_retransmit_seq+", change offset "+OtaUpgrader.mOffset);
			}
		}

		@Override
		public void onChannelMsgReceived(String mac, byte rssi) {
			// An rssi of -1 is logged as a sensor and any other value as a remote controller.
			if(-1 == rssi){
				Log.w(TAG, "found sensor "+mac);
			}else{
				Log.w(TAG, "found remote controller "+mac);
			}

		}

    };

    int test_counter = 0;
	/**
	 * Stress test. While connected, it sends a level to all nodes every 300 ms without ack,
	 * alternating between (short)-5435 and -5535, which are 60101 and 60001 unsigned. The first
	 * run, with counter 1, sends -5435. Once the connection is gone it stops reposting itself.
	 */
	Runnable runable_test = new Runnable() {

		@Override
		public void run() {
			if(MeshService.getInstance().API_get_connection_status()) {
				test_counter++;
				if( 0==(test_counter%2)){
					MeshService.getInstance().levelSetAll((short)-5535, MeshFunc.ACK_TYPE_NONE);
					mOnOff.setText("Test");
				}else {
					mOnOff.setText("Test.");
					MeshService.getInstance().levelSetAll((short)-5435, MeshFunc.ACK_TYPE_NONE);
				}
				mHandler.postDelayed(runable_test,  300);
			}
		}

	};

	Runnable runable_join = new Runnable() {

		@Override
		public void run() {
			MeshService.getInstance().API_central_join_mesh();
		}

	};

	Runnable runable_exit = new Runnable() {

		@Override
		public void run() {
			need_reconnect = false;
			MeshService.getInstance().API_exit_mesh();
		}

	};


	/**
	 * Runs 10 s after an add started if no add status arrived first. It drops the stuck head and
	 * moves on to the next device; with an empty queue it posts nothing more.
	 */
	Runnable runnableDevicesAddTimeout = new Runnable(){
		@Override
		public void run() {
			if(devicesAddList.size()>0) {
				Log.w(TAG, "DevicesAddTimeout " + devicesAddList.get(0));
				devicesAddList.remove(0);
			}

			if(devicesAddList.size()>0)
				processDevicesAdd();
		}
	};

	/**
	 * Posted 500 ms after the mesh exit in processDevicesAdd. It adds the current head, so the
	 * queue must still hold an entry when it runs.
	 */
	Runnable delayDevicesAdd =  new Runnable(){
		@Override
		public void run() {
			MeshService.getInstance().API_add_device(devicesAddList.get(0));
		}
	};

	/**
	 * Advances the optimizing bar by 1 every 400 ms and stops reposting at 95, so the bar never
	 * fills by itself. Starting from 0, it stops after about 100 + 94 × 400 ms, which is 37.7 s,
	 * and closing then waits for a detection progress of 100.
	 */
	Runnable runable_progress_increase =  new Runnable(){
		@Override
		public void run() {
			if (mProgressDialog != null) {
				mProgressDialog.incrementProgressBy(1);

				if (mProgressDialog.getProgress() < 95) {
					mHandler.postDelayed(runable_progress_increase, 400);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init runs before the callback is registered and before instance is set, so every view
		// exists before any callback or outside class can touch it.
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main);
		init();
		MeshService.getInstance().API_register_mesh_callback(mcallback);
		// Channels 0x20 through 0x31 (18 values) are unregistered. Then only channel -5 is
		// registered, the one onDataReceived checks for OTA retransmit requests.
		for(int i=0; i<18; i++)
			MeshService.getInstance().API_unregister_mesh_data_channel((byte)(0x20+i));

		MeshService.getInstance().API_register_mesh_data_channel((byte) -5);
		instance =this;

		MeshService.getInstance().API_set_scan_rss_enable(true);
	}
	@Override
	protected void onDestroy() {
		Log.w(TAG, "onDestroy");
		
		super.onDestroy();
	}

	//menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate( R.menu.menu_function, menu);
		return true;
	}

	//菜单点击事件
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_mesh_view:
				startActivity(new Intent(this, MeshView.class));
				break;
			case R.id.menu_log:
				startActivity(new Intent(this, LogDialog.class));
				break;
			case R.id.menu_join_type:
				// Join-method detection needs a live connection. It mutes status handling through
				// bleOptimizing until the result dialog appears.
				if(MeshService.getInstance().API_get_connection_status()) {
					showProgressDialog();
					bleOptimizing = true;
					MeshService.getInstance().API_join_mesh_method_detect();
				}else {
					Toast.makeText(this, "Please Join Mesh First", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.menu_ota:
				// The update screen opens only while connected to the mesh.
				if(MeshService.getInstance().API_get_connection_status()) {
					Intent intent = new Intent(this, UpdateActivity.class);
					startActivity(intent);
				}else {
					Toast.makeText(this, "Please Join Mesh First", Toast.LENGTH_SHORT).show();
				}
				break;
		}
		return true;
	}

	/**
	 * Wires every view. mCreateMesh, info and sub_info are assigned after some listeners that use
	 * them, but those listeners read them only when clicked, which happens after init returns.
	 */
	private void init() {

        ButtonBack = (ImageButton) findViewById(R.id.ButtonBack);
        ButtonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                MainActivity.this.finish();
            }
        });
		mJoinMesh = (Button)findViewById(R.id.join_mesh);
		mJoinMesh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.w(TAG, "join pressed ");
				// Creating a mesh is disabled while joining; the exit button enables it again.
				mCreateMesh.setEnabled(false);
				MeshService.getInstance().API_auto_join_mesh();
			}
		});

		mExitMesh = (Button)findViewById(R.id.stop_button);
		mExitMesh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.w(TAG, "exit pressed");
				mCreateMesh.setEnabled(true);
				info.setText("Exited");
				btAddrAdapter.clearDeviceList();
				// Clearing both flags before API_exit_mesh keeps the Disconnected status it causes
				// from rejoining, and keeps a later Bluetooth re-enable from rejoining as well.
				need_reconnect = false;
				pre_need_reconnect = false;
				MeshService.getInstance().API_exit_mesh();
			}
		});

		mPing= (Button)findViewById(R.id.btn_ping);
		mPing.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pinging empties the list first. The list is rebuilt as MeshListChanged statuses
				// arrive.
				if(MeshService.getInstance().API_get_connection_status()) {
					info.setText(welcome_join);
					btAddrAdapter.clearDeviceList();
					MeshService.getInstance().pingAll();
				}else{
					Toast.makeText(MainActivity.this, "Please join mesh first.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		mCreateMesh = (Button)findViewById(R.id.btn_create_mesh);
		mCreateMesh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first press leaves the mesh, switches to single mode and opens SearchDialog
				// for a result. Later presses while creating stop creation only in ALL mode,
				// because single mode ends when SearchDialog returns.
				if(!mesh_creating_flag) {
					info.setText("Exited");
					btAddrAdapter.clearDeviceList();
					// Only need_reconnect is cleared here; pre_need_reconnect keeps its value.
					need_reconnect = false;
					MeshService.getInstance().API_exit_mesh();
					Log.w(TAG, "Single");
					mesh_creating_flag=true;
					mesh_creat_mode = MESH_CREATE_SINGLE;
					Intent intent = new Intent(MainActivity.this, SearchDialog.class);

					MainActivity.this.startActivityForResult(intent,SEARCH_DIALOG);
				}else{
					if(mesh_creat_mode == MESH_CREATE_ALL) {
						mesh_creating_flag = false;
						MeshService.getInstance().API_exit_create_mesh();
						mCreateMesh.setText(getResources().getString(R.string.create_mesh));
					}
				}
			}
		});

		mOnOff = (Button)findViewById(R.id.btn_onoff);
		mOnOff.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Log.w(TAG, "long click");
				// A long press toggles the stress test. Starting posts it after 10 ms, and
				// stopping removes any pending run.
				if(!testing)
				{
					testing = true;
					mHandler.postDelayed(runable_test,  10);
					mOnOff.setText("Test");
				}else{
					testing = false;
					mHandler.removeCallbacks(runable_test);
					mOnOff.setText("On");
				}
				return true;
			}
		});
		mOnOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!MeshService.getInstance().API_get_connection_status()) {
					Toast.makeText(MainActivity.this, "Please join mesh first.", Toast.LENGTH_SHORT).show();
					return;
				}

				// The button always copies the broadcast address and clears singleControl, so
				// these statics describe a broadcast rather than the last tapped row.
				System.arraycopy(MeshService.broadcast_addr,0,target_vaddr,0,4);
				singleControl = false;
				switch (func){
					case FUNC_ONOFF:
						{
						group_onoff = !group_onoff;
						mOnOff.setText(group_onoff?"Off":"On");

						// groupId 0 sends to all units at the broadcast address. Spinner position
						// n sends to group n-1, so position 1 is group 0.
						if(0==groupId) {
							MeshService.getInstance().onoffSet(MeshService.broadcast_addr, MeshService.UNIT_MASK_ALL, group_onoff, ackType);
						}else{
							MeshService.getInstance().onoffSetGroup((byte)(groupId-1), group_onoff, ackType);
						}
						}
						break;
					case FUNC_LEVEL:
						{
						Intent intent = new Intent(MainActivity.this, LevelDialog.class);
						startActivity(intent);
						}
					break;
					case FUNC_CTL:
						showCTLColorBallDialog();
					break;
					case FUNC_HSL:
						showColorBallDialog();
					break;
					case FUNC_SCENE: {
						Intent intent = new Intent(MainActivity.this, SceneDialog.class);
						startActivity(intent);
						}
					break;
					case FUNC_EXIT:
						showExitConfimDialog();
						break;
					case FUNC_GROUP:
						{
						Intent intent = new Intent(MainActivity.this, GroupDialog.class);
						startActivity(intent);
						}
						break;
					case FUNC_LOWPOWER: {
						Intent intent = new Intent(MainActivity.this, LowpowerSettingDialog.class);
						startActivity(intent);
						}
						break;
					case FUNC_TEST: {
						Intent intent = new Intent(MainActivity.this, TestDialog.class);
						startActivity(intent);
					}
						break;
					case FUNC_UART: {
							isTuya = false;
							Intent intent = new Intent(MainActivity.this, UartSendDialog.class);
							startActivity(intent);
					}
					break;
					default:
						// Codes with no button action, namely FUNC_VENDOR, FUNC_NAME, FUNC_SENSOR,
						// FUNC_TIME and FUNC_LOG_CONFIG, end up here.
						Toast.makeText(MainActivity.this, "Not Supported.", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});

		info = (TextView)findViewById(R.id.info);
		sub_info = (TextView)findViewById(R.id.sub_info);

		btAddrList = (ListView) findViewById(R.id.bt_addr_list);
		btAddrAdapter = new BTAddrAdapter(this);
		btAddrList.setAdapter(btAddrAdapter);
		
		btAddrList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(!MeshService.getInstance().API_get_connection_status()){
					Toast.makeText(MainActivity.this, "Please join mesh first.", Toast.LENGTH_SHORT).show();
					return;
				}

				singleControl = true;
				// position indexes the adapter's flattened list, which has one row per unit, so
				// the row gives both the device address and the unit to control.
				MeshDev dev = btAddrAdapter.getDeviceList().get(position);
				System.arraycopy(dev.vAddr, 0, target_vaddr, 0, 4);
				target_unit_index = dev.unit_index;
				switch (func){
					case FUNC_UART:
					isTuya = false;
					Intent intent = new Intent(MainActivity.this, UartSendDialog.class);
					startActivity(intent);

					break;
					case FUNC_VENDOR:
					{
						// Vendor config opens only for this app id with vendor text Gateway or
						// Gateway_T. Other vendor text shows a toast, and rows with another app id
						// or no vendor text do nothing.
						if(Util.APP_ID_JIECHANG == dev.appId &&
								(null != dev.vendor && dev.vendor.length()>0)) {

							if(dev.vendor.equals("Gateway")||dev.vendor.equals("Gateway_T")) {
								Intent intent2 = new Intent(MainActivity.this, JiechangConfigDialog.class);
								startActivity(intent2);
							}else {
								MainActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(MainActivity.this, "Only Gateway Can Config", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}
					break;
					case FUNC_GROUP:
						{
							Intent intent2 = new Intent(MainActivity.this, GroupDialog.class);
							startActivity(intent2);
						}
					break;
					case FUNC_LEVEL:
					{
						Intent intent2 = new Intent(MainActivity.this, LevelDialog.class);
						startActivity(intent2);
					}
           			 break;
					case FUNC_CTL:
					{
						// CTL and time first request the unit's current state, then open their
						// dialog.
						MeshService.getInstance().ctlGet(target_vaddr, dev.unit_index);
						showCTLColorBallDialog();
					}
						break;
					case FUNC_HSL:
						showColorBallDialog();
						break;
					case FUNC_ONOFF:
						// Toggles based on the row's cached state and asks for ack from all; for
						// example, a row drawn as on is sent off.
						MeshService.getInstance().onoffSet(dev.vAddr, target_unit_index, !dev.onoff, MeshFunc.ACK_TYPE_ALL);
						break;
					case FUNC_SCENE:
					{
						Intent intent2 = new Intent(MainActivity.this, SceneDialog.class);
						startActivity(intent2);
					}
						break;
					case FUNC_EXIT:
						showExitConfimDialog();
						break;
					case FUNC_NAME:
					{
						Intent intent2 = new Intent(MainActivity.this, NameSetDialog.class);
						startActivity(intent2);
					}
						break;
					case FUNC_SENSOR:
					{
						Intent intent2 = new Intent(MainActivity.this, SensorDialog.class);
						startActivity(intent2);
					}
						break;
					case FUNC_TIME:
					{
						MeshService.getInstance().timeGet(target_vaddr, dev.unit_index);
						Intent intent2 = new Intent(MainActivity.this, TimeScheduleDialog.class);
						startActivity(intent2);
					}
						break;
					case FUNC_LOWPOWER: {
						Intent intent2 = new Intent(MainActivity.this, LowpowerSettingDialog.class);
						startActivity(intent2);
					}
					break;
					case FUNC_LOG_CONFIG: {
						Intent intent2 = new Intent(MainActivity.this, LogSetDialog.class);
						startActivity(intent2);
					}
					break;

					default:
						break;
				}

				// The list is rebuilt after every tap from the service's current data, whatever
				// function ran.
				btAddrAdapter.setDeviceList(MeshService.getInstance().API_get_list());
			}
		});

		btAddrList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				return true;
			}
		});

		spnrGroup = (Spinner) findViewById(R.id.group_spinner);
		spnrGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions up to 127 pass through the byte cast unchanged before widening to
				// short.
				groupId = (byte) position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		spnrFunc = (Spinner) findViewById(R.id.func_spinner);
		spnrFunc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the func_codes integer array, so that array's order must
				// match the spinner's entries.
				MainActivity.func = getResources().getIntArray(R.array.func_codes)[position];

				Log.w(TAG,"func "+func);

				isTuya = false;
				switch (func){
					case FUNC_ONOFF:
						// Reset so the next button press sends on.
						group_onoff = false;
						mOnOff.setText("On");
						break;
					case FUNC_GROUP:
						mOnOff.setText("Group");
						break;
					case FUNC_LEVEL:
						group_level = 0;
						mOnOff.setText("Level");

						break;
					case FUNC_CTL:
						mOnOff.setText("CTL");
						break;
					case FUNC_HSL:
						mOnOff.setText("HSL");
						break;
					case FUNC_VENDOR:
						mOnOff.setText("Gateway");
						break;
					case FUNC_UART:
						mOnOff.setText("Control");
						break;
					case FUNC_EXIT:
						mOnOff.setText("Exit");
						break;
					case FUNC_SCENE:
						mOnOff.setText("Scene");
						break;
					case FUNC_NAME:
						mOnOff.setText("Name");
						break;
					case FUNC_SENSOR:
						mOnOff.setText("Sensor");
						break;
					case FUNC_TIME:
						mOnOff.setText("Time");
						break;
					case FUNC_LOWPOWER:
						mOnOff.setText("LP");
						break;
					case FUNC_LOG_CONFIG:
						mOnOff.setText("LOG");
						break;
					case FUNC_TEST:
						mOnOff.setText("Test");
						break;
					default:
						mOnOff.setText("unKnown");
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	private void showCTLColorBallDialog() {
		Intent intent = new Intent(this, LightCTLDialog.class);
		startActivity(intent);
	}


	/**
	 * HSL uses a DialogFragment shown on this activity's FragmentManager, whereas CTL opens a
	 * separate activity.
	 */
	private void showColorBallDialog() {
		FragmentManager fragmentManager = getFragmentManager();
		ColorBallDialog colorBallDialog = ColorBallDialog.newInstance();
		colorBallDialog.show(fragmentManager, ColorBallDialog.class.getSimpleName());
	}


	private void showExitConfimDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
		dialog.setTitle("Notice");
		dialog.setMessage("Deivce will exit mesh for reconfig!");
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.w(TAG,"ok");
				// A tapped row makes that one device exit. From the button, only groupId 0 makes
				// all devices exit, and any other group selection sends nothing.
				if(singleControl) {
					MeshService.getInstance().exitDevice(target_vaddr);
				}else if(0==groupId) {
					MeshService.getInstance().exitDeviceAll();
				}
			}
		});
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.w(TAG,"cancel");
			}
		});
		dialog.show();
	}

	/**
	 * Offers ALL mode, which calls API_create_mesh_encry and relabels the button Stop so a second
	 * press ends creation, or single mode, which picks devices in SearchDialog.
	 */
	private void showCreateDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
		dialog.setTitle("Info");
		dialog.setMessage("How to create mesh");
		dialog.setPositiveButton("All", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.w(TAG,"All");
				mesh_creat_mode = MESH_CREATE_ALL;
			    mesh_creating_flag=true;
				MeshService.getInstance().API_create_mesh_encry();
				mCreateMesh.setText(getResources().getString(R.string.stop));
			}
		});
		dialog.setNegativeButton("Single", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.w(TAG,"Single");
				mesh_creating_flag = true;
				mesh_creat_mode = MESH_CREATE_SINGLE;
				Intent intent = new Intent(MainActivity.this, SearchDialog.class);
				
				MainActivity.this.startActivityForResult(intent,SEARCH_DIALOG);
			}
		});
		dialog.show();
	}

	/**
	 * Starts or ends one step of the add queue. With entries left, it leaves the mesh, adds the
	 * head after 500 ms and arms a 10 s timeout. Each call removes pending callbacks before
	 * posting, so at most one add and one timeout are pending. With an empty queue it cancels
	 * both.
	 */
	private void processDevicesAdd(){

		if(devicesAddList.size()>0) {
			// The flags are cleared so the Disconnected status caused by the exit does not rejoin
			// the mesh partway through adding.
			need_reconnect = false;
			pre_need_reconnect = false;
			MeshService.getInstance().API_exit_mesh();
			mHandler.removeCallbacks(delayDevicesAdd);
			mHandler.postDelayed(delayDevicesAdd, 500);
			mHandler.removeCallbacks(runnableDevicesAddTimeout);
			mHandler.postDelayed(runnableDevicesAddTimeout, 10000);
		}else{
			mHandler.removeCallbacks(delayDevicesAdd);
			mHandler.removeCallbacks(runnableDevicesAddTimeout);
			Log.w(TAG,"processAddDevice end");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The callback is registered again when SearchDialog returns, before any queued add
		// starts.
		if(SEARCH_DIALOG==requestCode) {
			mesh_creating_flag = false;
			MeshService.getInstance().API_register_mesh_callback(mcallback);
			if (RESULT_OK == resultCode) {
				devicesAddList.clear();
				// Only rows checked in SearchDialog's static adapter are queued, by Bluetooth
				// address. If none are checked, processDevicesAdd just cancels its callbacks.
				for (int i = 0; i < SearchDialog.searchAdapter.getDeviceList().size(); i++) {
					if(SearchDialog.searchAdapter.getDeviceList().get(i).is_check)
						devicesAddList.add(SearchDialog.searchAdapter.getDeviceList().get(i).bt_dev.getAddress());
				}
				Log.w(TAG,"add device "+devicesAddList.size());
				processDevicesAdd();
			}
		}else if(ENABLE_BT==requestCode){
			if (RESULT_OK == resultCode) {
				// A granted enable rejoins only if a join was wanted before Bluetooth went off. A
				// refusal shows the prompt again.
				if(pre_need_reconnect) {
					MeshService.getInstance().API_auto_join_mesh();
				}
			}else{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, MainActivity.ENABLE_BT);
			}
		}

	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the mesh first, blocks this thread for 500 ms, then finishes.
        // super.onKeyDown is not called for this key.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
			need_reconnect = false;
			pre_need_reconnect = false;
			MeshService.getInstance().API_exit_mesh();
			Util.sleep(500);
			finish();
            return false;
        }else
            return super.onKeyDown(keyCode, event);
    }

	private void join_test(boolean start) {
	}

	/**
	 * Posts the dismiss through runOnUiThread, and does nothing if no dialog was ever created.
	 */
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Creates a fresh dialog on every call. It configures and shows the dialog on the UI thread
	 * and then starts the progress ticker from 0. Back cannot cancel the dialog, and its button
	 * only logs.
	 */
	private void showProgressDialog() {

		mProgressDialog = new ProgressDialog(MainActivity.this);
		if (mProgressDialog != null) {
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.setProgress(0);
					mProgressDialog.setTitle("Optimizing...");
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setMax(100); // 最大数值为100
					mProgressDialog.setCancelable(false);
					mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							Log.d(TAG, "click cancel");
						}
					});
					mProgressDialog.show();
					mHandler.postDelayed(runable_progress_increase, 100);
				}
			});
		}
	}

	/**
	 * Clearing bleOptimizing here resumes normal status handling. The dialog must be closed with
	 * its OK button, since it is not cancelable.
	 */
	private void showJoinDetectDialog(String msg){
		bleOptimizing = false;
		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
		dialog.setTitle("Notice");
		dialog.setMessage("Test Result:\n"+msg);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.w(TAG,"ok");
			}
		});

		dialog.setCancelable(false);
		dialog.show();
	}
	/**
	 * One list row: device-wide fields copied from a DeviceBean plus the state of one of its
	 * units, so a device with several units produces several rows.
	 */
	public class MeshDev{
		
		public short companyId = 0;
		public short productId = 0;
		public String ver;
		public int unit_index = 0;
		public String btAddrStr;
		public int rssi;
		public byte[] vAddr = new byte[4];
		public List<Integer> groupList = new ArrayList<Integer>();
		public short appId;
		public long rtt;
		public int functionId = 0;
		public String deviceName;
		public String meshName;
		public boolean onoff = false;
		public int level = 0;
		public DeviceBean.CTL ctl = new DeviceBean.CTL();
		public DeviceBean.HSL hsl = new DeviceBean.HSL();
		public String vendor;
		public byte versionMajor;
		public byte versionMinor;
	}
	
	/**
	 * Caches the four child views of a row layout in its tag, so recycled rows skip findViewById.
	 */
	public class BTAddrViewHolder{
		public ImageView img;
		public TextView deviceInfo;
		public ProgressBar pbLevel;
		public TextView tvLevel;
	}


	
	/**
	 * Holds the flattened MeshDev rows built from the service's DeviceBean list. Each row is drawn
	 * as an on/off icon, an optional level bar and a block of text.
	 */
	public class BTAddrAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<MeshDev> devices = new ArrayList<MeshDev>();
		
		public BTAddrAdapter(Context context) { 
			this.mInflater = LayoutInflater.from(context); 
		}
		
	    /**
	     * Copies device-wide fields and the chosen unit's state. groupList is copied into the
	     * row's own list, while ctl and hsl point to the same objects as the unit info. unit_index
	     * must be a valid index of unitInfoList, and bean.vAddr must hold at least 4 bytes.
	     */
	    private MeshDev getMeshDevFromDeviceBean(DeviceBean bean, int unit_index){
	        MeshDev dev = new MeshDev();
	        dev.ver = bean.ver;
	        dev.appId = bean.appId;
	        dev.versionMajor = bean.versionMajor;
	        dev.versionMinor = bean.versionMinor;
	        dev.companyId = bean.companyId;
	        dev.productId = bean.productId;
	        dev.unit_index = unit_index;
	        System.arraycopy(bean.vAddr, 0, dev.vAddr, 0, 4);
	        dev.btAddrStr = bean.btAddrStr;
	        dev.deviceName = bean.deviceName;
	        dev.meshName = bean.meshName;
	        dev.rssi = bean.rssi;
	        dev.rtt = bean.rtt;
	        dev.vendor = bean.vendorData;
	        dev.groupList.clear();
	        dev.groupList.addAll(bean.unitInfoList.get(unit_index).groupList);
	        dev.functionId = bean.unitInfoList.get(unit_index).functionId;
	        dev.onoff = bean.unitInfoList.get(unit_index).onoff;
	        dev.level = bean.unitInfoList.get(unit_index).level;
	        dev.ctl = bean.unitInfoList.get(unit_index).ctl;
	        dev.hsl = bean.unitInfoList.get(unit_index).hsl;
	        return dev;
	    }
	    
		public List<MeshDev> getDeviceList() {
			return devices;
		}

		/**
		 * A null list is ignored and the current rows are kept. Otherwise the rows are rebuilt in
		 * device order, then unit order; for example, two devices with 1 and 3 units give 4 rows.
		 */
		public void setDeviceList(List<DeviceBean> beanlist) {
			if(null != beanlist) {
				devices.clear();
				for (int i = 0; i < beanlist.size(); i++) {
					for(int unit=0; unit<beanlist.get(i).unitInfoList.size(); unit++)
						devices.add(getMeshDevFromDeviceBean(beanlist.get(i), unit));
				}
				
				notifyDataSetChanged();
			}
		}
		
		public void clearDeviceList(){
			if(devices != null){
				devices.clear();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (devices==null) ? 0 : devices.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Drawing holds the adapter's lock. An empty list returns the given convertView
			// unchanged.
			synchronized (BTAddrAdapter.this) {
				
				if(0==devices.size())
					return convertView;
				
				BTAddrViewHolder holder;
				View v;
				if (convertView == null) {

					holder = new BTAddrViewHolder();
					v = mInflater.inflate(R.layout.bt_addr_info, parent,false);
					holder.img = (ImageView) v.findViewById(R.id.img);
					holder.deviceInfo = (TextView) v.findViewById(R.id.deviceInfo);
					holder.pbLevel = (ProgressBar) v.findViewById(R.id.pbLevel);
					holder.tvLevel = (TextView) v.findViewById(R.id.tvLevel);
					v.setTag(holder);

				}else{

					v = convertView;
					holder = (BTAddrViewHolder) convertView.getTag();
				}

				holder.img.setBackgroundResource(devices.get(position).onoff?R.drawable.led_on:R.drawable.led_off);

				String groupStr = devices.get(position).groupList.toString();
				// The bar shows the level for level units and the lightness for CTL and HSL units.
				// It is hidden for on/off units and all others.
				if(devices.get(position).functionId==MeshFunc.PL_PROFILE_FUNCTION_ID_ONOFF){
					holder.pbLevel.setVisibility(View.GONE);
					holder.tvLevel.setVisibility(View.GONE);
				}else if(devices.get(position).functionId==MeshFunc.PL_PROFILE_FUNCTION_ID_LEVEL){
					holder.pbLevel.setProgress(devices.get(position).level);
					holder.tvLevel.setText("" + devices.get(position).level);
					holder.pbLevel.setVisibility(View.VISIBLE);
					holder.tvLevel.setVisibility(View.VISIBLE);
				}else if(devices.get(position).functionId==MeshFunc.PL_PROFILE_FUNCTION_ID_CTL){
					holder.pbLevel.setProgress(devices.get(position).ctl.lightness);
					holder.tvLevel.setText("" + devices.get(position).ctl.lightness);
					holder.pbLevel.setVisibility(View.VISIBLE);
					holder.tvLevel.setVisibility(View.VISIBLE);
				}else if(devices.get(position).functionId==MeshFunc.PL_PROFILE_FUNCTION_ID_HSL){
					holder.pbLevel.setProgress(devices.get(position).hsl.lightness);
					holder.tvLevel.setText("" + devices.get(position).hsl.lightness);
					holder.pbLevel.setVisibility(View.VISIBLE);
					holder.tvLevel.setVisibility(View.VISIBLE);
				}else{
					holder.pbLevel.setVisibility(View.GONE);
					holder.tvLevel.setVisibility(View.GONE);
				}

				// only the first supported function, in this order, is shown
				String func_info="";
				if(AttributesManagement.getInstance().isFuncSupport(devices.get(position).appId, devices.get(position).companyId, devices.get(position).productId,
						devices.get(position).unit_index, MeshFunc.PL_PROFILE_FUNCTION_ID_HSL) )
					func_info = ", func: hsl";
				else if(AttributesManagement.getInstance().isFuncSupport(devices.get(position).appId, devices.get(position).companyId, devices.get(position).productId,
						devices.get(position).unit_index, MeshFunc.PL_PROFILE_FUNCTION_ID_CTL) )
					func_info = ", func: ctl";
				else if(AttributesManagement.getInstance().isFuncSupport(devices.get(position).appId, devices.get(position).companyId, devices.get(position).productId,
						devices.get(position).unit_index, MeshFunc.PL_PROFILE_FUNCTION_ID_LEVEL) )
					func_info = ", func: level";
				else if(AttributesManagement.getInstance().isFuncSupport(devices.get(position).appId, devices.get(position).companyId, devices.get(position).productId,
						devices.get(position).unit_index, MeshFunc.PL_PROFILE_FUNCTION_ID_ONOFF) )
					func_info = ", func: onoff";
                else if(AttributesManagement.getInstance().isFuncSupport(devices.get(position).appId, devices.get(position).companyId, devices.get(position).productId,
                        devices.get(position).unit_index, MeshFunc.PL_PROFILE_FUNCTION_ID_CLIENT))
                    func_info = ", func: client";

				String device_type = "type: ";
				// Known appearance values are named. An unlisted non-zero value leaves just "type:
				// " with no name after it.
				int appearance = AttributesManagement.getInstance().getApperance(devices.get(position).appId, devices.get(position).companyId, devices.get(position).productId, devices.get(position).unit_index);
				if(appearance==0)
					device_type = "type: "+"unknown, ";
				else if(appearance==1408)
					device_type = "type: "+"light, ";
				else if(appearance==1217)
					device_type = "type: "+"sw, ";
				else if(appearance==1280)
					device_type = "type: "+"gateway, ";

				// pid is masked to unsigned. The vendor line is left out when empty or null, and
				// the name line when the name is null.
				holder.deviceInfo.setText("Ver: "+devices.get(position).ver+", pid:"+(devices.get(position).productId&0xffff)
				+"\nMac: "+devices.get(position).btAddrStr+func_info+"\nGroup: "+groupStr+", "+"## "+devices.get(position).rtt+"ms\n"
				+"vaddr: "+ Util.byte2HexStr_haspace(devices.get(position).vAddr)+", rssi:"+devices.get(position).rssi+"\n"
						+device_type
						+(null==devices.get(position).vendor||devices.get(position).vendor.length()<=0?"":"\n"+devices.get(position).vendor)
						+(null==devices.get(position).deviceName?"":"\n"+"Name: "+devices.get(position).deviceName));

				// Gateway rows with this app id always show the on icon, overriding the
				// onoff-based icon set above.
				if(Util.APP_ID_JIECHANG == devices.get(position).appId &&
						(null != devices.get(position).vendor && devices.get(position).vendor.length()>0)){
					if(devices.get(position).vendor.equals("Gateway")||devices.get(position).vendor.equals("Gateway_T")) {
						holder.img.setBackgroundResource(R.drawable.led_on);
					}
				}
				return v;
			}
		}

	}

}
