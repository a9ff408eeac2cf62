/*
 * Plays the scooter's side of a Bluetooth LE link inside Robolectric. It registers a device with
 * the shadow adapter and hands advertisement records to every LE scan callback. Once the app has
 * called connectGatt, it gives the newest shadow GATT a service with a writable characteristic and
 * a notifying one. accept must run before send, because accept captures the app's GATT callback
 * and the notify characteristic that send uses. Writes from the phone are decoded into written,
 * which callbacks fill and the test thread reads under the same lock. The static helpers build
 * frames and run the main looper against real time.
 */
package com.telvitor.bodyguards_xiaodao.link;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import com.telvitor.api.EncodeUtil;
import com.telvitor.bodyguards_xiaodao.service.BluetoothService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** 车：用 Robolectric 的蓝牙影子扮演，服务和特征值用 BluetoothService 的 UUID，帧按 EncodeUtil 编码。 */
public class Scooter {
	/**
	 * Remote device taken from the default adapter; its shadow collects every BluetoothGatt the
	 * app opens with connectGatt.
	 */
	final BluetoothDevice device;
	/**
	 * The GATT that accept took over; it stays null until accept runs.
	 */
	BluetoothGatt gatt;
	/**
	 * The app's own callback, saved before accept wraps it so that traffic can be forwarded and
	 * watched.
	 */
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notify;
	/** 车报告的服务发现结果 */
	int discovery = BluetoothGatt.GATT_SUCCESS;
	/** 手机写给车的每条指令（已解码） */
	final List<byte[]> written = new ArrayList<byte[]>();

	/**
	 * The name is set on the shadow so that the app's scan handling sees it.
	 */
	Scooter(String address, String name) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
	}

	/** 广播一次：扫描记录第 15 字节为 marker，第 16 字节为版本 0x25 */
	void advertise(int marker) {
		// The record is 31 bytes, all zero except the two set below, and it is delivered with a
		// fixed rssi of -50.
		byte[] record = new byte[31];
		record[15] = (byte) marker;
		record[16] = 0x25;
		// Reaches only the callbacks registered at this moment, so with no scan running nothing is
		// delivered.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			callback.onLeScan(device, -50, record);
		}
	}

	/**
	 * Counts every connectGatt made on this device so far, closed ones included; tests watch it
	 * reach 2 to detect a reconnect.
	 */
	int gatts() {
		return shadowOf(device).getBluetoothGatts().size();
	}

	/** 接受手机最新一次 connectGatt：提供服务，报告已连接 */
	void accept() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// Takes the last entry, so that after a reconnect the newest GATT is served rather than an
		// earlier closed one.
		gatt = gatts.get(gatts.size() - 1);
		BluetoothGattService service = new BluetoothGattService(uuid(BluetoothService.GATT_SERVICE_PRIMARY),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(uuid(BluetoothService.CHARACTERISTIC_WRITEABLE),
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		notify = new BluetoothGattCharacteristic(uuid(BluetoothService.CHARACTERISTIC_NOTIFY),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		// The client configuration descriptor lets the app switch notifications on for this
		// characteristic.
		notify.addDescriptor(new BluetoothGattDescriptor(uuid(BluetoothService.CLIENT_CHARACTERISTIC_CONFIG),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(notify);
		app = shadowOf(gatt).getGattCallback();
		// The wrapper replaces the app's callback. Connection changes pass through unchanged. The
		// discovery status is replaced by the discovery field, so a test can make discovery fail.
		// Writes are recorded rather than forwarded to the app.
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, discovery);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				// The lock pairs with writes, wrote and ScooterTestBase.count, which read the list
				// from the test thread.
				synchronized (written) {
					written.add(new EncodeUtil().decodeMessage(c.getValue()));
				}
			}
		});
		BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE);
		// Lists the device as connected with the Bluetooth manager's shadow, then fires the
		// connection callback through the wrapper.
		shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
		shadowOf(gatt).notifyConnection(device.getAddress());
	}

	/** 车发一帧（编码后经通知特征值送到手机） */
	public void send(byte[] frame) {
		// Calls the app's callback directly, skipping the wrapper; the frame is encoded the same
		// way the phone's writes are decoded.
		notify.setValue(new EncodeUtil().encodeMessage(frame));
		app.onCharacteristicChanged(gatt, notify);
	}

	int writes() {
		synchronized (written) {
			return written.size();
		}
	}

	/**
	 * Compares by content with Arrays.equals, because each decoded write is a new array.
	 */
	boolean wrote(byte[] command) {
		synchronized (written) {
			for (byte[] w : written) {
				if (Arrays.equals(w, command)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Each int keeps only its low 8 bits, so callers can write unsigned byte values such as 0xC1
	 * without casts.
	 */
	public static byte[] frame(int... values) {
		byte[] frame = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			frame[i] = (byte) values[i];
		}
		return frame;
	}

	/** 详细数据帧：状态和速度、温度、电量的 12 位 AD 值 */
	static byte[] detail(int state, int speed, int temperature, int energy) {
		// Each 16-bit value is split high byte first. For example, speed 2048 (0x800) becomes 0x08
		// 0x00, and energy 2439 (0x987) becomes 0x09 0x87.
		return frame(0xC1, state, speed >> 8, speed, temperature >> 8, temperature, energy >> 8, energy);
	}

	static UUID uuid(String uuid) {
		return UUID.fromString(uuid);
	}

	/** 让主线程的消息和计时器跟着真实时间走，直到条件成立 */
	public static void waitFor(String what, BooleanSupplier condition, long millis) {
		// Deadline in nanoseconds; a condition that is already true returns after one final idle.
		long end = System.nanoTime() + millis * 1000000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				fail("timed out waiting for " + what);
			}
			// Moves Robolectric's main-looper clock forward 20 ms and runs whatever falls due. It
			// then sleeps 20 ms of real time so that background threads progress, keeping
			// simulated and real time roughly together.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Runs anything still posted to the main looper before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void pass(long millis) {
		long end = System.nanoTime() + millis * 1000000L;
		// Waits until millis of real time have passed while the looper keeps running; the extra
		// second of timeout keeps this wait from failing itself.
		waitFor("time", () -> System.nanoTime() > end, millis + 1000);
	}
}
