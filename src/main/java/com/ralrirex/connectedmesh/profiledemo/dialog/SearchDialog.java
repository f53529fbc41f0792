/*
 * Scans for discoverable mesh devices and lets the user pick from the results before returning to
 * the main screen. onCreate starts the scan and registers a MeshCallback; each found device is
 * posted to the UI thread and added to a SearchAdapter that drops repeated addresses and keeps the
 * list sorted. Tapping a row checks it alone, the select-all box checks or clears every row, and
 * the rescan button empties the list and starts over. OK and Cancel both stop the scan and finish
 * with an Intent aimed at MainActivity or NoProfileMainActivity, chosen by
 * MeshScanActivity.has_profile. OK reports RESULT_OK only when at least one row is checked.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshCallback;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.profiledemo.MainActivity;
import com.ralrirex.connectedmesh.profiledemo.MeshScanActivity;
import com.ralrirex.connectedmesh.profiledemo.NoProfileMainActivity;
import com.ralrirex.connectedmesh.profiledemo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchDialog extends Activity {

    private final static String TAG = SearchDialog.class.getSimpleName();

    /**
     * Public and static, so the found devices and their check flags stay reachable through the
     * class after this activity finishes. Each onCreate replaces it with a fresh adapter.
     */
    public static SearchAdapter searchAdapter;
    private ImageButton imageButtonRescan;

    private CheckBox checkBoxAll;

    /**
     * Caches a row's two child views so getView can refill a recycled row without looking them up
     * again.
     */
    public class SearchViewHolder {
        public TextView btAddr;
        public CheckBox ledCheck;
    }

    public class SearchAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        /**
         * Each single call such as add, get or size locks the list itself.
         */
        private List<DiscoverableDev> devices = Collections.synchronizedList(new ArrayList<DiscoverableDev>());

        public SearchAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        public List<DiscoverableDev> getDeviceList() {
            return this.devices;
        }

        public void ClearCheck() {
            for (int i = 0; i < devices.size(); i++) {
                devices.get(i).is_check = false;
            }

            notifyDataSetChanged();
        }

        public void SetAllCheck() {
            for (int i = 0; i < devices.size(); i++) {
                devices.get(i).is_check = true;
            }

            notifyDataSetChanged();
        }

        /**
         * Checking a row first clears every other row, so taps leave at most one row checked;
         * unchecking touches only the given row. Only SetAllCheck leaves several rows checked.
         */
        public void SetCheck(int position, boolean checked) {
            //clear
            if(checked) {
                for (int i = 0; i < devices.size(); i++) {
                    devices.get(i).is_check = false;
                }
            }

            //set
            devices.get(position).is_check = checked;

            notifyDataSetChanged();
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        }

        public void addDev(BluetoothDevice bt_dev, int companyID, int productID) {
            String btAddr = bt_dev.getAddress();

            // A device already listed under the same address is ignored, so repeated scan reports
            // add one row and keep its check flag.
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).btAddr.equals(btAddr)) {
                    return;
                }
            }

            DiscoverableDev dev = new DiscoverableDev();
            dev.btAddr = btAddr;
            dev.productID = productID;
            dev.companyID = companyID;
            dev.is_check = false;
            dev.bt_dev = bt_dev;

            this.devices.add(dev);

            // Resorted by DiscoverableDev.compareTo after each insert, so a new row can land
            // between existing ones and shift their positions.
            Collections.sort(devices);
            this.notifyDataSetChanged();

            return;
        }

        public void clearDeviceList() {
            if (this.devices != null) {
                this.devices.clear();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.devices == null ? 0 : this.devices.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no item or id here; callers reach row data by position through
            // getDeviceList instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Locks the adapter itself, not the list, while it reads the size and the row entry.
            synchronized (this) {
                if (this.devices.size() == 0) {
                    return view;
                }

                SearchViewHolder vh;
                if (view == null) {
                    vh = new SearchViewHolder();
                    view = mInflater.inflate(R.layout.search_device_info, null);
                    vh.btAddr = (TextView) view.findViewById(R.id.btAddr);
                    vh.ledCheck = (CheckBox) view.findViewById(R.id.ledCheck);

                    view.setTag(vh);
                } else {
                    vh = (SearchViewHolder) view.getTag();
                }

                // Shows the address with company and product ids on a second line, for example
                // (1,2) for company 1 and product 2.
                vh.btAddr.setText(this.devices.get(position).btAddr +
                "\n(" + this.devices.get(position).companyID + "," + this.devices.get(position).productID + ")");

                boolean is_check = this.devices.get(position).is_check;
                vh.ledCheck.setChecked(is_check);

                return view;
            }
        }
    }

    public class DiscoverableDev implements Comparable<DiscoverableDev> {
        public String btAddr;
        public BluetoothDevice bt_dev;
        public int companyID;
        public int productID;
        public boolean is_check;

        @Override
        public int compareTo(DiscoverableDev other) {
            // Bluetooth addresses have the form XX:XX:XX:XX:XX:XX, so characters 9 to 16 are the
            // last three octets, and rows sort by those alone. An address ending 01:02:03 sorts
            // before one ending 0A:00:00. Devices sharing those octets compare equal, and the
            // stable Collections.sort keeps them in insertion order.
            return this.btAddr.substring(9, 17).compareTo(other.btAddr.substring(9, 17));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.search);

        // Scanning starts before the callback is registered; the rescan button repeats both steps.
        MeshService.getInstance().API_scan_discoverable_dev(true);
        MeshService.getInstance().API_register_mesh_callback(meshCallback);

        Button bt = (Button) findViewById(R.id.cancel);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //stop scan discoverable device
                MeshService.getInstance().API_scan_discoverable_dev(false);
                Intent intent;

                //has profile
                if(MeshScanActivity.has_profile)
                    intent = new Intent(SearchDialog.this, MainActivity.class);
                else
                    intent = new Intent(SearchDialog.this, NoProfileMainActivity.class);

                // Cancel ends with RESULT_CANCELED whatever is checked, after the scan is stopped.
                SearchDialog.this.setResult(RESULT_CANCELED, intent);
                SearchDialog.this.finish();
            }
        });

        bt = (Button) findViewById(R.id.ok);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //stop scan discoverable device
                MeshService.getInstance().API_scan_discoverable_dev(false);

                Intent intent;

                //has profile
                if(MeshScanActivity.has_profile)
                    intent = new Intent(SearchDialog.this, MainActivity.class);
                else
                    intent = new Intent(SearchDialog.this, NoProfileMainActivity.class);

                //check if have selected
                for (int i = 0; i < searchAdapter.getDeviceList().size(); i++) {
                    // The first checked row is enough to finish with RESULT_OK. The checked
                    // devices are not put into the Intent; they stay in the static searchAdapter.
                    if (searchAdapter.getDeviceList().get(i).is_check) {
                        SearchDialog.this.setResult(RESULT_OK, intent);
                        SearchDialog.this.finish();
                        return;
                    }
                }

                //invalid selected
                SearchDialog.this.setResult(RESULT_CANCELED, intent);
                // Reached when nothing is checked, including an empty list, so OK then behaves
                // like Cancel.
                SearchDialog.this.finish();
            }
        });

        ListView lv = (ListView) findViewById(R.id.device_list);
        searchAdapter = new SearchAdapter(this);
        lv.setAdapter(searchAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick: " + position);
                boolean is_check = searchAdapter.getDeviceList().get(position).is_check;

                // Toggles the tapped row; through SetCheck, turning a row on clears all the
                // others.
                searchAdapter.SetCheck(position, !is_check);
            }
        });

        checkBoxAll = (CheckBox) findViewById(R.id.checkBoxAll);
        checkBoxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Select-all marks every row listed now; devices found afterwards are added
                // unchecked.
                if(isChecked)
                    searchAdapter.SetAllCheck();
                else
                    searchAdapter.ClearCheck();
            }
        });

        imageButtonRescan = (ImageButton) findViewById(R.id.imageButtonRescan);
        imageButtonRescan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the select-all box was checked, unchecking it fires its listener, which
                // clears row flags before the list itself is emptied.
                checkBoxAll.setChecked(false);

                searchAdapter.clearDeviceList();

                // Restarts the scan and registers the same callback again for the fresh list.
                MeshService.getInstance().API_scan_discoverable_dev(true);
                MeshService.getInstance().API_register_mesh_callback(meshCallback);
            }
        });
    }

    private final MeshCallback meshCallback = new MeshCallback() {
        @Override
        public void onDiscoverableDeviceFound(BluetoothDevice device, int rssi, int flags) {
            // Final copies let the anonymous Runnable capture the device and the flags.
            final BluetoothDevice device1 = device;
            final int flags1 = flags;

            Log.w(TAG, device.getAddress() + ", " + device.getName() + ", " + flags1);

            // The adapter is changed only on the UI thread, since addDev calls
            // notifyDataSetChanged, which drives the ListView.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //add device to list: low 16 bits company id, high 16 bits product id
                    searchAdapter.addDev(device1, flags1 & 0xffff, (flags1 >> 16) & 0xffff);
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
