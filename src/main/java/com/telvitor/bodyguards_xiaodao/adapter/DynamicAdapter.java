/*
 * Lists stored push messages newest first, with a delete area on each row and images fetched in
 * the background. The constructor loads every record from PushDB, and refresh appends the latest
 * one. Each derives an image URL from the record's image path and hands it to DownloadService.
 * Finished downloads are posted to the main thread, where updateImage attaches the bitmap to
 * matching records and a handler message redraws the list. Tapping a row's right layout removes
 * the record from both the list and the database, then tells an optional listener.
 */
package com.telvitor.bodyguards_xiaodao.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.db.PushDB;
import com.telvitor.bodyguards_xiaodao.entity.PushInfo;
import com.telvitor.bodyguards_xiaodao.service.DownloadService;
import com.telvitor.bodyguards_xiaodao.utils.DateUtil;
import com.telvitor.bodyguards_xiaodao.view.SwipeListView;

import java.util.ArrayList;
import java.util.List;

public class DynamicAdapter extends BaseAdapter {
	final String TAG = DynamicAdapter.class.getSimpleName();

	/**
	 * Oldest record first; newer pushes are appended, and getItem and getView read it in reverse.
	 */
	private List<PushInfo> mList = null;
	private Activity mContext = null;
	/**
	 * Width in pixels given to each row's right layout.
	 */
	private int mRightWidth = 0;
	/**
	 * Bound to the main looper; any message it receives just refreshes the list, so updateImage
	 * can request a redraw with an empty message.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			notifyDataSetChanged();
			return true;
		}
	});
	private SwipeListView.OnRightItemClickListener mOnRightItemClickListener = null;
	private DownloadService.DownloadListener mDownloadListener = new DownloadService.DownloadListener() {
		
		@Override
		public void onFinish(final String url, final Bitmap bm) {
			// 在主线程更新列表数据, 与删除、刷新不会同时修改列表
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					updateImage(url, bm);
				}
			});
		}
		
		// A failed download is only logged; the row keeps its placeholder image.
		@Override
		public void onFailed(String url, String msg) {
			Log.w(TAG, "$mDownloadListener.onFailed() - " + url + ", error: " + msg);
		}
	};

	public DynamicAdapter(Activity context, int rightWidth) {
		mContext = context;
		mRightWidth = rightWidth;
		// 从数据库读取推送数据, 显示在列表中
		init();
	}

	private void init() {
		PushDB db = new PushDB(mContext);
		mList = db.queryPush();
		db.close();
		notifyDataSetChanged();

		// 解析网络图片地址, 并下载图片
		List<String> urlList = new ArrayList<String>();
		// Only the first comma-separated entry of each image path is used. An entry containing
		// "http" is kept from its first "http" on, dropping any prefix. The exact path
		// "/data/upload/" means no image. Anything else is prefixed with the fixed image host.
		for (PushInfo pushInfo : mList) {
			String path = pushInfo.getImagePath();
			if (path != null && path.length() > 0) {
				String[] urls = path.split(",");
				if (urls[0].contains("http")) {
					urlList.add(urls[0].substring(urls[0].indexOf("http")));
				} 
				else if ("/data/upload/".equals(path)) {
					Log.e(TAG, "init() - 该推送无图");
				}
				else {
					String imageUrl = urls[0];
					int index = urls[0].indexOf(',');
					if (index != -1 ) {
						imageUrl = urls[0].substring(0, index);
					}
					urlList.add("http://push-images.example" + imageUrl);
				}
			}
		}

		// All URLs go to one DownloadService, and none is created when no record has an image.
		if (urlList.size() > 0) {
			DownloadService ds = new DownloadService(urlList, mDownloadListener);
			ds.download();
		}
	}

	public void refresh() {
		PushDB db = new PushDB(mContext);
		PushInfo lastPush = db.queryLastPush();
		db.close();
		
		// contains compares with equals, so a last push already in the list is neither added nor
		// downloaded again.
		if (!mList.contains(lastPush)) {
			// Appended at the end, so it shows as the first row.
			mList.add(lastPush);
			notifyDataSetChanged();
			
			List<String> urlList = new ArrayList<String>();
			String path = lastPush.getImagePath();
			if (path != null && path.length() > 0) {
				String[] urls = path.split(",");
				if (urls[0].contains("http")) {
					urlList.add(urls[0].substring(urls[0].indexOf("http")));
				} 
				else if ("/data/upload/".equals(path)) {
					Log.e(TAG, "refresh() - 该推送无图");
				}
				else {
					String imageUrl = urls[0];
					int index = urls[0].indexOf(',');
					if (index != -1 ) {
						imageUrl = urls[0].substring(0, index);
					}
					urlList.add("http://push-images.example" + imageUrl);
				}
			}
			
			if (urlList.size() > 0) {
				DownloadService ds = new DownloadService(urlList, mDownloadListener);
				ds.download();
			}
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Reverses the index: with five records, position 0 returns mList index 4, the newest.
		return mList.get(mList.size() - 1 - position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder h = null;

		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(R.layout.item_dynamic_list, null);
			h = new ViewHolder();
			h.img = (ImageView) convertView.findViewById(R.id.dynamic_img);
			h.title = (TextView) convertView.findViewById(R.id.dynamic_title);
			h.summary = (TextView) convertView.findViewById(R.id.dynamic_summary);
			h.date = (TextView) convertView.findViewById(R.id.dynamic_date);
			h.leftLayout = (LinearLayout) convertView.findViewById(R.id.left_layout);
			h.rightLayout = (LinearLayout) convertView.findViewById(R.id.right_layout);
			convertView.setTag(h);

		} else {
			h = (ViewHolder) convertView.getTag();
		}
		
		// tempView and position are captured for the click listener, so it reports the row and
		// position as they were at bind time.
		final View tempView = convertView;
		
		final PushInfo pushInfo = mList.get(mList.size() - 1 - position);
		h.title.setText(pushInfo.getTitle());
		h.summary.setText(pushInfo.getContent());
		h.date.setText(DateUtil.getDate(pushInfo.getDate(), "yyyy-MM-dd"));

		// The left part fills the row, while the right part keeps the fixed width mRightWidth.
		LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		h.leftLayout.setLayoutParams(leftParams);
		LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(mRightWidth,
				LinearLayout.LayoutParams.FILL_PARENT);
		h.rightLayout.setLayoutParams(rightParams);

		/*
		 * rightLayout布局可点击，可按照需求添加点击事件
		 */

		h.rightLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes the bound record by object, then deletes its database row by id, before
				// the optional listener is told.
				mList.remove(pushInfo);
				notifyDataSetChanged();
				PushDB db = new PushDB(mContext);
				db.delete(pushInfo.getId());
				db.close();
				
				if (mOnRightItemClickListener != null) {
					mOnRightItemClickListener.onRightItemClick(tempView, position);
				}
			}
		});

		// A recycled row must be reset to the placeholder when its record has no bitmap yet, or it
		// would show the previous record's image.
		if (pushInfo.getBitmap() != null) {
			h.img.setImageBitmap(pushInfo.getBitmap());
		}
		else {
			h.img.setImageResource(R.drawable.plugin_camera_no_pictures);
		}
		
		return convertView;
	}

	private class ViewHolder {
		ImageView img;
		TextView title;
		TextView summary;
		TextView date;
		LinearLayout leftLayout;
		LinearLayout rightLayout;
	}
	
	private void updateImage(String url, Bitmap bm) {
		String imageName = "";
		for (PushInfo pushInfo : mList) {
			String path = pushInfo.getImagePath();
			// imageName is the URL's tail from its last slash, slash included: for ".../a.jpg" it
			// is "/a.jpg". Every record whose path contains it gets the bitmap, and one refresh
			// message is sent per match.
			imageName = url.substring(url.lastIndexOf("/"));
			if (path != null && path.contains(imageName)) {
				pushInfo.setBitmap(bm);
				/** mHandler 绑定主线程, 在主线程刷新列表 */
				mHandler.obtainMessage().sendToTarget();
			}
		}
	}
	
	/**
	 * Null is accepted; the click handler checks before calling.
	 */
	public void setOnRightItemClickListener(SwipeListView.OnRightItemClickListener listener) {
		mOnRightItemClickListener = listener;
	}
}
