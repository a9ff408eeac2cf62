package com.telvitor.bodyguards_xiaodao.utils;

import android.graphics.Bitmap;

/**
 * 一张图片：路径、名称和缩小后的位图
 */
public class ImageItem {
	public String imagePath;
	private String imageName;
	private Bitmap bitmap;

	public ImageItem(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	// 第一次使用时才从文件读取
	public Bitmap getBitmap() {
		if (bitmap == null) {
			bitmap = Bimp.revitionImageSize(imagePath);
		}
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	// 同一路径即同一张图片，各界面重新读取相册后选择状态仍然一致
	@Override
	public boolean equals(Object o) {
		return o instanceof ImageItem && String.valueOf(imagePath).equals(((ImageItem) o).imagePath);
	}

	@Override
	public int hashCode() {
		return String.valueOf(imagePath).hashCode();
	}
}
