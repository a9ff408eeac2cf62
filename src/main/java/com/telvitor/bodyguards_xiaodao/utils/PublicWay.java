package com.telvitor.bodyguards_xiaodao.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 选图相关的界面，退出时可一起关闭
 */
public class PublicWay {
	public static List<Activity> activityList = new ArrayList<Activity>();
}
