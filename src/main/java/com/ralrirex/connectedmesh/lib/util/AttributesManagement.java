/*
 * Keeps a persisted catalogue of the function ids and appearance that each unit supports, keyed by
 * appId, companyId and productId, and fills it by querying devices. init loads the catalogue from
 * SharedPreferences as JSON, and it must run before clear or add can save, since only init sets
 * editor. start checks every device in MeshService's list against the catalogue and queues the
 * keys that are not in it. process asks one device holding the head key through composGet and arms
 * a 3000 ms timeout. add stores a device's units, saves, drops the queue head and calls process
 * again, while the timeout drops the head without storing anything; both notify the MeshService
 * callback when they find the queue already empty.
 */
package com.ralrirex.connectedmesh.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrirex.connectedmesh.lib.MeshFunc;
import com.ralrirex.connectedmesh.lib.MeshService;

import java.util.ArrayList;
import java.util.List;

public class AttributesManagement {
	private static final String TAG = "AttributesManagement";
	/**
	 * serializeNulls keeps null fields, such as an unset appidCidPid, in the saved JSON.
	 */
	private static Gson gson= new GsonBuilder().serializeNulls().create();
	private AppIdAttributes appIdAttributes = new AppIdAttributes();
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private static AttributesManagement instance = new AttributesManagement();
	private boolean started = false;
	/**
	 * Queue of keys still to be queried; index 0 is the key in flight, and process, add and the
	 * timeout all work on that head.
	 */
	private List<String> unknownAppIdList = new ArrayList<>();
	private Handler mHandler = new Handler();
	public static AttributesManagement getInstance() {
		return instance;
	}
	public AttributesManagement () {
		
	}

	public void clear () {
		editor.putString("list",getDefaultAppIdAttributes());
		editor.commit();
	}
	public void init (Context con) {
		prefs = con.getSharedPreferences(
				"plAppidAttributesManagement", Context.MODE_PRIVATE);
		editor = prefs.edit();
		// When no list has been stored yet, the text from getDefaultAppIdAttributes is parsed
		// instead.
		String jsonString = prefs.getString("list", getDefaultAppIdAttributes());
		appIdAttributes = gson.fromJson(jsonString, AppIdAttributes.class);
		// If the stored text parses to null, the catalogue starts empty, so later lookups simply
		// find nothing.
		if (appIdAttributes == null) {
			appIdAttributes = new AppIdAttributes();
			PlLog.d(TAG,"null appIdAttributes init " + jsonString);
		} else {
			PlLog.d(TAG,appIdAttributes.appIdAttributesList.size() + " init " + jsonString);
		}
	}
	public void start( ) {
		started = true;
		unknownAppIdList.clear();
		boolean found;
		// Each device's key is looked up in the catalogue, and a key that is not found is queued
		// only once, so two devices of the same model cause a single query.
		for(int j = 0; j < MeshService.getInstance().API_get_list().size(); j ++) {
			found = false;
			String str = appIdCompanyIdProductIdCombine(MeshService.getInstance().API_get_list().get(j).appId, MeshService.getInstance().API_get_list().get(j).companyId, MeshService.getInstance().API_get_list().get(j).productId);
			for(int i = 0; i < appIdAttributes.appIdAttributesList.size(); i++) {
				if (appIdAttributes.appIdAttributesList.get(i).appidCidPid.equals(str)) {
					found = true;
					break;
				}
			}
			if (!found) {
				if (!unknownAppIdList.contains(str)) {
					unknownAppIdList.add(str);
				}
			}
		}

		// With nothing unknown the run ends at once; otherwise querying starts with the first
		// queued key.
		if (unknownAppIdList.size() == 0) {
			finish();
		} else {
			PlLog.d(TAG, unknownAppIdList.size() + " start ,unknown list " + unknownAppIdList.toString());
			process();
		}
	}
	// Fires when a queried device did not answer in time: skip it and go on with the next one
	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			// Removing the head before calling process means a silent device costs one 3000 ms
			// wait and is then skipped for this run.
			if (unknownAppIdList.size() > 0) {
				unknownAppIdList.remove(0);
				process();
			} else {
				if (MeshService.getInstance().mCallback != null) {
					MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged,"");
				}
				finish();
			}
		}
	};
	private void process() {
		if (unknownAppIdList.size() == 0) {
			finish();
			return;
		}
		// Cancelling first keeps a single timeout pending, and each head gets a fresh 3000 ms
		// window, also when no device in the list carries its key any more.
		mHandler.removeCallbacks(timeoutTask);
		mHandler.postDelayed(timeoutTask, 3000L);
		// Only the first device whose key equals the head is asked, through composGet on its vAddr
		// with argument 0; if no device matches, nothing is sent and only the timeout moves the
		// queue on.
		for(int j = 0; j < MeshService.getInstance().API_get_list().size(); j ++) {
			String cmpIdPid = appIdCompanyIdProductIdCombine(MeshService.getInstance().API_get_list().get(j).appId, MeshService.getInstance().API_get_list().get(j).companyId, MeshService.getInstance().API_get_list().get(j).productId);
			PlLog.d(TAG,"process " + unknownAppIdList.get(0) +", " + cmpIdPid + ", " + unknownAppIdList.get(0).equals(cmpIdPid));
			if (!unknownAppIdList.get(0).equals(cmpIdPid)) {
				continue;
			}
			MeshService.getInstance().composGet(MeshService.getInstance().API_get_list().get(j).vAddr, 0);
			break;
		}
	}
	
	private void finish() {
		PlLog.d(TAG,"finish " + gson.toJson(appIdAttributes, AppIdAttributes.class));
		// Cancelling the pending timeout stops it from dropping a queue entry or firing the
		// list-changed callback after the run has ended.
		mHandler.removeCallbacks(timeoutTask);
	}
	private void save() {
		// An empty catalogue is never written, so a run that learned nothing leaves the stored
		// JSON as it was.
		if (appIdAttributes.appIdAttributesList.size() == 0) {
			return;
		}
		editor.putString("list", gson.toJson(appIdAttributes, AppIdAttributes.class));
		editor.commit();
		PlLog.d(TAG,"save:" + gson.toJson(appIdAttributes, AppIdAttributes.class));
	}
	public void add(DeviceBean device) {
		String cmbStr = appIdCompanyIdProductIdCombine(device.appId, device.companyId, device.productId);
		// A key already in the catalogue returns here without touching the queue, so in that case
		// only the timeout drops the head.
		for(int i = 0; i < appIdAttributes.appIdAttributesList.size(); i++) {
			if (appIdAttributes.appIdAttributesList.get(i).appidCidPid.equals(cmbStr)) {
				PlLog.d(TAG, appIdAttributes.appIdAttributesList.get(i).appidCidPid + " already in db");
				return;
			}
		}

		AppIdAttribute appIdAttribute = new AppIdAttribute();
		appIdAttribute.appidCidPid = cmbStr;
		// Each unit of the device becomes one UnitAttribute in the same order, so unit index i in
		// isFuncSupport and getApperance refers to unitInfoList index i.
		for (int i=0;i<device.unitInfoList.size();i++) {
			UnitAttribute unitAttribute = new UnitAttribute();
			for (int j=0;j<device.unitInfoList.get(i).functionList.size();j++) {
				unitAttribute.attributesList.add(device.unitInfoList.get(i).functionList.get(j));
				// functions 4 and 5 imply function 3
				if ((MeshFunc.PL_PROFILE_FUNCTION_ID_CTL == device.unitInfoList.get(i).functionList.get(j)) || (MeshFunc.PL_PROFILE_FUNCTION_ID_HSL == device.unitInfoList.get(i).functionList.get(j))) {
					// The contains check stops the implied id from being added twice when a unit
					// lists both 4 and 5.
					if (!unitAttribute.attributesList.contains(MeshFunc.PL_PROFILE_FUNCTION_ID_LEVEL)) {
						unitAttribute.attributesList.add(MeshFunc.PL_PROFILE_FUNCTION_ID_LEVEL);
					}
				}
			}
			unitAttribute.appearance = device.unitInfoList.get(i).appearance;
			appIdAttribute.unitList.add(unitAttribute);
		}
		appIdAttributes.appIdAttributesList.add(appIdAttribute);
		save();
		// The head is dropped whatever key this device had, and then the next key is queried.
		if (unknownAppIdList.size() > 0) {
			unknownAppIdList.remove(0);
			process();
		} else {
			if (MeshService.getInstance().mCallback != null) {
				MeshService.getInstance().mCallback.onMeshStatusChanged(MeshService.MeshStatusMeshListChanged, "");
			}
			finish();
		}
	}

	/**
	 * Each id is masked to its unsigned 16-bit value; for example, appId 0x0102, companyId 0x0211
	 * and productId (short) 0xFFFF give "258_529_65535".
	 */
	private String appIdCompanyIdProductIdCombine(short appId, short companyId,short productId) {
		return String.valueOf(appId&0xFFFF) + "_" + String.valueOf(companyId&0xFFFF) + "_"+ String.valueOf(productId&0xFFFF);
	}
	/**
	 * Returns true only when the key is known, unitId is below that key's unit count and func is
	 * in that unit's list; the search stops at the first matching key.
	 */
	public boolean isFuncSupport(short appId, short companyId,short productId, int unitId,int func) {
		String str = appIdCompanyIdProductIdCombine(appId, companyId, productId);
		for(int i = 0; i < appIdAttributes.appIdAttributesList.size(); i++) {
			if (appIdAttributes.appIdAttributesList.get(i).appidCidPid.equals(str)) {
				if (appIdAttributes.appIdAttributesList.get(i).unitList.size()>unitId) {
					for (int j=0;j<appIdAttributes.appIdAttributesList.get(i).unitList.get(unitId).attributesList.size();j++) {
						if (func == appIdAttributes.appIdAttributesList.get(i).unitList.get(unitId).attributesList.get(j)) {
							return true;
						}
					}
				}
				break;
			}
		}
		return false;
	}
	/**
	 * Gives the stored appearance of unit unitId, or 0 when the key is unknown or the unit index
	 * is out of range.
	 */
	public int getApperance(short appId, short companyId,short productId, int unitId) {
		String str = appIdCompanyIdProductIdCombine(appId, companyId, productId);
		for(int i = 0; i < appIdAttributes.appIdAttributesList.size(); i++) {
			if (appIdAttributes.appIdAttributesList.get(i).appidCidPid.equals(str)) {
				if (appIdAttributes.appIdAttributesList.get(i).unitList.size()>unitId) {
					return appIdAttributes.appIdAttributesList.get(i).unitList.get(unitId).appearance;					
				}
			}
		}
		return 0;
	}
	private String getDefaultAppIdAttributes() {
		return "";
	}
	/**
	 * Root object of the JSON kept under the preference key "list".
	 */
	public static class AppIdAttributes {
		public List<AppIdAttribute> appIdAttributesList = new ArrayList<>();
	}
	public static class AppIdAttribute {
		public String appidCidPid;
		public List<UnitAttribute> unitList = new ArrayList<>();
	}
	/**
	 * attributesList holds the unit's function ids plus any implied ids added by add; appearance
	 * is copied from the device's unit.
	 */
	public static class UnitAttribute {
		public List<Integer> attributesList = new ArrayList<>();
		public int appearance;
	}
}
