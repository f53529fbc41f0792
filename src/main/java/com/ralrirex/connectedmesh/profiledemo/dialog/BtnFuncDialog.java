/*
 * A dialog-style activity that sets one button's behaviour on the device at
 * MainActivity.target_vaddr. Three spinners write the button index, function and target group into
 * public static fields, which are reset on every onCreate. An optional number is read from a text
 * field. OK sends the whole configuration through MeshVendor.configInsonaSw and then immediately
 * asks the same address for its switch configuration.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshVendor;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.profiledemo.MainActivity;
import com.ralrirex.connectedmesh.profiledemo.R;

public class BtnFuncDialog extends Activity {
    private static final String TAG = "BtnFuncDialog";
    private Handler mHandler = new Handler();
    private EditText para_et;
    private Button ok_tv, cancel_tv;
    private Spinner btnindex_spnr;
    private Spinner btnfunc_spnr;
    private Spinner btngroup_spnr;

    /**
     * These are public statics, so they keep their values after the activity finishes. onCreate
     * resets them before the spinners report their first selection.
     */
    public static int btn_index;
    public static int btn_func;
    public static int func_para;
    public static int target_group;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.btnfunc_dialog);

        btn_index = 0;
        btn_func = 0;
        func_para = 0;
        // Matches spinner position 0, which the group listener also maps to 0xFFFF.
        target_group = 0xFFFF;

        para_et = (EditText)findViewById(R.id.et_para);

        btnindex_spnr = (Spinner) findViewById(R.id.spin_btn_index);
        btnindex_spnr.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                Log.d(TAG, "set btn index " + position);
                btn_index = position;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        btnfunc_spnr = (Spinner) findViewById(R.id.spin_btn_func);
        btnfunc_spnr.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                Log.d(TAG, "set btn func " + position);
                btn_func = position;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        btngroup_spnr = (Spinner) findViewById(R.id.spin_group);
        btngroup_spnr.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                // Position 0 means 0xFFFF; any other position is shifted down by one, so position
                // 3 sends group 2.
                if (position == 0)
                    target_group = 0xFFFF;
                else
                    target_group = (position - 1);

                Log.w(TAG, "set target group " + position);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        cancel_tv = (Button) findViewById(R.id.cancel);
        cancel_tv.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        ok_tv = (Button) findViewById(R.id.ok);
        ok_tv.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                byte group_byte[] = new byte[2];

                String str = para_et.getText().toString();

                if ( (str == null) || (str.length() == 0)) {
                    func_para = 0;
                }
                else if (str.matches("[0-9]{1,9}")) {
                    func_para = Integer.parseInt(str);
                }
                else {
                    // Too long for an int: refused, nothing is sent.
                    Toast.makeText(BtnFuncDialog.this, "Input Err", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The (short) cast keeps the low 16 bits, so 0xFFFF is written as its two-byte
                // pattern into group_byte at offset 0.
                Util.short2byte( (short) target_group, group_byte, 0);

                // Spinner positions are sent as single bytes; the remaining arguments are fixed
                // values.
                MeshVendor.getInstance().configInsonaSw(MainActivity.target_vaddr,
                                                        (byte) 1,
                                                        group_byte,
                                                        (byte) btn_index,
                                                        (byte) btn_func,
                                                        true,
                                                        func_para);

                // The read-back request is sent straight after the write; nothing waits for the
                // write to be acknowledged.
                MeshVendor.getInstance().getInsonaSwConfig(MainActivity.target_vaddr);
            }
        });
    }
}
