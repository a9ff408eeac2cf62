/*
 * Keeps one GATT client connection to a BLE peripheral for components that bind to it. connect()
 * opens the link and arms a 2400 ms timeout. The callback then discovers services and enables
 * notifications, broadcasts the connected state, and starts a 200 ms timer that writes
 * SendMessage.reaction. Incoming notifications and reads are decoded with EncodeUtil and broadcast
 * under the DATA action, while sendMessage writes to the writeable characteristic. State is split
 * between mConnectionState, which connect() requires to be STATE_DISCONNECTED, and the shared
 * Parameter.isConnected flag. A callback with a non-success status closes the client and retries
 * the same address after one second.
 */
package com.telvitor.bodyguards_xiaodao.service;

import android.app.Service;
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
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.telvitor.api.EncodeUtil;
import com.telvitor.bodyguards_xiaodao.app.MyApp;
import com.telvitor.bodyguards_xiaodao.utils.Parameter;
import com.telvitor.bodyguards_xiaodao.utils.SendMessage;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

// Service for managing connection and data communication with a GATT server
// hosted on a given BT LE device.
// BluetoothLeService 后台蓝牙服务
public class BluetoothService extends Service {
	private final static String TAG = "BluetoothService";
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	// uuids
	public static String GATT_SERVICE_PRIMARY = "00001000-0000-1000-8000-00805f9b34fb";
	public static String CHARACTERISTIC_WRITEABLE = "00001001-0000-1000-8000-00805f9b34fb";
	public static String CHARACTERISTIC_NOTIFY = "00001002-0000-1000-8000-00805f9b34fb";
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	public static String CHARACTERISTIC_READABLE = "00001003-0000-1000-8000-00805f9b34fb";
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	/**
	 * This is the guard for connect(). It becomes CONNECTING once connectGatt returns a handle and
	 * CONNECTED after services are discovered. close(), the timeout task and the failure callback
	 * set it back to DISCONNECTED.
	 */
	private int mConnectionState = STATE_DISCONNECTED;
	private Timer mConnectTimer;
	private Timer mSendTimer;

	// timeout of connect.
	public static final int CONN_TIMEOUT = 2500;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * It starts true. onUnbind clears it, LocalBinder.getService sets it again, and the send task
	 * checks it on each tick to decide whether to cancel itself.
	 */
	private boolean isBound = true;

	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// isBound is cleared first so the send task stops on its next tick. disconnect() must run
		// before close(), because close() nulls mBluetoothGatt and disconnect() would then return
		// without acting.
		isBound = false;
		disconnect();
		close();
		return super.onUnbind(intent);
	}

	public class LocalBinder extends Binder {
		public BluetoothService getService() {
			// 重新绑定时恢复定时发送
			isBound = true;
			return BluetoothService.this;
		}
	}

	// BluetoothGatt回调接口
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt,
				int status, final int newState) {
			// Any status other than GATT_SUCCESS goes to the else branch, whatever newState is;
			// that branch tears down the client and schedules a retry.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					// The discovery result arrives in onServicesDiscovered, and mConnectionState
					// stays CONNECTING until then.
					boolean isDiscoverServer = gatt.discoverServices();
					Log.i(TAG, "isDiscoverServer:" + isDiscoverServer);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					Log.e(TAG, "onConnectionStateChange() - disconnected");
					Parameter.isConnected = false;
					Parameter.sendBroadCast(
							"com.telvitor.bodyguards.connect.STATE",
							0, BluetoothService.this);
					close();
					mConnectionState = STATE_DISCONNECTED;
				}
			} else {
				Log.w(TAG, "onConnectionStateChange() - status:" + status);
				Parameter.isConnected = false;

				Parameter.sendBroadCast(
						"com.telvitor.bodyguards.connect.STATE",
						0, BluetoothService.this);
				close();
				// The pending timeout is stopped here so the retry's connect() arms a fresh one
				// instead of sharing this expired attempt's deadline.
				stopConnectTimer();
				mConnectionState = STATE_DISCONNECTED;
				// 1秒后重新连接
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						// The address is read from the callback's gatt, because close() has
						// already nulled mBluetoothGatt. connect() accepts the retry only because
						// mConnectionState was reset above.
						String mac = gatt.getDevice().getAddress();
						connect(mac);
					}
				}, 1000);
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt,
				final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "onServicesDiscovered() - success");
				mConnectionState = STATE_CONNECTED;

				boolean isNotify = false;
				// notify() runs five times back to back without waiting for descriptor-write
				// callbacks. Only the fifth result counts: the sequence true, true, true, true,
				// false leads to disconnect().
				for (int i = 0; i < 5; i++) {
					// 尝试5次开启通知，以最后一次结果为准，失败则断开连接
					isNotify = BluetoothService.this.notify(gatt);
				}
				Log.i(TAG, "Enable notify: " + isNotify);
				// notify之后才能read到数据
				if (isNotify) {
					Log.i(TAG, "isNotify:STATE_IS_CONNECTED");
					/**
					 * 连接成功后发送广播
					 */
					Thread th = new Thread() {
						@Override
						public void run() {
							try {
								sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Parameter.sendBroadCast(
									"com.telvitor.bodyguards.connect.STATE",
									1,
									BluetoothService.this);
						}
					};
					th.start();
					/**
					 * 定时发送数据给手环
					 */
					// 500(ms)延时触发任务,之后每隔200(ms)触发一次
					if (mSendTimer != null) {
						mSendTimer.cancel();
					}
					mSendTimer = new Timer();
					mSendTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// 服务解绑后取消定时任务
							if (!isBound) {
								// Once cancelled, this task stays cancelled. A new one is created
								// only by the next successful onServicesDiscovered.
								cancel();
							} else if (Parameter.isConnected
									&& !Parameter.isStopSend
									&& Parameter.isOperation) {
								// Sending needs all three Parameter flags to be true. Then an
								// empty stored value or "true" sends on this tick, and any other
								// value skips it.
								String data = Parameter.getToShareStr(
										MyApp.getmContext(), "reaction");
								// 判断是否开启了心理反应功能
								if ("".equals(data) || "true".equals(data)) {
									sendMessage(SendMessage.reaction, true);
								}
							}
						}

					}, 500, 200);
				} else {
					disconnect();
				}
			} else {
				Log.w(TAG, "onServicesDiscovered() - status = " + status);
				disconnect();
			}
		}

		// 当读取设备时被调用。
		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic,
				final int status) {
			// Call back 返回读取的值
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "uuid: " + characteristic.getUuid().toString());
				// A null or empty value produces no broadcast. Otherwise the decoded bytes go out
				// under the same DATA action that notifications use.
				byte[] data = characteristic.getValue();
				if (data != null && data.length > 0) {
					EncodeUtil encodeUtil = new EncodeUtil();
					byte[] decoded = encodeUtil.decodeMessage(data);
					Parameter.d(TAG, "<--", decoded);
					// 将收到的数据广播出去
					Parameter.sendBroadCast("com.telvitor.bodyguards.connect.DATA",
							decoded, BluetoothService.this);
				}
			} else {
				Log.e(TAG, "onCharacteristicRead() - status = " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Notified values arrive here. Decoding runs before the length check, and only a
			// non-empty payload is logged and broadcast.
			byte[] data = characteristic.getValue();
			EncodeUtil encodeUtil = new EncodeUtil();
			byte[] decoded = encodeUtil.decodeMessage(data);
			if (data != null && data.length > 0) {
				Parameter.d(TAG, "<--", decoded);
				// 将收到的数据广播出去
				Parameter.sendBroadCast("com.telvitor.bodyguards.connect.DATA",
						decoded, BluetoothService.this);
			}
		}
	};

	/**
	 * Writes ENABLE_NOTIFICATION_VALUE to the config descriptor and turns on local delivery. It
	 * returns only the result of setCharacteristicNotification, so a failed or pending descriptor
	 * write does not make it false. It returns false when gatt or the primary service is missing.
	 */
	public boolean notify(BluetoothGatt gatt) {
		if (gatt == null) {
			Log.e(TAG, "notify gatt == null");
			return false;
		}

		BluetoothGattService service = gatt.getService(UUID
				.fromString(GATT_SERVICE_PRIMARY));
		if (service == null) {
			Log.e(TAG, "notify service == null");
			return false;
		} else {
			BluetoothGattCharacteristic characteristic = service
					.getCharacteristic(UUID.fromString(CHARACTERISTIC_NOTIFY));
			if (characteristic != null) {
				BluetoothGattDescriptor descriptor = characteristic
						.getDescriptor(UUID
								.fromString(CLIENT_CHARACTERISTIC_CONFIG));
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
			return gatt.setCharacteristicNotification(characteristic,
					true);
		}
	}

	/**
	 * Logs the discovered service tree: each service, then its characteristics with their property
	 * bits, then their descriptors.
	 */
	protected void printUuid(BluetoothGatt gatt) {
		List<BluetoothGattService> services = gatt.getServices();
		if (services != null) {
			for (BluetoothGattService service : services) {
				Log.e(TAG, "Service uuid: " + service.getUuid().toString());
				List<BluetoothGattCharacteristic> characters = service
						.getCharacteristics();
				for (BluetoothGattCharacteristic character : characters) {
					Log.i(TAG,
							"Characteristic uuid: "
									+ character.getUuid().toString()
									+ ", properties: "
									+ character.getProperties());
					List<BluetoothGattDescriptor> descs = character
							.getDescriptors();
					for (BluetoothGattDescriptor desc : descs) {
						Log.w(TAG, "descriptor uuid: "
								+ desc.getUuid().toString());
					}
				}
			}
		}
	}

	// 将数据通过GATT写入对应的Characteristic
	public boolean sendMessage(byte[] message, boolean isEncrypt) {
		// A null or empty message, or no open gatt, returns false before any characteristic is
		// touched.
		if (mBluetoothGatt != null && message != null && message.length != 0) {
			boolean result = false;
			BluetoothGattService service = mBluetoothGatt.getService(UUID
					.fromString(GATT_SERVICE_PRIMARY));

			if (service == null) {
				Log.e(TAG, "sendMessage service == null");
				return false;
			}
			BluetoothGattCharacteristic characteristic = service
					.getCharacteristic(UUID.fromString(CHARACTERISTIC_WRITEABLE));

			if (characteristic == null) {
				Log.e(TAG, "sendMessage characteristic == null");
				return false;
			}

			try {
				EncodeUtil encodeUtil = new EncodeUtil();
				// Encoding runs even when isEncrypt is false; its output is then discarded and the
				// raw bytes are written. An exception from the encoder therefore fails the send in
				// both modes.
				byte[] sendData = encodeUtil.encodeMessage(message);
				if (isEncrypt) {
					characteristic.setValue(sendData);
				} else {
					characteristic.setValue(message);
				}
				// With WRITE_TYPE_NO_RESPONSE, the write is not acknowledged by the peripheral.
				// The result only reflects whether the local stack accepted the write.
				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				if (mBluetoothGatt != null) {
					result = mBluetoothGatt.writeCharacteristic(characteristic);// 写数据
					// The log shows the plain message, not the encoded bytes that were written.
					Parameter.d(TAG, "-->", message);
				} else {
					Log.e(TAG, "sendMessage mBluetoothGatt == null");
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return result;
		}
		return false;
	}

	/**
	 * 从设备读取数据。读取结果通过调用onCharacteristic返回主动请求回调
	 */
	public boolean readMessage() {
		// true only means the read request was started; the bytes arrive later through
		// onCharacteristicRead and go out as a DATA broadcast.
		if (mBluetoothGatt == null) {
			Log.e(TAG, "readMessage mBluetoothGatt == null");
			return false;
		} else {
			BluetoothGattService service = mBluetoothGatt.getService(UUID
					.fromString(GATT_SERVICE_PRIMARY));

			if (service == null) {
				Log.e(TAG, "readMessage service == null");
				return false;
			} else {
				BluetoothGattCharacteristic characteristic = service
						.getCharacteristic(UUID
								.fromString(CHARACTERISTIC_READABLE));
				// 接收数据在mGattCallback的onCharacteristicRead回调中
				return mBluetoothGatt.readCharacteristic(characteristic);
			}
		}
	}

	// BluetoothAdapter的初始化
	public boolean initialize() {
		// 已经初始化过则直接返回
		if (mBluetoothAdapter != null && mBluetoothManager != null) {
			return true;
		}

		// Get a reference to BluetoothAdapter through BLUETOOTH_SERVICE.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);// 通过BLUETOOTH_SERVICE获得BluetoothManager
			// 检查手机蓝牙是否可用
			if (mBluetoothManager == null) {
				Log.e(TAG, "initialize Unable to initialize BluetoothManager.");
				return false;
			}
		}

		// This must succeed before connect(), which refuses while mBluetoothAdapter is null. If
		// only the adapter was missing, a later call reuses the stored manager.
		mBluetoothAdapter = mBluetoothManager.getAdapter();// 得到BluetoothAdapter
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "initialize Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	// 获取BluetoothGatt连接状态
	public int getConnectedState() {
		// Returns the system's BluetoothProfile state for the current gatt's device, which can
		// differ from mConnectionState. It returns -1 when initialize() has not succeeded or no
		// gatt is open.
		if (mBluetoothManager != null && mBluetoothAdapter != null
				&& mBluetoothGatt != null) {
			String address = mBluetoothGatt.getDevice().getAddress();
			return mBluetoothManager.getConnectionState(
					mBluetoothAdapter.getRemoteDevice(address),
					BluetoothProfile.GATT);
		} else {
			Log.e(TAG, "getConnectedState mBluetoothManager:"
					+ mBluetoothManager + "mBluetoothAdapter:"
					+ mBluetoothAdapter + "mBluetoothGatt:" + mBluetoothGatt);
			return -1;
		}
	}

	/**
	 * Returns true only when connectGatt produced a handle; whether the link comes up is reported
	 * later in mGattCallback. It refuses while mConnectionState is not DISCONNECTED, while
	 * Parameter.isConnected is set, or before initialize().
	 */
	public synchronized boolean connect(final String address) {
		try {
			if (mConnectionState != STATE_DISCONNECTED) {
				// 正在连接中
				Log.i(TAG, "Connecting...");
				return false;
			} else if (mBluetoothAdapter == null || address == null) {
				Log.e(TAG,
						"connect BluetoothAdapter not initialized or unspecified address.");
				return false;
			}
			if (Parameter.isConnected) {
				Log.e(TAG, "已经连上了");
				return false;
			} else {
				// A leftover handle is released first, because every connectGatt call creates a
				// new client.
				if (mBluetoothGatt != null) {
					disconnect();
					close();
				}
				// The timeout is armed before connectGatt. If this method then returns false, the
				// timer still fires, finds no gatt, resets the state and clears itself.
				startConnectTimer();// 建立连接计数器
				try {
					final BluetoothDevice device = mBluetoothAdapter
							.getRemoteDevice(address);// 通过设备地址获得BluetoothDevice
					if (device == null) {
						Log.e(TAG,
								"connect Device not found.  Unable to connect.");
						return false;
					}
					// 想要连接蓝牙设备通过connectGatt方法。
					// 返回BluetoothGatt，其允许与设备进行交互
					mBluetoothGatt = device.connectGatt(this, false,
							mGattCallback);// 直接连接----------回调返回结果
					Log.i(TAG, "Trying to create a new connection: " + address);
					if (mBluetoothGatt != null) {
						mConnectionState = STATE_CONNECTING;
						return true;
					} else {
						Log.e(TAG, "connect() - mBluetoothGatt == null.");
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "connect() - Exception");
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "connect Exception2");
			return false;
		}
	}

	// 连接超时时启动一个定时器
	private void startConnectTimer() {
		// An already pending timer is left untouched, so repeated attempts share one deadline
		// until stopConnectTimer clears it.
		if (mConnectTimer == null) {
			mConnectTimer = new Timer();
			mConnectTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						if (mBluetoothGatt != null) {
							int state = mBluetoothManager.getConnectionState(
									mBluetoothGatt.getDevice(),
									BluetoothProfile.GATT);
							Log.w(TAG, "Conntection state = " + state);
							// The system's GATT state is checked rather than mConnectionState, so
							// a link that is up but still discovering services counts as
							// connected.
							if (state != BluetoothProfile.STATE_CONNECTED) {
								disconnect();
								close();
								mConnectionState = STATE_DISCONNECTED;
								Log.w(TAG, "Conntect timeout!");

								Parameter.sendBroadCast(
										"com.telvitor.bodyguards.connect.STATE",
										0,
										BluetoothService.this);
							}
						} else {
							mConnectionState = STATE_DISCONNECTED;
							Log.w(TAG, "mBluetoothGatt already closed.");
						}
						// Nulling the timer lets the next connect() arm a new one.
						stopConnectTimer();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 2400); // 2400ms
			Log.i(TAG, "startConnectTimer()");
		}
	}

	private void stopConnectTimer() {
		if (mConnectTimer != null) {
			mConnectTimer.cancel();
			mConnectTimer = null;
			Log.i(TAG, "stopConnectTimer()");
		}
	}

	public int getmConnectionState() {
		return mConnectionState;
	}

	public void setmConnectionState(int mConnectionState) {
		this.mConnectionState = mConnectionState;
	}

	/**
	 * 断开连接;
	 * 
	 * */
	// 使用已有的BluetoothGatt来断开链接
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG,
					"disconnect() - BluetoothAdapter not initialized or BluetoothGatt is null");
			return;
		} else {
			Log.w(TAG, "disconnect()");
			// disconnect() 方法是异步进行连接断开的
			// 连接断开完成后 , 系统将调用BluetoothGattCallback 的
			// onConnectionStateChange() 方法
			mBluetoothGatt.disconnect();
			// The shared flag is cleared at once, before the asynchronous disconnect completes.
			Parameter.isConnected = false;
		}
	}

	/**
	 * 关闭GATT服务客户端
	 * 
	 * */
	// 调用该方法以释放相关资源
	public synchronized void close() {
		// The state is reset even when there is no handle, which also makes connect() accept the
		// next attempt.
		mConnectionState = STATE_DISCONNECTED;
		if (mBluetoothGatt == null) {
			Log.e(TAG, "close() - mBluetoothGatt is null.");
			return;
		} else {
			Log.w(TAG, "close()");
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

}
