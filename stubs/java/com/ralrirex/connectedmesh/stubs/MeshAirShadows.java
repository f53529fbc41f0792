/*
 * Part of the stand-in for the mesh lights (see MeshNodeStandIn): three small Robolectric shadows,
 * registered for all tests in src/test/resources/robolectric.properties, through which the lights
 * hear the phone. Robolectric's own shadows record the phone's adverts, scans and notifications
 * per object only, and the library keeps its scanner and advertiser across tests, so these keep
 * what the air needs where the stand-in finds it.
 */
package com.ralrirex.connectedmesh.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class MeshAirShadows {

	/** The phone's GATT server: remembers it, and hands each notification to the lights. */
	@Implements(BluetoothGattServer.class)
	public static class GattServer extends ShadowBluetoothGattServer {
		public static volatile BluetoothGattServer phone;
		@RealObject BluetoothGattServer real;

		@Implementation
		@Override
		protected boolean addService(BluetoothGattService service) {
			phone = real;
			return super.addService(service);
		}

		@Implementation
		protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic c, boolean confirm) {
			return notifyCharacteristicChanged(device, c, confirm, c.getValue()) == BluetoothStatusCodes.SUCCESS;
		}

		/** Runs on the library's send thread: the frame goes to the main looper, the sent report at once. */
		@Implementation
		protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic c, boolean confirm, byte[] value) {
			MeshNodeStandIn.heard(device, value.clone());
			BluetoothGattServerCallback cb = getGattServerCallback();
			if (cb != null) {
				cb.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
			}
			return BluetoothStatusCodes.SUCCESS;
		}
	}

	/** Every scanner a scan was started on, so adverts reach running scans of any of them. */
	@Implements(BluetoothLeScanner.class)
	public static class Scanner extends ShadowBluetoothLeScanner {
		static final Set<Scanner> started = new LinkedHashSet<>();

		@Implementation
		@Override
		protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
			super.startScan(filters, settings, callback);
			started.add(this);
		}

		public static List<ScanCallback> running() {
			List<ScanCallback> all = new ArrayList<>();
			for (Scanner s : started) {
				all.addAll(s.getScanCallbacks());
			}
			return all;
		}
	}

	/** What the phone advertises now: the manufacturer data under id 0, or null. */
	@Implements(BluetoothLeAdvertiser.class)
	public static class Advertiser extends ShadowBluetoothLeAdvertiser {
		public static volatile byte[] phone;

		@Implementation
		@Override
		protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
			super.startAdvertising(settings, data, callback);
			phone = data.getManufacturerSpecificData().get(0);
		}

		@Implementation
		protected void stopAdvertising(AdvertiseCallback callback) {
			phone = null;
		}
	}

	static void clear() {
		GattServer.phone = null;
		Advertiser.phone = null;
		Scanner.started.clear();
	}
}
