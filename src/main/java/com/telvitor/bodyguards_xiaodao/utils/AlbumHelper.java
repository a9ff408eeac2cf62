package com.telvitor.bodyguards_xiaodao.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 从系统媒体库读取图片，按文件夹分组
 */
public class AlbumHelper {
	private static AlbumHelper instance;
	private ContentResolver cr;
	private List<ImageBucket> bucketList;

	public static synchronized AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	// 每次进入选图界面时调用，下次取列表时重新读取媒体库
	public void init(Context context) {
		cr = context.getContentResolver();
		bucketList = null;
	}

	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (refresh || bucketList == null) {
			buildImagesBucketList();
		}
		return bucketList;
	}

	// 最新的图片在前；按图片所在目录分组，文件夹按其最新图片的先后排列
	private void buildImagesBucketList() {
		LinkedHashMap<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
				null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path == null) {
					continue;
				}
				String folder = new File(path).getParent();
				ImageBucket bucket = buckets.get(folder);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = String.valueOf(cursor.getString(1));
					buckets.put(folder, bucket);
				}
				bucket.imageList.add(new ImageItem(path));
			}
			cursor.close();
		}
		bucketList = new ArrayList<ImageBucket>(buckets.values());
	}
}
