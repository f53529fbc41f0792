/*
 * Drives MeshService through joining, adding and one on/off command, with MeshNodeStandIn's nodes
 * started beside it under Robolectric. The tests check the statuses the callback records, the
 * device list and the frames the lights receive. setUp first leaves any mesh an earlier test
 * joined and builds two nets plus one node in no net. It then creates the service, registers a
 * callback that pings all on MeshStatusMeshChanged and exits on MeshStatusWrongPwd, and sets
 * Hall's id and password; tearDown exits and stops the nodes. Each test starts a join and polls
 * with AppHost.await while the main looper and the library's threads run.
 */
package com.ralrirex.connectedmesh.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;

import com.ralrirex.connectedmesh.lib.peripheral.PlMeshPeripheral;
import com.ralrirex.connectedmesh.lib.util.DeviceBean;
import com.ralrirex.connectedmesh.start.AppHost;
import com.ralrirex.connectedmesh.stubs.MeshAirShadows;
import com.ralrirex.connectedmesh.stubs.MeshNodeStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Joining through MeshService as the main screens call it, with the mesh node stand-in on the air. */
@RunWith(RobolectricTestRunner.class)
public class MeshJoinTest {
    /**
     * Net id and password of Hall, given both to the nodes and to MeshService in setUp, so a join
     * with them matches; the wrong-password test replaces only the password.
     */
    private static final byte[] HALL = {1, 2, 3, 4};
    private static final byte[] PWD = "1234".getBytes();

    private MeshNodeStandIn air;
    private MeshNodeStandIn.Net hall;
    private MeshNodeStandIn.Light fresh;
    private ServiceController<MeshService> controller;
    private MeshService mesh;
    /**
     * Every state onMeshStatusChanged gets, in arrival order; the tests compare it, or its first
     * entries, with exact lists, so a different order fails them.
     */
    private final List<Integer> statuses = new ArrayList<>();
    private String added;
    /**
     * Starts at -1, which differs from the 0 the add test expects, so an add that never reports
     * cannot pass.
     */
    private int addResult = -1;

    @Before
    public void setUp() {
        // the library's singletons outlive a test: leave a mesh an earlier one joined
        MeshService.getInstance().API_exit_mesh();
        // The exit gets half a second of main looper time before the new nodes go on the air.
        AppHost.run(500);
        BluetoothAdapter.getDefaultAdapter().enable();
        air = new MeshNodeStandIn();
        // Hall gets two lights and Yard one, so a Hall join that lists exactly Hall's two MACs
        // shows Yard's light was kept out.
        hall = air.addNet(HALL, PWD, "Hall", 2);
        air.addNet(new byte[] {5, 6, 7, 8}, "abcd".getBytes(), "Yard", 1);
        // The node in no net that addedDeviceJoinsTheMesh adds.
        fresh = air.addDiscoverable();
        air.start();
        // The service is only created, not bound; the tests call its API directly.
        controller = Robolectric.buildService(MeshService.class).create();
        mesh = controller.get();
        // answered as the main screens answer them
        mesh.API_register_mesh_callback(new MeshCallback() {
            @Override
            public void onMeshStatusChanged(int state, String error_code) {
                statuses.add(state);
                // These answers matter to the tests: the ping is what the join tests rely on to
                // fill the list, and wrongPasswordIsReportedAndExits expects nothing after the
                // statuses that follow this exit.
                if (state == MeshService.MeshStatusMeshChanged) {
                    mesh.API_ping_all();
                } else if (state == MeshService.MeshStatusWrongPwd) {
                    mesh.API_exit_mesh();
                }
            }

            @Override
            public void onDeviceAddStatus(String address, int result) {
                added = address;
                addResult = result;
            }
        });
        mesh.API_set_mesh_info(HALL, PWD, (byte) -80);
        // A short looper run so anything the call posted is done before a test begins.
        AppHost.run(25);
    }

    @After
    public void tearDown() {
        mesh.API_exit_mesh();
        // As in setUp, the exit gets time before the nodes stop; the service is destroyed last.
        AppHost.run(500);
        air.stop();
        controller.destroy();
    }

    @Test
    public void centralJoinGetsReadyAndPingsFillDeviceList() {
        // a light of two units: the composition status lists both
        MeshNodeStandIn.Light two = hall.lights.get(0);
        two.productId = 0x77;
        two.units.add(new MeshNodeStandIn.Unit(MeshNodeStandIn.LEVEL, 0));
        mesh.API_auto_join_mesh();
        assertTrue(AppHost.await(() -> mesh.API_get_list().size() == 2));
        // Only the first seven statuses are compared; any that come later are not checked here.
        assertEquals(Arrays.asList(13, 0, 1, 3, 4, 6, 7), statuses.subList(0, 7));
        assertEquals(macs(hall.lights), listed());

        // After the list is full, a ping is awaited until the second listed device has unit info.
        mesh.pingAll();
        assertTrue(AppHost.await(() -> mesh.API_get_list().size() == 2 && !mesh.API_get_list().get(1).unitInfoList.isEmpty()));
        // A TreeSet of each device's first-unit function id: sorted, duplicates merged, so the two
        // lights must differ, one CTL and one HSL.
        TreeSet<Integer> functions = new TreeSet<>();
        for (DeviceBean d : mesh.API_get_list()) {
            functions.add(d.unitInfoList.get(0).functionId);
        }
        assertEquals(Arrays.asList(MeshNodeStandIn.CTL, MeshNodeStandIn.HSL), new ArrayList<>(functions));
        List<Integer> second = Arrays.asList(MeshNodeStandIn.ONOFF, MeshNodeStandIn.LEVEL);
        // The changed light, found by MAC, must report two units, the second with ONOFF and LEVEL.
        assertTrue(AppHost.await(() -> mesh.API_get_list().stream().anyMatch(d -> two.mac.equals(d.btAddrStr)
                && d.unitInfoList.size() == 2 && second.equals(d.unitInfoList.get(1).functionList))));
    }

    @Test
    public void timedJoinFindingNoLightFallsBackToPeripheral() {
        // An id no net on the air uses, so the join finds no light of it.
        mesh.API_set_mesh_info(new byte[] {9, 9, 9, 9}, PWD, (byte) -80);
        mesh.API_join_mesh();
        assertTrue(AppHost.await(() -> statuses.contains(MeshService.MeshStatusPeripheral)));
        // advertising as the phone of net 9999: net id, then its own address
        assertArrayEquals(new byte[] {5, 9, 9, 9, 9}, Arrays.copyOfRange(MeshAirShadows.Advertiser.phone, 2, 7));
    }

    @Test
    public void onoffSetWritesTheProfileFrameAndTheLightFollows() {
        mesh.API_auto_join_mesh();
        assertTrue(AppHost.await(() -> mesh.API_get_list().size() == 2));
        mesh.pingAll();
        // The command goes out only after every listed device has unit info.
        assertTrue(AppHost.await(() -> mesh.API_get_list().stream().noneMatch(d -> d.unitInfoList.isEmpty())));
        MeshNodeStandIn.Light light = hall.lights.get(1);
        byte[] v = light.vaddr;
        // Read after the join, since the expected frame carries the phone's own vaddr.
        byte[] own = MeshService.own_vAddr;
        mesh.onoffSet(v, 0, true, MeshFunc.ACK_TYPE_REMOTE);
        // DATA_EVENT, vaddr, CHANNEL_0; unit form 0, unit mask 1, unit 0, virtual source, own vaddr,
        // opcode 0x0341 (on/off set) low byte first, on
        byte[] frame = {0x03, v[0], v[1], v[2], v[3], 0x20, 0, 1, 0, 0, 1, own[0], own[1], own[2], own[3], 0x41, 0x03, 1};
        // Any received frame may match, not just the last, so other traffic in between does not
        // matter; the light's first unit must then be on.
        assertTrue(AppHost.await(() -> light.received.stream().anyMatch(f -> Arrays.equals(f, frame))));
        assertTrue(light.units.get(0).onoff);
    }

    @Test
    public void wrongPasswordIsReportedAndExits() {
        // Hall's id with a password the nodes do not hold.
        mesh.API_set_mesh_info(HALL, "0000".getBytes(), (byte) -80);
        mesh.API_auto_join_mesh();
        assertTrue(AppHost.await(() -> statuses.contains(MeshService.MeshStatusDisconnected)));
        // The whole list, not a prefix: after these statuses the callback receives nothing more.
        assertEquals(Arrays.asList(13, 0, 1, 3, 4, 9, 5), statuses);
        assertFalse(mesh.API_get_connection_status());
    }

    @Test
    public void peripheralJoinComesUp() {
        // The static join method is set before the join so auto join takes the peripheral path.
        MeshJoinMethod.join_method = MeshJoinMethod.JOIN_METHOD_PERIPHERAL;
        mesh.API_auto_join_mesh();
        assertTrue(AppHost.await(() -> statuses.contains(MeshService.MeshStatusMeshChanged)));
        // Here only the first four statuses are compared.
        assertEquals(Arrays.asList(13, 11, 6, 7), statuses.subList(0, 4));
        assertTrue(mesh.API_get_connection_status());

        BluetoothGattServer phone = MeshAirShadows.GattServer.phone;
        BluetoothDevice backup = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("F0:AC:D7:00:09:09");
        // once the sends are done, a sent report with nothing queued (a notification sent around
        // the queue) completes nothing
        AppHost.run(1000);
        PlMeshPeripheral.getInstance().onNotificationSent(backup, BluetoothGatt.GATT_SUCCESS);
        // a second device linked beside the light is a backup: its write is acknowledged
        shadowOf(phone).notifyConnection(backup);
        // Responses are counted before the write, which has requestId 99 and responseNeeded true,
        // so exactly one more must follow.
        int responses = shadowOf(phone).getResponses().size();
        shadowOf(phone).notifyOnCharacteristicWriteRequest(backup, 99,
                phone.getService(MeshNodeStandIn.PHONE_SERVICE).getCharacteristic(MeshNodeStandIn.PHONE_WRITE), false, true, 0, new byte[] {1, 1});
        assertEquals(responses + 1, shadowOf(phone).getResponses().size());
        // the link still works: a ping fills the list
        mesh.API_ping_all();
        // A ping over this link lists Hall's two lights.
        assertTrue(AppHost.await(() -> mesh.API_get_list().size() == 2));
    }

    @Test
    public void addedDeviceJoinsTheMesh() {
        mesh.API_add_device(fresh.mac);
        // Three: Hall's two lights plus the added node.
        assertTrue(AppHost.await(() -> mesh.API_get_list().size() == 3));
        assertEquals(fresh.mac, added);
        assertEquals(0, addResult);
        assertTrue(listed().contains(fresh.mac));

        // a second add while the link to the first device stands goes to the second one
        MeshNodeStandIn.Light next = air.addDiscoverable();
        mesh.API_add_device(next.mac);
        // Compared by reference: the node must now belong to the Hall net object itself.
        assertTrue(AppHost.await(() -> next.net == hall));
        assertEquals(next.mac, added);
    }

    /**
     * MACs of the service's list, sorted so discovery order does not matter; compared with macs()
     * over the nodes' side.
     */
    private List<String> listed() {
        List<String> macs = new ArrayList<>();
        for (DeviceBean d : mesh.API_get_list()) {
            macs.add(d.btAddrStr);
        }
        macs.sort(null);
        return macs;
    }

    private static List<String> macs(List<MeshNodeStandIn.Light> lights) {
        List<String> macs = new ArrayList<>();
        for (MeshNodeStandIn.Light l : lights) {
            macs.add(l.mac);
        }
        macs.sort(null);
        return macs;
    }
}
