/*
 * A dialog-style activity that reads or writes a two-field vendor setting, an enable flag and a
 * round interval, on MainActivity.target_vaddr using vendorSend with opcode
 * Util.VENDOR_OP_JIECHANG. Get sends a one-byte read subcommand, and OK validates the fields and
 * sends a six-byte write. update_ui is static, so code without an instance can push received
 * values into the fields; it posts them through the static Handler.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.profiledemo.MainActivity;
import com.ralrirex.connectedmesh.profiledemo.R;

public class JiechangConfigDialog extends Activity {
    private static final String TAG = "JiechangConfigDialog";
    /**
     * Bound to the looper of the thread that first initializes this class, so update_ui's
     * runnables run on that thread.
     */
    public static Handler mHandler = new Handler();
    /**
     * Static so that update_ui can reach the views; they are assigned only in onCreate, so
     * update_ui must not run before the activity has been created.
     */
    private static EditText et_round_interval;
    private static CheckBox cb_enable;
    private Button bt_ok, bt_cancel, bt_get;

    public static int enable;
    public static int round_interval;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.jiechang_config_dialog);

        et_round_interval = (EditText)findViewById(R.id.et_round_interval);

        cb_enable = (CheckBox)findViewById(R.id.cb_enable);
        cb_enable.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                Log.w(TAG, "check changed "+arg1);
			}
		});
        // The dialog opens with the feature enabled, so the interval field is validated by
        // default.
        cb_enable.setChecked(true);

        bt_get = (Button) findViewById(R.id.get);
        bt_get.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                byte[] data = new byte[1];

                // sub command: read the current config
                data[0] = 2;

                MeshService.getInstance().vendorSend(MainActivity.target_vaddr,
                                                       0,
                                                       Util.VENDOR_OP_JIECHANG,
                                                       data);
            }
        });

        bt_cancel = (Button) findViewById(R.id.cancel);
        bt_cancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        bt_ok = (Button) findViewById(R.id.ok);
        bt_ok.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (cb_enable.isChecked()) {
                    // At most nine digits means parseInt cannot throw; an empty field, signs and
                    // letters are refused.
                    if (!et_round_interval.getText().toString().matches("[0-9]{1,9}")) {
                        Toast.makeText(JiechangConfigDialog.this, "Please input round interval",
                                       Toast.LENGTH_SHORT).show();
                        return;
                    }

                    round_interval = Integer.parseInt(et_round_interval.getText().toString());
                    // The accepted interval range is 5 through 999,999,999.
                    if (round_interval < 5) {
                        Toast.makeText(JiechangConfigDialog.this, "Round Interval should be larger than 5",
                                       Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                else {
                    // When the feature is disabled the text field is ignored and 0 is sent.
                    round_interval = 0;
                }
                enable = cb_enable.isChecked() ? 1 : 0;

                Log.w(TAG, "ok "+enable+" "+round_interval);
                // Layout: byte 0 is the subcommand, byte 1 is enable (0 or 1), and bytes 2 to 5
                // hold the interval, written by Util.int2byte. For example, enabled with 10 gives
                // subcommand 3, then 1, then the four bytes of 10.
                byte[] data = new byte[6];
                // sub command: write config
                data[0] = 3;
                data[1] = (byte)enable;
                Util.int2byte(round_interval, data, 2);

                MeshService.getInstance().vendorSend(MainActivity.target_vaddr,
                                                       0,
                                                       Util.VENDOR_OP_JIECHANG,
                                                       data);
            }
        });
    }

    /**
     * Posting with no delay moves the view updates onto the handler's thread, so any thread may
     * call this. The parameters shadow the static fields of the same names, which are left
     * unchanged.
     */
    public static void update_ui(final boolean enable, final int round_interval) {
        Log.w(TAG, ""+enable+", "+round_interval);

        mHandler.postDelayed(new Runnable(){
            public void run() {
                cb_enable.setChecked(enable);

                et_round_interval.setText(""+round_interval);
            }
        }, 0);
    }
}
