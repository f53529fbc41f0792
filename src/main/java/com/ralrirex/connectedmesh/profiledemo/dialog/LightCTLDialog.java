/*
 * Lets the user set lightness and temperature for CTL lights with two sliders and a fade checkbox,
 * and cap the lightness range. Both sliders share one listener. While dragging, it updates the
 * matching label; when either slider is released, it reads both current values and sends one
 * combined CTL command through MeshService. The range button reuses the lightness slider's value
 * as the upper bound. In every send path the target comes from MainActivity's static state: a
 * single node address, all nodes when groupId is 0, or group groupId-1.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshFunc;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.profiledemo.MainActivity;
import com.ralrirex.connectedmesh.profiledemo.R;

public class LightCTLDialog extends Activity {
    private static final String TAG = "LightCTLDialog";
    int ctl_lightness = 0;

    private SeekBar sb_lightness;
    private TextView tv_lightness;
    private SeekBar sb_temperature;
    private TextView tv_temperature;
    private CheckBox cbFade;

    private Button btnLightnessRangeSet;
    private Button ok_tv;

    private SeekBar.OnSeekBarChangeListener pwm_listener = new SeekBar.OnSeekBarChangeListener(){
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // The view id tells which label to update, since one listener serves both sliders.
            switch(seekBar.getId()){
                case R.id.sb_lightness:{
                    tv_lightness.setText("" + i);
                    break;
                }
                case R.id.sb_temperature:{
                    tv_temperature.setText(""+i);
                    break;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            switch(seekBar.getId()) {
                case R.id.sb_lightness:{
                    int pwm = seekBar.getProgress();
                    tv_lightness.setText("" + pwm);
                    break;
                }
                case R.id.sb_temperature:{
                    int pwm = seekBar.getProgress();
                    tv_temperature.setText(""+pwm);
                    break;
                }
            }


            // Both sliders are read here, not only the one released, so moving temperature resends
            // the current lightness too. deltaUV and delay are fixed at 0, and fade is 1 only when
            // the box is checked.
            int lightness = sb_lightness.getProgress();
            int temperature = sb_temperature.getProgress();
            int deltaUV = 0;
            int delay = 0;
            int fade = cbFade.isChecked()?1:0;
            if(MainActivity.singleControl){
                MeshService.getInstance().ctlSet(MainActivity.target_vaddr,0,(short)lightness, (short)temperature, (short) deltaUV, (byte)fade,
                        (byte)delay, MeshFunc.ACK_TYPE_ALL);
            }else {
                if(MainActivity.groupId==0){
                    MeshService.getInstance().ctlSetAll((short)lightness, (short)temperature, (short) deltaUV, (byte)fade,
                            (byte)delay, MeshFunc.ACK_TYPE_ALL);
                }else{
                    // Groups are numbered from 1 in MainActivity, so groupId 2 selects group index
                    // 1.
                    MeshService.getInstance().ctlSetGroup((byte)(MainActivity.groupId-1), (short)lightness,
                            (short)temperature, (short) deltaUV, (byte)fade,
                            (byte)delay, MeshFunc.ACK_TYPE_ALL);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lightctl_dialog);

        sb_lightness = (SeekBar)findViewById(R.id.sb_lightness);
        sb_lightness.setOnSeekBarChangeListener(pwm_listener);
        tv_lightness = (TextView)findViewById(R.id.tv_lightness);

        sb_temperature = (SeekBar)findViewById(R.id.sb_temperature);
        sb_temperature.setOnSeekBarChangeListener(pwm_listener);
        tv_temperature = (TextView)findViewById(R.id.tv_temperature);

        cbFade = (CheckBox) findViewById(R.id.cbFade);
        
        ok_tv = (Button)findViewById(R.id.ok);
        ok_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ctl_lightness = 0;

        btnLightnessRangeSet = (Button)findViewById(R.id.btnLightnessRangeSet);
        btnLightnessRangeSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current lightness slider position becomes the maximum of the range, and the
                // minimum is fixed at 0.
                int userMax = sb_lightness.getProgress();

                // A maximum of 0 would give the range 0..0, so it is refused with a toast and
                // nothing is sent.
                if(userMax == 0){
                    Toast.makeText(LightCTLDialog.this,"Range 0 Invalid",Toast.LENGTH_SHORT).show();
                    return;
                }
                else{
                    // Single-node and group targets use configLightnessRangeSet calls, while the
                    // all-nodes case uses ctlLightnessRangeSetAll; all three ask for ACK_TYPE_ALL.
                    if(MainActivity.singleControl){
                        MeshService.getInstance().configLightnessRangeSet(MainActivity.target_vaddr,0,(short)0, (short)userMax,
                                MeshFunc.ACK_TYPE_ALL);
                    }else {
                        if(MainActivity.groupId==0){
                            MeshService.getInstance().ctlLightnessRangeSetAll((short)0, (short)userMax,
                                    MeshFunc.ACK_TYPE_ALL);
                        }else{
                            MeshService.getInstance().configLightnessRangeSetGroup((byte)(MainActivity.groupId-1), (short)0,
                                    (short)userMax, MeshFunc.ACK_TYPE_ALL);
                        }
                    }
                    return;
                }

            }
        });
    }
}
