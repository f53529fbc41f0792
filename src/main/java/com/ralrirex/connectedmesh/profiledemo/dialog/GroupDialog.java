/*
 * A dialog-style activity whose spinner position becomes the group id, stored in a static field
 * that is reset to 0 on each onCreate. The Add and Delete buttons read MainActivity.singleControl,
 * target_vaddr and target_unit_index at click time, so changes made there between clicks take
 * effect. Every request asks for ACK_TYPE_ALL. Each button can be pressed any number of times, and
 * every press sends a new request.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.ralrirex.connectedmesh.lib.MeshFunc;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.profiledemo.MainActivity;
import com.ralrirex.connectedmesh.profiledemo.R;

/**
 * Adds or removes the selected group, either on one unit or, when MainActivity.singleControl is
 * false, through the All calls with the fixed unit mask MeshService.UNIT_MASK_ALL.
 */
public class GroupDialog extends Activity {
    private static final String TAG = "GroupDialog";
    private Spinner group_spnr;
    private Button btnOk;
    private Button btnAdd;
    private Button btnDel;

    /**
     * The spinner position is used directly as the group id, with no offset, and is cast to a byte
     * when sent, so positions above 127 wrap to negative values.
     */
    public static int group_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_dialog);

        group_id = 0;

        group_spnr = (Spinner) findViewById(R.id.spin_group);
        group_spnr.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                Log.d(TAG, "set group " + position);
                group_id = position;
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The button with id cancel only finishes the activity; requests already sent are not
        // undone.
        btnOk = (Button) findViewById(R.id.cancel);
        btnOk.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Unicast goes to a single address and unit index; the other branch uses the All
                // call instead.
                if (MainActivity.singleControl) { // unicast
                    MeshService.getInstance().addGroups(MainActivity.target_vaddr,
                                                          MainActivity.target_unit_index,
                                                          (byte)group_id,
                                                          MeshFunc.ACK_TYPE_ALL);
                }
                else { // broadcast
                    MeshService.getInstance().addGroupsAll(MeshService.UNIT_MASK_ALL,
                                                             (byte)group_id,
                                                             MeshFunc.ACK_TYPE_ALL);

                }

            }
        });

        btnDel = (Button) findViewById(R.id.btnDel);
        btnDel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (MainActivity.singleControl) { // unicast
                    MeshService.getInstance().delGroups(MainActivity.target_vaddr,
                                                          MainActivity.target_unit_index,
                                                          (byte)group_id,
                                                          MeshFunc.ACK_TYPE_ALL);
                }
                else { // broadcast
                    MeshService.getInstance().delGroupsAll(MeshService.UNIT_MASK_ALL,
                                                             (byte)group_id,
                                                             MeshFunc.ACK_TYPE_ALL);

                }

            }
        });
    }
}
