package com.telvitor.bodyguards_xiaodao.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * 全局标志、设置的保存与读取、连接服务的应用内广播和十六进制日志
 */
public class Parameter {
	/** BluetoothService 广播里放数据的键：STATE 为 int，DATA 为 byte[] */
	public static final String EXTRA_DATA = "data";
	private static final String SHARED_NAME = "parameter";

	/** 发指令前暂停定时发送的时间（ms），长于 200ms 的发送周期 */
	public static final int START_SLEEP = 250;
	/** 指令发出后再恢复定时发送的等待时间（ms） */
	public static final int STOP_SLEEP = 300;
	/** 屏幕高度（像素），MainActivity 启动时写入 */
	public static int HEIGHT = 0;

	/** 已连接并确认（连接1秒后仍为已连接） */
	public static volatile boolean isConnected = false;
	/** 已验证，进入正常操作 */
	public static volatile boolean isOperation = false;
	/** 暂停定时发送，让用户的指令先发 */
	public static volatile boolean isStopSend = false;
	/** 车在报警 */
	public static volatile boolean isAlarm = false;
	/** 正在自动连接 */
	public static volatile boolean isAutoConnected = false;
	/** 用户点击了连接 */
	public static volatile boolean isClickConnect = false;
	/** 用户主动断开，不再自动重连 */
	public static volatile boolean isInitiativeNotConnected = false;
	/** 断开后不显示自动连接界面 */
	public static volatile boolean isBackgroundRun = false;
	/** 手机蓝牙已打开 */
	public static volatile boolean isBluetoothOpen = false;
	/** 第一次进入退出模式页面 */
	public static volatile boolean isFirstAccess = true;
	/** 横屏仪表盘正在显示 */
	public static volatile boolean isLandscape = false;

	private static SharedPreferences getShared(Context context) {
		return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
	}

	/** 读取字符串设置，未设置时为 "" */
	public static String getToShareStr(Context context, String key) {
		return getShared(context).getString(key, "");
	}

	/** 读取整数设置，未设置时为 -1 */
	public static int getToShareInt(Context context, String key) {
		return getShared(context).getInt(key, -1);
	}

	public static void savaToSharedStr(Context context, String key, String value) {
		getShared(context).edit().putString(key, value).commit();
	}

	public static void savaToSharedInt(Context context, String key, int value) {
		getShared(context).edit().putInt(key, value).commit();
	}

	/** 应用内广播一个连接状态（0 断开，1 连接） */
	public static void sendBroadCast(String action, int state, Context context) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, state);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/** 应用内广播一帧收到的数据 */
	public static void sendBroadCast(String action, byte[] data, Context context) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, data);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/** 以十六进制打印一帧数据 */
	public static void d(String tag, String text, byte[] data) {
		StringBuilder builder = new StringBuilder(text);
		if (data == null) {
			builder.append(" null");
		} else {
			for (byte b : data) {
				builder.append(String.format(" %02X", b & 0xFF));
			}
		}
		Log.i(tag, builder.toString());
	}
}
