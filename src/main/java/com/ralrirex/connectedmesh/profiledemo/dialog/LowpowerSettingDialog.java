/*
 * Manages channel entries on low-power mesh nodes; each entry is a 12-character MAC text plus a
 * channel number. The add button validates the two text fields into gAddr and gChannel and sends
 * an add. Each list row has a delete button that parses its own text back into MAC and channel and
 * sends a delete. Both go through sendChannelSetting, which picks single node, all nodes or a
 * group from MainActivity's static state. The list is filled by channelChanged from
 * MainActivity.channelStatusList, and in single-node mode onCreate requests the node's channels
 * with channelGet.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshFunc;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.profiledemo.MainActivity;
import com.ralrirex.connectedmesh.profiledemo.R;

import java.util.ArrayList;
import java.util.List;

public class LowpowerSettingDialog extends Activity {
    private static final String TAG = "LowpowerSettingDialog";
    private static LowpowerSettingDialog ourInstance = new LowpowerSettingDialog();

    public static LowpowerSettingDialog getInstance() {
        return ourInstance;
    }

    LowPowerAdapter lowPowerAdapter;
    Button btnAdd, btnOk;
    ListView lvChannelStatus;
    private EditText etMac, etChannel;

    /**
     * gAddr and gChannel are written by inputCheck as a side effect and read by the add button
     * right after, so inputCheck must pass before they are used.
     */
    String gAddr;
    int gChannel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lowpower_setting);
        // Overwrites the initial value with the running activity, so after onCreate getInstance
        // returns the instance whose views and adapter have been set up.
        ourInstance = this;
        etMac = (EditText) findViewById(R.id.inputMac);
        etChannel = (EditText) findViewById(R.id.inputChannel);

        btnAdd = (Button) findViewById(R.id.btnChannelAdd);
        btnOk = (Button) findViewById(R.id.btnOk);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!inputCheck()) {
                    return;
                }
                sendChannelSetting(gAddr, gChannel, true);
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lvChannelStatus = (ListView) findViewById(R.id.device_list);
        lowPowerAdapter = new LowPowerAdapter(LowpowerSettingDialog.this);
        lvChannelStatus.setAdapter(lowPowerAdapter);
        if (MainActivity.singleControl) {
            MeshService.getInstance().channelGet(MainActivity.target_vaddr, MainActivity.target_unit_index);
        }

    }

    /**
     * Rebuilds the list from MainActivity.channelStatusList on the UI thread, so callers on other
     * threads can use it. The list is cleared first, and addDev drops any duplicate strings.
     */
    public void channelChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                lowPowerAdapter.clearDeviceList();
                for (int i = 0; i < MainActivity.channelStatusList.size(); i++) {
                    lowPowerAdapter.addDev(MainActivity.channelStatusList.get(i));
                }
            }
        });
    }

    private boolean inputCheck() {
        // Only the length is checked: any 12 characters are kept as gAddr and later converted by
        // Util.hexStringToBytes.
        if (etMac.getText().toString().length() != 12) {
            Toast.makeText(LowpowerSettingDialog.this, "Input Mac Err", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            gAddr = etMac.getText().toString();
        }

        // One to nine digits keep parseInt inside int range (at most 999999999), so the parse
        // cannot throw; e.g. "0200" passes and parses to 200.
        if (!etChannel.getText().toString().matches("[0-9]{1,9}")) {
            Toast.makeText(LowpowerSettingDialog.this, "Input Channel Err", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            gChannel = Integer.parseInt(etChannel.getText().toString());
        }

        // Values up to 255 fit the byte that sendChannelSetting casts to; 200 is sent as the bit
        // pattern 0xC8.
        if (gChannel > 255) {
            Toast.makeText(LowpowerSettingDialog.this, "Channel Err", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * add: true adds the channel entry and false deletes it. The add button passes true and
     * the row delete button passes false.
     */
    private void sendChannelSetting(String channelMac, int channel, boolean add) {
        if (MainActivity.singleControl) {
            // target_unit_index selects the unit on the single node, the same one onCreate passes
            // to channelGet.
            MeshService.getInstance().channelAddDel(MainActivity.target_vaddr, MainActivity.target_unit_index, (byte) channel,
                    Util.hexStringToBytes(channelMac), add, MeshFunc.ACK_TYPE_REMOTE);
        } else {
            if (MainActivity.groupId == 0) {
                // In all-nodes mode the broadcast address and the fixed unit value are used. The
                // ack type is ACK_TYPE_NONE here and in the group call, and ACK_TYPE_REMOTE for
                // single-node control.
                MeshService.getInstance().channelAddDel(MeshService.broadcast_addr, MeshService.UNIT_MASK_ALL, (byte) channel,
                        Util.hexStringToBytes(channelMac), add, MeshFunc.ACK_TYPE_NONE);
            } else {
                // Group numbering in MainActivity starts at 1, so groupId 1 addresses group index
                // 0.
                MeshService.getInstance().channelAddDelGroup((byte) (MainActivity.groupId - 1), (byte) channel,
                        Util.hexStringToBytes(channelMac), add, MeshFunc.ACK_TYPE_NONE);
            }
        }
    }

    public class LowPowerAdapter extends BaseAdapter {
        private Context mContext = null;
        private List<String> devices = new ArrayList<String>();
        private LayoutInflater mInflater;

        public LowPowerAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }


        /**
         * A linear scan with equals keeps each string at most once. Only a real addition reaches
         * notifyDataSetChanged, which makes the ListView redraw.
         */
        public void addDev(String device) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).equals(device)) {
                    return;
                }
            }
            devices.add(device);
            notifyDataSetChanged();
        }

        public void clearDeviceList() {
            if (devices != null) {
                devices.clear();
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (devices == null) {
                return 0;
            } else {
                return devices.size();
            }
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            synchronized (this) {
                // With no entries, the recycled view is returned unchanged, and it may be null.
                if (devices.size() == 0) {
                    return convertView;
                }
                // A holder is created on each call, but for a recycled view it is replaced by the
                // one stored in the tag when that row was first inflated.
                LowpowerViewHolder lowpowerViewHolder = new LowpowerViewHolder();
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.lowpower_setting_info, null);
                    lowpowerViewHolder.tvStatus = (TextView) convertView.findViewById(R.id.tvLowpowerStatus);
                    lowpowerViewHolder.btDel = (Button) convertView.findViewById(R.id.btnDel);
                    convertView.setTag(lowpowerViewHolder);
                } else {
                    lowpowerViewHolder = (LowpowerViewHolder) convertView.getTag();
                }
                lowpowerViewHolder.tvStatus.setText(devices.get(position));
                // The listener is set again on every bind, so a recycled row deletes the entry at
                // its current position rather than the one it showed before.
                lowpowerViewHolder.btDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Row text must hold the MAC and the channel separated by four spaces;
                        // e.g. a row ending in four spaces and 7 yields channel 7. Any other piece
                        // count returns without sending.
                        String[] config = devices.get(position).split("    ");
                        if (config == null || config.length != 2)
                            return;
                        else {
                            sendChannelSetting(config[0], Integer.parseInt(config[1]), false);
                        }
                    }
                });
                return convertView;
            }
        }

        public class LowpowerViewHolder {
            public TextView tvStatus;
            public Button btDel;
        }
    }

}
