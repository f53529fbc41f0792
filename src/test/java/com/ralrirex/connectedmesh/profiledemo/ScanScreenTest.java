package com.ralrirex.connectedmesh.profiledemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.start.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The scan screen's jobs, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {
    private Activity scan;

    @Before
    public void setUp() throws Exception {
        scan = AppHost.start();
    }

    private static Activity fill(Activity dialog, String netId, String pwd, String rssi) {
        if (netId != null) ((EditText) dialog.findViewById(R.id.input_mesh_name)).setText(netId);
        ((EditText) dialog.findViewById(R.id.pwd)).setText(pwd);
        ((EditText) dialog.findViewById(R.id.rssi)).setText(rssi);
        dialog.findViewById(R.id.ok).performClick();
        return dialog;
    }

    @Test
    public void createButtonAndMenuOpenCreateDialog() throws Exception {
        scan.findViewById(R.id.buttonCreate).performClick();
        Activity create = AppHost.follow(scan);
        assertTrue(create instanceof CreateDialog);
        fill(create, "123", "abcd", "");
        assertEquals("Please input Net id.", ShadowToast.getTextOfLatestToast());
        fill(create, "1234", "abc", "");
        assertEquals("Please input 4 character password.", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        fill(create, "1234", "abcd", "");
        assertTrue(create.isFinishing());
        assertArrayEquals(new byte[]{(byte) 0xd2, 0x04, 0, 0, 'a', 'b', 'c', 'd'},
                MeshService.getInstance().API_get_mesh_info());
        assertTrue(AppHost.follow(create) instanceof MainActivity);

        scan.openOptionsMenu();
        shadowOf(scan).clickMenuItem(R.id.menu_create);
        assertTrue(AppHost.follow(scan) instanceof CreateDialog);
    }

    @Test
    public void profileToggleChoosesMainScreenAndSurvivesRestart() throws Exception {
        scan.openOptionsMenu();
        shadowOf(scan).clickMenuItem(R.id.profile_type);
        assertFalse(MeshScanActivity.has_profile);
        scan.finish();
        MeshScanActivity.has_profile = true;
        Activity again = AppHost.start();
        assertFalse(MeshScanActivity.has_profile);
        RoboMenu menu = new RoboMenu(again);
        again.onCreateOptionsMenu(menu);
        assertEquals("Profile No", menu.findItem(R.id.profile_type).getTitle());
        again.findViewById(R.id.buttonCreate).performClick();
        Activity create = fill(AppHost.follow(again), "4321", "wxyz", "");
        assertTrue(AppHost.follow(create) instanceof NoProfileMainActivity);
    }

    @Test
    public void meshScanActivity1ShowsTheScanLayout() {
        Activity one = Robolectric.buildActivity(MeshScanActivity1.class).setup().get();
        assertNotNull(one.findViewById(R.id.buttonScan));
        assertNotNull(one.findViewById(android.R.id.list));
    }
}
