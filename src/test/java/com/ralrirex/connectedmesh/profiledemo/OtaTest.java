/*
 * Robolectric tests for OTA upgrade through UpdateActivity, opened from the main screen's menu.
 * Before each test, firmware writes a patch slightly longer than 40 data blocks to
 * files/fw/m_1.bin. upgrade types a path into the Upgrade dialog and returns the latest dialog,
 * which is a ProgressDialog only when the upgrade starts. toast waits on the upgrade's result, and
 * pick walks FileSelectionActivity the way a user would. The tests check the bytes and block order
 * each Light received, cancelling, refused paths, the remembered directory, and the picker's
 * listing order.
 */
package com.ralrirex.connectedmesh.profiledemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralrirex.connectedmesh.profiledemo.fileexplorer.FileInfo;
import com.ralrirex.connectedmesh.profiledemo.fileexplorer.FileSelectionActivity;
import com.ralrirex.connectedmesh.start.AppHost;
import com.ralrirex.connectedmesh.stubs.MeshNodeStandIn.Light;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** OTA upgrade from the main screens' menu (UpdateActivity), to the lights of the stand-in; then its rules. */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    /**
     * Five bytes past 40 full blocks, so the final block is short.
     */
    private final byte[] patch = new byte[40 * OtaUpgrader.DATA_BLOCK_SIZE + 5];
    private File fw;

    @Before
    public void firmware() throws Exception {
        for (int i = 0; i < patch.length; i++) {
            // (byte) wraps modulo 256, e.g. i = 40 gives 280, stored as 24, so the content varies
            // and a misplaced block fails assertArrayEquals.
            patch[i] = (byte) (i * 7);
        }
        fw = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fw/m_1.bin");
        fw.getParentFile().mkdirs();
        Files.write(fw.toPath(), patch);
    }

    /** UpdateActivity, opened from the main screen's menu. */
    private static UpdateActivity open(Activity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_ota);
        // follow starts the activity the menu item requested.
        return (UpdateActivity) AppHost.follow(main);
    }

    /** Upgrade, the path typed in the dialog, Upgrade: returns the dialog shown last. */
    private static Dialog upgrade(UpdateActivity update, String path) {
        update.findViewById(R.id.update).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.patch_path_editor)).setText(path);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work so the dialog the confirm leads to is shown before it is fetched.
        AppHost.run(0);
        return ShadowDialog.getLatestDialog();
    }

    /** The upgrade runs on its own thread, a block each 50 ms: waits up to a minute of looper time. */
    private static boolean toast(String text) {
        BooleanSupplier shown = () -> text.equals(ShadowToast.getTextOfLatestToast());
        // Up to ten await rounds, since a single round can end before the last block is sent.
        for (int i = 0; i < 10 && !shown.getAsBoolean(); i++) {
            AppHost.await(shown);
        }
        return shown.getAsBoolean();
    }

    /** Taps through the picker as a user does: up to the root, then down to the file. */
    private static void pick(UpdateActivity update, File file) throws Exception {
        // The request is kept so the picker's result can be delivered back to UpdateActivity.
        Intent asked = shadowOf(update).peekNextStartedActivityForResult().intent;
        ListActivity files = (ListActivity) AppHost.follow(update);
        // The picker's title is its current directory; at most nine ".." taps keep a missing root
        // from looping forever.
        for (int up = 0; up < 9 && !"/".contentEquals(files.getTitle()); up++) {
            tap(files, "..");
        }
        // Each component of the absolute path is tapped in turn, the last being the file itself.
        for (String name : file.getAbsolutePath().substring(1).split("/")) {
            tap(files, name);
        }
        shadowOf(update).receiveResult(asked, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
    }

    private static void tap(ListActivity files, String name) {
        ListAdapter rows = files.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by FileInfo name; a name that is not listed fails the test.
            if (((FileInfo) rows.getItem(i)).getName().equals(name)) {
                files.getListView().performItemClick(null, i, 0);
                return;
            }
        }
        fail(name + " not listed");
    }

    @Test
    public void selectFileOpensAtTheLastDirectoryAndRemembersTheChoice() throws Exception {
        UpdateActivity update = open(NoProfileTest.joined(true));
        update.findViewById(R.id.select_file).performClick();
        // The first pick opens at /sdcard/Download, since nothing has been chosen yet.
        assertEquals("/sdcard/Download", shadowOf(update).peekNextStartedActivity().getStringExtra("initialdir"));
        pick(update, fw);
        assertEquals(fw.getAbsolutePath(), ((TextView) update.findViewById(R.id.file_path)).getText().toString());

        // A fresh UpdateActivity from the same intent shows the remembered path, and its picker
        // opens at the file's directory.
        UpdateActivity again = (UpdateActivity) AppHost.launch(update.getIntent());
        assertEquals(fw.getAbsolutePath(), ((TextView) again.findViewById(R.id.file_path)).getText().toString());
        again.findViewById(R.id.select_file).performClick();
        assertEquals(fw.getParent(), shadowOf(again).getNextStartedActivity().getStringExtra("initialdir"));
    }

    @Test
    public void upgradeSendsTheWholeFileAndResumesAtAResendRequest() throws Exception {
        UpdateActivity update = open(NoProfileTest.joined(false));
        // The cast fails unless the upgrade actually started.
        ProgressDialog progress = (ProgressDialog) upgrade(update, fw.getPath());
        Light far = AppHost.hall.lights.get(1);
        // At least three blocks must have arrived at light 1 before it asks for block 1 again.
        assertTrue(AppHost.await(() -> far.otaBlocks.size() >= 3));
        AppHost.air.askResend(far, 1);
        assertTrue(toast("Upgrade succeeded"));
        for (Light l : AppHost.hall.lights) {
            assertTrue(l.otaEnded);
            assertArrayEquals(patch, l.ota);
        }
        // after the request, block 1 and each one after it, to the last
        int from = far.otaBlocks.lastIndexOf(1);
        assertTrue(from > 1);
        List<Integer> rest = new ArrayList<>();
        for (int b = 1; b <= 40; b++) {
            rest.add(b);
        }
        // After the resend, blocks 1 to 40 must follow in order with no gaps or repeats.
        assertEquals(rest, far.otaBlocks.subList(from, far.otaBlocks.size()));
        // The progress dialog counts bytes, so both its max and its final value equal the patch
        // length.
        assertEquals(patch.length, progress.getMax());
        assertEquals(patch.length, progress.getProgress());
    }

    @Test
    public void cancelStopsTheUpgradeWithItsToast() throws Exception {
        UpdateActivity update = open(NoProfileTest.joined(false));
        ProgressDialog progress = (ProgressDialog) upgrade(update, fw.getPath());
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(toast("Upgrade cancelled"));
        AppHost.run(500);
        Light far = AppHost.hall.lights.get(1);
        assertFalse(far.otaEnded);
        // Fewer than 41 blocks and no end mark: the cancel stopped the transfer partway.
        assertTrue(far.otaBlocks.size() < 41);
    }

    @Test
    public void missingFileIsRefusedWithItsToast() throws Exception {
        UpdateActivity update = open(NoProfileTest.joined(false));
        String gone = fw.getParent() + "/gone.bin";
        // A missing file is refused before any progress dialog, with the toast text exactly as
        // asserted.
        assertFalse(upgrade(update, gone) instanceof ProgressDialog);
        assertEquals(gone + " isn't exist, load ota file failed.", ShadowToast.getTextOfLatestToast());
        AppHost.run(500);
        // ota stays null, so not one byte reached the light.
        assertNull(AppHost.hall.lights.get(1).ota);
    }

    // ---- rules ----

    /** OtaUpgrader's failure code: a patch path it cannot read, or no mesh joined. */
    @Test
    public void unreadablePatchOrNoMeshFailsWithTheFailedToast() throws Exception {
        Activity main = NoProfileTest.joined(false);
        UpdateActivity update = open(main);
        // A directory path cannot be read as a patch.
        upgrade(update, fw.getParent());
        assertTrue(toast("Upgrade failed"));

        main.findViewById(R.id.stop_button).performClick();
        AppHost.run(500);
        // Clears the earlier "Upgrade failed" toast so that it cannot satisfy the next wait.
        ShadowToast.reset();
        // A valid file also fails once the mesh has been exited.
        upgrade(update, fw.getPath());
        assertTrue(toast("Upgrade failed"));
        assertNull(AppHost.hall.lights.get(1).ota);
    }

    @Test
    public void fileSelectionListsParentThenDirectoriesThenFilesOfTheExtension() throws Exception {
        File dir = fw.getParentFile();
        new File(dir, "sub").mkdirs();
        new File(dir, "b.bin").createNewFile();
        new File(dir, "a.txt").createNewFile();
        new File(dir, "c.bin.txt").createNewFile();
        // The "ext" extra filters by extension: a.txt and c.bin.txt must not be listed.
        Intent intent = new Intent().putExtra("initialdir", dir.getPath()).putExtra("ext", "bin");

        ListAdapter adapter = Robolectric.buildActivity(FileSelectionActivity.class, intent).create().get().getListAdapter();

        // ".." first, then directories, then the matching files, in this order.
        String[] expected = {"..", "sub", "b.bin", "m_1.bin"};
        assertEquals(expected.length, adapter.getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((FileInfo) adapter.getItem(i)).getName());
        }
    }
}
