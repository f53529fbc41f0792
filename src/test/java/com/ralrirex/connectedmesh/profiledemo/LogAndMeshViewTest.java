/*
 * Opens the main screen's menu items on a joined mesh and checks what they show: the log dialog,
 * which lists the library's log file and can copy, refresh and clear it, and the mesh view, which
 * draws each joined device and scales by pinch. menu clicks an options item through Robolectric
 * and follows to the screen it opened, drawn renders a view into a recording canvas, and pinchOut
 * with touch builds a two-finger gesture from synthetic motion events.
 */
package com.ralrirex.connectedmesh.profiledemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.profiledemo.dialog.MeshView;
import com.ralrirex.connectedmesh.start.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

/** The main screens' menu: the library's log (LogDialog) and the mesh view, joined to Hall on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogAndMeshViewTest {

    private static Activity menu(Activity main, int item) throws Exception {
        // The returned activity comes from AppHost.follow, which gives back the screen the menu
        // click opened.
        shadowOf(main).clickMenuItem(item);
        return AppHost.follow(main);
    }

    @Test
    public void logDialogShowsCopiesRefreshesAndClearsTheLibrarysLog() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "MeshLibLog.txt");
        // Deleting the file first means the dialog shows only entries written during this test.
        file.delete();
        Activity main = NoProfileTest.joined(false);
        Activity log = menu(main, R.id.menu_log);
        String shown = AppHost.screen(log);
        assertTrue(shown, shown.contains("Central Welcome") && shown.contains("Central READY"));
        log.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the file's lines on the clipboard joined with no separator, then closes the
        // dialog.
        assertEquals(String.join("", Files.readAllLines(file.toPath())), clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(log.isFinishing());

        log = menu(main, R.id.menu_log);
        // Splitting on the row prefix gives one more piece than the rows shown, assuming text
        // precedes row 0; with 5 rows shown, rows is 6.
        int rows = AppHost.screen(log).split("\nrow ").length;
        main.findViewById(R.id.stop_button).performClick();
        // Stopping the mesh writes new log lines, but the open dialog must not show them until
        // refresh.
        AppHost.run(500);
        assertEquals(rows, AppHost.screen(log).split("\nrow ").length);
        log.findViewById(R.id.btn_refresh).performClick();
        // rows - 1 equals the count shown before the refresh, so this index is the first row added
        // by it, which must hold the exit line.
        assertTrue(AppHost.screen(log).split("\nrow " + (rows - 1) + ": ")[1].contains("Central Exited"));

        log.findViewById(R.id.btn_clear).performClick();
        // Clearing deletes the log file and closes the dialog; reopening it then shows no rows.
        assertFalse(file.exists());
        assertTrue(log.isFinishing());
        assertFalse(AppHost.screen(menu(main, R.id.menu_log)).contains("row 0"));
    }

    /** What the view draws on a 480 x 800 canvas. */
    private static ShadowCanvas drawn(View view) {
        // Robolectric's canvas records draw calls rather than pixels, so the shadow returned below
        // lists the text and circles drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /** Two fingers, 200 px apart, spread to 1500 px. */
    private static void pinchOut(View view) {
        long t = SystemClock.uptimeMillis();
        // Pointer 0 stays at y 400 while pointer 1 moves from 600 through these values, so their
        // gap grows from 200 to 1500 px.
        int[] ys = {650, 900, 1300, 1900};
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 400));
        // Or-ing index 1 into the action marks pointer 1 as the one going down; the pointer-up
        // below does the same.
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 400, 600));
        for (int y : ys) {
            view.dispatchTouchEvent(touch(t += 20, MotionEvent.ACTION_MOVE, 400, y));
        }
        view.dispatchTouchEvent(touch(t += 20, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 400, 1900));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 400));
    }

    /**
     * Builds a motion event with one pointer per y value, each at x 240 with its id equal to its
     * index, so pointer ids stay the same across the gesture.
     */
    private static MotionEvent touch(long t, int action, int... ys) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 240;
            coords[i].y = ys[i];
        }
        return MotionEvent.obtain(t, t, action, ys.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void meshViewDrawsTheJoinedDevicesAndScalesByPinch() throws Exception {
        Activity main = NoProfileTest.joined(false);
        MeshView mesh = (MeshView) menu(main, R.id.menu_mesh_view);
        // The drawing view is read from a static field of MeshView and must be the child of that
        // screen's layout.
        View view = MeshView.mesh_CustomDraw;
        assertTrue(mesh.findViewById(R.id.linearLayout2) == view.getParent());

        ShadowCanvas before = drawn(view);
        assertTrue(before.getDescription().contains("drawable/pdr_background"));
        Set<String> macs = new TreeSet<>();
        for (DeviceBean d : MeshService.getInstance().API_get_list()) {
            macs.add(d.btAddrStr);
        }
        // Labels and MACs are compared as sorted sets, so drawing order does not matter: each
        // drawn text must be a listed device's address and each address drawn.
        Set<String> labels = new TreeSet<>();
        for (int i = 0; i < before.getTextHistoryCount(); i++) {
            labels.add(before.getDrawnTextEvent(i).text);
        }
        assertEquals(macs, labels);
        // Two circles are drawn for the two joined devices at radius 4, and the pinch must double
        // the radius to 8 and enlarge the label text.
        assertEquals(2, before.getCirclePaintHistoryCount());
        assertEquals(4, before.getDrawnCircle(0).radius, 0);
        float text = before.getDrawnTextEvent(0).paint.getTextSize();

        pinchOut(view);
        ShadowCanvas after = drawn(view);
        assertEquals(8, after.getDrawnCircle(0).radius, 0);
        assertTrue(after.getDrawnTextEvent(0).paint.getTextSize() > text);
    }
}
