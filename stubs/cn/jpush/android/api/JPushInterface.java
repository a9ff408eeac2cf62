/*
 * 替身（stand-in）：推送服务的客户端接口。真正的推送服务是一台向设备下发消息的服务器，这里不重建它，
 * 只保留应用调用的方法（不做任何事）和 JPushReceiver 读取的广播动作、附加数据名。
 * 推送服务送达或点开一条通知时，发出动作为 ACTION_NOTIFICATION_RECEIVED / ACTION_NOTIFICATION_OPENED
 * 的广播，附带标题 EXTRA_NOTIFICATION_TITLE、内容 EXTRA_ALERT，以及 JSON 字符串 EXTRA_EXTRA（其中
 * "imagePath" 为逗号分隔的图片路径）。
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_TITLE";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	/**
	 * All four calls are empty here; in JPush they start, stop or resume pushes, or cap
	 * notifications.
	 */
	public static void init(Context context) {
	}

	public static void resumePush(Context context) {
	}

	public static void stopPush(Context context) {
	}

	public static void setLatestNotificationNumber(Context context, int maxNum) {
	}
}
