package com.telvitor.bodyguards_xiaodao.utils;

import android.content.Context;

/**
 * 运行时按名称查找资源
 */
public class Res {
	private static Context mContext;

	public static void init(Context context) {
		mContext = context.getApplicationContext();
	}

	public static int getLayoutID(String name) {
		return getId(name, "layout");
	}

	public static int getWidgetID(String name) {
		return getId(name, "id");
	}

	public static int getDrawableID(String name) {
		return getId(name, "drawable");
	}

	public static String getString(String name) {
		return mContext.getString(getId(name, "string"));
	}

	private static int getId(String name, String type) {
		return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
	}
}
