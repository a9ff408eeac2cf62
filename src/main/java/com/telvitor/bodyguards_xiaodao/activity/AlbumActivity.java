/*
 * Shows every image AlbumHelper finds in one grid and lets the user select up to five. Selections
 * are kept in two shared static lists: Bimp.tempSelectBitmap for the whole selection and
 * Bimp.tempAlbumBitmap for images selected on this screen. Checking a cell adds the image to both
 * lists and unchecking removes it from both. The preview and finish buttons are enabled only while
 * this screen has selections. Cancel and the back key remove this screen's selections from the
 * whole selection before opening MainActivity, while finish keeps them and clears only the
 * per-screen list. Every navigation reuses the Intent that started this activity and changes only
 * its target class.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.adapter.AlbumGridViewAdapter;
import com.telvitor.bodyguards_xiaodao.utils.AlbumHelper;
import com.telvitor.bodyguards_xiaodao.utils.Bimp;
import com.telvitor.bodyguards_xiaodao.utils.ImageBucket;
import com.telvitor.bodyguards_xiaodao.utils.ImageItem;
import com.telvitor.bodyguards_xiaodao.utils.PublicWay;
import com.telvitor.bodyguards_xiaodao.utils.Res;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册显示界面
 */
public class AlbumActivity extends Activity {
	// 显示手机里的所有图片的列表控件
	private GridView gridView;
	// 当手机里没有图片时，提示用户没有图片的控件
	private TextView tv;
	// 预览按钮
	private Button preview;
	// 完成按钮
	private Button okButton;
	// 返回按钮
	private Button back;
	// 取消按钮
	private Button cancel;
	/**
	 * The Intent that started this activity, reused for each screen opened from here, so its
	 * extras travel along every time.
	 */
	private Intent intent;
	// 手机里的所有图片
	private ArrayList<ImageItem> dataList;
	// 图片适配器
	private AlbumGridViewAdapter gridImageAdapter;

	// 帮助类
	private AlbumHelper helper;
	/**
	 * Public and static, so the bucket list outlives this activity and other classes can read it.
	 */
	public static List<ImageBucket> contentList;
	public static Bitmap bitmap;

	// 注册一个广播
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with the action "data.broadcast.action" redraws the grid, picking up
			// changes made elsewhere to the shared lists.
			gridImageAdapter.notifyDataSetChanged();
		}
	};

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 注册当前的Activity 方便推出时 全部finish掉
		setContentView(Res.getLayoutID("plugin_camera_album"));
		PublicWay.activityList.add(this);
		mContext = this;

		IntentFilter filter = new IntentFilter("data.broadcast.action");
		registerReceiver(broadcastReceiver, filter);
		bitmap = BitmapFactory.decodeResource(this.getResources(), Res.getDrawableID("plugin_camera_no_pictures"));
		init();
		initListener();
		// Must run after init and initListener, because it uses the buttons they set up.
		isShowOkBt();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Removes only the images selected on this screen from the whole selection; earlier
			// selections stay.
			Bimp.tempSelectBitmap.removeAll(Bimp.tempAlbumBitmap);
			Bimp.tempAlbumBitmap.clear();
			intent.setClass(mContext, MainActivity.class);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void init() {

		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());

		// The buckets are flattened into one list, so the grid shows them bucket by bucket in the
		// helper's order.
		contentList = helper.getImagesBucketList(false);
		dataList = new ArrayList<ImageItem>();
		for (int i = 0; i < contentList.size(); i++) {
			dataList.addAll(contentList.get(i).imageList);
		}

		preview = (Button) findViewById(Res.getWidgetID("preview"));
		preview.setOnClickListener(new PreviewListener());

		intent = getIntent();
		gridView = (GridView) findViewById(Res.getWidgetID("myGrid"));
		gridImageAdapter = new AlbumGridViewAdapter(this, dataList, Bimp.tempSelectBitmap);
		gridView.setAdapter(gridImageAdapter);

		tv = (TextView) findViewById(Res.getWidgetID("myText"));
		// The text view replaces the grid when dataList is empty.
		gridView.setEmptyView(tv);
		okButton = (Button) findViewById(Res.getWidgetID("ok_button"));
		int selectSize = Bimp.tempSelectBitmap.size();
		// Shows the whole selection against the fixed limit of five; with two selected, the count
		// part reads "(2/5)".
		okButton.setText(Res.getString("finish") + "(" + selectSize + "/" + 5 + ")");

		back = (Button) findViewById(R.id.btn_head_back);
		back.setText(R.string.album);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new BackListener());

		cancel = (Button) findViewById(R.id.btn_head_right);
		cancel.setText(R.string.cancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setCompoundDrawables(null, null, null, null);
		cancel.setOnClickListener(new CancelListener());

		TextView titleTextView = (TextView) findViewById(R.id.text_head_title);
		titleTextView.setText(R.string.recent_photos);
	}

	private void initListener() {

		gridImageAdapter.setOnItemClickListener(new AlbumGridViewAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(final ToggleButton toggleButton, int position, boolean isChecked, Button chooseBt) {

				int selectSize = Bimp.tempSelectBitmap.size();
				// Limit reached, so the check is undone on screen. The message appears only when
				// removeOneData finds the image absent from this screen's list.
				if (isChecked && selectSize >= 5) {
					toggleButton.setChecked(false);
					chooseBt.setVisibility(View.GONE);
					if (!removeOneData(dataList.get(position))) {
						Toast.makeText(AlbumActivity.this, Res.getString("only_choose_num"), 200).show();
					}
				} else {
					if (isChecked) {
						chooseBt.setVisibility(View.VISIBLE);
						// Added to both lists, so cancel can later undo just this screen's
						// selections.
						Bimp.tempAlbumBitmap.add(dataList.get(position));
						Bimp.tempSelectBitmap.add(dataList.get(position));
					} else {
						Bimp.tempAlbumBitmap.remove(dataList.get(position));
						Bimp.tempSelectBitmap.remove(dataList.get(position));
						chooseBt.setVisibility(View.GONE);
					}
					isShowOkBt();
				}
			}

		});

		okButton.setOnClickListener(new AlbumSendListener());

	}

	/**
	 * Returns true when the image was in this screen's list and has been removed. The finish text
	 * then shows the sum of both list sizes.
	 */
	private boolean removeOneData(ImageItem imageItem) {

		if (Bimp.tempAlbumBitmap.contains(imageItem)) {
			Bimp.tempAlbumBitmap.remove(imageItem);

			int selectSize = Bimp.tempSelectBitmap.size() + Bimp.tempAlbumBitmap.size();
			okButton.setText(Res.getString("finish") + "(" + selectSize + "/" + 5 + ")");
			return true;
		}
		return false;
	}

	/**
	 * Enabled state depends only on this screen's selections, while the count shows the whole
	 * selection. For example, 3 earlier selections and none here show "(3/5)" with both buttons
	 * greyed out.
	 */
	public void isShowOkBt() {
		int selectSize = Bimp.tempSelectBitmap.size();
		if (Bimp.tempAlbumBitmap.size() > 0) {
			okButton.setText(Res.getString("finish") + "(" + selectSize + "/" + 5 + ")");
			preview.setPressed(true);
			okButton.setPressed(true);
			preview.setClickable(true);
			okButton.setClickable(true);
			okButton.setTextColor(Color.WHITE);
			preview.setTextColor(Color.WHITE);
		} else {
			okButton.setText(Res.getString("finish") + "(" + selectSize + "/" + 5 + ")");
			preview.setPressed(false);
			preview.setClickable(false);
			okButton.setPressed(false);
			okButton.setClickable(false);
			okButton.setTextColor(Color.parseColor("#E1E0DE"));
			preview.setTextColor(Color.parseColor("#E1E0DE"));
		}
	}

	@Override
	protected void onRestart() {
		// Refreshes button state on return from another screen, such as the preview, where the
		// selection may have changed.
		isShowOkBt();
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the cells on every resume so their checks match the shared lists.
		gridImageAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	private class BackListener implements View.OnClickListener {// 返回按钮监听
		@Override
		public void onClick(View v) {
			// Opens ImageFileActivity and keeps every selection.
			intent.setClass(AlbumActivity.this, ImageFileActivity.class);
			startActivity(intent);
		}

	}

	private class CancelListener implements View.OnClickListener {// 取消按钮的监听
		@Override
		public void onClick(View v) {
			// 清空选择的图片
			Bimp.tempSelectBitmap.removeAll(Bimp.tempAlbumBitmap);
			Bimp.tempAlbumBitmap.clear();
			intent.setClass(mContext, MainActivity.class);
			startActivity(intent);
		}
	}

	private class PreviewListener implements View.OnClickListener {// 预览按钮的监听
		@Override
		public void onClick(View v) {
			// Opens only when the whole selection is non-empty, even if nothing was selected on
			// this screen.
			if (Bimp.tempSelectBitmap.size() > 0) {
				intent.setClass(AlbumActivity.this, GalleryActivity.class);
				startActivity(intent);
			}
		}
	}

	private class AlbumSendListener implements View.OnClickListener {// 完成按钮的监听
		@Override
		public void onClick(View v) {

			// Clearing only the per-screen list keeps these images in the whole selection, so a
			// later cancel no longer removes them.
			Bimp.tempAlbumBitmap.clear();
			overridePendingTransition(R.anim.activity_translate_in, R.anim.activity_translate_out);
			intent.setClass(mContext, MainActivity.class);
			startActivity(intent);
			// Closes the album, so going back from MainActivity does not return here.
			finish();

		}

	}

}
