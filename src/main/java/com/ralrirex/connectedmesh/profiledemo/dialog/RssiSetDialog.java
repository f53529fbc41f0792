/*
 * Takes a positive RSSI threshold as typed digits and checks that it lies between 40 and 120. If
 * it does, it sends the negation to the node at target_vaddr through MeshService.API_set_rssi and
 * closes; Cancel closes without sending.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.profiledemo.MainActivity;
import com.ralrirex.connectedmesh.profiledemo.R;

public class RssiSetDialog extends Activity{
    private static final String TAG = RssiSetDialog.class.getSimpleName();
    private EditText rssi_etv;
    private Button cancel_tv;
    private Button ok_tv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rssi_set);

        rssi_etv = (EditText)findViewById(R.id.rssi);
        cancel_tv = (Button)findViewById(R.id.cancel);
        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RssiSetDialog.this.finish();
            }
        });

        ok_tv = (Button)findViewById(R.id.ok);
        ok_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String rssi_str = rssi_etv.getText().toString();

                // The pattern rejects empty text, signs and anything longer than nine digits, so
                // parseInt below can neither throw nor overflow. The largest accepted value,
                // 999999999, is below Integer.MAX_VALUE.
                if(!rssi_str.matches("[0-9]{1,9}")) {
                    Toast.makeText(RssiSetDialog.this, "Please input rssi.", Toast.LENGTH_LONG).show();
                    return ;
                }

                int rssi_int = Integer.parseInt(rssi_str);

                // Only the low 8 bits are kept and read as a signed byte; the range check below
                // reads the whole value, so 200 and 296 both fail it.
                byte rssi = (byte)(rssi_int & 0xff);

                Log.d(TAG, "rssi: " + rssi);
                // Every value from 40 to 120 is below 128, so the byte holds it exactly: typing 70
                // stores 70 and sends -70. A value outside the range leaves the dialog open with a
                // toast, so only a sent value closes it.
                if(rssi_int < 40 || rssi_int > 120) {
                    Toast.makeText(RssiSetDialog.this, "Rssi range -70 to -110", Toast.LENGTH_LONG).show();
                }
                else {
                    MeshService.getInstance().API_set_rssi(MainActivity.target_vaddr, (byte) -rssi);
                    RssiSetDialog.this.finish();
                }
            }
        });
    }
}
