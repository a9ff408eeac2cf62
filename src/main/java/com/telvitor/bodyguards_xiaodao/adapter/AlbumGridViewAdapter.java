/*
 * Grid adapter over a list of images in which each cell's toggle shows whether that image is in a
 * second, selected list. Every bind recomputes the toggle and the overlay button from that list. A
 * toggle click forwards the new checked state and the cell's widgets to one registered listener,
 * which is left to update the selected list.
 */
package com.telvitor.bodyguards_xiaodao.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.utils.ImageItem;

import java.util.ArrayList;

/**
 * 相册图片网格，每张图片上一个选择开关
 */
public class AlbumGridViewAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<ImageItem> dataList;
	/**
	 * Only read here through contains, so which items count as selected follows ImageItem.equals.
	 */
	private ArrayList<ImageItem> selectedDataList;
	private OnItemClickListener mOnItemClickListener;

	public AlbumGridViewAdapter(Context context, ArrayList<ImageItem> dataList, ArrayList<ImageItem> selectedDataList) {
		this.mContext = context;
		this.dataList = dataList;
		this.selectedDataList = selectedDataList;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled cell is fully rebound below, since a reused view may still show another image
		// and another state.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.plugin_camera_select_imageview, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.image_view);
		final ToggleButton toggleButton = (ToggleButton) convertView.findViewById(R.id.toggle_button);
		final Button choosedbt = (Button) convertView.findViewById(R.id.choosedbt);

		ImageItem item = dataList.get(position);
		Bitmap bitmap = item.getBitmap();
		// An item with no bitmap shows a placeholder instead of keeping the previous cell's image.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.plugin_camera_no_pictures);
		}
		// Recomputed on each bind because views are recycled; a cell reused from a selected image
		// would otherwise keep showing checked.
		boolean checked = selectedDataList.contains(item);
		toggleButton.setChecked(checked);
		choosedbt.setVisibility(checked ? View.VISIBLE : View.GONE);
		// 开关已先切换状态，由监听者决定是否接受
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener registered, a click only flips the toggle itself.
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(toggleButton, position, toggleButton.isChecked(), choosedbt);
				}
			}
		});
		return convertView;
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	public interface OnItemClickListener {
		void onItemClick(ToggleButton view, int position, boolean isChecked, Button chooseBt);
	}
}
