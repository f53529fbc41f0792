/*
 * Robolectric tests for the no-profile main screen: setUp stores has_profile false and the central
 * join method, logs into Hall and checks that NoProfileMainActivity is the screen shown. One test
 * joins, checks each light's row text, pings and exits. It then switches Bluetooth off and back on
 * through the screen's enable request and checks that no rejoin follows. The other test drives
 * Create Mesh through its "How to create mesh" dialog, first with Single, which adds one device
 * from the search screen, and then with All, which runs until Stop is tapped.
 */
package com.ralrirex.connectedmesh.profiledemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshJoinMethod;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.start.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The no-profile main screen's join, list and create jobs, from the start on the mesh node stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NoProfileJoinTest {
    /**
     * Screen opened by setUp; the helpers read their views from it.
     */
    private Activity main;

    /** Profile No and the central join method saved, then logged into Hall. */
    @Before
    public void setUp() throws Exception {
        // has_profile false is what selects NoProfileMainActivity, as asserted below.
        RuntimeEnvironment.getApplication().getSharedPreferences("mesh_demo", 0).edit()
                .putBoolean("has_profile", false).commit();
        // Central join method saved, so joins skip the detection dialogs.
        RuntimeEnvironment.getApplication().getSharedPreferences("mesh_lib", 0).edit()
                .putInt("mesh_join_method", MeshJoinMethod.JOIN_METHOD_CENTRAL).commit();
        main = AppHost.login("1234");
        assertTrue(main instanceof NoProfileMainActivity);
    }

    private String info() {
        return ((TextView) main.findViewById(R.id.info)).getText().toString();
    }

    private int rows() {
        return ((ListView) main.findViewById(R.id.bt_addr_list)).getAdapter().getCount();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
    }

    /** Create, then All or Single in the dialog that asks how. */
    private void create(int button) {
        tap(R.id.btn_create_mesh);
        AlertDialog how = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("How to create mesh", shadowOf(how).getMessage().toString());
        how.getButton(button).performClick();
        // Runs the work the click posted before the caller looks at the result.
        AppHost.run(0);
    }

    @Test
    public void joinPingAndExitWithItsList() throws Exception {
        tap(R.id.join_mesh);
        assertTrue(AppHost.await(() -> rows() == 2));
        assertEquals("Welcome.devices:2/2", info());
        String screen = AppHost.screen(main);
        for (int i = 0; i < 2; i++) {
            // Row i carries the light's vaddr as "0"+(i+1), e.g. i = 0 gives "vaddr: 01 01 00 00 ,
            // rssi limit:".
            assertTrue(screen, screen.contains("Ver: 258 1.0, ## ") && screen.contains("Mac: " + AppHost.hall.lights.get(i).mac
                    + " vaddr: 0" + (i + 1) + " 01 00 00 , rssi limit:"));
        }

        tap(R.id.btn_ping);
        assertEquals(0, rows());
        assertTrue(AppHost.await(() -> rows() == 2));

        tap(R.id.stop_button);
        assertEquals("Exited", info());
        assertEquals(0, rows());
        // Lets the exit settle so the disconnected state holds before Bluetooth events arrive.
        AppHost.run(500);
        assertFalse(MeshService.getInstance().API_get_connection_status());
        // Bluetooth switched off after the exit, then on from the screen's request: no rejoin
        for (int state : new int[] {BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
            main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            AppHost.run(0);
        }
        // The screen answers STATE_OFF by asking to enable Bluetooth; getNext consumes that
        // intent.
        Intent enable = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        // Three seconds after Bluetooth is back on, the screen has still not rejoined, because the
        // user had exited.
        AppHost.run(3000);
        assertFalse(MeshService.getInstance().API_get_connection_status());
    }

    @Test
    public void createSingleAddsTheFirstCheckedDeviceAndAllAdvertisesTheNet() throws Exception {
        // Single: only the first checked device is added, although both are checked.
        create(AlertDialog.BUTTON_NEGATIVE);
        Intent request = shadowOf(main).peekNextStartedActivity();
        Activity search = AppHost.follow(main);
        assertTrue(AppHost.await(() -> ((ListView) search.findViewById(R.id.device_list)).getCount() == 2));
        ((CheckBox) search.findViewById(R.id.checkBoxAll)).setChecked(true);
        search.findViewById(R.id.ok).performClick();
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertTrue(AppHost.await(() -> AppHost.fresh.net == AppHost.hall));
        AppHost.run(1000);
        // A further second passes and fresh2 still has no net, which shows that Single stops after
        // one device.
        assertNull(AppHost.fresh2.net);

        // All needs no search screen: the button turns into Stop while fresh2 is being added.
        create(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Stop", ((Button) main.findViewById(R.id.btn_create_mesh)).getText().toString());
        assertTrue(AppHost.await(() -> AppHost.fresh2.net == AppHost.hall));
        // Tapping Stop ends All and restores the button's label.
        tap(R.id.btn_create_mesh);
        assertEquals("Create Mesh", ((Button) main.findViewById(R.id.btn_create_mesh)).getText().toString());
    }
}
