/*
 * Handles two push-service actions. A received notification becomes a PushInfo stamped with the
 * current time and is stored through PushDB before ACTION_RECEIVE_PUSH is sent. An opened
 * notification sends ACTION_CLICK_PUSH_NOTIFICATION and brings MainActivity forward.
 */
package com.telvitor.bodyguards_xiaodao.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telvitor.bodyguards_xiaodao.activity.MainActivity;
import com.telvitor.bodyguards_xiaodao.db.PushDB;
import com.telvitor.bodyguards_xiaodao.entity.PushInfo;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * 接收推送服务的广播：收到通知时保存推送并通知界面刷新；点开通知时通知界面并把MainActivity带到前台
 */
public class JPushReceiver extends BroadcastReceiver {

	private static final String TAG = "JPushReceiver";

	/** 收到并保存了一条新推送 */
	public static final String ACTION_RECEIVE_PUSH = "com.telvitor.bodyguards_xiaodao.ACTION_RECEIVE_PUSH";

	/** 用户点开了推送通知 */
	public static final String ACTION_CLICK_PUSH_NOTIFICATION = "com.telvitor.bodyguards_xiaodao.ACTION_CLICK_PUSH_NOTIFICATION";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			PushInfo pi = new PushInfo();
			pi.setTitle(intent.getStringExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE));
			pi.setContent(intent.getStringExtra(JPushInterface.EXTRA_ALERT));
			pi.setDate(System.currentTimeMillis());
			pi.setImagePath(getImagePath(intent.getStringExtra(JPushInterface.EXTRA_EXTRA)));

			PushDB db = new PushDB(context);
			db.insert(pi);
			db.close();

			// Sent after the insert, so a screen that reloads on this broadcast finds the new row.
			context.sendBroadcast(new Intent(ACTION_RECEIVE_PUSH));
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			context.sendBroadcast(new Intent(ACTION_CLICK_PUSH_NOTIFICATION));

			Intent main = new Intent(context, MainActivity.class);
			// NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP with
			// SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
			main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(main);
		}
	}

	/** 从附加的JSON中取出图片路径，没有时为空串 */
	private String getImagePath(String extra) {
		if (extra == null || extra.length() == 0) {
			return "";
		}
		try {
			// optString yields an empty string when imagePath is absent; for example, extra JSON
			// whose imagePath is a.jpg returns a.jpg.
			return new JSONObject(extra).optString("imagePath");
		} catch (JSONException e) {
			// Malformed JSON is logged and treated as no image rather than letting the exception
			// leave the receiver.
			Log.w(TAG, "getImagePath() - " + extra, e);
			return "";
		}
	}
}
