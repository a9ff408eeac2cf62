package com.telvitor.bodyguards_xiaodao.utils;

/**
 * 号码格式检查
 */
public class CheckNumber {
	/** 大陆手机号：1开头的11位数字 */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && mobile.matches("1\\d{10}");
	}
}
