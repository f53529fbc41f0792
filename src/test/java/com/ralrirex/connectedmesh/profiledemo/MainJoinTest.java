/*
 * Robolectric tests that drive the profile main screen after AppHost.login: joining Hall, listing
 * and pinging its lights, Exit and Back, adding the lights found in the search screen, join-method
 * detection, and refused joins and adds. login stores the join method in the "mesh_lib"
 * preferences before logging in, so the join that follows reads it. It then hooks sub_info so that
 * each status change is appended to status, and the tests assert on that exact sequence.
 * addBothFromSearch and detected step through the search screen and the detection dialogs. Every
 * asynchronous outcome is waited for with AppHost.await.
 */
package com.ralrirex.connectedmesh.profiledemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshJoinMethod;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.start.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile main screen's joins, device list and adding devices, from the start on the mesh node stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainJoinTest {
    /**
     * Screen returned by the latest login; every helper reads its views from here, so login must
     * run first.
     */
    private Activity main;
    /**
     * First comma-separated field of each sub_info text, in the order shown.
     */
    private final List<String> status = new ArrayList<>();

    /** Logs into Hall with the given join method saved (0: none yet, so the first join asks for one). */
    private void login(String pwd, int savedMethod) throws Exception {
        // commit() writes synchronously, so the value is stored before the login below reads it; 0
        // is the value a test passes to force detection.
        RuntimeEnvironment.getApplication().getSharedPreferences("mesh_lib", 0).edit()
                .putInt("mesh_join_method", savedMethod).commit();
        main = AppHost.login(pwd);
        // Cleared because refusedJoinsAndAddsAreShown logs in twice and must not see the first
        // session's statuses.
        status.clear();
        ((TextView) main.findViewById(R.id.sub_info)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Keeps the text before the first comma, e.g. "Connected, xyz" gives "Connected";
                // text with no comma is kept whole.
                status.add(s.toString().split(",")[0]);
            }
        });
    }

    private String info() {
        return ((TextView) main.findViewById(R.id.info)).getText().toString();
    }

    private int rows() {
        // Counts adapter rows, so the screen must already have set an adapter on bt_addr_list.
        return ((ListView) main.findViewById(R.id.bt_addr_list)).getAdapter().getCount();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
    }

    /** Create: SearchDialog lists both discoverable nodes, all are checked, OK hands the result back. */
    private void addBothFromSearch() throws Exception {
        tap(R.id.btn_create_mesh);
        // peek leaves the intent queued for AppHost.follow, and the reference is kept so the
        // result can be delivered back on the last line.
        Intent request = shadowOf(main).peekNextStartedActivity();
        Activity search = AppHost.follow(main);
        // Both fresh nodes must be listed before Check All, or OK would return a partial
        // selection.
        assertTrue(AppHost.await(() -> ((ListView) search.findViewById(R.id.device_list)).getCount() == 2));
        assertTrue(AppHost.screen(search).contains(AppHost.fresh.mac + " (1,2)"));
        ((CheckBox) search.findViewById(R.id.checkBoxAll)).setChecked(true);
        search.findViewById(R.id.ok).performClick();
        // Robolectric does not deliver results between activities, so the search screen's code and
        // intent are handed to main by hand.
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    /** Waits out a join-method detection: progress dialog, then the result dialog; returns its message. */
    private static String detected() {
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Up to three await rounds, because one may end before detection finishes; the loop stops
        // as soon as the progress dialog closes.
        for (int i = 0; i < 3 && progress.isShowing(); i++) {
            AppHost.await(() -> !progress.isShowing());
        }
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the result dialog so that later dialogs, and later calls of this helper, are
        // not stacked on top of it.
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return shadowOf(result).getMessage().toString();
    }

    @Test
    public void joinFillsTheListPingRebuildsItExitAndBackLeave() throws Exception {
        // A saved central method means the join runs no detection.
        login("1234", MeshJoinMethod.JOIN_METHOD_CENTRAL);
        tap(R.id.join_mesh);
        assertTrue(AppHost.await(() -> rows() == 2));
        // An exact list, so any extra or reordered status fails the test.
        assertEquals(Arrays.asList("Scaning", "Connecting", "Connected", "Ready"), status);
        assertEquals("Welcome.devices:2/2", info());
        String screen = AppHost.screen(main);
        assertTrue(screen.contains("Mac: " + AppHost.hall.lights.get(0).mac) && screen.contains("Mac: " + AppHost.hall.lights.get(1).mac));

        tap(R.id.btn_ping);
        // Ping empties the list at once; the replies then refill it with both lights.
        assertEquals(0, rows());
        assertTrue(AppHost.await(() -> rows() == 2));

        tap(R.id.stop_button);
        // Exit updates the info text and the list synchronously, but "Disconnected" only arrives
        // later, hence the await.
        assertEquals("Exited", info());
        assertEquals(0, rows());
        assertTrue(AppHost.await(() -> status.contains("Disconnected")));
        assertFalse(MeshService.getInstance().API_get_connection_status());

        tap(R.id.join_mesh);
        assertTrue(AppHost.await(() -> rows() == 2));
        // Back both leaves the mesh and finishes the screen, as the next two asserts check.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertFalse(MeshService.getInstance().API_get_connection_status());
    }

    @Test
    public void createAddsTheCheckedDevicesOneAfterTheOther() throws Exception {
        login("1234", MeshJoinMethod.JOIN_METHOD_CENTRAL);
        addBothFromSearch();
        assertTrue(AppHost.await(() -> ShadowToast.showedToast("add Device Success, " + AppHost.fresh.mac)));
        // fresh2 still has no net when the first success toast shows, which proves the adds run
        // one after the other rather than together.
        assertNull(AppHost.fresh2.net);
        assertTrue(AppHost.await(() -> ShadowToast.showedToast("add Device Success, " + AppHost.fresh2.mac)));
        assertEquals(AppHost.hall, AppHost.fresh.net);
        assertEquals(AppHost.hall, AppHost.fresh2.net);
    }

    @Test
    public void joinMethodIsDetectedAfterTheFirstJoinAndFromTheMenuAndUsedNext() throws Exception {
        // Saving JOIN_METHOD_INIT makes the first join run detection once it reaches Ready.
        login("1234", MeshJoinMethod.JOIN_METHOD_INIT);
        tap(R.id.join_mesh);
        assertTrue(AppHost.await(() -> status.contains("Ready")));
        assertEquals("Test Result:\nUse Peripheral Join", detected());
        // The detected method is persisted under the same key that login writes.
        assertEquals(MeshJoinMethod.JOIN_METHOD_PERIPHERAL, main.getSharedPreferences("mesh_lib", 0).getInt("mesh_join_method", 0));

        tap(R.id.stop_button);
        // Gives the exit 500 ms to settle before rejoining.
        AppHost.run(500);
        status.clear();
        tap(R.id.join_mesh);
        assertTrue(AppHost.await(() -> rows() == 2));
        // The saved peripheral method is now the join's first status.
        assertEquals("Peripheral", status.get(0));

        // The menu item runs detection again on demand, through the same dialogs.
        shadowOf(main).clickMenuItem(R.id.menu_join_type);
        assertEquals("Test Result:\nUse Peripheral Join", detected());
    }

    @Test
    public void refusedJoinsAndAddsAreShown() throws Exception {
        // Hall refuses this password; the expected toast text includes its trailing space.
        login("0000", MeshJoinMethod.JOIN_METHOD_CENTRAL);
        tap(R.id.join_mesh);
        assertTrue(AppHost.await(() -> ShadowToast.showedToast("Wrong password ")));
        assertTrue(AppHost.await(() -> status.contains("Disconnected")));
        assertFalse(MeshService.getInstance().API_get_connection_status());

        login("1234", MeshJoinMethod.JOIN_METHOD_CENTRAL);
        // With air busy, the join is answered with "Already Connected" and info stays empty.
        AppHost.air.busy = true;
        tap(R.id.join_mesh);
        assertTrue(AppHost.await(() -> ShadowToast.showedToast("Already Connected")));
        assertEquals("", info());

        // refuseAdd makes each add fail with status 1, so fresh never gets a net.
        AppHost.air.refuseAdd = true;
        addBothFromSearch();
        assertTrue(AppHost.await(() -> ShadowToast.showedToast("add Device Fail, status:1, addr: " + AppHost.fresh.mac)));
        assertNull(AppHost.fresh.net);
    }
}
