/*
 * Drives Bluetooth LE discovery and connection for the quit screen. On the first creation in an
 * app run it auto-connects to a saved address after 1 s. Otherwise the user scans with the button
 * or pull-to-refresh and picks a device from the list. A connect request is the address bytes sent
 * through mListener. Replies come back in recvData: short payloads are status codes, and longer
 * ones are parsed by ReceiveMessage to verify the link. Scan callbacks, timer tasks and recvData
 * run off the UI thread and hand view changes to `handler` by message code. They share flags in
 * this class and in Parameter, and they clear the saved "address" preference when verification or
 * a timeout fails.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.adapter.BluetoothDeviceListAdapter;
import com.telvitor.bodyguards_xiaodao.app.MyApp;
import com.telvitor.bodyguards_xiaodao.entity.BluetoothDeviceInfo;
import com.telvitor.bodyguards_xiaodao.service.BluetoothService;
import com.telvitor.bodyguards_xiaodao.stack.StackInteger;
import com.telvitor.bodyguards_xiaodao.stack.StackReader;
import com.telvitor.bodyguards_xiaodao.utils.Parameter;
import com.telvitor.bodyguards_xiaodao.utils.ReceiveMessage;
import com.telvitor.bodyguards_xiaodao.utils.SendMessage;
import com.telvitor.bodyguards_xiaodao.view.MyListView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 退出模式
 * 
 */
public class QuitFragment extends BaseFrament {

	private MyListView mDevicesListView; // 设备列表
	private ProgressBar mProgressBar; // 进度条
	private ImageView mSearchButton; // 搜索按钮
	private ArrayList<BluetoothDeviceInfo> mBluetoothDeviceInfos; // 搜到的设备组集
	private BluetoothDeviceListAdapter mBluetoothDeviceListAdapter; // 适配器
	private TextView mTipTextView; // 自动连接提示
	/**
	 * Runs AutoConnectTimerOut 30 s after auto-connect starts; recvData cancels it once the device
	 * is verified.
	 */
	private Timer mAutoConnectTimeoutTimer;
	private Timer mConnectTimer; // 连接蓝牙的计时器
	private Timer mStopScanTimer; // 停止扫描蓝牙的定时器
	private Timer mAutoConnectTimer; // 自动连接定时器
	private final String TAG = "QuitFragment"; // 打印信息
	private final int REQUEST_SUBMIT_VEHICLE_INFO = 9; // 请求车辆信息
	/**
	 * Also set by scanDevices, so after a manual scan the auto-connect branch of onLeScan no
	 * longer sends a connect request.
	 */
	private boolean isScaned = false; // 是否已扫描到要自动连接的设备
	/**
	 * When true, AutoConnectTimerOut and the CANCEL_AUTO_CONNECT case skip the failure toast and
	 * list reset. It is set by a manual scan, status "2" and a NO_VERIFY reply.
	 */
	private boolean isCancelAutoConnect = false; //停止自动连接
	/**
	 * True from the dialog's pair button until verification, ConnectTimerOut, NO_VERIFY or cancel;
	 * while true, list clicks open no dialog.
	 */
	private boolean isManualConnecting = false; // 标志
	/**
	 * Local to this fragment. It becomes true when ReceiveMessage reports tire size or learn, and
	 * ConnectTimerOut resets the connection only while it is still false.
	 */
	private boolean isConnected = false; // 记录是否连接
	private static final int CANCEL_AUTO_CONNECT = 1; // 取消自动连接
	private static final int REFRESH_LIST = 3; // 刷新设备列表
	private static final int CONNECT_TIME_OUT = 4; // 手动连接超时
	private static final int AUTO_CONNECT = 5; // 自动连接
	private static final int NO_VERIFY = 6; // 未验证
	/**
	 * True while a scan started here runs; scanDevices ignores presses while it is set, and
	 * onPostExecute uses it to choose between stopping and restarting.
	 */
	private boolean isScaning = false;
	
	private static final int INVISIABLE_PROCESS = 7; // 停止扫描
	private static final int AUTO_CONNECT_2 = 8; // 自动连接2级
	
	/**
	 * Shares the value 9 with REQUEST_SUBMIT_VEHICLE_INFO, but one is a handler what code and the
	 * other an activity request code, so they are never compared.
	 */
	private static final int CLOSE_BLUETOOTH = 9; //蓝牙关闭了
	
	/**
	 * Target address: read from preferences by AutoConnectTimerTask or set by the pair button; the
	 * auto-connect branch of onLeScan matches scan results against it.
	 */
	private String address; // 连接的地址
	private String[] addresses; 
	/**
	 * Zero-based position in mBluetoothDeviceInfos of the device last clicked; -1 until the first
	 * click, and the handler cases skip their list update while it is -1.
	 */
	private int index = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_quit, null);
		mDevicesListView = (MyListView) view.findViewById(R.id.devicesListView_quit);
		mSearchButton = (ImageView) view.findViewById(R.id.searchImageView_quit);
		mTipTextView = (TextView) view.findViewById(R.id.reConnectTextView_quit);
		mProgressBar=(ProgressBar)view.findViewById(R.id.progressBar);
		mBluetoothDeviceListAdapter = new BluetoothDeviceListAdapter(MyApp.getmContext());
		mBluetoothDeviceListAdapter.setDeviceList(mBluetoothDeviceInfos);
		mDevicesListView.setAdapter(mBluetoothDeviceListAdapter);
		mSearchButton.setOnClickListener(this);
		mDevicesListView.setOnItemClickListener(onItemClickListener);
		mDevicesListView.setonRefreshListener(onRefreshListener);
		mBluetoothDeviceInfos = new ArrayList<BluetoothDeviceInfo>();
		isConnected = false;
		// Clearing Parameter.isFirstAccess in AutoConnectTimerTask means only the first creation
		// schedules auto-connect; later creations call disConnected() instead.
		if (Parameter.isFirstAccess) {
			if (mAutoConnectTimer == null) {
				mAutoConnectTimer = new Timer();
				mAutoConnectTimer.schedule(new AutoConnectTimerTask(), 1000);
			}
		} else {
			disConnected();
		}

		return view;
	}

	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For a successful REQUEST_SUBMIT_VEHICLE_INFO result, the BluetoothDevice extra reopens
		// the same connect dialog for that device.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SUBMIT_VEHICLE_INFO) {
			BluetoothDevice device = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			showPairdDialog(device.getAddress(), device.getName());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 显示配对或者连接
	 * @param deviceAddress
	 * @param deviceName
	 */
	private void showPairdDialog(final String deviceAddress, String deviceName) {
		// Not cancelable, so the user must pick pair or cancel; each button updates the list entry
		// at index and isManualConnecting.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(getResources().getString(R.string.device_name) + ": " + deviceName);
		builder.setMessage(getResources().getString(R.string.is_connect_the_device));
		builder.setPositiveButton(getResources().getString(R.string.pair), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The entry at index is the one chosen by the last list click; marking it
				// connecting lets the adapter show progress for that row.
				if (mBluetoothDeviceInfos.size() > 0) {
					mBluetoothDeviceInfos.get(index).setConnecting(true);
					if (mBluetoothDeviceListAdapter != null) {
						mBluetoothDeviceListAdapter.setDeviceList(mBluetoothDeviceInfos);
					}
				}
				isManualConnecting = true;
				address = deviceAddress;
				Parameter.isClickConnect = true;
				if (mListener != null) {
					// The connect request is just the address bytes, the same form onLeScan sends
					// for auto-connect; the address is also saved so recvData and a later
					// auto-connect can read it.
					mListener.sendMessage(deviceAddress.getBytes());
					Parameter.savaToSharedStr(getActivity(), "address", deviceAddress);
					Log.e("QuitFragment", "showPairdDialog() - 连接：" + deviceAddress);
				}
				isConnected = false;
				// An older timer is cancelled first so that only one 7.5 s timeout is pending;
				// recvData cancels it on verification, otherwise ConnectTimerOut resets the
				// connection.
				if (mConnectTimer != null) {
					mConnectTimer.cancel();
					mConnectTimer = null;
				}
				mConnectTimer = new Timer();
				mConnectTimer.schedule(new ConnectTimerOut(), 7500);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (mBluetoothDeviceInfos.size() > 0) {
					mBluetoothDeviceInfos.get(index).setConnecting(false);
					if (mBluetoothDeviceListAdapter != null) {
						mBluetoothDeviceListAdapter.setDeviceList(mBluetoothDeviceInfos);
					}
				}
				isManualConnecting = false;
			}
		});
		builder.show();
	}

	@Override
	public void onDestroy() {
		// Stopping the scan and cancelling every timer keeps callbacks and timer tasks from
		// posting to handler after the fragment is gone.
		MyApp.getBluetoothAdapter().stopLeScan(mLeScanCallback);
		isScaned = false;
		isCancelAutoConnect = false;
		isManualConnecting = false;
		isConnected = false;
		isScaning = false;
		mBluetoothDeviceInfos.clear();
		if (mAutoConnectTimeoutTimer != null) {
			mAutoConnectTimeoutTimer.cancel();
			mAutoConnectTimeoutTimer = null;
		}

		if (mConnectTimer != null) {
			mConnectTimer.cancel();
			mConnectTimer = null;
		}
		if (mStopScanTimer != null) {
			mStopScanTimer.cancel();
			mStopScanTimer = null;
		}
		if (mAutoConnectTimer != null) {
			mAutoConnectTimer.cancel();
			mAutoConnectTimer = null;
		}
		if (mBluetoothDeviceListAdapter != null) {
			mBluetoothDeviceListAdapter.clearDeviceList();
			mBluetoothDeviceListAdapter.notifyDataSetChanged();
			// Left null here; the REFRESH_LIST case builds a new adapter if a late message still
			// arrives.
			mBluetoothDeviceListAdapter = null;
		}
		super.onDestroy();
	}

	/**
	 * 接收串口数据
	 */
	@Override
	public void recvData(final byte[] message) {
		// Each payload gets its own thread because the connected path sleeps for START_SLEEP and
		// STOP_SLEEP.
		new Thread() {
			public void run() {
				// Payloads longer than 2 bytes are device data for ReceiveMessage; shorter ones
				// are compared as strings "2" to "5".
				if (message.length > 2) {
					// Only the first packet after connection sets isStopSend and waits
					// START_SLEEP; the flag is cleared again after STOP_SLEEP at the end of the
					// verify block.
					if (Parameter.isConnected && !Parameter.isStopSend) {
						Parameter.isStopSend = true;
						try {
							Thread.sleep(Parameter.START_SLEEP);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					isScaning = false;
					// This local shadows the field and holds the address saved in preferences,
					// which the verify step saves again when it is non-empty.
					String address = Parameter.getToShareStr(mContext, "address");
					ReceiveMessage receiveMessage = new ReceiveMessage(message, mContext, address, activity);
					// A tire-size reply is answered with verifyMacAddress and a learn reply with
					// learnMacAddress; either stops scanning and marks this fragment connected.
					if (receiveMessage.isTireSize() && mListener != null) {
						MyApp.getBluetoothAdapter().stopLeScan(mLeScanCallback);
						isConnected = true;
						mListener.sendMessage(SendMessage.verifyMacAddress());
					} else if (receiveMessage.isLearn()) {
						MyApp.getBluetoothAdapter().stopLeScan(mLeScanCallback);
						isConnected = true;
						mListener.sendMessage(SendMessage.learnMacAddress());
					}
					// 验证是否成功
					if (isConnected && mListener != null) {
						// Either check passing means the link is usable: "operation" is sent and
						// both the manual and the auto-connect timeouts are cancelled, so neither
						// resets the connection.
						if (receiveMessage.setDetailData() || receiveMessage.voiceBroadcast(true, false)) {
							mListener.sendMessage("operation".getBytes());
							if (mConnectTimer != null) {
								mConnectTimer.cancel();
								mConnectTimer = null;
							}
							isManualConnecting = false;
							MyApp.getBluetoothAdapter().stopLeScan(mLeScanCallback);
							if (mAutoConnectTimeoutTimer != null) {
								mAutoConnectTimeoutTimer.cancel();
								mAutoConnectTimeoutTimer = null;
							}
							if (address != null && !"".equals(address)) {
								Log.e("QuitFragment", "recvData() - 保存了Mac地址");
								Parameter.savaToSharedStr(mContext, "address", address);
							}
							isConnected = true;
							Log.e("QuitFragment", "可以正常操作了");

						}

						// 未验证
						if (receiveMessage.isNoVerify()) {
							Log.e("QuitFragment", "未验证");
							MainActivity activity = (MainActivity)QuitFragment.this.getActivity();
							if (activity != null) {
								QuitFragment.this.getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										showToast(R.string.no_verify);
										
									}
								});
							}
							Parameter.isConnected = false;
							Parameter.isAutoConnected = false;
							Parameter.isInitiativeNotConnected = true;
							Parameter.isAutoConnected = false;
							Parameter.savaToSharedStr(mContext, "address", "");
							isCancelAutoConnect = true;
							disConnected();
							Message handlerMessage = handler.obtainMessage(NO_VERIFY);
							handlerMessage.sendToTarget();
						}

						try {
							Thread.sleep(Parameter.STOP_SLEEP);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Parameter.isStopSend = false;
					}

				} else {

					String data = new String(message);
					// Status "2" ends auto-connect: scanning stops, later auto-connect failure
					// messages are skipped, and the AUTO_CONNECT case hides the progress views.
					if ("2".equals(data)) {
						isScaning = false;
						isCancelAutoConnect = true;
						MyApp.getBluetoothAdapter().stopLeScan(mLeScanCallback);
						Message handlerMessage = handler.obtainMessage(AUTO_CONNECT);
						handlerMessage.sendToTarget();
					}

					if ("3".equals(data)) {
						// Status "3" is treated like a manual connect timeout and resets the
						// clicked entry.
						Message handlerMessage = handler.obtainMessage(CONNECT_TIME_OUT);
						handlerMessage.sendToTarget();
					}
					// Status "4" shows the second-stage auto-connect view unless
					// Parameter.isBackgroundRun is set; message 100 follows 10 s later to give up
					// if no connection came.
					if ("4".equals(data)) {
						if(!Parameter.isBackgroundRun){
							MyApp.getBluetoothAdapter().stopLeScan(mLeScanCallback);
							Message handlerMessage = handler.obtainMessage(AUTO_CONNECT_2);
							handlerMessage.sendToTarget();
							handler.sendEmptyMessageDelayed(100, 10000);
						}
					}
					
					if ("5".equals(data)) {
						// Status "5" hides the progress bar and tip when Bluetooth has been
						// closed.
						Message handlerMessage = handler.obtainMessage(CLOSE_BLUETOOTH);
						handlerMessage.sendToTarget();
					}
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		// Every click is refused with a toast while Bluetooth is off.
		if (!Parameter.isBluetoothOpen) {
			showToast(R.string.bluetooth_is_not_available);
			return;
		}
		switch (v.getId()) {
		case R.id.searchImageView_quit:
			scanDevices();
			break;
		default:
			break;
		}
	}

	/**
	 * 扫描设备
	 */
	private void scanDevices() {

		// A press while a scan runs is ignored; isScaning is cleared by StopScanBluetooth,
		// recvData and some handler cases.
		if (!isScaning) {
			isScaning = true;
			// These three flags end any auto-connect: onLeScan takes its listing branch once
			// isAutoConnected is false, and AutoConnectTimerOut no longer posts its failure
			// message.
			isCancelAutoConnect = true;
			isScaned = true;
			Parameter.isAutoConnected = false;
			mDevicesListView.onRefreshComplete();
			mDevicesListView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mTipTextView.setVisibility(View.GONE);

			mBluetoothDeviceInfos.clear();
			if (mBluetoothDeviceListAdapter != null) {
				mBluetoothDeviceListAdapter.clearDeviceList();
			}

			// The stop, 500 ms wait and start run on a worker thread, which then schedules
			// StopScanBluetooth so the scan ends after 10 s.
			new Thread() {

				@Override
				public void run() {
					MyApp.getBluetoothAdapter().stopLeScan(mLeScanCallback);
					try {
						Thread.sleep(500);// 关闭后休眠
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
					MyApp.getBluetoothAdapter().startLeScan(mLeScanCallback);
					if (mStopScanTimer != null) {
						mStopScanTimer.cancel();
						mStopScanTimer = null;
					}
					mStopScanTimer = new Timer();
					mStopScanTimer.schedule(new StopScanBluetooth(), 10000);
				}
			}.start();

		}
	}

	/**
	 * 自动连接的定时器
	 * 
	 */
	class AutoConnectTimerTask extends TimerTask {

		@Override
		public void run() {
			// Cleared here so that recreating the fragment does not schedule auto-connect again.
			Parameter.isFirstAccess = false;
			address = Parameter.getToShareStr(MyApp.getmContext(), "address");
			// Auto-connect only starts when an address was saved earlier. It gives up after 30 s
			// unless recvData cancels mAutoConnectTimeoutTimer after verification.
			if (address != null && !"".equals(address)) {
				MainActivity activity = (MainActivity) QuitFragment.this.getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
								
							@Override
							public void run() {
								mProgressBar.setVisibility(View.VISIBLE);
								mTipTextView.setVisibility(View.VISIBLE);
					}
				});
				}
				// With isAutoConnected true and isScaned false, the first scan result matching
				// address makes onLeScan send one connect request.
				Parameter.isAutoConnected = true;
				isScaned = false;
				isCancelAutoConnect = false;
				MyApp.getBluetoothAdapter().startLeScan(mLeScanCallback);
				isScaning = true;
				mAutoConnectTimeoutTimer = new Timer();
				mAutoConnectTimeoutTimer.schedule(new AutoConnectTimerOut(), 30000);
			}
		}
	}

	/**
	 * 停止扫描蓝牙的定时器
	 */
	class StopScanBluetooth extends TimerTask {

		@Override
		public void run() {
			// Ends a 10 s scan; the INVISIABLE_PROCESS case hides the progress bar.
			MyApp.getBluetoothAdapter().stopLeScan(mLeScanCallback);
			isScaning = false;
			Message handlerMessage = handler.obtainMessage(INVISIABLE_PROCESS);
			handlerMessage.sendToTarget();
		}
	}

	/**
	 * 自动连接蓝牙的定时器
	 */
	private class AutoConnectTimerOut extends TimerTask {

		@Override
		public void run() {
			// Runs 30 s after auto-connect starts when recvData has not cancelled it. The saved
			// address is cleared, so the next first access finds nothing to auto-connect to.
			MyApp.getBluetoothAdapter().stopLeScan(mLeScanCallback);
			Parameter.isInitiativeNotConnected = true;
			Parameter.isAutoConnected = false;
			Parameter.isClickConnect = false;
			Parameter.isBackgroundRun = true;
			isScaning = false;
			Parameter.savaToSharedStr(mContext, "address", "");
			disConnected();
			Parameter.isConnected = false;
			Parameter.isAutoConnected = false;
			// The handler checks isCancelAutoConnect again, since a manual scan or status "2" may
			// set it after this message is posted.
			if(!isCancelAutoConnect){
				Message message = handler.obtainMessage(CANCEL_AUTO_CONNECT);
				message.sendToTarget();
			}
		}

	}

	/**
	 * 手动连接蓝牙的定时器
	 */
	class ConnectTimerOut extends TimerTask {

		@Override
		public void run() {
			// Runs 7.5 s after the pair button. isConnected becomes true as soon as a tire-size or
			// learn reply arrives, and then nothing is reset here.
			isManualConnecting = false;
			if (!isConnected) {
				Parameter.isConnected = false;
				Parameter.isAutoConnected = false;
				Parameter.isClickConnect = false;
				Parameter.isBackgroundRun = true;
				Parameter.isInitiativeNotConnected = true;
				Parameter.savaToSharedStr(mContext, "address", "");
				disConnected();
				Log.w(TAG, "手动连接超时");
				// The service state is set to disconnected directly so the service does not keep
				// reporting a connection that never verified.
				MainActivity.mBluetoothService.setmConnectionState(BluetoothService.STATE_DISCONNECTED);
				Message message = handler.obtainMessage(CONNECT_TIME_OUT);
				message.sendToTarget();
			}
		}

	}

	/**
	 * 刷新的监听
	 */
	MyListView.OnRefreshListener onRefreshListener = new MyListView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// With Bluetooth off the pull only shows a toast; onRefreshComplete is not called on
			// this path.
			if (!Parameter.isBluetoothOpen) {
				showToast(R.string.bluetooth_is_not_available);
			} else {
				mProgressBar.setVisibility(View.GONE);
				// The background step stops any scan, waits 500 ms and schedules
				// StopScanBluetooth; onPostExecute then runs on the UI thread.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							MyApp.getBluetoothAdapter().stopLeScan(mLeScanCallback);
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (mStopScanTimer != null) {
								mStopScanTimer.cancel();
								mStopScanTimer = null;
							}
							mStopScanTimer = new Timer();
							mStopScanTimer.schedule(new StopScanBluetooth(), 10000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						MyApp.getBluetoothAdapter().stopLeScan(mLeScanCallback);
						// A pull during a scan only stops it, and a pull with no scan clears the
						// list and starts a new 10 s scan. For example, two pulls in a row start a
						// scan and then stop it.
						if (isScaning) {
							isScaning = false;
							Log.e(TAG, "正在刷新onPostExecute");
							mDevicesListView.onRefreshComplete();
						} else {
							if (mBluetoothDeviceInfos != null) {
								mBluetoothDeviceInfos.clear();
							}
							if (mBluetoothDeviceListAdapter != null) {
								mBluetoothDeviceListAdapter.clearDeviceList();
							}
							MyApp.getBluetoothAdapter().startLeScan(mLeScanCallback);
							isScaning = true;
							mDevicesListView.onRefreshComplete();
							if (mStopScanTimer != null) {
								mStopScanTimer.cancel();
								mStopScanTimer = null;
							}
							mStopScanTimer = new Timer();
							mStopScanTimer.schedule(new StopScanBluetooth(), 10000);
						}

					}
				}.execute(null, null, null);
			}

		}
	};

	/**
	 * Device scan callback.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		
		// Shared by every callback thread; it is read and written only inside the
		// mBluetoothDeviceInfos lock.
		private boolean isExist = false;

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
			// Each scan result is handled on its own thread, so the 500 ms wait in the
			// auto-connect branch does not block the scan callback.
			new Thread() {
				public void run() {
					// Results are taken only when byte 15 of the scan record is 195; byte 16 is
					// stored as the device version.
					if (StackReader.ReadUint8(scanRecord, 15, new StackInteger(0)) == 195) { // 广播数据标识符合
						final int version = StackReader.ReadUint8(scanRecord, 16, new StackInteger(0)); // 解析蓝牙广播里的自定义数据
						// 指定设备自动连接
						if (Parameter.isAutoConnected && address != null && !"".equals(address)) {
							String scanAddress = device.getAddress();
							synchronized (QuitFragment.this) {
								if (address.equals(scanAddress) && mListener != null && !isScaned) {
									// Set before the 500 ms wait, under the lock, so that later
									// callbacks for the same address skip it, and the connect
									// request is sent once per scan.
									isScaned = true;
									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									mListener.sendMessage(address.getBytes());
								}
							}
						} else {
							String scanAddress = device.getAddress();
							// The first 8 characters of the address are its first three octets,
							// compared against a fixed prefix in upper and lower case.
							String head = scanAddress.substring(0, 8);
							if (head.contains("44:A6:E5") || head.contains("44:a6:e5")) {
								Log.e(TAG, "device" + device.getName());
								// Duplicates are matched by address. isExist is reset after every
								// check, so the next callback starts from false. Callbacks run on
								// threads of their own, so the check and the add hold the list's lock.
								synchronized (mBluetoothDeviceInfos) {
									for (BluetoothDeviceInfo existingInfo : mBluetoothDeviceInfos) {
										String address = existingInfo.getBluetoothDevice().getAddress();
										if (address.equals(scanAddress)) {
											isExist = true;
											break;
										}
									}
									if (!isExist) {
										BluetoothDeviceInfo bluetoothDeviceInfo = new BluetoothDeviceInfo();
										bluetoothDeviceInfo.setBluetoothDevice(device);
										bluetoothDeviceInfo.setVersion(version);
										Log.i(TAG, "添加了" + device.getName());
										mBluetoothDeviceInfos.add(bluetoothDeviceInfo);
									}
									isExist = false;
								}
								// Posted for every matching result, duplicates included; the
								// REFRESH_LIST case also clears isAutoConnected.
								Message message = handler.obtainMessage(REFRESH_LIST);
								message.sendToTarget();
							} else {
								Log.e(TAG, "不是公司的设备");
							}
						}
					}
				}
			}.start();

		}

	};

	/**
	 * 设备列表的点击监听
	 */
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Scanning stops on any click, even when the dialog is not shown.
			MyApp.getBluetoothAdapter().stopLeScan(mLeScanCallback);
			// 判断是否在进行连接操作
			if (!isManualConnecting) {
				// Position 0 is skipped and entries are read at position - 1, so list view rows
				// are offset by one from mBluetoothDeviceInfos.
				if (position != 0) {
					index = position - 1;
					BluetoothDevice device = mBluetoothDeviceInfos.get(position - 1).getBluetoothDevice();
					showPairdDialog(device.getAddress(), device.getName());
				}
			}
		}

	};

	/**
	 * handler异步处理机制
	 */
	Handler handler = new Handler() {

		// Built with the looper of the thread that creates the fragment, so these cases run there
		// and may touch views.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case CLOSE_BLUETOOTH: // 蓝牙关闭了
				Log.e("QuitFragment", "蓝牙关闭了Quit");
				mProgressBar.setVisibility(View.GONE);
				mTipTextView.setVisibility(View.GONE);
				break;
			
			case NO_VERIFY: // 未验证 
				Parameter.savaToSharedStr(mContext, "address", "");
				mDevicesListView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mTipTextView.setVisibility(View.GONE);
				address = "";
				// index -1 means no device has been clicked, so there is no row to reset.
				if (index != -1) {
					// The bounds check is needed because a scan may have cleared the list since
					// the click.
					if (index < mBluetoothDeviceInfos.size()) {
						mBluetoothDeviceInfos.get(index).setConnecting(false);
					}
					if (mBluetoothDeviceListAdapter != null) {
						mBluetoothDeviceListAdapter.setDeviceList(mBluetoothDeviceInfos);
					}
					isManualConnecting = false;
				}
				break;
				
			case REFRESH_LIST:// 刷新设备列表
				// Clearing isAutoConnected keeps onLeScan in its listing branch after any device
				// has been listed.
				Parameter.isAutoConnected = false;
				mProgressBar.setVisibility(View.GONE);
				mDevicesListView.setVisibility(View.VISIBLE);
				
				// The adapter is null after onDestroy; it is then rebuilt and attached to the list
				// view again.
				if (mBluetoothDeviceListAdapter == null) {
					mBluetoothDeviceListAdapter = new BluetoothDeviceListAdapter(MyApp.getmContext());
					mBluetoothDeviceListAdapter.setDeviceList(mBluetoothDeviceInfos);
					mDevicesListView.setAdapter(mBluetoothDeviceListAdapter);
				} else {
					mBluetoothDeviceListAdapter.setDeviceList(mBluetoothDeviceInfos);
					isScaning = false;
				}
				break;

			case CONNECT_TIME_OUT: // 手动连接超时
				if (index != -1 && index < mBluetoothDeviceInfos.size()) {
					mBluetoothDeviceInfos.get(index).setConnecting(false);
					if (mBluetoothDeviceListAdapter != null) {
						mBluetoothDeviceListAdapter.setDeviceList(mBluetoothDeviceInfos);
					}
					showToast(R.string.connect_time_out);
				}
				break;
				
			case AUTO_CONNECT: // 自动连接
				mProgressBar.setVisibility(View.GONE);
				mTipTextView.setVisibility(View.GONE);
				mDevicesListView.setVisibility(View.VISIBLE);
				break;

			case CANCEL_AUTO_CONNECT: // 取消自动连接
				disConnected();
				// disConnected() always runs; the toast and list reset are skipped if auto-connect
				// was cancelled after this message was posted.
				if(!isCancelAutoConnect){
					showToast(R.string.auto_connect_fail);
					mProgressBar.setVisibility(View.GONE);
					mTipTextView.setVisibility(View.GONE);
					mBluetoothDeviceInfos.clear();
					mDevicesListView.setVisibility(View.VISIBLE);
				}
				break;
 
			case AUTO_CONNECT_2: // 自动连接 2 级
				if(Parameter.isBluetoothOpen){
					Log.e(TAG, "mProgressBar:" + mProgressBar);
					mProgressBar.setVisibility(View.VISIBLE);
					mTipTextView.setVisibility(View.VISIBLE);
					mDevicesListView.setVisibility(View.GONE);
				}
				isScaning = false;
				break;
				
			case 100://自动连接等待超时，取消自动连接
					// Gives up only if, 10 s after status "4", nothing connected, the user did not
					// disconnect, isBackgroundRun is still false and Bluetooth is on.
					if(!Parameter.isConnected && !Parameter.isInitiativeNotConnected 
							&& !Parameter.isBackgroundRun
							&& Parameter.isBluetoothOpen){
						// Setting isBackgroundRun makes a later status "4" skip the second-stage
						// view and turns further 100 messages into no-ops.
						Parameter.isBackgroundRun = true;
						mProgressBar.setVisibility(View.GONE);
						mTipTextView.setVisibility(View.GONE);
						mDevicesListView.setVisibility(View.VISIBLE);
						showToast(R.string.cancel_auto_connect);
					}
					break;
			case INVISIABLE_PROCESS: // 停止蓝牙扫描
				mProgressBar.setVisibility(View.GONE);
				break;
			

			default:
				break;
			}
		}
	};
}
