package com.ralrirex.connectedmesh.profiledemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.profiledemo.dialog.hsl.ODColorBallDialog;
import com.ralrirex.connectedmesh.start.AppHost;
import com.ralrirex.connectedmesh.stubs.MeshNodeStandIn.Light;
import com.ralrirex.connectedmesh.stubs.MeshNodeStandIn.Unit;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Device control from the profile main screen, joined to Hall: on/off, level, CTL, HSL, and the routing. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    private static final int ONOFF = 0, LEVEL = 1, CTL = 2, HSL = 3;
    /** Channel 0x20, unit mode to unit 0 (mask 1), from unit 0 at the phone's vaddr (00 01 00 80 in Hall). */
    private static final String UNIT0 = "20000100000100010080";
    /** A profile frame to every light and unit (mask 0xffff). */
    static final String ALL = "03ffffffff2000ffff000100010080";

    /** From the app's start: tap Hall, log in with its password, join, ping: both lights listed. */
    static Activity joined() throws Exception {
        Activity main = NoProfileTest.joined(true);
        main.findViewById(R.id.btn_ping).performClick();
        // listed, and each light's composition asked in turn (the HSL light last)
        assertTrue(AppHost.await(() -> AppHost.screen(main).contains("func: hsl")));
        AppHost.run(200);
        return main;
    }

    static Light light(int i) {
        return AppHost.hall.lights.get(i);
    }

    /** The start of a profile frame to unit 0 of a light. */
    static String to(int i) {
        return "03" + Util.byte2HexStr(light(i).vaddr) + UNIT0;
    }

    /** The start of a profile frame to a group, sent to every light. */
    static String group(int g) {
        return String.format("03ffffffff200101%02x000100010080", g);
    }

    /** Chooses an entry of a spinner and lets its listener run. */
    static void choose(Activity activity, int spinner, int pos) {
        ((Spinner) activity.findViewById(spinner)).setSelection(pos);
        AppHost.run(0);
    }

    /** Chooses a function, then taps list row `row`, or the button for row -1; returns what opened. */
    static Activity open(Activity main, int func, int row) throws Exception {
        choose(main, R.id.func_spinner, func);
        if (row < 0) {
            main.findViewById(R.id.btn_onoff).performClick();
        } else {
            ListView list = main.findViewById(R.id.bt_addr_list);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        }
        AppHost.run(0);
        return AppHost.follow(main);
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs a step and returns the frames the lights received from it, in order. */
    static List<String> sent(Step action) throws Exception {
        int before = AppHost.air.received().size();
        action.run();
        AppHost.await(() -> AppHost.air.received().size() > before);
        AppHost.run(200);
        List<String> frames = new ArrayList<>();
        for (byte[] f : AppHost.air.received().subList(before, AppHost.air.received().size())) {
            frames.add(Util.byte2HexStr(f));
        }
        return frames;
    }

    /** Runs a step that must send nothing. */
    static void silent(Step action) throws Exception {
        int before = AppHost.air.received().size();
        action.run();
        AppHost.run(300);
        assertEquals(before, AppHost.air.received().size());
    }

    static String sentOne(Step action) throws Exception {
        List<String> frames = sent(action);
        assertEquals(frames.toString(), 1, frames.size());
        return frames.get(0);
    }

    static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static Unit unit(int i) {
        return light(i).units.get(0);
    }

    private static View row(Activity main, int row) {
        ListView list = main.findViewById(R.id.bt_addr_list);
        return list.getAdapter().getView(row, null, list);
    }

    private static int led(Activity main, int row) {
        return shadowOf(row(main, row).findViewById(R.id.img).getBackground()).getCreatedFromResId();
    }

    @Test
    public void onOffButtonForAllOrGroupAndUnitTapWithLedFollowingStatus() throws Exception {
        Activity main = joined();
        View button = main.findViewById(R.id.btn_onoff);
        assertEquals(ALL + "420301", sentOne(button::performClick));
        assertTrue(unit(0).onoff && unit(1).onoff);
        assertEquals("Off", ((TextView) button).getText().toString());

        choose(main, R.id.group_spinner, 1);
        assertEquals(group(0) + "420300", sentOne(button::performClick));
        assertTrue(!unit(0).onoff && !unit(1).onoff);
        choose(main, R.id.group_spinner, 2);
        assertEquals(group(1) + "420301", sentOne(button::performClick));
        assertTrue("group 1 holds no unit", !unit(0).onoff && !unit(1).onoff);

        assertEquals(to(0) + "430301", sentOne(() -> open(main, ONOFF, 0)));
        assertTrue(AppHost.await(() -> led(main, 0) == R.drawable.led_on));
        assertTrue(unit(0).onoff && !unit(1).onoff);
        assertEquals(to(0) + "430300", sentOne(() -> open(main, ONOFF, 0)));
        assertTrue(AppHost.await(() -> led(main, 0) == R.drawable.led_off));
    }

    @Test
    public void levelDialogSetsTheUnitAndItsRowShowsTheLevel() throws Exception {
        Activity main = joined();
        Activity level = open(main, LEVEL, 0);
        assertEquals(to(0) + "63033200", sentOne(() -> drag(level.findViewById(R.id.pwm1), 50)));
        assertEquals(50, unit(0).level);
        assertTrue(AppHost.await(() -> ((TextView) row(main, 0).findViewById(R.id.tvLevel)).getText().toString().equals("50")));
    }

    @Test
    public void ctlDialogSetsLightnessAndTemperatureAndTheLightnessRange() throws Exception {
        Activity main = joined();
        Activity[] ctl = new Activity[1];
        assertEquals(to(0) + "9003", sentOne(() -> ctl[0] = open(main, CTL, 0)));
        silent(() -> ctl[0].findViewById(R.id.btnLightnessRangeSet).performClick());
        assertEquals("Range 0 Invalid", ShadowToast.getTextOfLatestToast());
        // either bar sends both: lightness, temperature, delta UV 0, no fade, no delay
        assertEquals(to(0) + "93030000881300000000", sentOne(() -> drag(ctl[0].findViewById(R.id.sb_temperature), 5000)));
        assertEquals(to(0) + "93034600881300000000", sentOne(() -> drag(ctl[0].findViewById(R.id.sb_lightness), 70)));
        assertArrayEquals(new int[] {70, 5000, 0}, unit(0).ctl);
        assertEquals(to(0) + "4e0000004600", sentOne(() -> ctl[0].findViewById(R.id.btnLightnessRangeSet).performClick()));
    }

    @Test
    public void hslColorBallSendsLightnessHueAndSaturation() throws Exception {
        Activity main = joined();
        open(main, HSL, 1);
        DialogFragment ball = (DialogFragment) main.getFragmentManager().findFragmentByTag("ColorBallDialog");
        View c = ball.getDialog().findViewById(R.id.ivColorBall);
        int[] at = new int[2];
        c.getLocationOnScreen(at);
        // a quarter turn up from the centre, half way to the rim: hue 90 degrees, saturation 0.5;
        // lightness starts at 0x8000
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + c.getWidth() / 2f, at[1] + c.getHeight() / 4f, 0);
        assertEquals(to(1) + "d3030080ff3fff7f", sentOne(() -> c.dispatchTouchEvent(up)));
        assertEquals(to(1) + "d303409cff3fff7f", sentOne(() -> drag(ball.getDialog().findViewById(R.id.sb_lightness), 40000)));
        assertArrayEquals(new int[] {40000, 0x3fff, 0x7fff}, unit(1).hsl);
        assertTrue(((TextView) ball.getDialog().findViewById(R.id.tv_lightness)).getText().toString().startsWith("L:40000, H: 16383, S:32767"));
    }

    @Test
    public void odColorBallOpenedLikeColorBallSendsThePickedColour() throws Exception {
        Activity main = joined();
        open(main, HSL, 1);
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("ColorBallDialog")).dismiss();
        ODColorBallDialog.newInstance().show(main.getFragmentManager(), ODColorBallDialog.TAG);
        AppHost.run(0);
        Dialog od = ((DialogFragment) main.getFragmentManager().findFragmentByTag(ODColorBallDialog.TAG)).getDialog();
        ColorPicker picker = od.findViewById(R.id.picker);
        // the picker reports green as a touch on its wheel does: lightness 0x8000, hue a third of
        // the way round, full saturation
        assertEquals(to(1) + "d20300805555ffff", sentOne(() -> picker.setColor(0xFF00FF00)));
        assertEquals(to(1) + "d20330755555ffff", sentOne(() -> drag(od.findViewById(R.id.sb_lightness), 30000)));
        assertArrayEquals(new int[] {30000, 0x5555, 0xffff}, unit(1).hsl);
    }

    @Test
    public void dialogsSendToTheTappedUnitToAllOrToTheGroupBeforeTheSpinnerPosition() throws Exception {
        Activity main = joined();
        Activity dialog = open(main, LEVEL, 1);
        assertEquals(to(1) + "63030a00", sentOne(() -> drag(dialog.findViewById(R.id.pwm1), 10)));
        assertEquals(0, unit(0).level);
        assertEquals(10, unit(1).level);
        dialog.finish();

        Activity all = open(main, LEVEL, -1);
        assertEquals(ALL + "62031400", sentOne(() -> drag(all.findViewById(R.id.pwm1), 20)));
        assertTrue(unit(0).level == 20 && unit(1).level == 20);
        choose(main, R.id.group_spinner, 1);
        assertEquals(group(0) + "62031e00", sentOne(() -> drag(all.findViewById(R.id.pwm1), 30)));
        assertTrue(unit(0).level == 30 && unit(1).level == 30);
        choose(main, R.id.group_spinner, 2);
        assertEquals(group(1) + "62032800", sentOne(() -> drag(all.findViewById(R.id.pwm1), 40)));
        assertTrue("group 1 holds no unit", unit(0).level == 30 && unit(1).level == 30);
    }
}
