/*
 * Lets the user type a name and push it to mesh nodes as a device, group or mesh name, or ask a
 * node for its current names, all through the MeshService singleton. Where each set command goes
 * is read from static state on MainActivity at click time. When singleControl is true, the single
 * node at target_vaddr is addressed; otherwise groupId 0 selects every node and any other groupId
 * selects group groupId - 1. Group names ignore that choice: they are always sent to all nodes,
 * keyed by the group picked in the spinner. The get buttons always query target_vaddr, and the OK
 * button just closes the screen.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.GroupNameManagement;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.profiledemo.MainActivity;
import com.ralrirex.connectedmesh.profiledemo.R;

public class NameSetDialog extends Activity {
    private static final String TAG = "NameSetDialog";
    Button btnDeviceName;
    Button btnGroupName;
    Button btnMeshName;

    Button btnGetDeviceName;
    Button btnGetGroupName;
    Button btnGetMeshName;

    Button btnOk;
    private EditText etName;
    Spinner group_spnr;
    /**
     * Spinner position of the group whose name is set or read. It stays 0 until the spinner
     * reports a selection; picking the third entry makes it 2.
     */
    int group_id = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.name_set);

        group_spnr = (Spinner) findViewById(R.id.spin_group);
        group_spnr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Log.d(TAG, "set group " + position);
                group_id = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        etName = (EditText) findViewById(R.id.inputdata);

        btnDeviceName = (Button) findViewById(R.id.btnDeviceName);
        btnGroupName = (Button) findViewById(R.id.btnGroupName);
        btnMeshName = (Button) findViewById(R.id.btnMeshName);
        btnGetDeviceName = (Button) findViewById(R.id.btnGetDeviceName);
        btnGetGroupName = (Button) findViewById(R.id.btnGetGroupName);
        btnGetMeshName = (Button) findViewById(R.id.btnGetMeshName);
        btnOk = (Button) findViewById(R.id.btnOk);

        btnDeviceName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty field shows a short toast and returns, so no zero-length name is
                // encoded and sent.
                if(etName.getText().toString().length() == 0) {
                    Toast.makeText(NameSetDialog.this, "Input", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Single-node mode wins over any group setting: target_vaddr is used even when
                // MainActivity.groupId is nonzero.
                if(MainActivity.singleControl) {
                    MeshService.getInstance().deviceNameSet(MainActivity.target_vaddr,
                            Util.toUtf8(etName.getText().toString()), (byte) (2));
                } else {
                    if(MainActivity.groupId == 0) {
                        MeshService.getInstance().deviceNameSetAll(
                                Util.toUtf8(etName.getText().toString()), (byte) (0));
                    } else {
                        // groupId counts from 1 here because 0 means all nodes, so groupId 3 sends
                        // to group index 2.
                        MeshService.getInstance().deviceNameSetGroup((byte)(MainActivity.groupId - 1), Util.toUtf8(etName.getText().toString()), (byte) (0));
                    }
                }
            }
        });

        btnGroupName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(etName.getText().length() > 0) {

                    if(etName.getText().toString().length() == 0) {
                        Toast.makeText(NameSetDialog.this, "Input", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The group name is broadcast to all nodes with a version taken from
                    // GroupNameManagement for the chosen group. The version is narrowed to short,
                    // so only its low 16 bits go out. The spinner index, not MainActivity.groupId,
                    // picks the group.
                    MeshService.getInstance().groupNameSetAll(
                            (byte) group_id,
                            (short)GroupNameManagement.getInstance().getNextGroupNameVersion(group_id),
                            Util.toUtf8(etName.getText().toString()),
                            (byte) (1));
                }
            }
        });

        btnMeshName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checked before the prefix is added, so a bare "m_" is never sent as a mesh name.
                if(etName.getText().toString().length() == 0) {
                    Toast.makeText(NameSetDialog.this, "Input", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(MainActivity.singleControl) {
                    // Every mesh name gets the "m_" prefix, so typing kitchen sends m_kitchen.
                    MeshService.getInstance().meshNameSet(MainActivity.target_vaddr,
                            Util.toUtf8("m_" + etName.getText().toString()), (byte) (1));
                } else {
                    if(MainActivity.groupId == 0) {
                        MeshService.getInstance().meshNameSetAll(
                                Util.toUtf8("m_" + etName.getText().toString()), (byte) (0));
                    } else {
                        // Uses the same groupId - 1 mapping as the device-name path, with 0
                        // reserved for all nodes.
                        MeshService.getInstance().meshNameSetGroup((byte)(MainActivity.groupId - 1), Util.toUtf8("m_" + etName.getText().toString()), (byte) (0));
                    }
                }
            }
        });

        btnGetDeviceName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads ignore singleControl and groupId and always ask the node at target_vaddr.
                MeshService.getInstance()
                        .deviceNameGet(MainActivity.target_vaddr);
            }
        });

        btnGetGroupName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Asks target_vaddr for the name of the group currently chosen in the spinner, the
                // same group_id the set path uses.
                MeshService.getInstance().groupNameGet(
                        MainActivity.target_vaddr, (byte) group_id);
            }

        });

        btnGetMeshName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MeshService.getInstance().meshNameGet(
                        MainActivity.target_vaddr);
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NameSetDialog.this.finish();
            }
        });

    }
}
