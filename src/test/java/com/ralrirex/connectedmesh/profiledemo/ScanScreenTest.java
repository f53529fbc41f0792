/*
 * Tests the scan screen from the activity AppHost.start returns: the listed nets, rescan, the
 * login and create dialogs with their input checks, and the profile toggle. Each dialog opens
 * through AppHost.follow from the screen that opened it, and a valid entry is checked through
 * MeshService's mesh info and the next screen. The mesh info is the net id as typed, read as a
 * decimal number and stored little-endian in four bytes, followed by the four password bytes.
 */
package com.ralrirex.connectedmesh.profiledemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.start.AppHost;
import com.ralrirex.connectedmesh.stubs.MeshAirShadows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The scan screen's jobs, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {
    private Activity scan;

    @Before
    public void setUp() throws Exception {
        scan = AppHost.start();
    }

    /**
     * A null netId leaves the net id field as it is, as in the login dialog, which comes filled
     * in. The dialog is returned so that a later call can follow it.
     */
    private static Activity fill(Activity dialog, String netId, String pwd, String rssi) {
        if (netId != null) ((EditText) dialog.findViewById(R.id.input_mesh_name)).setText(netId);
        ((EditText) dialog.findViewById(R.id.pwd)).setText(pwd);
        ((EditText) dialog.findViewById(R.id.rssi)).setText(rssi);
        dialog.findViewById(R.id.ok).performClick();
        return dialog;
    }

    /**
     * Joins the adapter item's name and the row view's home_id text with a space.
     */
    private static String row(ListView list, int i) {
        MeshScanActivity.HomeIdListAdapter.HomeIdInfo net =
                (MeshScanActivity.HomeIdListAdapter.HomeIdInfo) list.getAdapter().getItem(i);
        View view = list.getAdapter().getView(i, null, list);
        return net.name + " " + ((TextView) view.findViewById(R.id.home_id)).getText();
    }

    @Test
    public void scanListsNetsAndRescanFindsThemAgain() {
        ListView list = scan.findViewById(android.R.id.list);
        // The nets arrive from adverts after the screen starts, so the test waits for both rows
        // rather than reading the list at once.
        assertTrue(AppHost.await(() -> list.getAdapter().getCount() == 2));
        assertEquals("Hall Net ID 1234", row(list, 0));
        assertEquals("Yard Net ID 5678", row(list, 1));
        // a result that carries no scan record is passed over
        ScanResult bare = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("F0:AC:D7:00:0F:0F"), null, -50, 0);
        // A result whose scan record is null goes to every running scan callback; the list must
        // stay at two rows.
        for (ScanCallback cb : MeshAirShadows.Scanner.running()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, bare);
        }
        assertEquals(2, list.getAdapter().getCount());

        scan.findViewById(R.id.buttonScan).performClick();
        // Rescan empties the list at once, and the same two nets then come back from the air.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(AppHost.await(() -> list.getAdapter().getCount() == 2));
    }

    @Test
    public void tapOnNetOpensLoginDialog() throws Exception {
        ListView list = scan.findViewById(android.R.id.list);
        assertTrue(AppHost.await(() -> list.getAdapter().getCount() == 2));
        // Position 1 is the second net, so the dialog opens with 5678 already in the net id field.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Activity login = AppHost.follow(scan);
        assertEquals("5678", ((TextView) login.findViewById(R.id.input_mesh_name)).getText().toString());
        fill(login, null, "abc", "90");
        assertEquals("Please input 4 character password.", ShadowToast.getTextOfLatestToast());
        fill(login, null, "abcd", "");
        assertEquals("Please input rssi.", ShadowToast.getTextOfLatestToast());
        fill(login, null, "abcd", "200");
        assertEquals("Rssi range -70 to -110", ShadowToast.getTextOfLatestToast());
        // 110 is accepted as a positive number; 200 falls outside the range the toast gives.
        // Worked example: 5678 is 0x162E, which gives the bytes 2e 16 00 00 followed by "abcd".
        fill(login, null, "abcd", "110");
        assertArrayEquals(new byte[]{0x2e, 0x16, 0, 0, 'a', 'b', 'c', 'd'},
                MeshService.getInstance().API_get_mesh_info());
        assertTrue(AppHost.follow(login) instanceof MainActivity);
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
        // A non-digit gets the same message as a net id of only three digits.
        fill(create, "12a4", "abcd", "");
        assertEquals("Please input Net id.", ShadowToast.getTextOfLatestToast());
        // Each rejected entry leaves the dialog open; only the valid entry below finishes it.
        // Worked example: 1234 is 0x04D2, which gives the bytes d2 04 00 00.
        assertFalse(create.isFinishing());
        fill(create, "1234", "abcd", "");
        assertTrue(create.isFinishing());
        assertArrayEquals(new byte[]{(byte) 0xd2, 0x04, 0, 0, 'a', 'b', 'c', 'd'},
                MeshService.getInstance().API_get_mesh_info());
        assertTrue(AppHost.follow(create) instanceof MainActivity);

        scan.openOptionsMenu();
        // The options menu item opens the same create dialog as the button.
        shadowOf(scan).clickMenuItem(R.id.menu_create);
        assertTrue(AppHost.follow(scan) instanceof CreateDialog);
    }

    @Test
    public void profileToggleChoosesMainScreenAndSurvivesRestart() throws Exception {
        scan.openOptionsMenu();
        shadowOf(scan).clickMenuItem(R.id.profile_type);
        assertFalse(MeshScanActivity.has_profile);
        scan.finish();
        // Setting the flag before the restart shows that the new screen reads the choice back from
        // the toggle above and does not keep the static value.
        MeshScanActivity.has_profile = true;
        Activity again = AppHost.start();
        assertFalse(MeshScanActivity.has_profile);
        RoboMenu menu = new RoboMenu(again);
        again.onCreateOptionsMenu(menu);
        // The menu title matches the profile choice that was read back.
        assertEquals("Profile No", menu.findItem(R.id.profile_type).getTitle());
        again.findViewById(R.id.buttonCreate).performClick();
        Activity create = fill(AppHost.follow(again), "4321", "wxyz", "90");
        Activity main = AppHost.follow(create);
        assertTrue(main instanceof NoProfileMainActivity);
        // the rssi entered goes out with the net in the create advert, negated
        main.findViewById(R.id.btn_create_mesh).performClick();
        // Confirming the dialog starts the create advert, which Advertiser.phone records.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(0);
        assertEquals(-90, MeshAirShadows.Advertiser.phone[11]);
    }

    @Test
    public void meshScanActivity1ShowsTheScanLayout() {
        // MeshScanActivity1 is built directly rather than from the app's start; only its layout is
        // checked.
        Activity one = Robolectric.buildActivity(MeshScanActivity1.class).setup().get();
        assertNotNull(one.findViewById(R.id.buttonScan));
        assertNotNull(one.findViewById(android.R.id.list));
    }
}
