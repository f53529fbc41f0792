/*
 * Stand-in for the mesh lights on the air, on Robolectric's Bluetooth shadows; written from the
 * library's callers and comments (MeshCommon, MeshService, MeshFunc, PlMeshCentral,
 * PlMeshPeripheral), with frames passed through as the native-lib stand-in leaves them (clear).
 *
 * Use (after BluetoothAdapter.getDefaultAdapter().enable()):
 *   MeshNodeStandIn air = new MeshNodeStandIn();
 *   Net hall = air.addNet(new byte[] {1, 2, 3, 4}, "1234".getBytes(), "Hall", 2);
 *   air.addNet(new byte[] {5, 6, 7, 8}, "abcd".getBytes(), "Yard", 1);
 *   Light fresh = air.addDiscoverable();
 *   air.start();   // adverts every PERIOD_MS on the main looper; everything runs on it
 *   ... MeshService and the screens; idle the main looper (PAUSED mode) to let the air work ...
 *   air.received(); hall.lights.get(0).received;   // frames the lights got, after reassembly
 *   air.stop();
 * The shadows in MeshAirShadows must be listed in robolectric.properties. A light's MAC, vaddr,
 * version and units are public fields; change them before start.
 * Threads: all work runs on the main looper (PAUSED mode is fine: idle() or idleFor() it, never
 * run it to the end of its tasks, as the advert tick re-posts itself). The library writes from
 * its own threads; the lights take those frames over to the main looper. Let those threads run
 * between idles (e.g. idleFor in small steps with a short sleep).
 *
 * On the air: each light of a net advertises its net id (connectable advert, device name "m_"
 * + net name); a node in no net advertises as discoverable. A light accepts the phone's GATT
 * connection (central join, add device) and connects to the phone's GATT server when the phone
 * advertises as a phone for its net (peripheral join). The lights of a net answer through the
 * linked light: login, plain and profile ping, composition, and on/off, level, CTL and HSL, whose
 * state each unit keeps, low-power channels, log level and log lines. A discoverable node takes
 * mesh settings over GATT (0x01 0x22, add device) or from the phone's create-mesh advert, and
 * joins that net. The lights also answer the remote commands rssi get, sign status and mlib
 * version, keep the rssi limit set, and reassemble a net OTA file (Light.ota); askResend and
 * sendUser send a resend request (channel 0xFB) and user-channel data to the phone. Other frames
 * are only recorded. A remote control (addRemote) answers the phone's net id share advert.
 */
package com.ralrirex.connectedmesh.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.lib.util.Util;
import com.ralrirex.connectedmesh.profiledemo.OtaUpgrader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class MeshNodeStandIn {
	public static final int PERIOD_MS = 200;
	/** Function ids of a unit, as MeshFunc names them. */
	public static final int ONOFF = 2, LEVEL = 3, CTL = 4, HSL = 5;
	private static final int[] FUNCTIONS = {CTL, HSL, LEVEL, ONOFF};
	/** The phone's GATT service and its write characteristic, as PlMeshPeripheral sets them up. */
	public static final UUID PHONE_SERVICE = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
	public static final UUID PHONE_WRITE = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
	private static volatile MeshNodeStandIn current;
	/** Head of the mesh record in every advert on the air (after length and 0xFF). */
	private static final byte[] HEAD = {(byte) 0xFF, (byte) 0xFF, (byte) 0xC0, (byte) 0xFF};

	/** ATT MTU the lights grant; longer replies go out in 0x04 0x04 segments. */
	public int mtu = 23;
	/** While set, a light answers a login with 0x02 0x16 0x08: already linked to a phone. */
	public boolean busy;
	/** While set, a node in no net refuses mesh settings over GATT (0x02 0x22 0x01). */
	public boolean refuseAdd;
	public final List<Net> nets = new ArrayList<>();
	public final List<Light> lights = new ArrayList<>();
	/** Address of the remote control on the air (addRemote), or null: no remote. */
	public String remote;
	private final List<byte[]> received = new ArrayList<>();
	private Handler handler;
	private Link phoneLink;

	public static final class Net {
		public final byte[] id, pwd;
		public final String name;
		public final List<Light> lights = new ArrayList<>();
		/** Given to the phone at login (0x01 0x0A). */
		public final byte[] phoneVaddr;

		Net(byte[] id, byte[] pwd, String name, int no) {
			this.id = id.clone();
			this.pwd = pwd.clone();
			this.name = name;
			phoneVaddr = new byte[] {0, (byte) no, 0, (byte) 0x80};
		}
	}

	public static final class Unit {
		public final int function;
		public final List<Integer> groups = new ArrayList<>();
		public boolean onoff;
		public int level;
		/** lightness, temperature, delta UV */
		public final int[] ctl = {0, 0x4E20, 0};
		/** in the order MeshFunc sends and reads them: lightness, hue, saturation */
		public final int[] hsl = new int[3];
		/** low-power channel entries: channel, then the address as the phone sends it */
		public final List<byte[]> channels = new ArrayList<>();

		public Unit(int function, Integer... groups) {
			this.function = function;
			this.groups.addAll(Arrays.asList(groups));
		}
	}

	public static final class Light {
		public final String mac;
		public String name;
		public byte[] vaddr = new byte[4];
		public short appId = 0x0102, companyId = 0x0001, productId;
		public byte verMajor = 1, verMinor = 0;
		public int rssi = -60;
		public Net net;
		public final List<Unit> units = new ArrayList<>();
		public final List<byte[]> received = new ArrayList<>();
		/** Bytes a gateway or vendor light sends after its name in the ping status, no unit states. */
		public byte[] vendor;
		/** Log level and log lines, read by remote commands (0x27, 0x28, 0x29). */
		public int logLevel;
		public final List<String> log = new ArrayList<>();
		/** What it answers to the remote commands (channel 0x11) rssi get and set, sign status, mlib version. */
		public byte rssiLimit = -90;
		public boolean signed = true;
		public String mlibVer = "1.2.0";
		/** Net OTA: the file as reassembled, its blocks in the order they came, and whether the end came. */
		public byte[] ota;
		public final List<Integer> otaBlocks = new ArrayList<>();
		public boolean otaEnded;
		Link link;

		Light(String mac, int function) {
			this.mac = mac;
			name = "light" + mac.substring(12).replace(":", "");
			productId = (short) function;
			units.add(new Unit(function, 0));
		}
	}

	/** A net with lightCount lights, their units' functions taking turns: CTL, HSL, level, on/off. */
	public Net addNet(byte[] netId, byte[] pwd, String name, int lightCount) {
		Net n = new Net(netId, pwd, name, nets.size() + 1);
		nets.add(n);
		for (int i = 0; i < lightCount; i++) {
			join(newLight(FUNCTIONS[i % FUNCTIONS.length]), n);
		}
		return n;
	}

	/** A node in no net yet: it advertises as discoverable until it is added or joins a created net. */
	public Light addDiscoverable() {
		return newLight(ONOFF);
	}

	/** A remote control on the air: it answers the phone's net id share advert. Returns its address. */
	public String addRemote() {
		remote = "F0:AC:D7:10:00:01";
		return remote;
	}

	public void start() {
		current = this;
		handler = new Handler(Looper.getMainLooper());
		handler.post(tick);
	}

	public void stop() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		current = null;
		MeshAirShadows.clear();
	}

	/** Every frame the lights received, in order. */
	public List<byte[]> received() {
		return new ArrayList<>(received);
	}

	public Light light(String mac) {
		for (Light l : lights) {
			if (l.mac.equalsIgnoreCase(mac)) {
				return l;
			}
		}
		return null;
	}

	private Light newLight(int function) {
		Light l = new Light(String.format("F0:AC:D7:00:%02X:%02X", lights.size() >> 8, lights.size() + 1 & 0xFF), function);
		lights.add(l);
		return l;
	}

	private void join(Light l, Net n) {
		l.net = n;
		n.lights.add(l);
		l.vaddr = new byte[] {(byte) n.lights.size(), (byte) (nets.indexOf(n) + 1), 0, 0};
	}

	private Net net(byte[] id) {
		for (Net n : nets) {
			if (Arrays.equals(n.id, id)) {
				return n;
			}
		}
		return null;
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			advertise();
			hearPhoneAdvert();
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	// ---- adverts -------------------------------------------------------------------------

	private void advertise() {
		for (Light l : lights) {
			String shown = l.net == null ? l.name : "m_" + l.net.name;
			BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(l.mac);
			shadowOf(d).setName(shown);
			shadowOf(d).setGattConnectionInterceptor(gatt -> accept(l, gatt));
			onAir(d, advert(l, shown), l.rssi);
		}
	}

	/** One advert, to every running scan. */
	private static void onAir(BluetoothDevice d, byte[] advert, int rssi) {
		ScanResult r = new ScanResult(d, ScanRecord.parseFromBytes(advert), rssi, SystemClock.elapsedRealtimeNanos());
		for (ScanCallback cb : MeshAirShadows.Scanner.running()) {
			// a callback stopped by an earlier result hears no more
			if (MeshAirShadows.Scanner.running().contains(cb)) {
				cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
			}
		}
	}

	/**
	 * Mesh record first: ff ff c0 ff, then 01 + net id + a1 (connectable, what the net id scans
	 * read) or 09 + MAC + company id + product id (discoverable); then the local name.
	 */
	private static byte[] advert(Light l, String shown) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		if (l.net != null) {
			o.write(11);
			o.write(0xFF);
			o.writeBytes(HEAD);
			o.write(1);
			o.writeBytes(l.net.id);
			o.write(0xA1);
		} else {
			o.write(16);
			o.write(0xFF);
			o.writeBytes(HEAD);
			o.write(9);
			o.writeBytes(macRev(l.mac));
			le16(o, l.companyId);
			le16(o, l.productId);
		}
		byte[] n = shown.getBytes(StandardCharsets.UTF_8);
		o.write(n.length + 1);
		o.write(0x09);
		o.writeBytes(n);
		return o.toByteArray();
	}

	/**
	 * The phone's own advert: as a phone (0x05) for a net, creating a net (0x0d plain, 0x21
	 * settings), or sharing a net id (0x0c f0 fa, net id, password, 01), which the remote control
	 * answers with ff ff c0 ff 0c f1 fa and the net id, password and 01 it heard.
	 */
	private void hearPhoneAdvert() {
		byte[] m = MeshAirShadows.Advertiser.phone;
		if (m == null || m.length < 11) {
			return;
		}
		byte[] p = Arrays.copyOfRange(m, 3, m.length);
		Net n = net(Arrays.copyOf(p, 4));
		if (m[2] == 0x05 && n != null && MeshAirShadows.GattServer.phone != null
				&& (phoneLink == null || !phoneLink.open)) {
			for (Light l : n.lights) {
				if (l.link == null || !l.link.open) {
					connectToPhone(l, MeshAirShadows.GattServer.phone);
					return;
				}
			}
		} else if ((m[2] == 0x0d || m[2] == 0x21 && p.length >= 11 && settingsSumOk(p, 0)) && p.length >= 8) {
			for (Light l : new ArrayList<>(lights)) {
				if (l.net == null) {
					takeSettings(l, p, 0);
				}
			}
		} else if (m[2] == 0x0c && remote != null && p.length >= 11 && p[0] == (byte) 0xF0 && p[1] == (byte) 0xFA) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			o.writeBytes(new byte[] {0x11, (byte) 0xFF});
			o.writeBytes(HEAD);
			o.writeBytes(new byte[] {0x0c, (byte) 0xF1, (byte) 0xFA});
			o.write(p, 2, 9);
			onAir(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(remote), o.toByteArray(), -50);
		}
	}

	// ---- links ---------------------------------------------------------------------------

	/** Central join and add device: the phone connects to this light's GATT server. */
	private void accept(Light l, BluetoothGatt gatt) {
		ShadowBluetoothGatt sg = shadowOf(gatt);
		BluetoothGattService s = new BluetoothGattService(Util.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic w = new BluetoothGattCharacteristic(Util.UUID_WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(Util.UUID_NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		n.addDescriptor(new BluetoothGattDescriptor(Util.UUID_CLIENT_CONFIGURATION,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(w);
		s.addCharacteristic(n);
		sg.addDiscoverableService(s);
		sg.allowCharacteristicNotification(n);
		Link link = new Link(l, gatt, sg.getGattCallback(), n, null, null);
		sg.setGattCallback(link);
		handler.postDelayed(() -> sg.notifyConnection(l.mac), 30);
	}

	/** Peripheral join: this light connects to the phone's GATT server and asks for the password. */
	private void connectToPhone(Light l, BluetoothGattServer server) {
		BluetoothGattService s = server.getService(PHONE_SERVICE);
		if (s == null) {
			return;
		}
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(l.mac);
		phoneLink = new Link(l, null, null, null, server, d);
		phoneLink.write = s.getCharacteristic(PHONE_WRITE);
		phoneLink.asking = true;
		shadowOf(server).notifyConnection(d);
		byte[] ask = {1, 0, 0, 0, 0, 0};
		System.arraycopy(l.vaddr, 0, ask, 2, 4);
		handler.postDelayed(() -> phoneLink.send(ask), 30);
	}

	/** From MeshAirShadows.GattServer, on the library's send thread. */
	static void heard(BluetoothDevice device, byte[] value) {
		MeshNodeStandIn air = current;
		if (air != null) {
			air.handler.post(() -> {
				Link l = air.phoneLink;
				if (l != null && l.device.getAddress().equals(device.getAddress())) {
					l.fromPhone(value);
				}
			});
		}
	}

	/**
	 * One link between the phone and a light: central (the phone's gatt, whose callback this
	 * wraps) or peripheral (the phone's server). Payload is the negotiated MTU less 3.
	 */
	private final class Link extends BluetoothGattCallback {
		final Light light;
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		final BluetoothGattCharacteristic notify;
		final BluetoothGattServer server;
		final BluetoothDevice device;
		BluetoothGattCharacteristic write;
		boolean open = true, asking;
		int payload = 20, requestId;
		private final ByteArrayOutputStream segments = new ByteArrayOutputStream();

		Link(Light light, BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify,
				BluetoothGattServer server, BluetoothDevice device) {
			this.light = light;
			this.gatt = gatt;
			this.app = app;
			this.notify = notify;
			this.server = server;
			this.device = device;
			if (light.link != null) {
				light.link.open = false;
			}
			light.link = this;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
			if (state == BluetoothProfile.STATE_DISCONNECTED) {
				open = false;
			}
			app.onConnectionStateChange(g, status, state);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int asked, int status) {
			int granted = Math.min(asked, mtu);
			payload = granted - 3;
			app.onMtuChanged(g, granted, status);
		}

		/** Runs on the library's write thread: the frame is handled on the main looper. */
		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] v = c.getValue().clone();
			handler.post(() -> fromPhone(v));
			app.onCharacteristicWrite(g, c, status);
		}

		/** Reassembles 0x01 0x21 segments: byte 2 holds the count (high nibble) and the 1-based sequence. */
		void fromPhone(byte[] v) {
			if (!open || v.length == 0) {
				return;
			}
			if (v.length >= 3 && v[0] == 1 && v[1] == 0x21) {
				if ((v[2] & 0x0F) == 1) {
					segments.reset();
				}
				segments.write(v, 3, v.length - 3);
				if ((v[2] & 0x0F) == (v[2] >> 4 & 0x0F)) {
					handle(this, segments.toByteArray());
				}
				return;
			}
			handle(this, v);
		}

		void send(byte[] f) {
			if (f.length <= payload) {
				raw(f);
				return;
			}
			int per = payload - 3, count = (f.length + per - 1) / per;
			for (int i = 0; i < count; i++) {
				int len = Math.min(per, f.length - i * per);
				byte[] s = new byte[len + 3];
				s[0] = 4;
				s[1] = 4;
				s[2] = (byte) (count << 4 | i + 1);
				System.arraycopy(f, i * per, s, 3, len);
				raw(s);
			}
		}

		private void raw(byte[] v) {
			if (!open) {
				return;
			}
			if (gatt != null) {
				notify.setValue(v);
				app.onCharacteristicChanged(gatt, notify);
			} else {
				shadowOf(server).notifyOnCharacteristicWriteRequest(device, ++requestId, write, false, false, 0, v);
			}
		}

		void close() {
			if (open && server != null) {
				open = false;
				shadowOf(server).notifyDisconnection(device);
			}
		}
	}

	// ---- frames from the phone -------------------------------------------------------------

	private void handle(Link link, byte[] f) {
		received.add(f);
		link.light.received.add(f);
		Light me = link.light;
		Net net = me.net;
		if (f[0] == 1 && f.length >= 2) {
			if (f[1] == 0x20 && net != null) {
				login(link, net);
			} else if (f[1] == 0x22 && f.length >= 13 && net == null) {
				boolean ok = !refuseAdd && settingsSumOk(f, 2);
				if (ok) {
					takeSettings(me, f, 2);
				}
				link.send(new byte[] {2, 0x22, (byte) (ok ? 0 : 1)});
			} else if (f[1] == 0x15) {
				link.close();
			}
		} else if (f[0] == 2 && f.length >= 10 && f[1] == 0 && link.asking && net != null) {
			// the phone's password, in answer to 0x01 0x00 on a peripheral link
			link.asking = false;
			if (Arrays.equals(Arrays.copyOfRange(f, 6, 10), net.pwd)) {
				link.send(new byte[] {1, 1});
				meshInfo(link, net);
			} else {
				link.send(new byte[] {1, 0x19});
			}
		} else if (f[0] == 3 && f.length >= 6 && net != null) {
			mesh(link, net, f);
		}
	}

	/**
	 * Central login (0x01 0x20): welcome 0x02 0x16 0x00, or 0x02 0x16 0x01 for a wrong password.
	 * Frames pass in clear, so the login carries no key: the light checks the net id and password
	 * the phone's link is keyed with (API_get_mesh_info), as the mesh core's encryption would.
	 */
	private void login(Link link, Net net) {
		if (busy) {
			link.send(new byte[] {2, 0x16, 8});
			return;
		}
		byte[] key = MeshService.getInstance().API_get_mesh_info();
		boolean ok = Arrays.equals(Arrays.copyOf(key, 4), net.id) && Arrays.equals(Arrays.copyOfRange(key, 4, 8), net.pwd);
		link.send(new byte[] {2, 0x16, (byte) (ok ? 0 : 1)});
		if (ok) {
			meshInfo(link, net);
		}
	}

	/** The phone's vaddr (0x01 0x0A vaddr) and the device count (0x01 0x02, net id, count at bytes 8-9). */
	private static void meshInfo(Link link, Net net) {
		byte[] own = {1, 0x0A, 0, 0, 0, 0};
		System.arraycopy(net.phoneVaddr, 0, own, 2, 4);
		link.send(own);
		byte[] count = new byte[10];
		count[0] = 1;
		count[1] = 2;
		System.arraycopy(net.id, 0, count, 2, 4);
		count[8] = (byte) net.lights.size();
		count[9] = (byte) (net.lights.size() >> 8);
		link.send(count);
	}

	/** Mesh settings as genMeshSetData builds them: net id, password, rssi, 2-byte sum of the first 8. */
	private static boolean settingsSumOk(byte[] f, int at) {
		int sum = 0;
		for (int i = at; i < at + 8; i++) {
			sum += f[i] & 0xFF;
		}
		return (sum & 0xFFFF) == le16(f, at + 9);
	}

	private void takeSettings(Light l, byte[] f, int at) {
		byte[] id = Arrays.copyOfRange(f, at, at + 4);
		Net n = net(id);
		if (n == null) {
			n = new Net(id, Arrays.copyOfRange(f, at + 4, at + 8), "", nets.size() + 1);
			nets.add(n);
		}
		join(l, n);
	}

	/** A data frame (0x03, target vaddr, channel): the lights it is for answer through the link. */
	private void mesh(Link link, Net net, byte[] f) {
		boolean all = le16(f, 1) == 0xFFFF && le16(f, 3) == 0xFFFF;
		int channel = f[5] & 0xFF, delay = 10;
		for (Light t : net.lights) {
			int at = 6;
			boolean to = all || Arrays.equals(Arrays.copyOfRange(f, 1, 5), t.vaddr);
			if (channel == 0x14) {
				at = 13;
				to = f.length > 13 && Arrays.equals(Arrays.copyOfRange(f, 6, 12), macRev(t.mac));
			}
			if (!to) {
				continue;
			}
			if (t != link.light) {
				t.received.add(f);
			}
			List<byte[]> out = new ArrayList<>();
			if (channel == 0xFE) {
				out.add(pingResponse(t, net));
			} else if (channel == 0x20 || channel == 0x14 && f[12] == 0x20) {
				profile(t, net, f, at, out);
			} else if (channel == 0x11 && f.length >= 11) {
				remote(t, net, f, out);
			} else if (channel == 0xFC || channel == 0xFD) {
				ota(t, f);
			}
			if (!out.isEmpty()) {
				handler.postDelayed(() -> {
					for (byte[] r : out) {
						link.send(r);
					}
				}, delay);
				delay += 10;
			}
		}
	}

	/** Plain ping answer: 0x03, phone vaddr, 0xFF, MAC, vaddr, app id, version major, minor. */
	private static byte[] pingResponse(Light t, Net net) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(3);
		o.writeBytes(net.phoneVaddr);
		o.write(0xFF);
		o.writeBytes(macRev(t.mac));
		o.writeBytes(t.vaddr);
		le16(o, t.appId);
		o.write(t.verMajor);
		o.write(t.verMinor);
		return o.toByteArray();
	}

	/**
	 * Profile packet at f[at]: unit mode (0, unit mask) or group mode (1, count, group ids), then
	 * source unit, source type, source address, opcode, payload (MeshFunc.buildPacket,
	 * sendBroadcast).
	 */
	private void profile(Light t, Net net, byte[] f, int at, List<byte[]> out) {
		List<Integer> units = new ArrayList<>();
		int p;
		if (f.length > at + 3 && f[at] == 0) {
			for (int i = 0; i < t.units.size(); i++) {
				if ((le16(f, at + 1) & 1 << i) != 0) {
					units.add(i);
				}
			}
			p = at + 3;
		} else if (f.length > at + 2 && f[at] == 1) {
			int count = f[at + 1] & 0xFF;
			p = at + 2 + count;
			for (int i = 0; i < t.units.size(); i++) {
				for (int g = at + 2; g < p && g < f.length; g++) {
					if (t.units.get(i).groups.contains(f[g] & 0xFF) && !units.contains(i)) {
						units.add(i);
					}
				}
			}
		} else {
			return;
		}
		if (f.length > p + 1 && (f[p + 1] & 0xFF) > 4) {
			// a source type MeshFunc never sends: user data (e.g. a no-profile screen's on channel 0x20)
			return;
		}
		p += f.length > p + 1 && f[p + 1] == 2 ? 8 : 6;
		if (f.length < p + 2) {
			return;
		}
		int op = le16(f, p);
		byte[] a = Arrays.copyOfRange(f, p + 2, f.length);
		if (op == 0x0002) {
			out.add(status(t, net, 0, info(t)));
		} else if (op == 0x0000) {
			out.add(status(t, net, 0, composition(t)));
		} else {
			for (int u : units) {
				byte[] s = apply(t.units.get(u), op, a);
				if (s != null) {
					out.add(status(t, net, u, s));
				}
			}
		}
	}

	/**
	 * Sets are plain (answered), _UNACK (silent) or _ACKALL (answered); returns the status body
	 * (opcode first) or null.
	 */
	private static byte[] apply(Unit u, int op, byte[] a) {
		boolean quiet = op == 0x0342 || op == 0x0346 || op == 0x0362 || op == 0x0366 || op == 0x038D
				|| op == 0x0392 || op == 0x039F || op == 0x03D2;
		if (op >= 0x0341 && op <= 0x0343 && a.length >= 1) {
			u.onoff = a[0] != 0;
		} else if (op >= 0x0345 && op <= 0x0347) {
			u.onoff = !u.onoff;
		} else if ((op >= 0x0361 && op <= 0x0363 || op >= 0x038C && op <= 0x038E) && a.length >= 2) {
			setLevel(u, le16(a, 0));
		} else if (op >= 0x0365 && op <= 0x0367 && a.length >= 4) {
			setLevel(u, Math.max(0, Math.min(0xFFFF, u.level + Util.byte2int(a, 0))));
		} else if (op >= 0x0391 && op <= 0x0393 && a.length >= 6) {
			setLevel(u, le16(a, 0));
			u.ctl[1] = le16(a, 2);
			u.ctl[2] = le16(a, 4);
		} else if (op >= 0x039E && op <= 0x03A0 && a.length >= 4) {
			u.ctl[1] = Math.max(0, Math.min(0xFFFF, u.ctl[1] + Util.byte2int(a, 0)));
		} else if (op >= 0x03D1 && op <= 0x03D3 && a.length >= 6) {
			setLevel(u, le16(a, 0));
			u.hsl[1] = le16(a, 2);
			u.hsl[2] = le16(a, 4);
		} else if (op >= 0x0051 && op <= 0x0058) {
			return channels(u, op, a);
		} else if (op != 0x0340 && op != 0x0360 && op != 0x0390 && op != 0x03D0) {
			return null;
		}
		if (quiet) {
			return null;
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		if (op >= 0x0340 && op <= 0x0347) {
			le16(o, 0x0344);
			o.write(u.onoff ? 1 : 0);
			if (u.function != ONOFF) {
				o.writeBytes(state(u));
			}
		} else if (op >= 0x0360 && op <= 0x038E) {
			le16(o, 0x0364);
			le16(o, u.level);
		} else if (op >= 0x0390 && op <= 0x03A0) {
			le16(o, 0x0394);
			for (int v : u.ctl) {
				le16(o, v);
			}
		} else {
			le16(o, 0x03D4);
			for (int v : u.hsl) {
				le16(o, v);
			}
		}
		return o.toByteArray();
	}

	/** Level, and the lightness of a CTL or HSL unit, move together; any nonzero value is on. */
	private static void setLevel(Unit u, int v) {
		u.level = v;
		u.ctl[0] = v;
		u.hsl[0] = v;
		u.onoff = v != 0;
	}

	/** Function id and state of a unit, as the ping status and the on/off status carry them. */
	private static byte[] state(Unit u) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le16(o, u.function);
		if (u.function == ONOFF) {
			o.write(u.onoff ? 1 : 0);
		} else if (u.function == LEVEL) {
			le16(o, u.level);
		} else {
			for (int v : u.function == CTL ? u.ctl : u.hsl) {
				le16(o, v);
			}
		}
		return o.toByteArray();
	}

	/**
	 * Ping status (0x0003): app id, version, company id, product id, MAC, unit count, group masks
	 * (4 bytes a unit), each unit's function and state, name, no group-name versions.
	 */
	private static byte[] info(Light t) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le16(o, 0x0003);
		le16(o, t.appId);
		o.write(t.verMajor);
		o.write(t.verMinor);
		le16(o, t.companyId);
		le16(o, t.productId);
		o.writeBytes(macRev(t.mac));
		o.write(t.units.size());
		o.write(4);
		for (Unit u : t.units) {
			byte[] mask = new byte[4];
			for (int g : u.groups) {
				mask[g / 8 % 4] |= 1 << g % 8;
			}
			o.writeBytes(mask);
		}
		for (Unit u : t.units) {
			o.writeBytes(t.vendor == null ? state(u) : new byte[0]);
		}
		byte[] n = t.name.getBytes(StandardCharsets.UTF_8);
		o.write(n.length);
		o.writeBytes(n);
		o.write(0);
		o.writeBytes(t.vendor == null ? new byte[0] : t.vendor);
		return o.toByteArray();
	}

	/** Composition status (0x0001): unit count, then a unit's function count, functions, appearance (light). */
	private static byte[] composition(Light t) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le16(o, 0x0001);
		o.write(t.units.size());
		for (Unit u : t.units) {
			o.write(u.function == ONOFF ? 1 : 2);
			le16(o, ONOFF);
			if (u.function != ONOFF) {
				le16(o, u.function);
			}
			le16(o, 1408);
		}
		return o.toByteArray();
	}

	/** 0x03, phone vaddr, channel 0x20, unit mode to the phone's unit 0, from unit of vaddr, then body. */
	private static byte[] status(Light t, Net net, int unit, byte[] body) {
		byte[] r = new byte[15 + body.length];
		r[0] = 3;
		System.arraycopy(net.phoneVaddr, 0, r, 1, 4);
		r[5] = 0x20;
		r[7] = 1;
		r[9] = (byte) unit;
		r[10] = 1;
		System.arraycopy(t.vaddr, 0, r, 11, 4);
		System.arraycopy(body, 0, r, 15, body.length);
		return r;
	}

	/** A MAC as frames carry it: last byte first. */
	private static byte[] macRev(String mac) {
		String[] p = mac.split(":");
		byte[] b = new byte[6];
		for (int i = 0; i < 6; i++) {
			b[5 - i] = (byte) Integer.parseInt(p[i], 16);
		}
		return b;
	}

	// ---- remote commands, net OTA, user channels (MeshService, OtaUpgrader, NoProfileMainActivity) ----

	/** 0x03, phone vaddr, channel 0x12, command, then the parts. */
	private static byte[] answer(Net net, int command, byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(3);
		o.writeBytes(net.phoneVaddr);
		o.write(0x12);
		o.write(command);
		for (byte[] p : parts) {
			o.writeBytes(p);
		}
		return o.toByteArray();
	}

	/** Net OTA: 0xFC {1, size (4 bytes LE)} starts, 0xFD {block (2 bytes LE), data} fills, 0xFC {2} ends. */
	private static void ota(Light t, byte[] f) {
		if (f[5] == (byte) 0xFC && f.length >= 11 && f[6] == 1) {
			t.ota = new byte[Util.byte2int(f, 7)];
			t.otaBlocks.clear();
			t.otaEnded = false;
		} else if (f[5] == (byte) 0xFC && f.length >= 7 && f[6] == 2) {
			t.otaEnded = true;
		} else if (f[5] == (byte) 0xFD && f.length >= 8 && t.ota != null) {
			int block = le16(f, 6);
			t.otaBlocks.add(block);
			System.arraycopy(f, 8, t.ota, block * OtaUpgrader.DATA_BLOCK_SIZE, f.length - 8);
		}
	}

	/**
	 * The light asks the phone, through its net's link, to send the net OTA again from block on:
	 * channel 0xFB, its vaddr, three bytes the phone does not read, the block (2 bytes LE).
	 */
	public void askResend(Light l, int block) {
		byte[] f = new byte[15];
		f[0] = 3;
		System.arraycopy(l.net.phoneVaddr, 0, f, 1, 4);
		f[5] = (byte) 0xFB;
		System.arraycopy(l.vaddr, 0, f, 6, 4);
		f[13] = (byte) block;
		f[14] = (byte) (block >> 8);
		linkOf(l.net).send(f);
	}

	/** The light sends data on a user channel (0x20 to 0x31): its vaddr, then the payload. */
	public void sendUser(Light l, int channel, byte[] payload) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(3);
		o.writeBytes(l.net.phoneVaddr);
		o.write(channel);
		o.writeBytes(l.vaddr);
		o.writeBytes(payload);
		linkOf(l.net).send(o.toByteArray());
	}

	private static Link linkOf(Net n) {
		for (Light l : n.lights) {
			if (l.link != null && l.link.open) {
				return l.link;
			}
		}
		return null;
	}

	private static int le16(byte[] a, int i) {
		return (a[i] & 0xFF) | (a[i + 1] & 0xFF) << 8;
	}

	private static void le16(ByteArrayOutputStream o, int v) {
		o.write(v);
		o.write(v >> 8);
	}

	/**
	 * Low-power channels: get (0x0051), add (0x0052-0x0054) or delete (0x0056-0x0058) channel and
	 * address (a[2..8]); answered, but for _UNACK, with the status (0x0055): 0, then each entry.
	 */
	private static byte[] channels(Unit u, int op, byte[] a) {
		if (op != 0x0051 && a.length >= 9) {
			byte[] e = Arrays.copyOfRange(a, 2, 9);
			u.channels.removeIf(c -> Arrays.equals(c, e));
			if (op <= 0x0054) {
				u.channels.add(e);
			}
		}
		if (op == 0x0053 || op == 0x0055 || op == 0x0057) {
			return null;
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		le16(o, 0x0055);
		o.write(0);
		for (byte[] c : u.channels) {
			o.writeBytes(c);
		}
		return o.toByteArray();
	}

	/**
	 * Remote commands (0x03, vaddr, 0x11, command, phone vaddr, argument), answered on channel
	 * 0x12: log level set (0x27; 0xFF clears the log) with the light's vaddr and 0, get (0x28) with
	 * its vaddr and level, log data (0x29) with a frame per log line: MAC, type 1 (text), time
	 * (seconds), length, a byte the phone skips, the text; rssi set (0x26) keeps the limit, rssi
	 * get (0x25) answers the limit, then each light of its net it hears (its child) with that
	 * light's rssi; sign status (0x30) and mlib version (0x24).
	 */
	private static void remote(Light t, Net net, byte[] f, List<byte[]> out) {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		head.write(3);
		head.writeBytes(net.phoneVaddr);
		head.write(0x12);
		head.write(f[6]);
		if (f[6] == 0x27 && f.length >= 12 || f[6] == 0x28) {
			if (f[6] == 0x27 && f[11] == (byte) 0xFF) {
				t.log.clear();
			} else if (f[6] == 0x27) {
				t.logLevel = f[11];
			}
			head.writeBytes(t.vaddr);
			head.write(f[6] == 0x27 ? 0 : t.logLevel);
			out.add(head.toByteArray());
		} else if (f[6] == 0x29) {
			int now = (int) (SystemClock.elapsedRealtime() / 1000);
			for (String line : t.log) {
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				o.writeBytes(head.toByteArray());
				o.writeBytes(macRev(t.mac));
				o.write(1);
				le16(o, now);
				le16(o, now >> 16);
				byte[] b = line.getBytes(StandardCharsets.UTF_8);
				o.write(b.length);
				o.write(0);
				o.writeBytes(b);
				out.add(o.toByteArray());
			}
		} else if (f[6] == 0x26 && f.length >= 12) {
			t.rssiLimit = f[11];
		} else if (f[6] == 0x25) {
			for (Light c : net.lights) {
				if (c != t) {
					out.add(answer(net, 0x25, t.vaddr, new byte[] {t.rssiLimit}, macRev(c.mac), new byte[] {(byte) c.rssi}));
				}
			}
			if (net.lights.size() == 1) {
				out.add(answer(net, 0x25, t.vaddr, new byte[] {t.rssiLimit}, new byte[7]));
			}
		} else if (f[6] == 0x30) {
			out.add(answer(net, 0x30, macRev(t.mac), new byte[] {(byte) (t.signed ? 1 : 0)}));
		} else if (f[6] == 0x24) {
			out.add(answer(net, 0x24, t.vaddr, t.mlibVer.getBytes(StandardCharsets.UTF_8)));
		}
	}
}
