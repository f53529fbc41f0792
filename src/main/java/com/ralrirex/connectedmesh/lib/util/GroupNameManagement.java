/*
 * Keeps, for each home, a list of mesh group ids with a name and a version number, stored as JSON
 * in SharedPreferences under the homeId key, and refreshes stale names from the mesh. Ping
 * responses go to pingRespGroupNameCheck, which queues groups that are unknown locally or report a
 * newer version. startGroupNameUpdate then asks MeshService.groupNameGet for the head of the queue
 * and arms a 5 s timeout. Each onGroupNameChanged reply for that head stores the name, pops it,
 * re-arms the timeout and schedules the next request 50 ms later. When the queue drains,
 * placeholders are added for device groups with no name, Finish is reported, and
 * AttributesManagement starts. init must run before any method that touches prefs.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.ArrayList;
import java.util.List;

public class GroupNameManagement {
    private static final String TAG = "GroupNameManagement";
    /**
     * Eager singleton; prefs and editor stay null until init is called.
     */
    private static GroupNameManagement instance = new GroupNameManagement ();
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * serializeNulls writes a null name as JSON null instead of dropping the field.
     */
    private static Gson gson = new GsonBuilder().serializeNulls().create();
    /**
     * True from the first request of startGroupNameUpdate until the queue drains, a mismatched
     * reply arrives or stopGroupNameUpdate runs; onGroupNameChanged uses it to decide whether a
     * reply advances the queue.
     */
    boolean updating = false;

    /**
     * When false, ping checks and name replies are ignored, and startGroupNameUpdate goes straight
     * to AttributesManagement.
     */
    public boolean group_management_enable = true;

    public static GroupNameManagement getInstance() {
        return instance;
    }

    /**
     * Built during static initialization of the singleton, so posted tasks run on the looper of
     * the thread that first loads this class.
     */
    private Handler mHandler = new Handler();

    /**
     * Status codes passed to mCallback.onGroupManagementStatusChanged.
     */
    public static final int GroupNameManagementStart = 0;
    public static final int GroupNameManagementFinish = 1;
    public static final int GroupNameManagementTimeout= 2;

    public void init (Context context) {
        // One preferences file holds every home, one JSON string per homeId key.
        prefs = context.getSharedPreferences("pl_group_name", Context.MODE_PRIVATE);
        editor = prefs.edit();
        PlLog.d (TAG, "init");
    }

    public static class GroupNameInfo {
        public int groupId;
        public int version;
        public String name;
    }

    public static class MeshGroupNameInfo {
        public String homeId = "";
        public List<GroupNameInfo> groupList = new ArrayList<GroupNameInfo>();
    }

    /**
     * In-memory copy for the current home; initMeshGroupNameInfo may replace the object outright,
     * so callers should not hold a reference across a home switch.
     */
    public MeshGroupNameInfo meshGroupNameInfo = new MeshGroupNameInfo ();

    /**
     * When nothing usable is stored, Gson returns null, and the existing object is reset to this
     * homeId with an empty list; a stored object is taken as is, including its own homeId.
     */
    public void initMeshGroupNameInfo (String homeId) {
        updating = false;
        String tmpJson = prefs.getString(homeId, "");
        MeshGroupNameInfo tmpInfo = gson.fromJson(tmpJson, MeshGroupNameInfo.class);
        if (tmpInfo != null) {
            meshGroupNameInfo = tmpInfo;
        } else {
            meshGroupNameInfo.homeId = homeId;
            meshGroupNameInfo.groupList.clear();
        }
        PlLog.d(TAG, "initMeshGroupNameInfo:" + homeId + ", groupInfo:" + gson.toJson(meshGroupNameInfo, MeshGroupNameInfo.class));
    }

    /**
     * Returns a freshly parsed copy, not meshGroupNameInfo, or null when nothing is stored; edits
     * to it are never saved.
     */
    public MeshGroupNameInfo getMeshGroupNameInfo (String homeId) {
        String tmpJson = prefs.getString(homeId, "");
        return gson.fromJson(tmpJson, MeshGroupNameInfo.class);
    }

    /**
     * Overwrites the key instead of removing it, so a later load takes the null branch; memory and
     * the pending queue are touched only for the current home.
     */
    public void clearMeshGroupNameInfo (String homeId) {
        editor.putString(homeId, "");
        editor.commit();
        if (meshGroupNameInfo.homeId.equals(homeId)) {
            meshGroupNameInfo.groupList.clear();
            stopGroupNameUpdate();
        }
    }

    /**
     * Removes the first entry for the group, drops the whole pending queue and persists; stored
     * data of other homes is untouched.
     */
    public void clearMeshGroupNameInfo (String homeId, int group) {
        if (meshGroupNameInfo.homeId.equals(homeId)) {
            for (int i = 0; i < meshGroupNameInfo.groupList.size(); i++) {
                if (meshGroupNameInfo.groupList.get(i).groupId == group) {
                    PlLog.d (TAG, "clearMeshGroupNameInfo remove group" + group);
                    meshGroupNameInfo.groupList.remove(i);
                    break;
                }
            }
            stopGroupNameUpdate();
            saveMeshGroupNameInfo ();
        } else {
            PlLog.d (TAG, "clearMeshGroupNameInfo homeid err" + homeId + " / " + meshGroupNameInfo.homeId);
        }
    }

    public void saveMeshGroupNameInfo () {
        // Skips saving while no homeId has been set, so nothing is written under an empty key.
        if (meshGroupNameInfo.homeId.length() == 0) {
            return ;
        }
        editor.putString(meshGroupNameInfo.homeId, gson.toJson(meshGroupNameInfo, MeshGroupNameInfo.class));
        editor.commit();
        PlLog.d (TAG, "save:" + gson.toJson(meshGroupNameInfo, MeshGroupNameInfo.class));
    }

    /**
     * Increments the version in memory only, without saving, and returns it: a stored version 3
     * gives 4. An unknown group returns 0 and adds no entry.
     */
    public int getNextGroupNameVersion (int groupId) {
        for (int i = 0; i < meshGroupNameInfo.groupList.size(); i++) {
            if (meshGroupNameInfo.groupList.get(i).groupId == groupId) {
                meshGroupNameInfo.groupList.get(i).version += 1;
                return meshGroupNameInfo.groupList.get(i).version;
            }
        }
        return 0;
    }

    /**
     * For every group id in any unit of any device from MeshService.API_get_list that is not yet
     * listed, adds a placeholder with version 0 and an empty name, saving after each addition; a
     * later ping reporting a version above 0 then queues a fetch.
     */
    private void addEmpty() {
        List<DeviceBean> devList = MeshService.getInstance().API_get_list();
        for (int i = 0; i < devList.size(); i++) {
            for (int j = 0; j < devList.get(i).unitNum; j++) {
                for (int k = 0; k < devList.get(i).unitInfoList.get(j).groupList.size(); k++) {
                    boolean groupExist = false;
                    for (int m = 0; m < meshGroupNameInfo.groupList.size(); m++) {
                        if (meshGroupNameInfo.groupList.get(m).groupId == devList.get(i).unitInfoList.get(j).groupList.get(k)) {
                            groupExist = true;
                            break;
                        }
                    }
                    if (groupExist == false) {
                        PlLog.d(TAG, "add noname group " + devList.get(i).unitInfoList.get(j).groupList.get(k));
                        GroupNameInfo gni = new GroupNameInfo();
                        gni.groupId = devList.get(i).unitInfoList.get(j).groupList.get(k);
                        gni.version = 0;
                        gni.name = "";
                        meshGroupNameInfo.groupList.add(gni);
                        saveMeshGroupNameInfo();
                    }
                }
            }
        }
    }

    /**
     * Stores a group name reply; while updating, a reply for the queue head advances the queue,
     * while a reply for any other group ends the session without a status callback.
     */
    public void onGroupNameChanged (int groupId, int groupNameVersion, String groupName) {

        if (group_management_enable == false) {
            return;
        }

        boolean ready = false;
        if (updating == true) {
            // The queue head is the request currently in flight.
            if (groupId == groupUpdateList.get(0).info.groupId) {
                mHandler.removeCallbacks(timeoutTask);
                // Restarting the timeout makes the 5 s limit apply to each request rather than to
                // the whole session.
                mHandler.postDelayed(timeoutTask, 5000);
                groupUpdateList.remove(0);
                if (groupUpdateList.size() <= 0) {
                    stopGroupNameUpdate();
                    ready = true;
                } else {
                    mHandler.postDelayed(nameGetTask, 50);
                }
            } else {
                updating = false;
                stopGroupNameUpdate();
            }
        }

        // Upsert: version and name are overwritten with whatever the reply carries, even a lower
        // version.
        boolean exist = false;
        for (int i = 0; i < meshGroupNameInfo.groupList.size(); i++) {
            if (meshGroupNameInfo.groupList.get(i).groupId == groupId) {
                meshGroupNameInfo.groupList.get(i).version = groupNameVersion;
                meshGroupNameInfo.groupList.get(i).name = groupName;
                exist = true;
                saveMeshGroupNameInfo ();

                break;
            }
        }
        if (exist == false) {
            GroupNameInfo gni = new GroupNameInfo();
            gni.groupId = groupId;
            gni.version = groupNameVersion;
            gni.name = groupName;
            meshGroupNameInfo.groupList.add(gni);

            saveMeshGroupNameInfo ();
        }

        // Set only when this reply emptied the queue; it runs after the name is saved, so addEmpty
        // already sees this group.
        if (ready) {
            addEmpty();
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onGroupManagementStatusChanged(GroupNameManagementFinish);
            }
            AttributesManagement.getInstance().start();
        }
    }

    /**
     * One pending fetch; vAddress is the target handed to groupNameGet, and btAddress is only
     * logged.
     */
    public static class GroupNameUpdate {
        GroupNameInfo info = new GroupNameInfo();
        String vAddress;
        String btAddress;
    }
    /**
     * Requests go out in insertion order, and index 0 is the one awaiting a reply.
     */
    public List<GroupNameUpdate> groupUpdateList = new ArrayList<GroupNameUpdate>();
    /**
     * Keeps at most one entry per group: a newer version replaces the queued one and moves to the
     * tail, while an equal or older version is ignored. With group 5 queued at v2, a call with v3
     * swaps it, and a call with v2 does nothing.
     */
    public void addGroupNameUpdateList (int groupId, int groupNameVersion, String vAddress, String btAddress) {
        for (int i = 0; i < groupUpdateList.size(); i++) {
            if (groupUpdateList.get(i).info.groupId == groupId) {
                if (groupUpdateList.get(i).info.version < groupNameVersion) {
                    groupUpdateList.remove(i);
                    break;
                } else {
                    return;
                }
            }
        }

        GroupNameUpdate gnu = new GroupNameUpdate ();
        gnu.info.groupId = groupId;
        gnu.info.version = groupNameVersion;
        gnu.vAddress = vAddress;
        gnu.btAddress = btAddress;
        groupUpdateList.add(gnu);
    }

    /**
     * Only queues a fetch, when the group is unknown or the ping reports a strictly higher
     * version; startGroupNameUpdate must be called to send anything.
     */
    public void pingRespGroupNameCheck (int groupId, int groupNameVersion, String vAddress, String btAddress) {
        if (group_management_enable == false) {
            return;
        }

        boolean verChanged = false;
        boolean exist = false;
        for (int i = 0; i < meshGroupNameInfo.groupList.size(); i++) {
            if (meshGroupNameInfo.groupList.get(i).groupId == groupId) {
                exist = true;
                if (meshGroupNameInfo.groupList.get(i).version < groupNameVersion) {
                    verChanged = true;
                }

                break;
            }
        }

        if ((exist == false) || (verChanged == true)) {
            addGroupNameUpdateList(groupId, groupNameVersion, vAddress, btAddress);
        }
    }

    /**
     * Runs 50 ms after each accepted reply; it sends nothing if the session was stopped in
     * between.
     */
    private Runnable nameGetTask = new Runnable() {
        @Override
        public void run() {
            if ((updating == true) && (groupUpdateList.size() > 0)) {
                PlLog.d (TAG, "runable get name:" + groupUpdateList.get(0).info.groupId);
                // The (byte) cast keeps only the low 8 bits of the group id.
                MeshService.getInstance().groupNameGet(Util.hexStringToBytes(groupUpdateList.get(0).vAddress), (byte) groupUpdateList.get(0).info.groupId);
            }
        }
    };
    /**
     * Fires when no matching reply arrives within 5 s of the start or of the last accepted reply;
     * AttributesManagement is not started on this path.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            stopGroupNameUpdate ();
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onGroupManagementStatusChanged(GroupNameManagementTimeout);
            }
        }
    };

    /**
     * Cancels both pending tasks and empties the queue; calling it while idle only resets state.
     */
    public void stopGroupNameUpdate () {
        mHandler.removeCallbacks(nameGetTask);
        mHandler.removeCallbacks(timeoutTask);
        groupUpdateList.clear();
        updating = false;
    }

    public void startGroupNameUpdate () {
        if (group_management_enable == false) {
            AttributesManagement.getInstance().start();
            return;
        }

        PlLog.d (TAG, "startGroupNameUpdate size:" + groupUpdateList.size());
        // The first request is sent directly without the 50 ms delay; later ones go through
        // nameGetTask.
        if (groupUpdateList.size() > 0) {
            mHandler.postDelayed(timeoutTask, 5000);
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onGroupManagementStatusChanged(GroupNameManagementStart);
            }
            updating = true;
            for (int i = 0; i < groupUpdateList.size(); i++) {
                PlLog.d (TAG, "group:" + groupUpdateList.get(i).info.groupId + ", ver:" + groupUpdateList.get(i).info.version
                        + "vAddr:" + groupUpdateList.get(i).vAddress + ", btAddr:" + groupUpdateList.get(i).btAddress);
            }
            MeshService.getInstance().groupNameGet(Util.hexStringToBytes(groupUpdateList.get(0).vAddress), (byte)groupUpdateList.get(0).info.groupId);
        } else {
            // On this empty-queue path AttributesManagement starts before Finish is reported,
            // whereas the reply path reports Finish first.
            AttributesManagement.getInstance().start();

            addEmpty();
            if (MeshService.getInstance().mCallback != null) {
                MeshService.getInstance().mCallback.onGroupManagementStatusChanged(GroupNameManagementFinish);
            }
            stopGroupNameUpdate();
            PlLog.d (TAG, gson.toJson(meshGroupNameInfo, MeshGroupNameInfo.class));
        }
    }
}
