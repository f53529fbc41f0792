/*
 * Collects a four-digit network id, a four-character password and an optional signal threshold,
 * then checks them and hands them to MeshService.API_set_mesh_info. It then opens MainActivity or
 * NoProfileMainActivity, depending on MeshScanActivity.has_profile, and closes itself. The id is
 * also stored in the static MainActivity.homeid, which LoginDialog reads back for display. A
 * failed check shows a toast and leaves the dialog open with the entered text intact.
 */
package com.ralrirex.connectedmesh.profiledemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.BleUtil;

public class CreateDialog extends Activity {

    private Button       ok_tv;
    private Button       cancel_tv;
    private EditText homeId_etv;
    private EditText pwd_etv;
    private EditText rssi_etv;
    private String       homeId_tmp;
    private String       pwd_tmp;
    private String       rssi_tmp;
    private byte[]       pwd;
    /**
     * Holds its value between OK presses: it starts at 0 and is overwritten only when the field
     * matches the digit pattern.
     */
    private byte         rssi;
    private static final String TAG = CreateDialog.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create);
        homeId_etv = (EditText) findViewById(R.id.input_mesh_name);
        pwd_etv = (EditText) findViewById(R.id.pwd);
        rssi_etv = (EditText) findViewById(R.id.rssi);
        cancel_tv = (Button) findViewById(R.id.cancel);
        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ok_tv = (Button) findViewById(R.id.ok);
        // OK runs the checks in the order id, password, signal; the first failing check shows its
        // toast and returns before anything reaches the service.
        ok_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                homeId_tmp = homeId_etv.getText().toString();
                // Four digits, so Integer.parseInt below always takes it; "ab12" is refused here.
                if (!homeId_tmp.matches("[0-9]{4}")) {
                    Toast.makeText(CreateDialog.this, "Please input Net id.", Toast.LENGTH_LONG).show();
                    return;
                }

                pwd_tmp = pwd_etv.getText().toString();
                if (4 != pwd_tmp.length()) {
                    Toast.makeText(CreateDialog.this, "Please input 4 character password.", Toast.LENGTH_LONG).show();
                    return;
                }

                rssi_tmp = rssi_etv.getText().toString();
                // An empty field leaves rssi at 0.
                if (rssi_tmp.matches("[0-9]{1,9}"))
                    rssi = (byte) Integer.parseInt(rssi_tmp);

                // Parsed only after the four-digit check, so parseInt sees text such as "0042" and
                // yields 42; the result of BleUtil.int2byte is kept in the shared
                // MainActivity.homeid.
                MainActivity.homeid = BleUtil.int2byte(Integer.parseInt(homeId_tmp));
                // getBytes uses the platform default charset, so the four-character rule gives
                // four bytes only when each character encodes to one byte.
                pwd = pwd_tmp.getBytes();
                Log.d(TAG, "rssi: " + rssi);
                // The threshold is sent negated, so an entry of 90 is passed as (byte)-90.
                MeshService.getInstance().API_set_mesh_info(MainActivity.homeid, pwd, (byte)(-rssi));
                // has_profile is the static flag MeshScanActivity loads from preferences and
                // toggles from its menu; it picks which main screen follows.
                if((MeshScanActivity.has_profile) == true)
                    intent = new Intent(CreateDialog.this, MainActivity.class);
                else
                    intent = new Intent(CreateDialog.this, NoProfileMainActivity.class);
                startActivity(intent);
                // Finishing here takes this dialog off the back stack, so Back from the main
                // screen does not return to it.
                finish();
                return;
            }
        });
    }
}
