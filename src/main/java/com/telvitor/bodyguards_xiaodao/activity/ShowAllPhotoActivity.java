/*
 * Shows one album folder's images in a grid and lets the user select up to 5 images in total. The
 * grid shows the static dataList, which this class only reads. Selections go into two shared Bimp
 * lists: tempSelectBitmap holds every pick, and tempAlbumBitmap holds the ones made on this
 * screen. The item listener updates both lists, then isShowOkBt refreshes the button count and
 * state. Finish, cancel and preview reuse the launching intent to open MainActivity or
 * GalleryActivity. A "data.broadcast.action" broadcast redraws the grid; the receiver is
 * registered in init and unregistered in onDestroy.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.adapter.AlbumGridViewAdapter;
import com.telvitor.bodyguards_xiaodao.utils.Bimp;
import com.telvitor.bodyguards_xiaodao.utils.ImageItem;
import com.telvitor.bodyguards_xiaodao.utils.PublicWay;
import com.telvitor.bodyguards_xiaodao.utils.Res;

import java.util.ArrayList;

public class ShowAllPhotoActivity extends Activity {
	private GridView gridView;
	private AlbumGridViewAdapter gridImageAdapter;
	private Intent intent;
	private Button okButton, back, preview, cancel;
	private ProgressBar progressBar;
	private Context mContext;
	/**
	 * Static list that the adapter displays and the item listener indexes by position.
	 */
	public static ArrayList<ImageItem> dataList = new ArrayList<ImageItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.getLayoutID("plugin_camera_show_all_photo"));
		PublicWay.activityList.add(this);
		mContext=this;
		preview = (Button) findViewById(Res.getWidgetID("showallphoto_preview"));
		okButton = (Button) findViewById(Res.getWidgetID("showallphoto_ok_button"));
		intent = getIntent();
		String folderName = intent.getStringExtra("folderName");
		// Long folder names are shortened to 8 characters plus "...", so an 11-letter name becomes
		// its first 8 letters followed by "...".
		if (folderName.length() > 8) {
			folderName = folderName.substring(0, 8) + "...";
		}
		preview.setOnClickListener(new PreviewListener());
		init();
		initListener();
		// Must run after preview and okButton are found, since it changes both.
		isShowOkBt();
		((TextView) findViewById(R.id.text_head_title)).setText(folderName);
		back = (Button) findViewById(R.id.btn_head_back);
		back.setOnClickListener(new BackListener());
		back.setVisibility(View.VISIBLE);
		back.setText(R.string.album);
		cancel = (Button) findViewById(R.id.btn_head_right);
		cancel.setVisibility(View.VISIBLE);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(new CancelListener());
		cancel.setCompoundDrawables(null, null, null, null);
	}

	// 取消按钮的监听
	private class CancelListener implements View.OnClickListener {
			/**
			 * Removes only this screen's picks from tempSelectBitmap, keeps the earlier ones, then
			 * opens MainActivity with the same intent and its extras, without finishing this
			 * activity.
			 */
			public void onClick(View v) {
				//清除选择的图片
				Bimp.tempSelectBitmap.removeAll(Bimp.tempAlbumBitmap);
				Bimp.tempAlbumBitmap.clear();
				intent.setClass(mContext, MainActivity.class);
				startActivity(intent);
			}

	}

	// 返回按钮的监听
	private class BackListener implements View.OnClickListener {// 返回按钮监听
			public void onClick(View v) {
				// Leaves both selection lists unchanged.
				ShowAllPhotoActivity.this.finish();
			}

	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			gridImageAdapter.notifyDataSetChanged();
		}
	};

	private void init() {

		IntentFilter filter = new IntentFilter("data.broadcast.action");
		registerReceiver(broadcastReceiver, filter);

		progressBar = (ProgressBar) findViewById(Res.getWidgetID("showallphoto_progressbar"));
		progressBar.setVisibility(View.GONE);
		gridView = (GridView) findViewById(Res.getWidgetID("showallphoto_myGrid"));
		// The adapter gets the shared selection list so it can mark images that are already
		// picked.
		gridImageAdapter = new AlbumGridViewAdapter(this, dataList, Bimp.tempSelectBitmap);
		gridView.setAdapter(gridImageAdapter);
		okButton = (Button) findViewById(Res.getWidgetID("showallphoto_ok_button"));

	}

	private void initListener() {

		gridImageAdapter
				.setOnItemClickListener(new AlbumGridViewAdapter.OnItemClickListener() {

					@Override
					public void onItemClick(final ToggleButton toggleButton,
							int position, boolean isChecked, Button chooseBt) {

						// Once 5 images are selected, a new check is undone: the toggle is reset,
						// its mark is hidden and a toast is shown. Unchecking is still allowed, so
						// with 5 selected, tapping a picked image lowers the count to 4.
						if (Bimp.tempSelectBitmap.size() >= 5) {
							if (isChecked) {
								chooseBt.setVisibility(View.GONE);
								toggleButton.setChecked(false);
								Toast.makeText(ShowAllPhotoActivity.this,
										Res.getString("only_choose_num"), 200).show();
								return;
							}
						}

						if (isChecked) {
							chooseBt.setVisibility(View.VISIBLE);
							// Adds the same ImageItem to both lists, so the remove calls below can
							// find it again.
							Bimp.tempAlbumBitmap.add(dataList
									.get(position));
							Bimp.tempSelectBitmap.add(dataList
									.get(position));
						} else {
							chooseBt.setVisibility(View.GONE);
							Bimp.tempAlbumBitmap
									.remove(dataList.get(position));
							Bimp.tempSelectBitmap
									.remove(dataList.get(position));
						}
						isShowOkBt();
					}
				});

		okButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Keeps tempSelectBitmap and empties only this screen's list; disabling the button
				// blocks a second tap before finish takes effect.
				Bimp.tempAlbumBitmap.clear();
				okButton.setClickable(false);
				intent.setClass(mContext, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * The label always reads the finish text plus (n/5), with n the total number of picks. Only
	 * this screen's picks enable the buttons: 2 earlier picks and none here show (2/5) in grey,
	 * and the buttons cannot be clicked.
	 */
	public void isShowOkBt() {
		int selectSize=Bimp.tempSelectBitmap.size();
		if (Bimp.tempAlbumBitmap.size() > 0) {
			okButton.setText(Res.getString("finish") + "(" + selectSize + "/"
					+ 5 + ")");
			preview.setPressed(true);
			okButton.setPressed(true);
			preview.setClickable(true);
			okButton.setClickable(true);
			okButton.setTextColor(Color.WHITE);
			preview.setTextColor(Color.WHITE);
		} else {
			okButton.setText(Res.getString("finish")
					+ "(" + selectSize + "/" + 5 + ")");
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

		// Refreshes the buttons on return, for example after the preview screen changes the
		// selection.
		isShowOkBt();
		super.onRestart();
	}

	
	private class PreviewListener implements View.OnClickListener {
		public void onClick(View v) {
			// Opens the preview only when at least one image is selected.
			if (Bimp.tempSelectBitmap.size() > 0) {
				intent.setClass(ShowAllPhotoActivity.this, GalleryActivity.class);
				startActivity(intent);
			}
		}

	}
	
	@Override
	protected void onDestroy() {
		// Matches the registerReceiver call in init.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

}
