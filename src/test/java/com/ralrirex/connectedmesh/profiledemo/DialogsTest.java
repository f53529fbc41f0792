package com.ralrirex.connectedmesh.profiledemo;

import static com.ralrirex.connectedmesh.profiledemo.ControlTest.choose;
import static com.ralrirex.connectedmesh.profiledemo.ControlTest.drag;
import static com.ralrirex.connectedmesh.profiledemo.ControlTest.joined;
import static com.ralrirex.connectedmesh.profiledemo.ControlTest.light;
import static com.ralrirex.connectedmesh.profiledemo.ControlTest.open;
import static com.ralrirex.connectedmesh.profiledemo.ControlTest.sent;
import static com.ralrirex.connectedmesh.profiledemo.ControlTest.sentOne;
import static com.ralrirex.connectedmesh.profiledemo.ControlTest.silent;
import static com.ralrirex.connectedmesh.profiledemo.ControlTest.to;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrirex.connectedmesh.profiledemo.dialog.BtnFuncDialog;
import com.ralrirex.connectedmesh.start.AppHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The function spinner's dialogs on the profile main screen, joined to Hall, each to the frame the lights get. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Positions in the function spinner, continuing after ControlTest's four control entries (0 to
     * 3), so each value is the index passed to open.
     */
    private static final int SCENE = 4, GROUP = 5, NAME = 6, SENSOR = 7, TIME = 8, LOWPOWER = 9, LOG = 10,
            TEST = 11, UART = 12, GATEWAY = 13, EXIT = 14;
    /** A profile frame to every light, unit 0. */
    private static final String EVERY = "03ffffffff20000100000100010080";

    /**
     * Sets the text of an EditText in the given screen; nothing is sent until a button is pressed.
     */
    private static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    private static String press(Activity a, int button) throws Exception {
        // Fails unless the click sends exactly one frame, then returns that frame as hex so the
        // caller can compare it whole.
        return sentOne(() -> a.findViewById(button).performClick());
    }

    @Test
    public void sceneStoreAndRecall() throws Exception {
        // Row 0 means the dialog targets unit 0 of light 0, so both frames begin with to(0).
        Activity scene = open(joined(), SCENE, 0);
        // The spinner position is the scene number, which is why 02 ends both the store and the
        // recall frame.
        choose(scene, R.id.spin_scene, 2);
        assertEquals(to(0) + "020302", press(scene, R.id.btnSceneStore));
        assertEquals(to(0) + "0d0302", press(scene, R.id.btnSceneRecall));
    }

    @Test
    public void groupAddAndRemoveOnAUnitOrOnAll() throws Exception {
        Activity main = joined();
        // Tapping a row routes the add and remove to that light's unit, while row -1 below opens
        // the same dialog addressed to every light.
        Activity group = open(main, GROUP, 0);
        choose(group, R.id.spin_group, 3);
        assertEquals(to(0) + "1800030100", press(group, R.id.btnAdd));
        assertEquals(to(0) + "1c00030100", press(group, R.id.btnDel));
        group.finish();
        Activity all = open(main, GROUP, -1);
        assertEquals(EVERY + "180000ffff", press(all, R.id.btnAdd));
    }

    @Test
    public void namesOfDeviceGroupAndMeshSetAndGet() throws Exception {
        // The first press comes before any text is typed, so the dialog must refuse it with the
        // "Input" toast and send nothing.
        Activity name = open(joined(), NAME, 0);
        silent(() -> name.findViewById(R.id.btnDeviceName).performClick());
        assertEquals("Input", ShadowToast.getTextOfLatestToast());
        type(name, R.id.inputdata, "lamp");
        assertEquals(to(0) + "44006c616d70", press(name, R.id.btnDeviceName));
        // to all, for group 0 of the dialog's spinner, version 1
        assertEquals(EVERY + "4700000100046c616d70", press(name, R.id.btnGroupName));
        assertEquals(to(0) + "3d006d5f6c616d70", press(name, R.id.btnMeshName));
        // The get buttons ignore the typed text: each sends a short request to the tapped unit.
        assertEquals(to(0) + "4100", press(name, R.id.btnGetDeviceName));
        assertEquals(to(0) + "460000", press(name, R.id.btnGetGroupName));
        assertEquals(to(0) + "3c00", press(name, R.id.btnGetMeshName));
    }

    @Test
    public void sensorSettingsOnOffSensitivityAndGet() throws Exception {
        Activity sensor = open(joined(), SENSOR, 0);
        // Pressing the on/off button flips its label to "Off", so the label shows the action the
        // next press would take.
        assertEquals(to(0) + "57040101", press(sensor, R.id.btnOnoffSensorOnoff));
        assertEquals("Off", ((TextView) sensor.findViewById(R.id.btnOnoffSensorOnoff)).getText().toString());
        assertEquals(to(0) + "5a04011f05", press(sensor, R.id.btnAdd));
        assertEquals("2%", ((TextView) sensor.findViewById(R.id.tvOnoffSensitivity)).getText().toString());
        // One minus from 2% sends a frame; a second minus at 1% sends nothing and leaves the text
        // at 1%, so 1% is the floor the dialog keeps.
        assertEquals(to(0) + "5a04019002", press(sensor, R.id.btnMinus));
        silent(() -> sensor.findViewById(R.id.btnMinus).performClick());
        assertEquals("1%", ((TextView) sensor.findViewById(R.id.tvOnoffSensitivity)).getText().toString());
        // The luminance bar sends on stopTrackingTouch through drag, not on each progress change.
        assertEquals(to(0) + "5a04020080", sentOne(() -> drag(sensor.findViewById(R.id.sbLuminanceSensitivity), 50)));
        assertEquals(to(0) + "500401", press(sensor, R.id.btnGetOnoffSensitivity));
    }

    @Test
    public void timeSyncAndWeekdaySchedule() throws Exception {
        Activity main = joined();
        Activity[] time = new Activity[1];
        // the tap asks the time, the dialog the schedules
        assertEquals(Arrays.asList(to(0) + "9004", to(0) + "c004"), sent(() -> time[0] = open(main, TIME, 0)));
        // Only the prefix is compared, because the rest of the sync frame is not fixed by this
        // test.
        assertTrue(press(time[0], R.id.btnTimeSync).startsWith(to(0) + "9304"));
        // OK is checked first with no weekday chosen, then with a day but no time; each refusal
        // has its own toast and sends nothing.
        silent(() -> time[0].findViewById(R.id.ok).performClick());
        assertEquals("Select day", ShadowToast.getTextOfLatestToast());
        ListView days = time[0].findViewById(R.id.device_list);
        // A null view is enough because the list's click handler is only given the position;
        // position 1 is the day the expected frame shows as mask 0x02.
        days.performItemClick(null, 1, 0);
        silent(() -> time[0].findViewById(R.id.ok).performClick());
        assertEquals("Please Set Schedule Time", ShadowToast.getTextOfLatestToast());
        time[0].findViewById(R.id.btnScheduleTimeChoose).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is set on the picker and its positive button pressed; run(0) then lets the
        // posted callback update the schedule label before it is read.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(0);
        assertEquals("Schedul Time:7:30", ((TextView) time[0].findViewById(R.id.tvScheduleTime)).getText().toString());
        // slot 0, on, at 7:30 on Mondays (day mask 0x02), for all, no action data, transition 300
        assertEquals(to(0) + "c3040001030000000000071e000202ffff0000000000020000000000002c01", press(time[0], R.id.ok));
        // Deleting sends only the slot, 00, with no schedule data.
        assertEquals(to(0) + "c60400", press(time[0], R.id.btnScheduleDel));
    }

    @Test
    public void lowPowerChannelsAddedListedAndDeleted() throws Exception {
        Activity main = joined();
        Activity[] lp = new Activity[1];
        // Opening the dialog sends one frame to the unit before any input, and the channel list
        // starts empty.
        assertEquals(to(0) + "51000100", sentOne(() -> lp[0] = open(main, LOWPOWER, 0)));
        ListView list = lp[0].findViewById(R.id.device_list);
        assertEquals(0, list.getCount());
        // Validation order: an 11-character MAC fails first, then an empty channel, then 256,
        // which is past one byte, and then an 11-digit number, which gets the same toast as the
        // empty field because it cannot be parsed as an int.
        type(lp[0], R.id.inputMac, "A1B2C3D4E5F");
        silent(() -> lp[0].findViewById(R.id.btnChannelAdd).performClick());
        assertEquals("Input Mac Err", ShadowToast.getTextOfLatestToast());
        type(lp[0], R.id.inputMac, "A1B2C3D4E5F6");
        silent(() -> lp[0].findViewById(R.id.btnChannelAdd).performClick());
        assertEquals("Input Channel Err", ShadowToast.getTextOfLatestToast());
        type(lp[0], R.id.inputChannel, "256");
        silent(() -> lp[0].findViewById(R.id.btnChannelAdd).performClick());
        assertEquals("Channel Err", ShadowToast.getTextOfLatestToast());
        type(lp[0], R.id.inputChannel, "99999999999");
        silent(() -> lp[0].findViewById(R.id.btnChannelAdd).performClick());
        assertEquals("Input Channel Err", ShadowToast.getTextOfLatestToast());
        type(lp[0], R.id.inputChannel, "37");
        // unit mask 1, channel 37, the address last byte first
        assertEquals(to(0) + "5200010025f6e5d4c3b2a1", press(lp[0], R.id.btnChannelAdd));
        // The row appears only once the add has been answered, so the test waits for the screen
        // text rather than reading it at once.
        assertTrue(AppHost.await(() -> AppHost.screen(lp[0]).contains("row 0: A1B2C3D4E5F6    37")));
        View row = list.getAdapter().getView(0, null, list);
        // The row's delete button sends a frame that repeats the add's mask, channel and reversed
        // address, and the list then empties.
        assertEquals(to(0) + "5600010025f6e5d4c3b2a1", sentOne(() -> row.findViewById(R.id.btnDel).performClick()));
        assertTrue(AppHost.await(() -> list.getCount() == 0));
    }

    @Test
    public void logLevelSetAndGetAndLogDataIntoTheDeviceLogFile() throws Exception {
        Activity log = open(joined(), LOG, 0);
        choose(log, R.id.spin_loglevel, 3);
        // The log frames do not begin with to(0); each is a fixed header, then an opcode byte, the
        // rest of the header, and the argument, here spinner position 3 as 03.
        assertEquals("0301010000112700010080" + "03", press(log, R.id.ok));
        assertTrue(AppHost.await(() -> "Log level set status0".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("03010100001128" + "00010080", press(log, R.id.get));
        assertTrue(AppHost.await(() -> "Log level get 3".equals(ShadowToast.getTextOfLatestToast())));
        light(0).log.add("boot ok");
        assertEquals("0301010000112900010080" + "01", press(log, R.id.get_data));
        assertTrue(AppHost.await(() -> "Log Data Finish".equals(ShadowToast.getTextOfLatestToast())));
        File dir = new File(Environment.getExternalStorageDirectory(), "ralrirex/log/devices");
        // Exactly one file in the device log directory must end with this suffix, and it must hold
        // the added line behind three spaces of indent.
        File[] files = dir.listFiles((d, n) -> n.endsWith("_F0ACD7000001.log"));
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains("   boot ok"));
        assertEquals("0301010000112700010080" + "ff", press(log, R.id.clear_data));
        assertTrue(light(0).log.isEmpty());
    }

    @Test
    public void counterTestStartsClearingThenAddsAndGetsTheCount() throws Exception {
        // Row -1 addresses every light, so every frame begins with EVERY.
        Activity test = open(joined(), TEST, -1);
        String add = EVERY + "fc02" + "64".repeat(100);
        // The 700 ms run inside the step lets the timed adds go out, so sent collects them along
        // with the clear.
        List<String> frames = sent(() -> {
            test.findViewById(R.id.start).performClick();
            AppHost.run(700);
        });
        // clear, then an add of 100 bytes of 100 every 300 ms
        assertEquals(Arrays.asList(EVERY + "f902", add, add), frames.subList(0, 3));
        assertTrue(sent(() -> test.findViewById(R.id.get).performClick()).contains(EVERY + "fa02"));
        assertTrue(sent(() -> test.findViewById(R.id.clear).performClick()).contains(EVERY + "f902"));
        // Cancel finishes the screen; the silent 400 ms run then proves no further add is sent.
        test.findViewById(R.id.cancel).performClick();
        assertTrue(test.isFinishing());
        // the adds stop with the screen
        silent(() -> AppHost.run(400));
    }

    @Test
    public void uartFrameOfTheTypedNumber() throws Exception {
        Activity uart = open(joined(), UART, 0);
        // An empty field sends nothing, and so does a number too long for an int.
        silent(() -> uart.findViewById(R.id.ok).performClick());
        // too long for an int: nothing is sent
        type(uart, R.id.inputdata, "99999999999");
        silent(() -> uart.findViewById(R.id.ok).performClick());
        type(uart, R.id.inputdata, "300");
        // vendor 0x0004: 0x06, then f1 f1 1b 02, the value high byte first, the sum of bytes 2..5, 7e
        assertEquals(to(0) + "048006f1f11b02012c4a7e", press(uart, R.id.ok));
    }

    @Test
    public void gatewayConfigOnlyForALightWhoseVendorDataNamesAGateway() throws Exception {
        Activity main = joined();
        // both lights answer the ping as gateways (app id 0xF10D); vendor byte 0 names a normal one, 1 a gateway
        for (int i = 0; i < 2; i++) {
            // The ping below reports these values, and the dialog reads vendor byte 0: 0 opens
            // nothing, 1 opens the config.
            light(i).appId = (short) 0xF10D;
            light(i).vendor = new byte[] {(byte) i};
        }
        main.findViewById(R.id.btn_ping).performClick();
        assertTrue(AppHost.await(() -> AppHost.screen(main).contains("Gateway")));
        // open returns null because no screen opened, and the refusal is shown as a toast.
        assertEquals(null, open(main, GATEWAY, 0));
        assertEquals("Only Gateway Can Config", ShadowToast.getTextOfLatestToast());
        Activity config = open(main, GATEWAY, 1);
        silent(() -> config.findViewById(R.id.ok).performClick());
        assertEquals("Please input round interval", ShadowToast.getTextOfLatestToast());
        // 4 is rejected by the bound in the toast; 10 passes and shows as 0a in the frame.
        type(config, R.id.et_round_interval, "4");
        silent(() -> config.findViewById(R.id.ok).performClick());
        assertEquals("Round Interval should be larger than 5", ShadowToast.getTextOfLatestToast());
        type(config, R.id.et_round_interval, "10");
        assertEquals(to(1) + "0480" + "03010a000000", press(config, R.id.ok));
        assertEquals(to(1) + "0480" + "02", press(config, R.id.get));
    }

    @Test
    public void switchButtonConfigOpenedByIntentSendsItAndAsksItBack() throws Exception {
        Activity main = joined();
        // a tap picks the unit; a light that is no gateway opens nothing
        assertEquals(null, open(main, GATEWAY, 0));
        // The switch-button screen has no spinner entry here, so it is started by intent on the
        // main screen, addressing the unit picked by the tap above.
        Activity btn = AppHost.launch(new Intent(main, BtnFuncDialog.class));
        choose(btn, R.id.spin_btn_index, 1);
        choose(btn, R.id.spin_btn_func, 5);
        choose(btn, R.id.spin_group, 3);
        // An 11-digit parameter cannot be parsed, so OK shows "Input Err" and sends nothing.
        type(btn, R.id.et_para, "99999999999");
        silent(() -> btn.findViewById(R.id.ok).performClick());
        assertEquals("Input Err", ShadowToast.getTextOfLatestToast());
        type(btn, R.id.et_para, "300");
        // button 1, function 5, event, group address type, group 2, the short parameter at 13; then the get
        assertEquals(Arrays.asList(to(0) + "0090" + "010501010200000000000000002c010000", to(0) + "0190" + "00"),
                sent(() -> btn.findViewById(R.id.ok).performClick()));
    }

    @Test
    public void exitOneDeviceOrAllAfterConfirmation() throws Exception {
        Activity main = joined();
        open(main, EXIT, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deivce will exit mesh for reconfig!", shadowOf(confirm).getMessage().toString());
        // The negative button dismisses the confirmation without sending; only the positive button
        // sends the exit frame.
        silent(() -> confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        open(main, EXIT, 0);
        assertEquals(to(0) + "300001", sentOne(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        // Row -1 sends the same exit frame to every light instead of the tapped unit.
        open(main, EXIT, -1);
        assertEquals(EVERY + "300001", sentOne(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
    }
}
