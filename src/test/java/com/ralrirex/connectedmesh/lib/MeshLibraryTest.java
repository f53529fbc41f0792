/*
 * Feeds frames straight to MeshCommon.processReceivedData and calls MeshService with no nodes on
 * the air. It checks how ping responses fill the device list, how segmented notifications are put
 * back together and which inputs are refused; setUp creates a fresh MeshService for each test.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrirex.connectedmesh.lib.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MeshLibraryTest {
    private MeshService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(MeshService.class).create().get();
    }

    /** A ping response as MeshCommon.handlePingResponse reads it: [6..11] mac, [12..15] vaddr. */
    private static byte[] pingResponse(int id) {
        byte[] frame = new byte[20];
        frame[0] = 0x03;
        frame[5] = (byte) 0xFF;
        // Only the MAC and vaddr byte 0 vary by id: id 2 gives MAC bytes 0x20 to 0x25 and vaddr
        // {2, 2, 3, 4}.
        for (int i = 0; i < 6; i++) frame[6 + i] = (byte) (0x10 * id + i);
        frame[12] = (byte) id; frame[13] = 2; frame[14] = 3; frame[15] = 4;
        frame[18] = 1; frame[19] = 2;
        return frame;
    }

    /**
     * Puts whole[from, to) behind three header bytes, the third the segment header; segment(0x32,
     * ping, 8, 16) is 3 + 8 = 11 bytes.
     */
    private static byte[] segment(int header, byte[] whole, int from, int to) {
        byte[] seg = new byte[3 + to - from];
        seg[0] = 0x04; seg[1] = 0x04; seg[2] = (byte) header;
        System.arraycopy(whole, from, seg, 3, to - from);
        return seg;
    }

    @Test
    public void pingResponseFillsDeviceList() {
        MeshCommon.getInstance().processReceivedData(pingResponse(1), null);
        assertEquals(1, service.API_get_list().size());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, service.API_get_list().get(0).vAddr);
    }

    @Test
    public void segmentedNotificationIsReassembled() {
        byte[] ping = pingResponse(2);
        MeshCommon mc = MeshCommon.getInstance();
        // a message cut off after its first segment is dropped when the next one starts at 1
        mc.processReceivedData(segment(0x31, pingResponse(5), 0, 16), null);
        mc.processReceivedData(segment(0x31, ping, 0, 8), null);
        mc.processReceivedData(segment(0x32, ping, 8, 16), null);
        // a repeated segment is ignored, the next expected one goes on
        mc.processReceivedData(segment(0x32, ping, 8, 16), null);
        // Two of three segments are in, so nothing is listed yet.
        assertEquals(0, service.API_get_list().size());
        mc.processReceivedData(segment(0x33, ping, 16, 20), null);
        // The third segment completes the 20 bytes and the ping response is read as a whole.
        assertEquals(1, service.API_get_list().size());
        assertArrayEquals(new byte[]{2, 2, 3, 4}, service.API_get_list().get(0).vAddr);
    }

    @Test
    public void wrongLengthsAndSizesAreRefused() {
        // Net id and password must each be 4 bytes: 3 or 5 gives false.
        assertFalse(service.API_set_mesh_info(new byte[3], new byte[4], (byte) 0xb0));
        assertFalse(service.API_set_mesh_info(new byte[4], new byte[5], (byte) 0xb0));
        assertTrue(service.API_set_mesh_info(new byte[]{1, 2, 3, 4}, new byte[]{5, 6, 7, 8}, (byte) 0xb0));
        // The mesh info comes back as id then password, 8 bytes.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, service.API_get_mesh_info());
        // a ping response shorter than 20 bytes fills nothing
        MeshCommon.getInstance().processReceivedData(Arrays.copyOf(pingResponse(3), 19), null);
        assertEquals(0, service.API_get_list().size());
        // no command goes out before the mesh is joined
        MeshService.connection_st = false;
        assertEquals(Util.PL_MESH_NOT_JOINED, service.onoffSet(MeshService.broadcast_addr, 0, true, (byte) 0));
    }
}
