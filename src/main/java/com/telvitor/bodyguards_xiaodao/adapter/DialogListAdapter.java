/*
 * Single-line text adapter over a list of strings; a null list shows as empty.
 */
package com.telvitor.bodyguards_xiaodao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvitor.bodyguards_xiaodao.R;

import java.util.ArrayList;

/**
 * 设置页对话框的选项列表（车辆电压、轮胎尺寸），每行一个文字。
 */
public class DialogListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> mList;

	public DialogListAdapter(Context context, ArrayList<String> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so the list view has no item to ask for.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and only its text is replaced below.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_data_list, parent, false);
		}
		TextView data = (TextView) convertView.findViewById(R.id.data);
		data.setText(mList.get(position));
		return convertView;
	}
}
