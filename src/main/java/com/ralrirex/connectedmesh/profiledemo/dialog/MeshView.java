/*
 * Shows the mesh drawing screen: onCreate adds a MeshCustomDraw to the layout and fills its shared
 * point list from MeshService through the static draw, and the view's own timer repaints it.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.profiledemo.R;

import java.util.List;

public class MeshView extends Activity
{
    public static final String TAG = "MeshView";

    /**
     * Static so other code can reach the current view; onDestroy clears it.
     */
    public static MeshCustomDraw mesh_CustomDraw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meshview);      // set xml
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout2);
        ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
        LinearLayout.LayoutParams viewParms = new LinearLayout.LayoutParams(layoutParams.width,layoutParams.height);
        viewParms.setMargins(0,0,0,0);
        // Built on the UI thread here, which is the thread its repaint Handler binds to.
        mesh_CustomDraw           = new MeshCustomDraw(this);
        linearLayout.addView(mesh_CustomDraw);

        draw();

    }

    @Override
    protected void onDestroy() {
        mesh_CustomDraw = null;
        super.onDestroy();
    }

    /**
     * Rebuilds MeshCustomDraw's static list from the service's device list on each call; nothing
     * here invalidates the view, so an open view shows the result on its next timer repaint.
     */
    public static void draw()
    {
        List<DeviceBean> list_tempor = MeshService.getInstance().API_get_list();

        MeshCustomDraw.clearPoint();
        for (int i = 0; i < list_tempor.size(); i++)
        {
            MeshCustomDraw.addNewPoint(Util.byte2int(list_tempor.get(i).vAddr),list_tempor.get(i).btAddrStr);
        }
    }


}
