/*
 * Shows the phone's image folders in a grid for picking photos. onCreate loads the folder list
 * through AlbumHelper into the static AlbumActivity.contentList, adds this activity to
 * PublicWay.activityList and sets up the header. Cancel removes the bitmaps picked from the album
 * from the shared selection and opens MainActivity, while back only finishes.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.adapter.FolderAdapter;
import com.telvitor.bodyguards_xiaodao.utils.AlbumHelper;
import com.telvitor.bodyguards_xiaodao.utils.Bimp;
import com.telvitor.bodyguards_xiaodao.utils.PublicWay;
import com.telvitor.bodyguards_xiaodao.utils.Res;

public class ImageFileActivity extends Activity {
	private FolderAdapter folderAdapter;
	private Button bt_cancel;
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.getLayoutID("plugin_camera_image_file"));
		AlbumHelper helper = AlbumHelper.getHelper();
		// The helper has to be initialised with the application context before the list is
		// requested.
		helper.init(getApplicationContext());
		// The result is kept in a static field, so it is shared with any other code that reads
		// AlbumActivity.contentList.
		AlbumActivity.contentList = helper.getImagesBucketList(false);
		PublicWay.activityList.add(this);
		mContext = this;
		GridView gridView = (GridView) findViewById(Res.getWidgetID("fileGridView"));
		TextView headTitle = (TextView) findViewById(R.id.text_head_title);
		headTitle.setText(R.string.photo);
		folderAdapter = new FolderAdapter(this);
		gridView.setAdapter(folderAdapter);
		bt_cancel = (Button) findViewById(R.id.btn_head_right);
		bt_cancel.setText(R.string.cancel);
		bt_cancel.setVisibility(View.VISIBLE);
		bt_cancel.setOnClickListener(new CancelListener());
		// Removes all four drawables so the right header button shows only its text.
		bt_cancel.setCompoundDrawables(null, null, null, null);
		Button btnBack= (Button) findViewById(R.id.btn_head_back);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new BackListener());
	}

	private class CancelListener implements View.OnClickListener {// 取消按钮的监听
		@Override
		public void onClick(View v) {
			// Must run before the clear below, because removeAll needs tempAlbumBitmap to still
			// hold the entries to drop from tempSelectBitmap.
			Bimp.tempSelectBitmap.removeAll(Bimp.tempAlbumBitmap);
			Bimp.tempAlbumBitmap.clear();
			Intent intent = new Intent(mContext, MainActivity.class);
			startActivity(intent);
		}
	}

	private class BackListener implements View.OnClickListener {// 返回按钮的监听
		@Override
		public void onClick(View v) {
			finish();
		}
	}

}
