/*
 * Routes three kinds of broadcasts to overridable hooks, and subclasses override the hooks whose
 * events they care about. Device frames and connection state come through the in-process
 * LocalBroadcastManager, while phone Bluetooth on/off changes come as a system broadcast. One
 * receiver object is registered on both channels in onCreate and removed from both in onDestroy.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.telvitor.bodyguards_xiaodao.utils.Parameter;

/**
 * 所有界面的基类：提示、返回按钮，以及接收蓝牙服务的数据、连接状态和手机蓝牙开关的广播。
 * 从创建到销毁一直接收，所以横屏仪表盘在前台时 MainActivity 也照样收到。
 */
public class BaseActivity extends Activity {
	/** BluetoothService 广播的连接状态（0 断开，1 连接） */
	public static final String ACTION_STATE = "com.telvitor.bodyguards.connect.STATE";
	/** BluetoothService 广播的一帧数据（已解码） */
	public static final String ACTION_DATA = "com.telvitor.bodyguards.connect.DATA";

	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_STATE);
		filter.addAction(ACTION_DATA);
		// The data and state actions are sent as local broadcasts, so this filter is registered
		// with LocalBroadcastManager.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
		// The same receiver is registered a second time with the system, because adapter state
		// changes are sent by the platform rather than locally.
		registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		// Pairs with the system registration in onCreate; both registrations must be removed or
		// the receiver stays attached after the activity is gone.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_DATA.equals(action)) {
				byte[] data = intent.getByteArrayExtra(Parameter.EXTRA_DATA);
				// A frame without a byte-array extra is dropped instead of being passed on as
				// null.
				if (data != null) {
					receSrcData(data);
				}
			} else if (ACTION_STATE.equals(action)) {
				// A missing extra reads as 0, the same value as disconnected.
				receStateData(intent.getIntExtra(Parameter.EXTRA_DATA, 0));
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				bluetoothState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
			}
		}
	};

	/** 收到一帧设备数据 */
	public void receSrcData(byte[] srcData) {
	}

	/** 连接状态：0 断开，1 连接 */
	public void receStateData(int state) {
	}

	/** 手机蓝牙状态：BluetoothAdapter.STATE_ON、STATE_OFF 等 */
	public void bluetoothState(int bluetoothState) {
	}

	public void showToast(int stringId) {
		Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/** 标题栏返回按钮：关闭当前界面 */
	protected View.OnClickListener backOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
