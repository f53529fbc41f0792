/*
 * Shows one slider whose value is sent over MeshService as a level when the user lets go of it.
 * While dragging, only the text label follows the slider. The send happens in onStopTrackingTouch,
 * which reads MainActivity's shared static fields to pick a target: one node address, all nodes,
 * or a group. The OK button just closes the activity.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshFunc;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.profiledemo.MainActivity;
import com.ralrirex.connectedmesh.profiledemo.R;

public class LevelDialog extends Activity {
    private static final String TAG = "LevelDialog";

    private SeekBar pwm1_sbr;
    private TextView pwm1_val_tv;

    private Button ok_tv;

    private SeekBar.OnSeekBarChangeListener pwm_listener = new SeekBar.OnSeekBarChangeListener(){
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            pwm1_val_tv.setText(""+i);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int levelVal = pwm1_sbr.getProgress();
            pwm1_val_tv.setText(""+levelVal);
            Log.w(TAG, "LEVEL " + MainActivity.groupId);
            // Single-node control sends to target_vaddr with ACK_TYPE_ALL, while the two
            // multi-node paths use the shared MainActivity.ackType instead.
            if(MainActivity.singleControl){
                MeshService.getInstance().levelSet(MainActivity.target_vaddr,(byte)0, (short)levelVal, MeshFunc.ACK_TYPE_ALL);
            }else {
                if(MainActivity.groupId==0){
                    MeshService.getInstance().levelSetAll((short)levelVal, MainActivity.ackType);
                }else{
                    // groupId 0 means all nodes, so groups are numbered from 1 in MainActivity and
                    // shifted down by one here; e.g. groupId 3 sends to group index 2.
                    MeshService.getInstance().levelSetGroup((byte)(MainActivity.groupId-1), (short)levelVal, MainActivity.ackType);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.level_dialog);

        pwm1_sbr = (SeekBar)findViewById(R.id.pwm1);
        pwm1_sbr.setOnSeekBarChangeListener(pwm_listener);
        pwm1_val_tv = (TextView)findViewById(R.id.pwm1_val);
        
        ok_tv = (Button)findViewById(R.id.ok);
        ok_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
