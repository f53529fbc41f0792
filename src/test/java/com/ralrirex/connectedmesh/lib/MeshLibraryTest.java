package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeshLibraryTest {

    @Test
    public void pingResponseFillsDeviceList() {
        MeshService service = Robolectric.buildService(MeshService.class).create().get();
        byte[] frame = new byte[20];
        frame[0] = 0x03;
        frame[5] = (byte) 0xFF;
        for (int i = 0; i < 6; i++) frame[6 + i] = (byte) (0x10 + i);
        frame[12] = 1; frame[13] = 2; frame[14] = 3; frame[15] = 4;
        frame[18] = 1; frame[19] = 2;
        MeshCommon.getInstance().processReceivedData(frame, null);
        assertEquals(1, service.API_get_list().size());
    }
}
