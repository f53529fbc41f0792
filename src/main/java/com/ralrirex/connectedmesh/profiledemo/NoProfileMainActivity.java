/*
 * Android activity that runs a Bluetooth mesh through the MeshService singleton. onCreate
 * registers one MeshCallback and a set of data channels, and the callbacks turn mesh status and
 * received data into text in two TextViews and a device ListView. Button, list and spinner actions
 * become MeshService API calls. The spinner stores the chosen function in the static func, and
 * both the group button and a list tap dispatch on it, aimed either at the broadcast address or at
 * one device's virtual address copied into MainActivity.target_vaddr. The flags need_reconnect and
 * pre_need_reconnect are set when a join starts and cleared on exit, wrong password or the back
 * key, and they decide whether a disconnect or a Bluetooth restart rejoins.
 */
package com.ralrirex.connectedmesh.profiledemo;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshCallback;
import com.ralrirex.connectedmesh.lib.MeshJoinMethod;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.BleUtil;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.profiledemo.dialog.LogSetDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.MeshView;
import com.ralrirex.connectedmesh.profiledemo.dialog.RssiSetDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.SearchDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.UartSendDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NoProfileMainActivity extends Activity{
	private final static String TAG = NoProfileMainActivity.class.getSimpleName();

	/**
	 * Creation modes picked in showCreateDialog; the create button can stop a creation only in
	 * MESH_CREATE_ALL mode.
	 */
	private static final byte MESH_CREATE_ALL = 0;
	private static final byte MESH_CREATE_SINGLE = 1;
	
	/**
	 * These codes equal spinner positions, because onItemSelected stores the position straight
	 * into func, so the order of R.array.func_noprofile must match these values.
	 */
	public static final int FUNC_ONOFF = 0;
	public static final int FUNC_RSSI_GET = 1;
	public static final int FUNC_RSSI_SET = 2;
	public static final int FUNC_LOG_CONFIG = 3;
	public static final int FUNC_UART = 4;
	public static final int FUNC_SIGN_STATUS = 5;
	public static final int FUNC_MLIB_VERSION = 6;

	/**
	 * Static, so the selected function is shared by the group button handler and the list tap
	 * handler and outlives a single activity instance.
	 */
	public static int func = FUNC_ONOFF;

	public static BluetoothAdapter mBluetoothAdapter;
	
	/**
	 * joinTime is a millisecond timestamp set on MeshStatusJoinStarted, and zero means no timing.
	 * On Connecting, scanTime takes the time since the join started and joinTime restarts, so
	 * Ready can show scan and connect durations separately. Example: a join at 1000, Connecting at
	 * 3500 and Ready at 4700 give Scan 2.50 s and Connect 1.20 s.
	 */
	public static long joinTime = 0;
	public static long scanTime = 0;
	
	/**
	 * Toggled by a long press on the on/off button; while true, MeshService.test_logging is also
	 * set.
	 */
	public static boolean testing = false;
	public static int pingTestCounter = 0;

	private BTAddrAdapter btAddrAdapter;
	private ListView btAddrList;
	private TextView info;
	private TextView sub_info;
	String welcome_join = "Welcome.";
	
	/**
	 * True from the moment a choice is made in the create dialog until the create button stops an
	 * All creation or SearchDialog returns.
	 */
	private boolean mesh_creating_flag = false;
	private int  mesh_creat_mode = MESH_CREATE_ALL;
	
	/**
	 * need_reconnect makes a Disconnected status call API_auto_join_mesh. pre_need_reconnect keeps
	 * the same intent across the Bluetooth adapter turning off, which clears need_reconnect.
	 */
	boolean need_reconnect = false;
	boolean pre_need_reconnect = false;
	/**
	 * Value the next group on/off press sends. It flips on each press and is reset to false when
	 * FUNC_ONOFF is selected again.
	 */
	boolean group_onoff = false;
	
	Handler mHandler = new Handler();
	
	private Button mExitMesh;
	private Button mJoinMesh;
	private Button mPing;
	private Button mOnOff;
	private Button mCreateMesh;
	private Spinner spnrFunc;
	
	private ProgressDialog mProgressDialog;
	/**
	 * True while join-method detection runs. onMeshStatusChanged returns early in that time, and
	 * showJoinDetectDialog sets it back to false.
	 */
	private boolean bleOptimizing = false;
	
	/**
	 * The callback bodies change fields and call MeshService directly, but send all view and Toast
	 * work through runOnUiThread.
	 */
	private final MeshCallback mcallback = new MeshCallback() {
		@Override
		public void onDataReceived(byte channel, byte[] data, boolean isBroadcast) {
			// channel & 0xFF logs the channel as unsigned hex, so -5 prints as fb.
			Log.w(TAG, "on_recv, type:" + Integer.toHexString(channel & 0xFF) + " flag:" + isBroadcast + " " + BleUtil.bytesToHexString (data));
			// OTA channel
			if (data.length == 9 && channel == -5) {
			    // Bytes 7 and 8 form a little-endian block index, e.g. data[7]=0x10, data[8]=0x02
			    // gives 0x0210 = 528, so mOffset becomes 528 * DATA_BLOCK_SIZE. The cast to short
			    // makes indexes of 0x8000 and above negative.
			    short index = (short) (((data[7] & 0xFF) | (data[8] & 0xFF) << 8));
			    // Points OtaUpgrader's shared static sequence fields and byte offset at the
			    // reported block, and sets retransmit_wait to 1.
			    OtaUpgrader.pre_retransmit_seq = index;
			    OtaUpgrader.seq_num = index;
			    OtaUpgrader.mOffset = index * OtaUpgrader.DATA_BLOCK_SIZE;
			    OtaUpgrader.retransmit_wait = 1;
			    Log.e(TAG, "net ota recv index " + index + ", change offset " + OtaUpgrader.mOffset);
			} else if(channel >= 32 && channel <= 50) {

				// Compares the first four data bytes with each device's virtual address. Every
				// device is marked off and only a match is marked on, so after the refresh the LED
				// images show which device sent data. With no match, all devices show off.
				for(int i = 0; i <MeshService.getInstance().API_get_list().size(); i++){
					MeshService.getInstance().API_get_list().get(i).setState(false);
					if(Util.byte_equal(MeshService.getInstance().API_get_list().get(i).getvAddr(), data, 0 ,4)){
						MeshService.getInstance().API_get_list().get(i).setState(true);
					}
				}
						
				// The Toast shows the channel in hex and the payload formatted by Util.byte2HexStr
				// from offset 4, past the address bytes compared above.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						Toast.makeText(NoProfileMainActivity.this,
								"Channel:" + Integer.toHexString(channel)+
								", Data:" + Util.byte2HexStr(data, 4, data.length),
								Toast.LENGTH_SHORT).show();

						 btAddrAdapter.setDeviceList(MeshService.getInstance().API_get_list());
					}
				});

			}
		}

		@Override
		public void onAdvertiseCallback(int result) {
			PlLog.w(TAG, "onAdvertiseCallback " + result);
			 
		}


		@Override
		public void onMeshStatusChanged(final int status, final String addr) {
			// Every status except MeshListChanged is logged.
			if(MeshService.MeshStatusMeshListChanged != status)
				Log.w(TAG, "onMeshStatusChanged " + status + ", need_reconnect:" + need_reconnect);

			// During detection the whole status is dropped, not just the display, so a
			// Disconnected in that time also triggers no rejoin.
			if (bleOptimizing) {
				return;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (status) {
					case MeshService.MeshStatusScaning:
						sub_info.setText("Scaning");
						break;

					case MeshService.MeshStatusPeripheral:
						sub_info.setText("Peripheral");
						break;
						 
					case MeshService.MeshStatusConnecting:
						// Timing is updated only when a join was timed; a zero joinTime leaves
						// scanTime unchanged.
						if(0 != joinTime) {
							scanTime =  System.currentTimeMillis() - joinTime;
							joinTime = System.currentTimeMillis();
						}
						sub_info.setText("Connecting, " + addr);
						break;
					case MeshService.MeshStatusReconnecting:
						sub_info.setText("Reconnecting, " + addr);
						break;
					case MeshService.MeshStatusConnected:
						sub_info.setText("Connected, " + addr);
						break;
					 
					case MeshService.MeshStatusConnectionReady:
						
						// Ready shows durations only while joinTime is non-zero. joinTime is not
						// cleared here, so a later Ready measures again from the last Connecting
						// timestamp.
						if(0 != joinTime) {
							double scanSec = scanTime / 1000.0;
							double conenctSec =  (System.currentTimeMillis() - joinTime) / 1000.0;
							
							// The pattern "0.00" gives two decimals, for example 2.5 becomes
							// "2.50" and 1.234 becomes "1.23".
							DecimalFormat df = new  DecimalFormat("0.00");
							//直接转化进格式化
							sub_info.setText("Ready, " + addr + "\nScan: " + df.format(scanSec) + " s, Conenct: " + df.format(conenctSec) + "s");
							Log.e(TAG,"Ready, " + addr + ", Scan: " + df.format(scanSec) + " s, Conenct: " + df.format(conenctSec) + "s");
						} else {
							sub_info.setText("Ready, " + addr);
						}

						break;
						
					case MeshService.MeshStatusDisconnected:
						
						info.setTextColor(getResources().getColor(R.color.red));
						info.setText("Exited");
						sub_info.setText("Disconnected");
						 btAddrAdapter.clearDeviceList(); 

						// Rejoins on its own after any disconnect, unless exit, wrong password,
						// the back key or a Bluetooth turn-off cleared the flag first.
						if(need_reconnect) {
						            	MeshService.getInstance().API_auto_join_mesh();
						}
						
						break;
					case MeshService.MeshStatusWelcome:  
						 btAddrAdapter.clearDeviceList(); 
						 info.setTextColor(getResources().getColor(R.color.green));
						 info.setText(welcome_join );					 
						 break;

					// The braces scope a local String named info that shadows the field, which is
					// why the TextView is reached through NoProfileMainActivity.this.info.
					// Example: 3 listed out of 5 devices shows "Welcome.devices:3/5".
					case MeshService.MeshStatusMeshListChanged: {
						String info = welcome_join + "devices:" + MeshService.getInstance().API_get_list().size() + "/" + MeshService.getInstance().API_get_dev_num();
						NoProfileMainActivity.this.info.setText(info);
						btAddrAdapter.setDeviceList( MeshService.getInstance().API_get_list());
							    
						    break;
					}
					case MeshService.MeshStatusMeshChanged: 
							// A changed mesh triggers a ping of all devices; the list is then
							// refilled by MeshListChanged events.
							MeshService.getInstance().API_ping_all();
						    break; 
				    
					case MeshService.MeshStatusWrongPwd: 
						info.setText("Wrong password");
						Toast.makeText(NoProfileMainActivity.this, "Wrong password ", Toast.LENGTH_SHORT).show();
						Log.w(TAG, "wrong password" );					 
						// Both flags are cleared before API_exit_mesh, so a later Disconnected
						// does not rejoin with the same wrong password.
						need_reconnect = false;
						pre_need_reconnect = false;
						MeshService.getInstance().API_exit_mesh();

					    break;

					case MeshService.MeshStatusAlreadyConnected: 
						Toast.makeText(NoProfileMainActivity.this, "Already Connected", Toast.LENGTH_SHORT).show();
					    break;

					case MeshService.MeshStatusJoinStarted:
						// Arms both reconnect flags and starts the timer read by the Connecting
						// and Ready cases.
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
			public void onDeviceAddStatus(String devMac, int result) {
				Log.w(TAG, "onDeviceAddStatus " + devMac + " " + result);
				// Clears the timer, so the next Ready shows only the address until another join
				// starts.
				joinTime = 0;
			}

			@Override
			public void onLogLevelGet(byte[] addr, byte logLevel) {
				Log.w(TAG, "##onLogLevelGet " + logLevel);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(NoProfileMainActivity.this, "Log level get " + logLevel, Toast.LENGTH_SHORT).show();
					}
				});	
			}

			@Override
			public void onLogLevelStatus(byte[] addr, byte status) {
				Log.w(TAG, "##onLogLevelStatus " + status);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(NoProfileMainActivity.this, "Log level set status" + status, Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onLogDataFinish() {
				Log.w(TAG, "##onLogDataFinish ");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(NoProfileMainActivity.this, "Log Data Finish", Toast.LENGTH_SHORT).show();
					}
				});				
			}
 
			@Override
			public void onJoinMethodAutoSelect(final int type, final int value) {
				Log.w(TAG, type + " ##onJoinMethodAutoSelect " + value);
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Detection flow: ASK opens the progress dialog, sets bleOptimizing and
						// starts detection. PROGRESS closes the dialog only at value 100. OK or
						// FAIL shows the result, and FAIL's value is shown as a count out of 3.
						if (type == MeshJoinMethod.JOIN_DETECT_ASK) {
							showProgressDialog();
							bleOptimizing = true;
							MeshService.getInstance().API_join_mesh_method_detect();
						} else if (type == MeshJoinMethod.JOIN_DETECT_PROGRESS) {
							if (100 == value) {
								hideProgressDialog();
							}
						} else if (type == MeshJoinMethod.JOIN_DETECT_OK) {
							showJoinDetectDialog("Use Peripheral Join");
						} else if (type == MeshJoinMethod.JOIN_DETECT_FAIL) {
							showJoinDetectDialog("Use Central Join, Peripheral Fail Num: " + value + "/3");
						}
					}
				});	
			}

			@Override
			public void onBluetoothAdapterChanged(int status) {
				 
				PlLog.e(TAG, "onBluetoothAdapterChanged " + status);
				// 13: adapter turning off, 10: adapter off
				if (BluetoothAdapter.STATE_TURNING_OFF == status) { 
					// need_reconnect stays false until status 13 arrives from this new join. As
					// after the enable request, the app rejoins only if a join had been started
					// and not cancelled since.
					need_reconnect = false;
					if (pre_need_reconnect)
						MeshService.getInstance().API_auto_join_mesh();
				} else if (BluetoothAdapter.STATE_OFF == status) {
					// Asks the user to turn Bluetooth back on; the answer arrives in
					// onActivityResult under MainActivity.ENABLE_BT.
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		            startActivityForResult(enableBtIntent, MainActivity.ENABLE_BT); 
				}  
				
			}
	};
	
	
	/**
	 * Posted once, 10 ms after test mode starts; it queries the connection status a single time
	 * and does not post itself again.
	 */
	Runnable runable_test = new Runnable() {
		@Override
		public void run() {
			MeshService.getInstance().API_get_connection_status();
		}
	};
	
	/**
	 * Adds 1 every 400 ms and stops once progress reaches 95. The first tick comes 100 ms after
	 * show, so 95 is reached after about 100 + 94 × 400 = 37,700 ms. Only a PROGRESS value of 100
	 * closes the dialog.
	 */
	Runnable runable_progress_increase = new Runnable() {
		@Override
		public void run() {
			if(mProgressDialog != null) {
				mProgressDialog.incrementProgressBy(1);
				if(mProgressDialog.getProgress() < 95) {
					mHandler.postDelayed(runable_progress_increase, 400);
				}
			}
		}
	};
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_main);

		// init runs before the callback is registered, so btAddrAdapter, info and sub_info exist
		// before any status or data callback uses them.
		init();

		MeshService.getInstance().API_register_mesh_callback(mcallback);
		
		// Channel -5 carries the OTA block requests handled in onDataReceived.
		MeshService.getInstance().API_register_mesh_data_channel((byte) -5);
		// for user defined channel 0x20~0x31
		for (int i = 0; i < 18; i++) { 
			MeshService.getInstance().API_register_mesh_data_channel((byte)(32 + i));
		}  
		 
		// Called with false once at start-up.
		MeshService.getInstance().API_set_scan_rss_enable(false);
	}
	
   

    @Override
    protected void onDestroy() {
    	// Removes a pending test runnable so it cannot run after the activity is destroyed.
    	mHandler.removeCallbacks(runable_test);
		Log.w(TAG, "onDestroy");
		super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_function, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        switch (item.getItemId()) {
            case R.id.menu_join_type:
            	// Join-type detection, OTA and mesh view need a live connection and show a Toast
            	// otherwise; the log screen opens without a check.
            	if(MeshService.getInstance().API_get_connection_status()){
            		showProgressDialog();
            		bleOptimizing = true;
            		MeshService.getInstance().API_join_mesh_method_detect();
            	} else {
            		Toast.makeText(NoProfileMainActivity.this, "Please Join Mesh First", Toast.LENGTH_SHORT).show();
            	}
                break;
            case R.id.menu_log:
            	Intent intent = new Intent(this, LogDialog.class);
	            startActivity(intent); 
                break;
            case R.id.menu_ota:
            	if(MeshService.getInstance().API_get_connection_status()){
            		Intent otaIntent = new Intent(this, UpdateActivity.class);
	            	startActivity(otaIntent); 
            	} else {
            		Toast.makeText(NoProfileMainActivity.this, "Please Join Mesh First", Toast.LENGTH_SHORT).show();
            	}
            	 
            	break;
            case R.id.menu_mesh_view:
            	if(MeshService.getInstance().API_get_connection_status()){
	            	Intent meshView = new Intent(this, MeshView.class);
	            	startActivity(meshView);
            	} else {
            		Toast.makeText(NoProfileMainActivity.this, "Please Join Mesh First", Toast.LENGTH_SHORT).show();
            	} 
            	break;

            default: break;

        }

        return true;
    }
    
    
    private void init(){
		mJoinMesh = (Button)findViewById(R.id.join_mesh);
		mJoinMesh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Log.w(TAG, "join pressed ");
            	 
            	MeshService.getInstance().API_auto_join_mesh();
            }
        });   
		
		// Clears both reconnect flags before API_exit_mesh so the disconnect is not followed by an
		// automatic rejoin, and enables the create button again.
		mExitMesh = (Button)findViewById(R.id.stop_button);
		mExitMesh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Log.w(TAG, "exit pressed");
            	mCreateMesh.setEnabled(true);
            	info.setText("Exited");
            	btAddrAdapter.clearDeviceList();
            	need_reconnect = false;
            	pre_need_reconnect = false;
				MeshService.getInstance().API_exit_mesh();
            }
        });
		
		// ping all
		mPing = (Button)findViewById(R.id.btn_ping);
		mPing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Clears the list and resets the header before pinging; replies refill the list
            	// through MeshListChanged.
            	if(MeshService.getInstance().API_get_connection_status()){
            		
            		NoProfileMainActivity.this.info.setText(welcome_join );
		    		btAddrAdapter.clearDeviceList();
					MeshService.getInstance().API_ping_all();	    			
				} else {
					Toast.makeText(NoProfileMainActivity.this, "Please join mesh first.", Toast.LENGTH_SHORT).show();
				}
		    	
            }
        });
		
		mCreateMesh = (Button)findViewById(R.id.btn_create_mesh);
		mCreateMesh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	 
            	// A second press stops only an All creation. In Single mode a press does nothing
            	// while the flag is set, until SearchDialog returns and clears it.
            	if(!mesh_creating_flag) {
            		showCreateDialog();
            	} else {
            		if (mesh_creat_mode == MESH_CREATE_ALL) {
            			mesh_creating_flag = false;
            			MeshService.getInstance().API_exit_create_mesh();
            			mCreateMesh.setText(getResources().getString(R.string.create_mesh));
            		}
            	}
            }
        });
		
		mOnOff = (Button)findViewById(R.id.btn_onoff);
		// The first long press enters test mode: it sets test_logging, posts runable_test and
		// labels the button "Test". The next long press undoes this and labels it "On" whatever
		// func is.
		mOnOff.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            	Log.w(TAG, "long click");
            	if(!testing){
            		testing = true;
            		MeshService.getInstance().test_logging = true;
            		mHandler.postDelayed(runable_test, 10);
            		mOnOff.setText("Test");
            	} else {
            		testing = false;
            		MeshService.getInstance().test_logging =  false;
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
            		 Toast.makeText(NoProfileMainActivity.this, "Please join mesh first.", Toast.LENGTH_SHORT).show();
            		 return;
            	}
            	// Group actions leave the broadcast address in MainActivity.target_vaddr and
            	// singleControl false in MainActivity's shared fields, for the dialogs started
            	// below.
            	System.arraycopy(MeshService.broadcast_addr, 0, MainActivity.target_vaddr, 0, 4);
            	MainActivity.singleControl = false;
            	switch (func) {
            	case FUNC_ONOFF:
            		// The label shows the value just sent. From the start, false is sent and the
            		// label reads "Off", then group_onoff becomes true, so the next press sends on
            		// and reads "On".
            		turn_on_off_light(MeshService.broadcast_addr, group_onoff);
            		mOnOff.setText(group_onoff ? "On" : "Off");
            		group_onoff = !group_onoff ;
	                break; 
            	case FUNC_RSSI_GET:
					MeshService.getInstance().API_get_rssi(MeshService.broadcast_addr);
	                 break;
	             	
            	case FUNC_RSSI_SET:
					Intent intent5 = new Intent(NoProfileMainActivity.this, RssiSetDialog.class);
					NoProfileMainActivity.this.startActivity(intent5);
	                break; 
	                  
            	case FUNC_UART:
					Intent intent7 = new Intent(NoProfileMainActivity.this, UartSendDialog.class);
					NoProfileMainActivity.this.startActivity(intent7);
	                  break;
	                  
            	case FUNC_SIGN_STATUS:
            		MeshService.getInstance().apiGetSignStatus(MeshService.broadcast_addr);

	                  break;
	                  
            	case FUNC_MLIB_VERSION:
            		MeshService.getInstance().apiGetMlibVer(MeshService.broadcast_addr);

	                  break;
	                  
	              // FUNC_LOG_CONFIG has no case here and lands in default, so log configuration is
	              // reached only by tapping a device in the list.
	              default:
	            	  Toast.makeText(NoProfileMainActivity.this, "Not Supported.", Toast.LENGTH_SHORT).show();
	                  break;
            	}

            }
          }); 
		
		info = ((TextView) findViewById(R.id.info));
		sub_info = ((TextView) findViewById(R.id.sub_info));
		
		btAddrList = (ListView) findViewById(R.id.bt_addr_list);
    	btAddrAdapter = new BTAddrAdapter(this);
    	btAddrList.setAdapter(btAddrAdapter);
    	btAddrList.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
	            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) { 
	            	
	        		if(!MeshService.getInstance().API_get_connection_status()) {
	            		 Toast.makeText(NoProfileMainActivity.this, "Please join mesh first.", Toast.LENGTH_SHORT).show();
	            		 return;
	            	}
	        		
                	// The position indexes MeshService's live list, not the adapter's copy; the
                	// two match while the copy is current.
                	DeviceBean device = MeshService.getInstance().API_get_list().get(position);
                	System.arraycopy(device.getvAddr(), 0, MainActivity.target_vaddr, 0, 4);
                	MainActivity.singleControl = true;
                	
	            	switch (func) {
	            	case FUNC_ONOFF:{ 
	                	// Toggles from the device's stored state. The state and the command always
	                	// move together, so a device shown on is sent off.
	                	if(device.getState()) {
	                		device.setState(false);
	                		turn_on_off_light(device.getvAddr(), false);
						} else {
							turn_on_off_light(device.getvAddr(), true);
							device.setState(true);
						}
	                	btAddrAdapter.setDeviceList( MeshService.getInstance().API_get_list()); 
					}
	                  break;
	                  
	            	case FUNC_RSSI_GET:
						MeshService.getInstance().API_get_rssi(device.getvAddr());
						 
	                  break;
	                  
	            	case FUNC_RSSI_SET:
						Intent intent5 = new Intent(NoProfileMainActivity.this, RssiSetDialog.class);
						NoProfileMainActivity.this.startActivity(intent5);
	                  break;
	                  
	            	case FUNC_LOG_CONFIG:
						Intent intent6 = new Intent(NoProfileMainActivity.this, LogSetDialog.class);
						NoProfileMainActivity.this.startActivity(intent6);
	                  break;
	                  
	            	case FUNC_UART:
						Intent intent7 = new Intent(NoProfileMainActivity.this, UartSendDialog.class);
						NoProfileMainActivity.this.startActivity(intent7);
	                  break;
	                  
	            	case FUNC_SIGN_STATUS:
	            		MeshService.getInstance().apiGetSignStatus(device.getvAddr());

		                  break;
		                  
	            	case FUNC_MLIB_VERSION:
	            		MeshService.getInstance().apiGetMlibVer(device.getvAddr());

		                  break;
	                  
	                default:
	                	break;
	            	}
	            	// Refreshes after every action; for FUNC_ONOFF this repeats the refresh done
	            	// inside the case.
	            	btAddrAdapter.setDeviceList( MeshService.getInstance().API_get_list());
	            } 
	        });

    	// A long press always targets one device: it stores its MAC and virtual address and opens
    	// the UART dialog with request code 0, which onActivityResult ignores.
    	btAddrList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    		@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				DeviceBean device = MeshService.getInstance().API_get_list().get(position);
				
				MainActivity.bt_addr = device.getBtAddrStr();
				System.arraycopy(device.getvAddr(), 0, MainActivity.target_vaddr, 0, 4);
				MainActivity.singleControl = true;
				Intent intent = new Intent(NoProfileMainActivity.this, UartSendDialog.class);
				NoProfileMainActivity.this.startActivityForResult(intent, 0);
				 
				return true;
			}
		});
    	 
    	  
    	Spinner spnr = (Spinner)findViewById(R.id.group_spinner);
    	spnr.setVisibility(View.INVISIBLE);
     
        spnrFunc = (Spinner)findViewById(R.id.func_spinner);
        
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
        		R.array.func_noprofile, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spnrFunc.setAdapter(adapter);
    	 
        spnrFunc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// The raw spinner position becomes func, and the switch only relabels the group
				// button for the chosen function.
				func = pos;
				Log.w(TAG, "func " + func);
				 
				switch (func) {
            	case FUNC_ONOFF:
            		group_onoff = false;
            		mOnOff.setText("On");
            		
	                break; 
            	case FUNC_RSSI_GET:
            		mOnOff.setText("RSSI_G");
	                  break;
	                  
            	case FUNC_RSSI_SET:
            		mOnOff.setText("RSSI_S");
	                  break;
	                  
            	case FUNC_LOG_CONFIG:
            		mOnOff.setText("LOG");
	                  break;
	                  
            	case FUNC_UART:
            		mOnOff.setText("UART");
	                  break;
	                  
            	case FUNC_SIGN_STATUS:
            		mOnOff.setText("Sign");
	                  break;
	                  
            	case FUNC_MLIB_VERSION:
            		mOnOff.setText("LibVer");
	                  break;
	                  
	              default:
	            	  mOnOff.setText("unKnown");
	            	  break;
            	}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
         });
        
    }  
      
    /**
     * Builds an 8-byte user-defined command: byte 0 is 0xC0, bytes 2 and 3 hold x and y cut to one
     * byte, and the rest are zero. Example: x = 55 stores 0x37. It always returns true whatever
     * the send does.
     */
    public boolean api_set_xy(byte[] addr, int x, int y) { 
    	byte[] cmd = new byte[8];
    	int channel;
    	// broadcast address uses channel 42, a single device channel 32
    	if(BleUtil.compareVAddr(addr, MeshService.broadcast_addr)) {
    		channel = 42; 
    	} else {
    		channel = 32;
    	} 
    	cmd[0] = (byte)0xC0;
    	cmd[1] = 0;
    	cmd[2] = (byte)x;
    	cmd[3] = (byte)y;
    	cmd[4] = 0;
    	cmd[5] = 0;
    	cmd[6] = 0;
    	cmd[7] = 0; 
        MeshService.getInstance().API_send_user_defined_data(addr, (byte) channel, cmd);
        return true;
    }
 
    /**
     * On and off differ only in the x and y values passed to api_set_xy.
     */
    private void turn_on_off_light(byte[] addr, boolean onoff) { 
    	if(onoff)
    		api_set_xy(addr, 55, 55);
    	else 
    		api_set_xy(addr, 50, 50);
    }
   
    
    /**
     * All starts creation at once and turns the button into a stop button. Single opens
     * SearchDialog, and its result is handled in onActivityResult under SEARCH_DIALOG.
     */
    private void showCreateDialog()  {

		
        AlertDialog.Builder alterDialog = new AlertDialog.Builder(this);
        alterDialog.setTitle("Info");
        alterDialog.setMessage("How to create mesh");
        alterDialog.setPositiveButton("All", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Log.w(TAG, "All");
				mesh_creat_mode = MESH_CREATE_ALL;
				mesh_creating_flag = true;
				MeshService.getInstance().API_create_mesh();
				mCreateMesh.setText(getResources().getString(R.string.stop));
			}
		});

        alterDialog.setNegativeButton("Single", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
				Log.w(TAG, "Single");
				mesh_creating_flag = true;
				mesh_creat_mode = MESH_CREATE_SINGLE;
				Intent intent = new Intent(NoProfileMainActivity.this, SearchDialog.class);
	            startActivityForResult(intent, MainActivity.SEARCH_DIALOG);
            }
        });

        alterDialog.show();

	}

    
	/**
	 * Keeps its own synchronized copy of the device list. setDeviceList ignores null and keeps the
	 * old entries, while clearDeviceList always empties the list and notifies.
	 */
	public class BTAddrAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private List<DeviceBean> devices = Collections.synchronizedList(new ArrayList<DeviceBean>());
		public BTAddrAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		
		public void setDeviceList(List<DeviceBean> deviceList){
			if(deviceList != null){
				devices.clear();
				devices.addAll(deviceList);
				notifyDataSetChanged();
			}
		}
		
		public void clearDeviceList() {
			if(devices != null)
				devices.clear();
			 
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return devices == null ? 0 : devices.size();
		}

		/**
		 * The list handlers work from the position, so getItem and getItemId are not needed and
		 * return null and 0.
		 */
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
			// General ListView optimization code.
			
			synchronized (this) {
				// Returns convertView unchanged when the copy is empty, which can be null if no
				// row was recycled.
				if(devices.size() == 0)
					return  convertView;
				BTAddrViewHolder holder;
				if (convertView == null) {
					holder = new BTAddrViewHolder();
					convertView = mInflater.inflate(R.layout.bt_addr_info,
							parent, false);
					holder.img = (ImageView) convertView.findViewById(R.id.img);
					holder.deviceInfo = (TextView) convertView
							.findViewById(R.id.deviceInfo);
					holder.pbLevel = (ProgressBar) convertView
							.findViewById(R.id.pbLevel);
					holder.tvLevel = (TextView) convertView
							.findViewById(R.id.tvLevel);
					convertView.setTag(holder);
				} else {
					holder = (BTAddrViewHolder) convertView.getTag();
				}
				// The level bar and label are hidden in every row, including recycled ones.
				holder.pbLevel.setVisibility(View.GONE); 
				holder.tvLevel.setVisibility(View.GONE);
				String info = "";
				// Appends one line per child RSSI, then the mlib version and sign status when they
				// are non-empty. A sign status of "unsign" forces the on image whatever the device
				// state.
				for (int i = 0; i < devices.get(position).child_rssi_list.size(); i++) {
					info += ("\nchild " + i + " : " + devices.get(position).child_rssi_list.get(i)); 
				}
				if(devices.get(position).mlibVer != null && devices.get(position).mlibVer.length() > 0) {
					info += ("\nmlib:" + devices.get(position).mlibVer); 
				}

				holder.img
					.setBackgroundResource(devices.get(position).getState() ? R.drawable.led_on : R.drawable.led_off);
				if(devices.get(position).signStatus != null && devices.get(position).signStatus.length() > 0) {
					info += ("\nsignStatus:" + devices.get(position).signStatus); 
					if (devices.get(position).signStatus.equals("unsign")) {
						holder.img.setBackgroundResource(R.drawable.led_on);
					}
				}
				
				// Row text: version, rtt in ms, MAC, spaced hex virtual address and RSSI limit,
				// followed by the extra lines built above.
				holder.deviceInfo.setText("Ver: " + devices.get(position).ver + ", ## " + devices.get(position).rtt + "ms" + "\n" + "Mac: " + devices.get(position).btAddrStr
						   + "\n" + "vaddr: " + Util.byte2HexStr_haspace(devices.get(position).vAddr) + ", rssi limit:" + devices.get(position).setting_rssi + info);
				return convertView;
			}
		}
	}
	
	public class BTAddrViewHolder {
		public TextView deviceInfo;
		public ImageView img;
		public ProgressBar pbLevel;
		public TextView tvLevel;
	}
	
	@Override  
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		 
		if(MainActivity.SEARCH_DIALOG == requestCode) { 
			// Clears the creating flag whatever the result, and registers the callback again after
			// the search screen.
			mesh_creating_flag = false; 
			MeshService.getInstance().API_register_mesh_callback(mcallback);
			if (RESULT_OK == resultCode) {
				Log.w(TAG, "add device");
					
				// Removes unchecked entries from SearchDialog's shared list in place, and i--
				// revisits the index that now holds the next entry. Example: with [a unchecked, b
				// checked], a is removed at i = 0, i goes back to 0, and b is then checked at
				// index 0.
				for (int i = 0; i <  SearchDialog.searchAdapter.getDeviceList().size(); i++) {
					
					if(SearchDialog.searchAdapter.getDeviceList().get(i).is_check) {
						Log.w(TAG, "normal add dev list " + i + " " + SearchDialog.searchAdapter.getDeviceList().get(i).bt_dev.getAddress());
					} else {
						SearchDialog.searchAdapter.getDeviceList().remove(i);
						i--;
					}
				}
				
				if (SearchDialog.searchAdapter.getDeviceList().size() == 0) {
					Log.w(TAG, "SEARCH_DIALOG add no dev selected");
					return;
				}
				
				// Only the first checked device is added, even when several were selected.
				MeshService.getInstance().API_add_device(SearchDialog.searchAdapter.getDeviceList().get(0).btAddr);
			}
		} else if (MainActivity.ENABLE_BT == requestCode) {
			// When the user enables Bluetooth, it rejoins only if a join was armed. A refusal asks
			// again, so the request repeats until it is accepted.
			if(RESULT_OK == resultCode) {
				if(pre_need_reconnect){
					MeshService.getInstance().API_auto_join_mesh();
				}
			} else {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            startActivityForResult(enableBtIntent, MainActivity.ENABLE_BT); 
			}
		}
	}  

	private void hideProgressDialog() {
		// The dismiss is posted to the UI thread; nothing happens if no dialog was ever shown.
		if (mProgressDialog != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.dismiss();
				}
			});
		}
	}

	private void showProgressDialog() {
		// A new dialog is made on each call and set up on the UI thread, and the progress ticks
		// start 100 ms after it is shown. Being not cancelable, it closes only through its OK
		// button or hideProgressDialog.
		mProgressDialog = new ProgressDialog(this);
		if (mProgressDialog != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.setProgress(0);
					mProgressDialog.setTitle("Optimizing...");
					mProgressDialog
							.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setMax(100);
					mProgressDialog.setCancelable(false);
					mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Log.d(TAG, "click cancel");
								}
							});

					mProgressDialog.show();
					mHandler.postDelayed(runable_progress_increase, 100);
				}
			});
		}
	}

	private void showJoinDetectDialog(String msg) {
		// Clearing bleOptimizing lets onMeshStatusChanged handle status changes again.
		bleOptimizing = false;

		AlertDialog.Builder alterDialog = new AlertDialog.Builder(this);
		alterDialog.setTitle("Notice");
		alterDialog.setMessage("Test Result:\n" + msg);
		alterDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Log.w(TAG, "ok");
					}
				});
		alterDialog.setCancelable(false);
		alterDialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears both reconnect flags, exits the mesh, waits through Util.sleep(500) on the
		// UI thread, then finishes and returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			need_reconnect = false;
			pre_need_reconnect = false;
			MeshService.getInstance().API_exit_mesh(); 
			Util.sleep(500);
			finish();
			return false;  
	    }   
		
		return super.onKeyDown(keyCode, event); 
	}

}
