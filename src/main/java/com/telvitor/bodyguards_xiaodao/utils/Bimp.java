package com.telvitor.bodyguards_xiaodao.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 已选图片及图片缩放
 */
public class Bimp {
	// 故障申请已选的图片，最多5张
	public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
	// 本次在相册界面新选的图片
	public static ArrayList<ImageItem> tempAlbumBitmap = new ArrayList<ImageItem>();

	private static final int MAX_SIZE = 800;

	/**
	 * 读取图片并按2的倍数缩小，直到宽高都不超过800像素；读取失败返回null
	 */
	public static Bitmap revitionImageSize(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(path, options);
		int scale = 1;
		while (options.outWidth / scale > MAX_SIZE || options.outHeight / scale > MAX_SIZE) {
			scale *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		return decode(path, options);
	}

	private static Bitmap decode(String path, BitmapFactory.Options options) {
		try (FileInputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}
}
