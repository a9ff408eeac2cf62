package com.telvitor.bodyguards_xiaodao.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册中的一个文件夹及其图片
 */
public class ImageBucket {
	public String bucketName;
	public List<ImageItem> imageList = new ArrayList<ImageItem>();
}
