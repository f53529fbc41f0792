/*
 * Robolectric tests for each function on the no-profile main screen's func_spinner. joined, which
 * OtaTest also calls, logs into Hall on either main screen and joins, waiting on MeshService's
 * list rather than on screen rows. btn_onoff applies the chosen function to every light, and
 * tapping or long-tapping a row applies it to that light only. Results are checked on the frames
 * each Light received, read by last, and on the row text from AppHost.screen, read by row, with
 * light() mapping a list row to its Light.
 */
package com.ralrirex.connectedmesh.profiledemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralrirex.connectedmesh.lib.MeshJoinMethod;
import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.profiledemo.dialog.LogSetDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.RssiSetDialog;
import com.ralrirex.connectedmesh.profiledemo.dialog.UartSendDialog;
import com.ralrirex.connectedmesh.start.AppHost;
import com.ralrirex.connectedmesh.stubs.MeshNodeStandIn.Light;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The no-profile main screen's functions, from the app's start, joined to Hall on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NoProfileTest {
    /**
     * Set by start, which each test calls first.
     */
    private NoProfileMainActivity main;
    private ListView list;

    /**
     * From the start to the main screen of the profile toggle's choice, joined to Hall: tap Hall,
     * password, Join; the first join finds the join method (its dialog), then Ping lists both lights.
     */
    static Activity joined(boolean profile) throws Exception {
        // the profile choice and the central join method saved, so the join runs no join-method detection
        RuntimeEnvironment.getApplication().getSharedPreferences("mesh_demo", 0).edit()
                .putBoolean("has_profile", profile).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("mesh_lib", 0).edit()
                .putInt("mesh_join_method", MeshJoinMethod.JOIN_METHOD_CENTRAL).commit();
        // The join method saved above means this join shows no detection dialog.
        Activity main = AppHost.login("1234");
        main.findViewById(R.id.join_mesh).performClick();
        // Waits on the service list, not on screen rows, so it works for both main screens.
        assertTrue(AppHost.await(() -> MeshService.getInstance().API_get_list().size() == 2));
        return main;
    }

    /**
     * func is a spinner position; run(0) lets the selection listener apply it before the test
     * acts.
     */
    private void start(int func) throws Exception {
        main = (NoProfileMainActivity) joined(false);
        list = main.findViewById(R.id.bt_addr_list);
        ((Spinner) main.findViewById(R.id.func_spinner)).setSelection(func);
        AppHost.run(0);
    }

    /**
     * A row maps to its Light through the MeshService list entry at the same index, so this relies
     * on the screen listing lights in that list's order.
     */
    private Light light(int row) {
        return AppHost.air.light(MeshService.getInstance().API_get_list().get(row).btAddrStr);
    }

    private String row(int i) {
        // The text after "row i: " up to the line end; if the screen has no such row, indexing [1]
        // throws.
        return AppHost.screen(main).split("row " + i + ": ")[1].split("\n")[0];
    }

    /** The last frame the light got, once it is one on the channel to the target. */
    private static byte[] last(Light l, int channel, byte[] target) {
        // Only the newest frame is tested, so an older matching frame never ends the wait; the
        // layout read here is the target in bytes 1 to 4 and the channel in byte 5.
        assertTrue(AppHost.await(() -> {
            byte[] f = l.received.get(l.received.size() - 1);
            return (f[5] & 0xFF) == channel && Arrays.equals(target, Arrays.copyOfRange(f, 1, 5));
        }));
        return l.received.get(l.received.size() - 1);
    }

    private static boolean ledOn(ListView list, int row) {
        // getView builds a fresh row view, so its background reflects the adapter's current LED
        // state.
        return shadowOf(list.getAdapter().getView(row, null, list).findViewById(R.id.img).getBackground())
                .getCreatedFromResId() == R.drawable.led_on;
    }

    @Test
    public void onOffByUserChannelForAllAndOne() throws Exception {
        start(NoProfileMainActivity.FUNC_ONOFF);
        main.findViewById(R.id.btn_onoff).performClick();
        for (Light l : AppHost.hall.lights) {
            // The button broadcasts on channel 42, and every light must receive the same payload
            // in bytes 10 to 17.
            byte[] f = last(l, 42, MeshService.broadcast_addr);
            assertArrayEquals(new byte[] {(byte) 0xC0, 0, 50, 50, 0, 0, 0, 0}, Arrays.copyOfRange(f, 10, 18));
        }
        list.performItemClick(null, 1, 0);
        // A row tap instead targets that light's vaddr on channel 32, and lights the row's LED.
        byte[] f = last(light(1), 32, light(1).vaddr);
        assertEquals(55, f[12]);
        assertTrue(ledOn(list, 1));
    }

    @Test
    public void rssiGetShowsLimitAndChildForAllAndOne() throws Exception {
        start(NoProfileMainActivity.FUNC_RSSI_GET);
        main.findViewById(R.id.btn_onoff).performClick();
        // A split length of 3 means "child 0 : " appears twice, once in each light's row.
        assertTrue(AppHost.await(() -> AppHost.screen(main).split("child 0 : ").length == 3));
        // Each light reports the other light as its child, with the MAC reversed and lowercased,
        // at -60.
        assertTrue(row(0).endsWith("rssi limit:-90 child 0 : " + rev(light(1).mac) + " -60"));
        assertTrue(row(1).endsWith("rssi limit:-90 child 0 : " + rev(light(0).mac) + " -60"));
        light(0).rssiLimit = -70;
        light(1).rssiLimit = -70;
        // Both limits change, but only row 0 is tapped, so row 1 keeps showing -90.
        list.performItemClick(null, 0, 0);
        assertTrue(AppHost.await(() -> row(0).contains("rssi limit:-70 child 0")));
        assertTrue(row(1).contains("rssi limit:-90 child 0"));
    }

    /**
     * Reverses the six colon-separated parts and lowercases them, e.g. "AA:BB:CC:DD:EE:FF" gives
     * "ff:ee:dd:cc:bb:aa"; a MAC with fewer than six parts throws.
     */
    private static String rev(String mac) {
        String[] p = mac.toLowerCase().split(":");
        return String.join(":", Arrays.asList(p[5], p[4], p[3], p[2], p[1], p[0]));
    }

    @Test
    public void rssiSetDialogSetsOneOrAll() throws Exception {
        start(NoProfileMainActivity.FUNC_RSSI_SET);
        list.performItemClick(null, 1, 0);
        set((RssiSetDialog) AppHost.follow(main), R.id.rssi, "80");
        assertTrue(AppHost.await(() -> light(1).rssiLimit == -80));
        assertEquals(-90, light(0).rssiLimit);
        main.findViewById(R.id.btn_onoff).performClick();
        set((RssiSetDialog) AppHost.follow(main), R.id.rssi, "100");
        assertTrue(AppHost.await(() -> light(0).rssiLimit == -100 && light(1).rssiLimit == -100));
    }

    private static void set(Activity dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(R.id.ok).performClick();
    }

    @Test
    public void logConfigOpensLogSetDialogFromATap() throws Exception {
        start(NoProfileMainActivity.FUNC_LOG_CONFIG);
        main.findViewById(R.id.btn_onoff).performClick();
        // Log config refuses the all-lights button; only a row tap opens LogSetDialog.
        assertEquals("Not Supported.", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 0);
        LogSetDialog log = (LogSetDialog) AppHost.follow(main);
        log.findViewById(R.id.get).performClick();
        assertEquals(0x28, last(light(1), 0x11, light(1).vaddr)[6]);
    }

    @Test
    public void uartSendsToAllFromTheButtonAndToOneFromATapOrLongTap() throws Exception {
        start(NoProfileMainActivity.FUNC_UART);
        // The trailing nine bytes that a send of the typed "300" must end with.
        byte[] uart = {6, (byte) 0xF1, (byte) 0xF1, 0x1B, 2, 1, 44, 74, 0x7E};
        main.findViewById(R.id.btn_onoff).performClick();
        set((UartSendDialog) AppHost.follow(main), R.id.inputdata, "300");
        // The button's send is a broadcast on channel 0x20, checked at light(1).
        byte[] f = last(light(1), 0x20, MeshService.broadcast_addr);
        assertArrayEquals(uart, Arrays.copyOfRange(f, f.length - 9, f.length));
        list.performItemClick(null, 1, 0);
        set((UartSendDialog) AppHost.follow(main), R.id.inputdata, "300");
        f = last(light(1), 0x20, light(1).vaddr);
        assertArrayEquals(uart, Arrays.copyOfRange(f, f.length - 9, f.length));
        // The long-click listener is called directly with a null view; row 0 then gets its own
        // send.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        set((UartSendDialog) AppHost.follow(main), R.id.inputdata, "300");
        // Called only for its wait and assert; the frame is not checked further.
        last(light(0), 0x20, light(0).vaddr);
    }

    @Test
    public void signStatusListedForAllAndOne() throws Exception {
        start(NoProfileMainActivity.FUNC_SIGN_STATUS);
        main.findViewById(R.id.btn_onoff).performClick();
        // Both lights start out signed.
        assertTrue(AppHost.await(() -> row(0).endsWith("signStatus:signed") && row(1).endsWith("signStatus:signed")));
        light(0).signed = false;
        light(1).signed = false;
        // Only row 1 is queried again, so row 0 keeps its earlier "signed".
        list.performItemClick(null, 1, 0);
        assertTrue(AppHost.await(() -> row(1).endsWith("signStatus:unsign")));
        assertTrue(row(0).endsWith("signStatus:signed"));
        assertTrue(ledOn(list, 1));
    }

    @Test
    public void mlibVersionListedForAllAndOne() throws Exception {
        start(NoProfileMainActivity.FUNC_MLIB_VERSION);
        main.findViewById(R.id.btn_onoff).performClick();
        assertTrue(AppHost.await(() -> row(0).endsWith("mlib:1.2.0") && row(1).endsWith("mlib:1.2.0")));
        light(0).mlibVer = "1.3.0";
        light(1).mlibVer = "1.3.0";
        list.performItemClick(null, 0, 0);
        // Only row 0 is refreshed with the new version; row 1 keeps 1.2.0.
        assertTrue(AppHost.await(() -> row(0).endsWith("mlib:1.3.0")));
        assertTrue(row(1).endsWith("mlib:1.2.0"));
    }

    @Test
    public void userChannelDataToastedWithSendersLedOn() throws Exception {
        start(NoProfileMainActivity.FUNC_ONOFF);
        AppHost.air.sendUser(light(1), 0x25, new byte[] {1, 2, (byte) 0xAB});
        // The toast shows the channel as hex digits and the data as uppercase hex, e.g. 0x25 and
        // {1, 2, 0xAB} give "Channel:25, Data:0102AB".
        assertTrue(AppHost.await(() -> "Channel:25, Data:0102AB".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(ledOn(list, 1));
        assertTrue(!ledOn(list, 0));
        AppHost.air.sendUser(light(0), 0x31, new byte[] {7});
        assertTrue(AppHost.await(() -> "Channel:31, Data:07".equals(ShadowToast.getTextOfLatestToast())));
        // Only the latest sender's LED stays on; the previous sender's goes off.
        assertTrue(ledOn(list, 0));
        assertTrue(!ledOn(list, 1));
    }
}
