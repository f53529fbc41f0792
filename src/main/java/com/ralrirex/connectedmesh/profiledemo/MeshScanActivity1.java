/*
 * Shows the activity_mesh_scan1 layout on an AppCompat base, with none of MeshScanActivity's
 * service, scan or list logic.
 */
package com.ralrirex.connectedmesh.profiledemo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MeshScanActivity1 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mesh_scan1);
    }
}
