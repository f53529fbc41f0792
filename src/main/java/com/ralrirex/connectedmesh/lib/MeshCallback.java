/*
 * Defines the listener for mesh events: every method is an empty hook, so a subclass overrides
 * only the events it cares about. In the code shown, MeshJoinMethod reaches it through
 * MeshService.getInstance().mCallback and checks for null before each call. It reports the
 * progress and outcome of the automatic join-method check through onJoinMethodAutoSelect.
 */
package com.ralrirex.connectedmesh.lib;

import android.bluetooth.BluetoothDevice;

import com.ralrirex.connectedmesh.lib.util.DeviceBean;

import java.util.List;

/**
 * No method here is abstract and every body is empty, so any event a subclass does not override is
 * dropped without effect.
 */
public abstract class MeshCallback {
    /**
     * update BluetoothAdapter status
     *
     * @param state   adapter status
     */
    public void onBluetoothAdapterChanged(int state) {
    }

    /**
     * update join mesh status
     * @param state   join status
     * @param error_code   error code
     */
    public void onMeshStatusChanged(int state, String error_code) {
    }

    public void onHomeidFound(String address, String model) {
    }

    public void onHomeidDeviceFound(String address, int rssi) {
    }

    public void onConnectableDeviceFound(BluetoothDevice device) {
    }

    public void onDeviceAddStatus(String address, int result) {
    }

    public void onHomeidShareSendResult(String address, int result) {
    }

    public void onDiscoverableDeviceFound(BluetoothDevice device, int rssi, int adv_type) {
    }

    public void onAdvertiseCallback(int result) {
    }



    public void onVendorDataReceived(byte addr_type, byte[] addr, short opcode, byte[] data) {
    }



    public void onDeviceExited(byte addr_type, byte[] addr, byte result) {
    }
    public void onDeviceRebooted(byte addr_type, byte[] addr, byte result) {
    }
    public void onDeviceDeleted(byte addr_type, byte[] addr, byte result) {
    }
    public void onDeviceNameChanged(byte addr_type, byte[] addr, byte result ,String mDeviceName) {
    }
    public void onOnoffStatus(byte addr_type, byte[] addr, byte result ,byte on_off) {
    }
    public void onLevelStatus(byte addr_type, byte[] addr, byte result ,short level) {
    }
    public void onChannelMsgReceived(String key, byte mac_position) {
    }
    public void onCTLStatus(byte addr_type, byte[] addr, byte result ,short lightness, short temperature, short deltaUV) {
    }
    public void onLightnessRangeChanged(byte addr_type, byte[] addr, byte result ,short range_min, short range_max) {
    }
    public void onHSLStatus(byte addr_type, byte[] addr, byte result, short hue, short sat, short lightness) {}
    public void onGroupNameChanged(byte addr_type, byte[] addr, byte result ,int group_id, String groupName) {
    }
    public void onGroupManagementStatusChanged(int result) {
    }
    public void onMeshNameChanged(byte addr_type, byte[] addr, byte result ,String meshName) {
    }
    public void onSensorSettingChanged(byte addr_type, byte[] addr, byte result, byte prop_id, byte interval, short threshold) {
    }
    public void onSceneRegStatus(byte addr_type, byte[] addr, byte result, byte status, List<Integer> scene_list) {}

    public void onSceneRecallStatus(byte addr_type, byte[] addr, byte result, byte status, byte scene_id) {}

    public void onSceneRegStoreStatus(byte addr_type, byte[] addr, byte result, byte status, byte scene_id) {
    }
    public void onSceneRegDeleteStatus(byte addr_type, byte[] addr, byte result, byte status, byte scene_id) {
    }
    public void onTimeStatus(byte addr_type, byte[] addr, byte result, int year, int month, int day, int hour, int minute, int second, int weekday) {
    }
    public void onClientControlTargetStatus(byte addr_type, byte[] addr, byte result, byte target_header, byte[] target_mesh_name) {
    }
    public void onAstroStatus(byte addr_type, byte[] addr, byte result, byte status, byte reg_no, float latitude, float longitude) {
    }
    public void onAstroRegStatus(byte addr_type, byte[] addr, byte result, List<DeviceBean.AstroClock> astroweek_list) {
    }
    public void onGroupStatus(byte addr_type, byte[] addr, byte result, byte status, DeviceBean addDeviceBean) {
    }
    public void onDataReceived(byte addr_type, byte[] source_addr, boolean alarm_flag) {
    }

    public void onComposDataStatus(byte addr_type, byte[] addr, DeviceBean device) {
    }

    /**
     * MeshJoinMethod sends status JOIN_DETECT_PROGRESS with progress 5 when detection starts, 35
     * and then 65 after each retry (5 + attempts * 30), and 100 when it finishes. It then sends
     * JOIN_DETECT_OK with progress 0, or JOIN_DETECT_FAIL with the fail count (3) in the progress
     * argument.
     */
    public void onJoinMethodAutoSelect(int status, int progress) {}

    public void onChannelConfigStatus(byte addr_type,byte[] addr, int effect_type, int par_type, List<MeshFunc.ChannelConfigParameter> parameterList){}

    public void onLogLevelStatus(byte[] source_addr, byte level) {}
    public void onLogLevelGet(byte[] source_addr, byte level) {};
    public void onLogDataFinish(){};
    public void onScheduleList(byte addr_type,byte[] addr, List<MeshFunc.ScheduleParameter> scheduleParameters){};
    public void onScheduleStatus(byte addr_type, byte[] addr, byte result) {};
}
