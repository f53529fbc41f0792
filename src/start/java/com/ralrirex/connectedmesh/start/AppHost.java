package com.ralrirex.connectedmesh.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.profiledemo.R;
import com.ralrirex.connectedmesh.stubs.MeshNodeStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of starting the app, as Android does it, here under Robolectric: the Bluetooth
 * adapter is on, MeshService is created and its binder registered for bindService (Robolectric does
 * not create a bound service itself), and the launcher activity of the manifest is launched. The
 * mesh node stand-in is on the air first: the nets Hall (net id 1234, password "1234", two lights)
 * and Yard (net id 5678, password "abcd", one light), two nodes in no net, and a remote control.
 * The README's start (AppStart) and the tests start the app through it.
 */
public final class AppHost {
    public static final byte[] HALL = {(byte) 0xd2, 0x04, 0, 0};
    public static final byte[] YARD = {0x2e, 0x16, 0, 0};
    public static ServiceController<MeshService> service;
    public static MeshNodeStandIn air;
    public static MeshNodeStandIn.Net hall;
    public static MeshNodeStandIn.Light fresh;
    public static MeshNodeStandIn.Light fresh2;

    private AppHost() {
    }

    /** Creates and binds MeshService, then launches the manifest's MAIN/LAUNCHER activity. */
    public static Activity start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter.getDefaultAdapter().enable();
        if (air != null) {
            // the library's singletons outlive a test: leave the last one's mesh first
            MeshService.getInstance().API_exit_mesh();
            run(500);
            air.stop();
        }
        air = new MeshNodeStandIn();
        hall = air.addNet(HALL, "1234".getBytes(), "Hall", 2);
        air.addNet(YARD, "abcd".getBytes(), "Yard", 1);
        fresh = air.addDiscoverable();
        fresh2 = air.addDiscoverable();
        air.addRemote();
        air.start();
        service = Robolectric.buildService(MeshService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MeshService.class), service.get().onBind(new Intent(app, MeshService.class)));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(launcher);
    }

    /**
     * From the start, taps the net Hall on the scan screen and logs in with the given password:
     * returns the main screen LoginDialog opens (MainActivity, or NoProfileMainActivity when the
     * saved profile setting is off).
     */
    public static Activity login(String pwd) throws ClassNotFoundException {
        Activity scan = start();
        ListView list = scan.findViewById(android.R.id.list);
        await(() -> screen(scan).contains(" 1234\n"));
        String shown = screen(scan);
        for (int i = 0; i < list.getCount(); i++) {
            if (shown.contains("row " + i + ": Net ID 1234\n")) {
                shadowOf(list).performItemClick(i);
            }
        }
        Activity dialog = follow(scan);
        ((EditText) dialog.findViewById(R.id.pwd)).setText(pwd);
        dialog.findViewById(R.id.ok).performClick();
        return follow(dialog);
    }

    /** Launches the activity an intent names, as Android does for startActivity. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        run(0);
        return controller.get();
    }

    /** Launches the activity that the given one started last, or returns null if it started none. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : launch(next);
    }

    /**
     * Lets the main looper run for the given time, scans and timers included, in small steps so
     * that the library's write threads run between them.
     */
    public static void run(long millis) {
        for (long t = 0; t <= millis; t += 20) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(20, millis - t)));
        }
    }

    /** Runs the main looper until done holds, for six seconds at most; returns done. */
    public static boolean await(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            run(20);
        }
        return done.getAsBoolean();
    }

    /** What the screen shows: its texts, then each list row's texts, one line each. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        dump(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void dump(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AbsListView) {
            Adapter adapter = ((AbsListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                dump(adapter.getView(i, null, (ViewGroup) view), row);
                sb.append("row ").append(i).append(": ").append(row.toString().trim().replace('\n', ' ')).append('\n');
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view.getContentDescription() != null) {
            sb.append('[').append(view.getContentDescription()).append("]\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
