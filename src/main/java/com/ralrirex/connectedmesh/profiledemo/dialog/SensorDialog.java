/*
 * Lets the user switch two sensor channels of mesh nodes on or off and set their sensitivity,
 * sending each change through the MeshService singleton as soon as it is made. Channel 1 is driven
 * by the first toggle, the plus/minus buttons and the first seek bar; channel 2 by the second
 * toggle and seek bar. Every send takes its destination from MainActivity's static state: the
 * single target address when singleControl is set, otherwise a broadcast when groupId is 0, or
 * group groupId-1. Percentages from 1 to 100 are turned into a 16-bit value before sending, and
 * seek bar values are sent only when a drag ends.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshFunc;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.profiledemo.MainActivity;
import com.ralrirex.connectedmesh.profiledemo.R;

public class SensorDialog extends Activity  {
    private static final String TAG = "SensorDialog";

    private Button btnAdd;
    private Button btnMinus;
    private Button btnGetOnoffSensitivity;
    private Button btnGetLuminanceSensitivity;
    private SeekBar sbOnoffSensitivity;
    private SeekBar sbLuminanceSensitivity;
    private TextView tvOnoffSensitivity;
    private TextView tvLuminanceSensitivity;
    private Button btnSensorOnoff;
    private Button btnSensorLuminance;
    /**
     * Last on/off state sent for channel 1; it starts false each time the screen is created and
     * only the toggle changes it.
     */
    boolean onoffSensorStatus;
    boolean luminanceSensorStatus;
    private Button btnOK;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sensor_dialog);

        sbOnoffSensitivity = (SeekBar) findViewById(R.id.sbOnoffSensitivity);
        sbOnoffSensitivity.setOnSeekBarChangeListener(pwmListener);

        sbLuminanceSensitivity = (SeekBar) findViewById(R.id.sbLuminanceSensitivity);
        sbLuminanceSensitivity.setOnSeekBarChangeListener(pwmListener);

        tvOnoffSensitivity = (TextView) findViewById(R.id.tvOnoffSensitivity);
        tvLuminanceSensitivity = (TextView) findViewById(R.id.tvLuminanceSensitivity);

        onoffSensorStatus = false;
        luminanceSensorStatus = false;

        btnSensorOnoff = (Button) findViewById(R.id.btnOnoffSensorOnoff);
        btnSensorOnoff.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Flips the state before sending so the new value goes out; the first press sends
                // true.
                onoffSensorStatus ^= true;

                // Single control addresses one node at unit 0 and always asks for ACK_TYPE_ALL,
                // ignoring MainActivity.ackType; the broadcast and group branches use the shared
                // ackType.
                if(MainActivity.singleControl)
                    MeshService.getInstance().sensorSettingOnoffSet(MainActivity.target_vaddr, 0, (byte)1,
                            onoffSensorStatus, MeshFunc.ACK_TYPE_ALL);
                else {
                    if(MainActivity.groupId == 0)
                        MeshService.getInstance().sensorSettingOnoffSet(MeshService.broadcast_addr, MeshService.UNIT_MASK_ALL,
                                (byte)1, onoffSensorStatus, MainActivity.ackType);
                    else
                        MeshService.getInstance().sensorSettingOnoffSetGroup((byte)(MainActivity.groupId-1), (byte)1, onoffSensorStatus,
                                MainActivity.ackType);
                }

                // The label names the action of the next press, so after enabling it reads Off.
                if(onoffSensorStatus)
                    btnSensorOnoff.setText("Off");
                else
                    btnSensorOnoff.setText("On");
            }
        });

        btnSensorLuminance = (Button) findViewById(R.id.btnLuminanceSensorOnoff);
        btnSensorLuminance.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Same flow as the channel 1 toggle, with channel value 2 and its own state flag.
                luminanceSensorStatus ^= true;

                if(MainActivity.singleControl)
                    MeshService.getInstance().sensorSettingOnoffSet(MainActivity.target_vaddr, 0, (byte)2,
                            luminanceSensorStatus, MeshFunc.ACK_TYPE_ALL);
                else {
                    if(MainActivity.groupId == 0)
                        MeshService.getInstance().sensorSettingOnoffSet(MeshService.broadcast_addr, MeshService.UNIT_MASK_ALL,
                                (byte)2, luminanceSensorStatus, MainActivity.ackType);
                    else
                        MeshService.getInstance().sensorSettingOnoffSetGroup((byte)(MainActivity.groupId-1), (byte)2, luminanceSensorStatus,
                                MainActivity.ackType);
                }

                if(luminanceSensorStatus)
                    btnSensorLuminance.setText("Off");
                else
                    btnSensorLuminance.setText("On");
            }
        });

        // OK only closes the screen; every change was already sent when it was made.
        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Plus and minus read and move only the first seek bar, so they always adjust
                // channel 1.
                int progress = sbOnoffSensitivity.getProgress();

                // Already at the top, so nothing changes and nothing is sent.
                if(100 == progress)
                    return;

                // A reading of 0 is treated as the 1% floor, so one press from 0 lands on 2%.
                if(0 == progress) {
                    progress = 1;   //min
                }

                progress += 1;
                tvOnoffSensitivity.setText(progress+"%");
                // setProgress also fires pwmListener.onProgressChanged, which writes the same
                // label again.
                sbOnoffSensitivity.setProgress(progress);

                // Worked values: 1% gives 65535*1/100+1 = 656, 50% gives 32768, 99% gives 64880;
                // 100% is pinned to 0xffff because the formula would give 65536, which does not
                // fit in 16 bits.
                int sensitivity = 0xffff;
                if(100 != progress)
                    sensitivity = 0xffff * progress / 100 + 1;

                // The (short) cast keeps the low 16 bits, so values above 32767 are passed as
                // negative shorts with the same bit pattern.
                if(MainActivity.singleControl)
                    MeshService.getInstance().sensorSettingSensitivitySet(MainActivity.target_vaddr, 0, (byte)1,
                            (short)sensitivity, MeshFunc.ACK_TYPE_ALL);
                else {
                    if(MainActivity.groupId == 0)
                        MeshService.getInstance().sensorSettingSensitivitySet(MeshService.broadcast_addr, MeshService.UNIT_MASK_ALL,
                                (byte)1, (short)sensitivity, MainActivity.ackType);
                    else
                        MeshService.getInstance().sensorSettingSensitivitySetGroup((byte)(MainActivity.groupId-1), (byte)1, (short)sensitivity,
                                MainActivity.ackType);
                }
            }
        });

        btnMinus = (Button) findViewById(R.id.btnMinus);
        btnMinus.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                int progress = sbOnoffSensitivity.getProgress();

                // 1% is the floor, so minus stops there; 0 is rejected as well because it is shown
                // as 1%.
                if(0 == progress || 1 == progress)
                    return;

                progress -= 1;
                tvOnoffSensitivity.setText(progress+"%");
                sbOnoffSensitivity.setProgress(progress);

                int sensitivity = 0xffff;
                // After the decrement progress is at most 99, so the formula always applies here.
                if(100 != progress)
                    sensitivity = 0xffff * progress / 100 + 1;

                if(MainActivity.singleControl)
                    MeshService.getInstance().sensorSettingSensitivitySet(MainActivity.target_vaddr, 0, (byte)1,
                            (short)sensitivity, MeshFunc.ACK_TYPE_ALL);
                else {
                    if(MainActivity.groupId == 0)
                        MeshService.getInstance().sensorSettingSensitivitySet(MeshService.broadcast_addr, MeshService.UNIT_MASK_ALL,
                                (byte)1, (short)sensitivity, MainActivity.ackType);
                    else
                        MeshService.getInstance().sensorSettingSensitivitySetGroup((byte)(MainActivity.groupId-1), (byte)1, (short)sensitivity,
                                MainActivity.ackType);
                }
            }
        });

        btnGetOnoffSensitivity = (Button) findViewById(R.id.btnGetOnoffSensitivity);
        btnGetOnoffSensitivity.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Both Get buttons query the single target address even in group or broadcast
                // mode, and nothing in this class handles the reply.
                MeshService.getInstance().sensorSettingGet(MainActivity.target_vaddr, 0, (byte)1);
            }
        });

        btnGetLuminanceSensitivity = (Button) findViewById(R.id.btnGetLuminanceSensitivity);
        btnGetLuminanceSensitivity.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                MeshService.getInstance().sensorSettingGet(MainActivity.target_vaddr, 0, (byte)2);
            }
        });
    }

    /**
     * Shared by both seek bars and told apart by view id. Dragging only updates the percentage
     * label, and the value is sent once in onStopTrackingTouch, so one drag gives one send rather
     * than one per step.
     */
    private SeekBar.OnSeekBarChangeListener pwmListener = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch(seekBar.getId()) {
                case R.id.sbOnoffSensitivity:
                    // Shows 0 as 1% to match the minimum value that is sent.
                    if(0 == progress)
                        progress = 1;
                    tvOnoffSensitivity.setText(progress+"%");
                    break;

                case R.id.sbLuminanceSensitivity:
                    if(0 == progress)
                        progress = 1;
                    tvLuminanceSensitivity.setText(progress+"%");
                    break;

                default:
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress, sensorType;
            switch(seekBar.getId()) {
                case R.id.sbOnoffSensitivity:
                    sensorType = 1;
                    progress = sbOnoffSensitivity.getProgress();
                    if(0 == progress)
                        progress = 1;

                    tvOnoffSensitivity.setText(progress+"%");
                    break;

                case R.id.sbLuminanceSensitivity:
                    sensorType = 2;
                    progress = sbLuminanceSensitivity.getProgress();
                    if(0 == progress)
                        progress = 1;

                    tvLuminanceSensitivity.setText(progress+"%");
                    break;

                default:
                    // Unknown ids leave before the send, which also keeps sensorType and progress
                    // definitely assigned for the code below.
                    return;
            }

            // percent 1~100 -> 16-bit sensitivity value
            int sensitivity = 0xffff;
            if(100 != progress)
                sensitivity = 0xffff * progress / 100 + 1;

            // Same routing as the toggles, with the channel chosen by which bar was released.
            if(MainActivity.singleControl)
                MeshService.getInstance().sensorSettingSensitivitySet(MainActivity.target_vaddr, 0, (byte)sensorType,
                        (short)sensitivity, MeshFunc.ACK_TYPE_ALL);
            else {
                if(MainActivity.groupId == 0)
                    MeshService.getInstance().sensorSettingSensitivitySet(MeshService.broadcast_addr, MeshService.UNIT_MASK_ALL,
                            (byte)sensorType, (short)sensitivity, MainActivity.ackType);
                else
                    MeshService.getInstance().sensorSettingSensitivitySetGroup((byte)(MainActivity.groupId-1), (byte)sensorType,
                            (short)sensitivity, MainActivity.ackType);
            }

        }
    };
}
