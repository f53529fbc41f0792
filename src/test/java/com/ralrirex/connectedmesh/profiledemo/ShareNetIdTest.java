package com.ralrirex.connectedmesh.profiledemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.start.AppHost;
import com.ralrirex.connectedmesh.stubs.MeshAirShadows;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Sharing the net id with a remote control, after the scan screen's login set the mesh info. */
@RunWith(RobolectricTestRunner.class)
public class ShareNetIdTest {

    /** Shares a net id and password; returns the line MainActivity's callback logs of the result. */
    private static String share(byte[] netId, String pwd) {
        ShadowLog.clear();
        MeshService.getInstance().API_adv_homeid(netId, pwd.getBytes());
        assertTrue(AppHost.await(() -> !result().isEmpty()));
        assertNull(MeshAirShadows.Advertiser.phone);
        assertTrue(MeshAirShadows.Scanner.running().isEmpty());
        return result().get(0).msg;
    }

    private static List<ShadowLog.LogItem> result() {
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(l -> l.msg.startsWith("onHomeidShareSendResult")).toList();
    }

    @Test
    public void theRemoteEchoesTheNetIdAndPassword() throws Exception {
        AppHost.login("1234");
        assertEquals("onHomeidShareSendResult success " + AppHost.air.remote, share(AppHost.HALL, "1234"));
    }

    @Test
    public void anotherNetIdOrNoRemoteEndsInTheTimeout() throws Exception {
        AppHost.login("1234");
        assertEquals("onHomeidShareSendResult timeout", share(AppHost.YARD, "abcd"));
        AppHost.air.remote = null;
        assertEquals("onHomeidShareSendResult timeout", share(AppHost.HALL, "1234"));
        // with no callback registered the timeout still stops both
        MeshService.getInstance().API_register_mesh_callback(null);
        MeshService.getInstance().API_adv_homeid(AppHost.HALL, "1234".getBytes());
        AppHost.run(5100);
        assertNull(MeshAirShadows.Advertiser.phone);
        assertTrue(MeshAirShadows.Scanner.running().isEmpty());
    }
}
