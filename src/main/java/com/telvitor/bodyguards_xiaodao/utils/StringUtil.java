package com.telvitor.bodyguards_xiaodao.utils;

import java.util.Locale;

/**
 * 字符串处理
 */
public class StringUtil {
	/** 签名串转为大写 */
	public static String toUpperCase(String str) {
		return str == null ? null : str.toUpperCase(Locale.US);
	}
}
