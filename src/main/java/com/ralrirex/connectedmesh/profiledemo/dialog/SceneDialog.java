/*
 * Stores the current state of mesh nodes as a numbered scene, or recalls a stored scene; the scene
 * number is the position picked in a spinner. Each button reads MainActivity.singleControl and
 * MainActivity.groupId at click time to pick the target: one node at target_vaddr, every node, or
 * group groupId - 1. Stores are sent with MeshFunc.ACK_TYPE_REMOTE and recalls with
 * MeshFunc.ACK_TYPE_ALL.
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

public class SceneDialog extends Activity {
    private static final String TAG = "SceneDialog";

    /**
     * Public and static, so its value outlives this dialog instance. onCreate resets it, so each
     * opening starts from scene 0.
     */
    public static int scene_id;

    private Button btnOk, btnStore, btnRecall;
    private Spinner scene_spnr;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_dialog);

        scene_id = 0;
        scene_spnr = (Spinner) findViewById(R.id.spin_scene);
        scene_spnr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Log.d(TAG, "set scene " + position);
                // Scene numbers equal spinner positions, so the first entry is scene 0 and the
                // fourth is scene 3.
                scene_id = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Bound to the layout's cancel view; it only closes the dialog, sends nothing and undoes
        // no stored or recalled scene.
        btnOk = (Button) findViewById(R.id.cancel);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SceneDialog.this.finish();
            }
        });

        btnStore = (Button) findViewById(R.id.btnSceneStore);
        btnStore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MainActivity.singleControl) {
                    MeshService.getInstance().sceneAdd(
                            MainActivity.target_vaddr, 0,
                            (byte) scene_id, MeshFunc.ACK_TYPE_REMOTE);
                } else {
                    if (MainActivity.groupId == 0) {
                        MeshService.getInstance().sceneAddAll(
                                (byte) scene_id, MeshFunc.ACK_TYPE_REMOTE);
                    } else {
                        // groupId is 1-based here because 0 stands for all nodes, so groupId 2
                        // stores into group index 1.
                        MeshService.getInstance().sceneAddGroup(
                                (byte) (MainActivity.groupId - 1),
                                (byte) scene_id, MeshFunc.ACK_TYPE_REMOTE);
                    }
                }
            }
        });

        btnRecall = (Button) findViewById(R.id.btnSceneRecall);
        btnRecall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MainActivity.singleControl) {
                    MeshService.getInstance().sceneRecall(
                            MainActivity.target_vaddr, 0,
                            (byte) scene_id, MeshFunc.ACK_TYPE_ALL);
                } else {
                    if (MainActivity.groupId == 0) {
                        // Recalling on every node has no separate all-method here. It goes through
                        // sceneRecall with the broadcast address and the all-units mask in place
                        // of a node address and 0.
                        MeshService.getInstance().sceneRecall(
                                MeshService.broadcast_addr,
                                MeshService.UNIT_MASK_ALL,
                                (byte) scene_id, MeshFunc.ACK_TYPE_ALL);
                    } else {
                        MeshService.getInstance().sceneRecallGroup(
                                (byte) (MainActivity.groupId - 1),
                                (byte) scene_id, MeshFunc.ACK_TYPE_ALL);
                    }
                }
            }
        });
    }
}
