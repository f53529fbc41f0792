/*
 * Lets the user read and change the log level of the node at MainActivity.target_vaddr and fetch
 * or clear its log data. The spinner only records the chosen position in level, and nothing is
 * sent until a button is pressed. Each button except cancel makes one MeshService call addressed
 * to target_vaddr, whatever the group settings are. Cancel closes the activity without sending.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.profiledemo.MainActivity;
import com.ralrirex.connectedmesh.profiledemo.R;

public class LogSetDialog extends Activity {
    private static final String TAG = "LogSetDialog";

    Spinner loglevel_spnr;
    /**
     * Holds the spinner position, which OK sends as the log level byte, so the order of entries in
     * the spinner defines the level numbers. It stays 0 until a selection arrives.
     */
    int level = 0;
    Button btn_cancel, btn_ok, btn_get, btn_data, btn_clear;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_set);
        loglevel_spnr = (Spinner) findViewById(R.id.spin_loglevel);

        loglevel_spnr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG,"set level "+position);
                // The position is only stored here; the node is not told until OK is pressed.
                level = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btn_cancel = (Button) findViewById(R.id.cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_ok = (Button) findViewById(R.id.ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeshService.getInstance().API_set_loglevel(MainActivity.target_vaddr, (byte) level);
            }
        });
        btn_get = (Button) findViewById(R.id.get);
        btn_get.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeshService.getInstance().API_get_loglevel(MainActivity.target_vaddr);
            }
        });
        btn_data = (Button) findViewById(R.id.get_data);
        btn_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests log data with a fixed argument of 1.
                MeshService.getInstance().API_get_logdata(MainActivity.target_vaddr, (byte) 1);
            }
        });
        btn_clear = (Button) findViewById(R.id.clear_data);
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the same set-level call as OK, but with the fixed value
                // 0xff instead of the spinner position.
                MeshService.getInstance().API_set_loglevel(MainActivity.target_vaddr, (byte) 0xff);
            }
        });
    }
}
