package com.ralrirex.connectedmesh.profiledemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.central.PlMeshCentral;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OtaUpgraderTest {
    private byte[] patch = new byte[5 * OtaUpgrader.DATE_BLOCK_SIZE];
    private File file;
    private final CountDownLatch finished = new CountDownLatch(1);
    private int finishCode = -1;

    @Before
    public void joinCentral() throws Exception {
        MeshService service = Robolectric.buildService(MeshService.class).create().get();
        // a joined central link: frames go to its device
        PlMeshCentral.getInstance().connectDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"));
        MeshService.join_mode = 0;
        MeshService.connection_st = true;
        for (int i = 0; i < patch.length; i++) patch[i] = (byte) i;
        file = new File(service.getCacheDir(), "fw.bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(patch);
        out.close();
    }

    private OtaUpgrader upgrader(final Runnable onProgress) {
        OtaUpgrader ota = new OtaUpgrader(null, null, new OtaUpgrader.Callback() {
            public void onProgress(int realSize, int percent) {
                onProgress.run();
            }
            public void onFinish(int errorCode) {
                finishCode = errorCode;
                finished.countDown();
            }
        });
        ota.setPatchFilePath(file.getPath());
        return ota;
    }

    /** The OTA data frames (0xFD) MeshService sent, as logged on their way to the link. */
    private List<byte[]> dataFrames() {
        List<byte[]> frames = new ArrayList<byte[]>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlLog_d MeshService")) {
            int at = item.msg.indexOf("mesh_send_data ");
            if (at < 0) continue;
            String[] hex = item.msg.substring(at + 15).trim().split(" ");
            byte[] frame = new byte[hex.length];
            for (int i = 0; i < hex.length; i++) frame[i] = (byte) Integer.parseInt(hex[i], 16);
            if (frame[5] == (byte) 0xFD) frames.add(frame);
        }
        return frames;
    }

    @Test
    public void resendRequestResumesFromItsBlockAndWholeFileFinishesWithZero() throws Exception {
        final int[] calls = {0};
        OtaUpgrader ota = upgrader(new Runnable() {
            public void run() {
                // after block 2, a node asks for block 1 again, as the channel -5 handler sets it
                if (++calls[0] == 3) {
                    OtaUpgrader.pre_retransmit_seq = 1;
                    OtaUpgrader.seq_num = 1;
                    OtaUpgrader.mOffset = OtaUpgrader.DATE_BLOCK_SIZE;
                    OtaUpgrader.retransmit_wait = 1;
                }
            }
        });
        ota.start(true);
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals(0, finishCode);

        int[] expected = {0, 1, 2, 1, 2, 3, 4};
        List<byte[]> frames = dataFrames();
        assertEquals(expected.length, frames.size());
        for (int i = 0; i < expected.length; i++) {
            byte[] frame = frames.get(i);
            assertEquals(expected[i], (frame[6] & 0xff) | (frame[7] & 0xff) << 8);
            int from = expected[i] * OtaUpgrader.DATE_BLOCK_SIZE;
            assertArrayEquals(Arrays.copyOfRange(patch, from, from + OtaUpgrader.DATE_BLOCK_SIZE),
                    Arrays.copyOfRange(frame, 8, frame.length));
        }
    }

    @Test
    public void stopCancelsWithTen() throws Exception {
        final OtaUpgrader[] ota = new OtaUpgrader[1];
        ota[0] = upgrader(new Runnable() {
            public void run() {
                ota[0].stop();
            }
        });
        ota[0].start(true);
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals(10, finishCode);
        assertEquals(1, dataFrames().size());
    }
}
