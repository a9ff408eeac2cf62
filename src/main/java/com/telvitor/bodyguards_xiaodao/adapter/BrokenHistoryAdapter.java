/*
 * Shows the fault history newest first, although the list is kept in insertion order; getItem
 * reverses the index. Each row has a full-width left part and a right part of the given width.
 * Clicks on the right part go to one listener together with the displayed position.
 */
package com.telvitor.bodyguards_xiaodao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.entity.BrokenHistory;
import com.telvitor.bodyguards_xiaodao.view.SwipeListView;

import java.util.List;

/**
 * 故障历史列表，最新的记录在最上面：position从列表末尾数起。每行右侧是宽为rightWidth的删除部分。
 */
public class BrokenHistoryAdapter extends BaseAdapter {
	private List<BrokenHistory> mHistories;
	private Context mContext;
	private int mRightWidth;
	private SwipeListView.OnRightItemClickListener mListener;

	public BrokenHistoryAdapter(List<BrokenHistory> histories, Context context, int rightWidth) {
		mHistories = histories;
		mContext = context;
		mRightWidth = rightWidth;
	}

	public void setOnRightItemClickListener(SwipeListView.OnRightItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mHistories.size();
	}

	@Override
	public BrokenHistory getItem(int position) {
		// Maps a displayed position to an index counted from the end: with 5 records, position 0
		// gives index 4 and position 4 gives index 0.
		return mHistories.get(mHistories.size() - position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_broken_history, parent, false);
			holder = new ViewHolder();
			holder.left = convertView.findViewById(R.id.item_left);
			holder.right = convertView.findViewById(R.id.item_right);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			// Sizes are set only when the row is created and a recycled row keeps them, so every
			// row gets the same right width.
			holder.left.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			holder.right.setLayoutParams(new LinearLayout.LayoutParams(
					mRightWidth, ViewGroup.LayoutParams.MATCH_PARENT));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BrokenHistory history = getItem(position);
		holder.date.setText(history.getmDate());
		holder.content.setText(history.getmContent());
		// Rebound on every call so that a recycled row reports its current position, not the one
		// it was created for.
		holder.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// The position is the displayed one, so a listener that indexes the underlying
					// list must reverse it the same way getItem does.
					mListener.onRightItemClick(v, position);
				}
			}
		});
		return convertView;
	}

	static class ViewHolder {
		View left;
		View right;
		TextView date;
		TextView content;
	}
}
