/*
 * Binds to MeshService, registers a MeshCallback and scans for mesh network ids, listing each id
 * found once. The callback filters with needAdd and posts addDevice to the UI thread, which
 * repeats the check before the list changes. Tapping a row stores its id in MainActivity.homeid
 * and opens LoginDialog. The create button and menu item stop the scan and open CreateDialog. The
 * static has_profile flag is read from the mesh_demo preferences at start, flipped from the menu,
 * and read by both dialogs. If Bluetooth turns off, scanning stops and the user is asked to enable
 * it until they agree.
 */
package com.ralrirex.connectedmesh.profiledemo;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshCallback;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.BleUtil;
import com.ralrirex.connectedmesh.lib.util.PlLog;
import com.ralrirex.connectedmesh.profiledemo.dialog.AppUpdate;

import java.util.ArrayList;

/**
 * Activity for scanning and displaying available mesh networks.
 */
public class MeshScanActivity extends ListActivity {
    /**
     * Static, and replaced with a new instance on every resume and scan-button press; the callback
     * always writes into whichever instance is current.
     */
    public static HomeIdListAdapter mHomeIdListAdapter;
    /**
     * Records the last request given to scanLeDevice, and is set even when the service has no
     * instance yet.
     */
    private boolean            mScanning;
    Handler                    mHandler = new Handler();
    private static final String TAG = MeshScanActivity.class.getSimpleName();

    private ImageButton        buttonScan;
    private ImageButton        buttonCreate;
    private AppUpdate mAppUpdate = new AppUpdate(this, new Handler());

    /**
     * Shared with CreateDialog and LoginDialog. onCreate overwrites it from preferences, so the
     * initializer only matters before that runs.
     */
    public static boolean      has_profile = true;   // default has profile.
    private SharedPreferences  sp;
    private MenuItem           has_profile_item;
    private MenuItem           join_type_item;
    private MenuItem           flow_item;

    // Code to manage Service lifecycle.
    private final ServiceConnection mMeshConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // From here the service instance is reachable, so the callback registration and first
            // scan that onResume may have skipped happen now.
            Log.w(TAG, " !!!!! mesh onServiceConnected");
            MeshService.getInstance().API_register_mesh_callback(MeshCb);
            // Sets library-wide test options on MeshService before the first scan.
            MeshService.test_func = "ota";
            MeshService.test_logging = false;
            // auto scan
            scanLeDevice(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, " !!!!! mesh onServiceDisconnected");
        }
    };
    private final MeshCallback MeshCb = new MeshCallback() {
        @Override
        public void onHomeidFound(final String homeid, final String name) {

            // needAdd is true for a new id, or for a known id whose name is still empty and now
            // arrives non-empty. Every other report is dropped before anything is posted to the UI
            // thread.
            if (mHomeIdListAdapter.needAdd(homeid, name)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mHomeIdListAdapter.addDevice(homeid, name);
                    }
                });

            }
        }

        @Override
        public void onBluetoothAdapterChanged(int newstate){
            PlLog.e(TAG,"onBluetoothAdapterChanged "+newstate);
            // Only the off state is handled. The enable request uses request code 0, which
            // onActivityResult checks.
            if(BluetoothAdapter.STATE_OFF==newstate){
                scanLeDevice(false);
                Intent enable_ble = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enable_ble,0);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mesh_scan1);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then registers the
        // callback and scans.
        bindService(new Intent(this, MeshService.class), mMeshConnection, Context.BIND_AUTO_CREATE);
        PlLog.w(TAG, "apk start Lib ver " + MeshService.API_get_ver());

        // check has profile
        has_profile = getSharedPreferences("mesh_demo", Context.MODE_PRIVATE).getBoolean("has_profile",true);
        Log.w(TAG, "has_profile "+has_profile);
        buttonScan = (ImageButton) findViewById(R.id.buttonScan);
        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                // Starts over with an empty list, registers the callback again if the service is
                // up, and rescans, the same steps onResume takes.
                mHomeIdListAdapter = new HomeIdListAdapter();
                setListAdapter(mHomeIdListAdapter);
                if (MeshService.getInstance() != null) {
                    MeshService.getInstance().API_register_mesh_callback(MeshCb);
                }
                scanLeDevice(true);
            }
        });

        buttonCreate = (ImageButton) findViewById(R.id.buttonCreate);
        buttonCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                scanLeDevice(false);
                Intent intent = new Intent(MeshScanActivity.this, CreateDialog.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate.
        unbindService(mMeshConnection);
        Log.d(TAG, "onDestroy");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // The item is kept so onOptionsItemSelected can retitle it after a toggle.
        has_profile_item= menu.findItem(R.id.profile_type);
        has_profile_item.setTitle(has_profile ? "Profile Yes" : "Profile No");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        SharedPreferences.Editor editor = getSharedPreferences("mesh_demo", Context.MODE_PRIVATE).edit();
        switch (item.getItemId()) {
            case R.id.apk_update:
                mAppUpdate.checkAppVer();
                break;
            case R.id.menu_create:
                scanLeDevice(false);
                Intent i = new Intent(MeshScanActivity.this, CreateDialog.class);
                startActivity(i);
                break;
            case R.id.profile_type:
                // commit writes the flipped flag synchronously, so onCreate reads it on the next
                // start; the dialogs read the static field directly.
                has_profile = ! has_profile;
                editor.putBoolean("has_profile", has_profile);
                editor.commit();
                has_profile_item.setTitle(has_profile ? "Profile Yes" : "Profile No");
                Log.w(TAG, "change has_profile "+has_profile);
                // getView does not read has_profile, so this redraw shows the same rows.
                mHomeIdListAdapter.notifyDataSetChanged();
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // A fresh adapter each time the screen returns, so ids from an earlier visit are not kept.
        mHomeIdListAdapter = new HomeIdListAdapter();
        setListAdapter(mHomeIdListAdapter);
        if (MeshService.getInstance() != null) {
            MeshService.getInstance().API_register_mesh_callback(MeshCb);
        }
        scanLeDevice(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Scanning stops and the list is emptied whenever the screen leaves the foreground;
        // onResume rebuilds both.
        scanLeDevice(false);
        mHomeIdListAdapter.clear();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent;
        final String device = mHomeIdListAdapter.getDevice(position);
        if (device == null)
            return;
        // The id string is parsed as a decimal int ("1234" gives 1234), and BleUtil.int2byte's
        // result becomes the value LoginDialog shows.
        MainActivity.homeid = BleUtil.int2byte(Integer.parseInt(device));
        // Stops the scan only if a scan was last requested.
        if (mScanning) {
            scanLeDevice(false);
        }
        intent = new Intent(this, LoginDialog.class);
        startActivity(intent);
    }

    /**
     * Every call also invalidates the options menu so it is rebuilt. The service call is skipped
     * while MeshService has no instance.
     */
    private void scanLeDevice(boolean enable) {
        mScanning = enable;
        if (MeshService.getInstance() != null) {
            MeshService.getInstance().API_scan_homeid(enable);
        }
        invalidateOptionsMenu();
    }
    //if ble is off alert the user to on ble
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result for request 0 resumes scanning. Any other result or request code launches
        // the enable request again, so the prompt repeats until Bluetooth is turned on.
        if(requestCode == 0 && resultCode == Activity.RESULT_OK){
            scanLeDevice(true);
        }else{
            Intent enable_ble = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enable_ble,0);
        }
    }

    class HomeIdListAdapter extends BaseAdapter {
        /**
         * One entry per distinct homeid, in order of first discovery.
         */
        private ArrayList<HomeIdInfo> homeid_list;
        private LayoutInflater        mInflator;

        public HomeIdListAdapter() {
            super();
            homeid_list = new ArrayList<HomeIdInfo>();
            mInflator = MeshScanActivity.this.getLayoutInflater();
        }

        public boolean needAdd(String homeid, String name) {
            for (int i = 0; i < homeid_list.size(); i++) {
                if (homeid_list.get(i).homeid.equals(homeid)) {
                    // For example, an id first listed with name "" and reported again as "Hall"
                    // returns true, so the name gets filled in.
                    if (homeid_list.get(i).name.length() == 0 && name.length() > 0) {
                        return true;
                    }
                    return false;
                }
            }
            return true;
        }

        /**
         * Runs on the UI thread through the callback's post. It rechecks for the id, so an id that
         * passed needAdd twice before either post ran is added only once.
         */
        public void addDevice(String homeid, String name) {
            for (int i = 0; i < homeid_list.size(); i++) {
                if (homeid_list.get(i).homeid.equals(homeid)) {
                    if (name.length() > 0) {
                        homeid_list.get(i).name = name;
                        notifyDataSetChanged();
                        return;
                    }
                    return;
                }
            }
            HomeIdInfo deviceinfo = new HomeIdInfo();
            deviceinfo.homeid = homeid;
            deviceinfo.name = name;
            homeid_list.add(deviceinfo);
            notifyDataSetChanged();
        }

        /**
         * Returns the id of the row at position; a position out of range throws from
         * ArrayList.get.
         */
        public String getDevice(int position) {
            return homeid_list.get(position).homeid;
        }

        public void removeDevice(int position, final String address, final String name) {
            homeid_list.remove(position);
            notifyDataSetChanged();
        }

        public void clear() {
            homeid_list.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return homeid_list.size();
        }

        @Override
        public Object getItem(int i) {
            return homeid_list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (convertView == null) {
                convertView = mInflator.inflate(R.layout.listitem_device, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.mesh_img = (ImageView) convertView.findViewById(R.id.mesh_img);
                viewHolder.homeId_tv = (TextView) convertView.findViewById(R.id.home_id);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Only the id is displayed, after the net_id string; the stored name and the mesh_img
            // view are left as inflated.
            viewHolder.homeId_tv.setText(MeshScanActivity.this.getString(R.string.net_id)+ " "+homeid_list.get(position).homeid);

            viewHolder.homeId_tv.setTextColor(getResources().getColor(R.color.black));
            return convertView;
        }

        /**
         * name holds whatever the first report gave, possibly empty, and is filled in by a later
         * non-empty report.
         */
        class HomeIdInfo {
            public String homeid;
            public String name;
        }
    }

    /**
     * Static holder cached on each row view as its tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public ImageView mesh_img;
        TextView         homeId_tv;
    }
}
