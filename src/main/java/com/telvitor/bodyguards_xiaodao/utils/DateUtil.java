package com.telvitor.bodyguards_xiaodao.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化
 */
public class DateUtil {
	/** 当前时间，格式 yyyy-MM-dd HH:mm:ss */
	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
	}

	/** 把毫秒时间按pattern格式化 */
	public static String getDate(long value, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(value));
	}
}
