/*
 * Plain holder for one mesh device: its ids, Bluetooth address, 4-byte virtual address and
 * per-unit state such as groups, supported functions, on/off, level, CTL, HSL and sensor settings.
 * AttributesManagement reads appId, companyId, productId and each unit's function list and
 * appearance from it. print, printj2 and the sensor getters read unit 0, so they need at least one
 * entry in unitInfoList. Beans are ordered by their btAddrStr text.
 */
package com.ralrirex.connectedmesh.lib.util;

import com.ralrirex.connectedmesh.lib.MeshFunc;

import java.util.ArrayList;
import java.util.List;

public class DeviceBean implements Comparable<DeviceBean>{
	public short companyId = 0;
	public short productId = 0;
	public short appId;
	public byte versionMajor;
	public byte versionMinor;
	public String ver;
	public String meshName;
	public String mlibVer;
	public String deviceName;
	public String btAddrStr;
	public int rssi;
	public byte unitNum = 0;
	/**
	 * Four-byte virtual address, logged in hex by print and printj2 and passed by
	 * AttributesManagement to composGet.
	 */
	public byte[] vAddr = new byte[4];
	public static class CTL {
		public int lightness;
		public int temperature;
		public int deltaUv;
	}
	public static class HSL {
		public int lightness;
		public int hue;
		public int saturation;
	}
	public static class AstroClock {
		public int index;
		public int funcId;
		public byte[]funcPara = new byte[6];
		public int offsetMinute;
	}
	/**
	 * One entry per unit: functionList lists the supported function ids, while functionId chooses
	 * which state field print shows.
	 */
	public static class UnitInfo {
		public List<Integer> groupList = new ArrayList<>();
		public List<Integer> functionList = new ArrayList<>();
		public List<SensorSetting> sensorList = new ArrayList<>();
		public int functionId = 0;
		public boolean onoff = false;
		public int level = 0;
		public CTL ctl = new CTL();
		public HSL hsl = new HSL();
		public int autoMode = 0;
		public int isOnoffSensorAdc = 0;
		public int step1Time = 0;
		public int step2Time = 0;
		public int appearance;
	}
	public List<UnitInfo> unitInfoList = new ArrayList<>();
	// sensor
	public static class SensorSetting {
		public byte property;
		public int sensitivity;
		public boolean onoff;
	}


	public String vendorData, signStatus;
	public void print() {
		String gStr = "";
		String fStr = "";
		// gStr is overwritten on each pass, so only the last unit's groups reach the log.
		for (int i = 0; i< unitInfoList.size(); i++) {
			if (unitInfoList.size() > 0) {
				gStr = "unit:"+i+" group:" + unitInfoList.get(i).groupList.toString();
			}
		}
		// Only unit 0's state is shown, chosen by its functionId; any id other than on/off, level,
		// CTL or HSL is printed as vendor.
		if (unitInfoList.get(0).functionId == MeshFunc.PL_PROFILE_FUNCTION_ID_ONOFF) {
			String str = unitInfoList.get(0).onoff ? "on" : "off";
			fStr = "onoff:" + str;
		} else if (unitInfoList.get(0).functionId == MeshFunc.PL_PROFILE_FUNCTION_ID_LEVEL) {
			fStr = "level:" + unitInfoList.get(0).level;
		} else if (unitInfoList.get(0).functionId == MeshFunc.PL_PROFILE_FUNCTION_ID_CTL) {
			fStr = "ctl. " + unitInfoList.get(0).ctl.lightness +
					", " + unitInfoList.get(0).ctl.temperature +
					", "+unitInfoList.get(0).ctl.deltaUv;
		} else if (unitInfoList.get(0).functionId == MeshFunc.PL_PROFILE_FUNCTION_ID_HSL) {
			fStr = "hsl. " + unitInfoList.get(0).hsl.lightness +
					", "+unitInfoList.get(0).hsl.hue +
					", "+unitInfoList.get(0).hsl.saturation;
		} else {
			fStr = "vendor.";
		}
		// productId is masked so it logs as unsigned, so (short) 0xFFFF shows as 65535.
		PlLog.d("DeviceBean","ver:"+ver+", pid: "+(0xffff&productId)+", btAddrStr: "+btAddrStr+", vAddr:" +
				Util.byte2HexStr(vAddr)+gStr+" "+fStr);
	}
	public void printj2() {
		String gStr = "";
		String fStr = "";
		String sStr =", Sensor ";
		for (int i = 0; i< unitInfoList.size(); i++) {
			if (unitInfoList.size() > 0) {
				gStr = "unit:"+i+" group:" + unitInfoList.get(i).groupList.toString();
			}
		}
		// Unlike print, on/off and HSL units fall through to vendor here, and unit 0's sensor
		// settings and timing fields are added to the log.
		if (unitInfoList.get(0).functionId == MeshFunc.PL_PROFILE_FUNCTION_ID_LEVEL) {
			fStr = "level:" + unitInfoList.get(0).level;
		} else if (unitInfoList.get(0).functionId == MeshFunc.PL_PROFILE_FUNCTION_ID_CTL) {
			fStr = "ctl. " + unitInfoList.get(0).ctl.lightness +
					", " + unitInfoList.get(0).ctl.temperature +
					", "+unitInfoList.get(0).ctl.deltaUv;
		} else {
			fStr = "vendor.";
		}
		if (unitInfoList.get(0).sensorList.size() > 0) {
			for (int i = 0; i< unitInfoList.get(0).sensorList.size(); i++) {
				sStr += "(Property " +unitInfoList.get(0).sensorList.get(i).property +
						", onoff "+unitInfoList.get(0).sensorList.get(i).onoff +
						", Sensitivity " + unitInfoList.get(0).sensorList.get(i).sensitivity + ")";
			}
		}


		PlLog.d("J2 DeviceBean","ver:"+ver+", pid:"+(0xffff&productId)+", btAddrStr: "+btAddrStr+", vAddr:" +
				Util.byte2HexStr(vAddr)+gStr+" "+fStr + sStr + ", isOnoffSensorAdc:" + unitInfoList.get(0).isOnoffSensorAdc +
				", auto:" + unitInfoList.get(0).autoMode + ", step1 " + unitInfoList.get(0).step1Time +
				", step2 " + unitInfoList.get(0).step2Time);

	}
	/**
	 * Returns the on/off flag of the first unit-0 sensor whose property matches, or false when
	 * none does; only the property is compared.
	 */
	public boolean getSensorOnoff(byte property,int Sensitivity) {
		for (int i = 0; i< unitInfoList.get(0).sensorList.size(); i++) {
			if (property == unitInfoList.get(0).sensorList.get(i).property) {
				return unitInfoList.get(0).sensorList.get(i).onoff;
			}
		}
		return false;
	}
	/**
	 * Looks only at unit 0, as getSensorOnoff does, and returns 0 when the property is absent.
	 */
	public int getSensorSensitivity(byte property, int unitIndex) {
		for (int i = 0; i< unitInfoList.get(0).sensorList.size(); i++) {
			if (property == unitInfoList.get(0).sensorList.get(i).property) {
				return unitInfoList.get(0).sensorList.get(i).sensitivity;
			}
		}
		return 0;
	}
	public byte[] getvAddr() {
		return vAddr;
	}

	/**
	 * Stores the given array itself, so later changes made by the caller show through.
	 */
	public void setvAddr(byte[] vAddr) {
		this.vAddr = vAddr;
	}
	
	public long rtt = 0;
	public long getRtt() {
		return rtt;
	}

	public void setRtt(long rtt) {
		this.rtt = rtt;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getBtAddrStr() {
		return btAddrStr;
	}

	public void setBtAddrStr(String btAddrStr) {
		this.btAddrStr = btAddrStr;
	}

	
	public boolean state = false;
	public boolean getState() {
		return state;
	}
	
	
	public void setState(boolean state) {
		this.state = state;
	}
	
	/**
	 * Orders beans by their btAddrStr text; if either address is null, a NullPointerException is
	 * thrown.
	 */
	@Override
	public int compareTo(DeviceBean another) {
		return getBtAddrStr().compareTo(another.getBtAddrStr());
	}
	public int setting_rssi = 0;
	public List<String> child_rssi_list = new ArrayList<>();
}
