/*
 * Lists image folders straight from the shared static AlbumActivity.contentList, showing each
 * folder's first image, its name and its image count. Clicking a folder copies that folder's
 * images into the static ShowAllPhotoActivity.dataList before starting that screen, so the list is
 * already filled when the screen opens.
 */
package com.telvitor.bodyguards_xiaodao.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.activity.AlbumActivity;
import com.telvitor.bodyguards_xiaodao.activity.ShowAllPhotoActivity;
import com.telvitor.bodyguards_xiaodao.utils.ImageBucket;

/**
 * 相册文件夹列表，点击打开该文件夹的全部图片
 */
public class FolderAdapter extends BaseAdapter {
	private Context mContext;

	public FolderAdapter(Context context) {
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return AlbumActivity.contentList.size();
	}

	@Override
	public Object getItem(int position) {
		return AlbumActivity.contentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.plugin_camera_select_folder, parent, false);
		}
		// Final so that the click listener below captures the bucket of this bind.
		final ImageBucket bucket = AlbumActivity.contentList.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.file_image);
		// The first image serves as the cover; an empty folder, or a first image with no bitmap,
		// falls back to a placeholder.
		Bitmap bitmap = bucket.imageList.isEmpty() ? null : bucket.imageList.get(0).getBitmap();
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(R.drawable.plugin_camera_no_pictures);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(bucket.bucketName);
		((TextView) convertView.findViewById(R.id.filenum)).setText("(" + bucket.imageList.size() + ")");
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared first so that images from a folder opened earlier are not mixed in.
				ShowAllPhotoActivity.dataList.clear();
				ShowAllPhotoActivity.dataList.addAll(bucket.imageList);
				Intent intent = new Intent(mContext, ShowAllPhotoActivity.class);
				intent.putExtra("folderName", bucket.bucketName);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
}
