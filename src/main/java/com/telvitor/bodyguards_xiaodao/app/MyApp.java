/*
 * Stores the application context in a static field at startup so that any code can later get it
 * and the Bluetooth adapter.
 */
package com.telvitor.bodyguards_xiaodao.app;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * 应用入口：保存全局上下文，并提供手机的蓝牙适配器
 */
public class MyApp extends Application {
	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}

	/** 全局的应用上下文 */
	public static Context getmContext() {
		return mContext;
	}

	/** 手机的蓝牙适配器，手机不支持蓝牙时为 null */
	public static BluetoothAdapter getBluetoothAdapter() {
		// Relies on onCreate having run; before that, mContext is null.
		BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager == null ? null : manager.getAdapter();
	}
}
