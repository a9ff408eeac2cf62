package com.telvitor.bodyguards_xiaodao.utils;

import android.content.Context;

/**
 * 尺寸换算
 */
public class DimensionUtils {

	/** dp 换算为像素（四舍五入） */
	public static int dpToPixels(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
