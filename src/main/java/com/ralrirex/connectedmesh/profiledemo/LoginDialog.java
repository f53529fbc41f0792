/*
 * Signs in to the mesh network picked in MeshScanActivity. It shows that network's id from
 * MainActivity.homeid, takes a four-character password and a signal threshold that defaults to 90,
 * and passes them to MeshService.API_set_mesh_info. It then opens MainActivity or
 * NoProfileMainActivity according to MeshScanActivity.has_profile and finishes. Each failed check
 * shows a toast and keeps the dialog open.
 */
package com.ralrirex.connectedmesh.profiledemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.BleUtil;

public class LoginDialog extends Activity {
    private TextView       homeId_tv;
    private Button         ok_tv;
    private Button         cancel_tv;
    private EditText    pwd_etv;
    private EditText    rssi_etv;
    private String         pwd_tmp;
    private String         rssi_tmp;
    private byte[]         pwd;
    private byte           rssi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        homeId_tv = (TextView) findViewById(R.id.input_mesh_name);
        // MainActivity.homeid must already be set, as MeshScanActivity's list click does before
        // starting this dialog; byte2int turns it back into the number shown.
        homeId_tv.setText(""+BleUtil.byte2int(MainActivity.homeid));
        pwd_etv = (EditText) findViewById(R.id.pwd);
        rssi_etv = (EditText) findViewById(R.id.rssi);
        // Prefilled so OK works without typing a threshold, and 90 lies inside the accepted 70 to
        // 110 range.
        rssi_etv.setText("90");
        cancel_tv = (Button) findViewById(R.id.cancel);
        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ok_tv = (Button) findViewById(R.id.ok);
        ok_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;

                pwd_tmp = pwd_etv.getText().toString();
                if (4 != pwd_tmp.length()) {
                    Toast.makeText(LoginDialog.this, "Please input 4 character password.", Toast.LENGTH_LONG).show();
                    return;
                }

                rssi_tmp = rssi_etv.getText().toString();
                // Only digits are accepted, so a minus sign is refused; the user enters the
                // magnitude and the code negates it later.
                if (!rssi_tmp.matches("[0-9]{1,9}")){
                    Toast.makeText(LoginDialog.this, "Please input rssi.", Toast.LENGTH_LONG).show();
                    return;
                }
                // getBytes uses the platform default charset, so the four-character rule gives
                // four bytes only when each character encodes to one byte.
                pwd = pwd_tmp.getBytes();
                // At most nine digits, so parseInt always takes it; only the low byte is kept.
                int rssi_int = Integer.parseInt(rssi_tmp);
                rssi = (byte)(rssi_int & 0xff);

                // Accepted values are 70 through 110 inclusive, each meaning the negative dBm
                // shown in the toast; the whole value is checked, so 326 is refused too.
                if(rssi_int < 70 || rssi_int > 110)
                {
                    Toast.makeText(LoginDialog.this, "Rssi range -70 to -110", Toast.LENGTH_LONG).show();
                    return;
                }
                // Worked case: entry 90 gives rssi 90, which is sent as (byte)-90. Entry 110 is
                // sent as -110, which still fits in a byte.
                MeshService.getInstance().API_set_mesh_info(MainActivity.homeid, pwd, (byte)-rssi);
                // Logs the id bytes in hex to trace what was sent.
                Log.d("login", BleUtil.bytesToHexString(MainActivity.homeid));
                if((MeshScanActivity.has_profile) == true)
                    intent = new Intent(LoginDialog.this, MainActivity.class);
                else
                    intent = new Intent(LoginDialog.this, NoProfileMainActivity.class);
                startActivity(intent);
                // Finishing takes this dialog off the back stack, so Back from the main screen
                // skips it.
                finish();
            }
        });
    }
}
