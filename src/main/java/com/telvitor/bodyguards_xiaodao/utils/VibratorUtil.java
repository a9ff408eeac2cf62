package com.telvitor.bodyguards_xiaodao.utils;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;

/**
 * 手机震动
 */
public class VibratorUtil {

	/**
	 * 按 pattern（停、震、停、震……毫秒）震动；isRepeat 为 true 时从第二段起一直重复
	 */
	public static void Vibrate(Activity activity, long[] pattern, boolean isRepeat) {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
		vibrator.vibrate(pattern, isRepeat ? 1 : -1);
	}
}
