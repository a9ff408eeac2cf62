/*
 * Shows the shared selected-image list Bimp.tempSelectBitmap as swipeable pages and lets the user
 * remove the page on screen. The pager adapter reads that list directly on every call. Removal
 * therefore edits the list first and then tells the adapter to rebuild, and an emptied list closes
 * the screen.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.utils.Bimp;
import com.telvitor.bodyguards_xiaodao.utils.ImageItem;
import com.telvitor.bodyguards_xiaodao.utils.PublicWay;

/**
 * 预览已选图片，可删除当前图片
 */
public class GalleryActivity extends Activity {
	private ViewPager pager;
	private PagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.plugin_camera_gallery);
		PublicWay.activityList.add(this);

		findViewById(R.id.gallery_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.gallery_del).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete();
			}
		});

		pager = (ViewPager) findViewById(R.id.gallery01);
		adapter = new PagerAdapter() {
			@Override
			public int getCount() {
				// Reads the shared list live, so a change made elsewhere appears on the next
				// rebuild.
				return Bimp.tempSelectBitmap.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(GalleryActivity.this);
				image.setImageBitmap(Bimp.tempSelectBitmap.get(position).getBitmap());
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			// 删除后重建所有页面
			@Override
			public int getItemPosition(Object object) {
				return POSITION_NONE;
			}
		};
		pager.setAdapter(adapter);
	}

	// 删除当前图片，通知相册界面刷新；删完则关闭预览
	private void delete() {
		// There is nothing to delete in an empty list, and returning here keeps remove() from
		// being called with an out-of-range index.
		if (Bimp.tempSelectBitmap.isEmpty()) {
			return;
		}
		// Removes the page currently shown: with three images and page 1 on screen, the middle
		// image goes and the list shrinks to two.
		ImageItem item = Bimp.tempSelectBitmap.remove(pager.getCurrentItem());
		// The same item is also dropped from the album list so the two lists stay in step.
		Bimp.tempAlbumBitmap.remove(item);
		sendBroadcast(new Intent("data.broadcast.action"));
		// An emptied list closes the preview instead of leaving a pager with no pages.
		if (Bimp.tempSelectBitmap.isEmpty()) {
			finish();
		} else {
			adapter.notifyDataSetChanged();
		}
	}
}
