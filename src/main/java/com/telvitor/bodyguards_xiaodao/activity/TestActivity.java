/*
 * Screen that fetches the user's breakdown records from a server when the button is tapped and
 * shows a downloaded image in a grid. getBreakdownsFromNet posts the user id, a month and a
 * signature through VolleyUtils and parses the JSON reply. For the last image of the last
 * breakdown it starts a thread running loadImage, which downloads and decodes the bitmap and hands
 * it to handler. The handler runs on the UI thread and adds the bitmap to MyGridViewAdapter, then
 * refreshes the grid.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.entity.User;
import com.telvitor.bodyguards_xiaodao.utils.LoginUtils;
import com.telvitor.bodyguards_xiaodao.utils.MD5Util;
import com.telvitor.bodyguards_xiaodao.utils.StringUtil;
import com.telvitor.bodyguards_xiaodao.utils.VolleyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends Activity implements OnClickListener {
	private final String TAG = TestActivity.class.getSimpleName();
	private MyGridViewAdapter adapter;
	/**
	 * The only messages sent here come from loadImage, carrying a Bitmap in obj, so every message
	 * is appended to the grid.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			adapter.addImage((Bitmap) msg.obj);
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		
		Button button = (Button) findViewById(R.id.button1);
		button.setOnClickListener(this);
		
		adapter = new MyGridViewAdapter();
		GridView gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button1:
				getBreakdownsFromNet();
				break;
			default:
				break;
		}
	}
	
	private void getBreakdownsFromNet() {
		final VolleyUtils vu = new VolleyUtils(this, "正在获取…");
		
		final Object tag = new Object();
		User user = LoginUtils.getUser(this);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", String.valueOf(user.getUser_id()));
		params.put("month", "201509");
		// The signature is the MD5 of a fixed prefix joined with the user's sign key, upper-cased.
		String sign = MD5Util.GetMD5Code("smartphone" + user.getSign_key());
		sign = StringUtil.toUpperCase(sign);
		params.put("sign", sign);
		
		vu.postShowProgress(tag, "http://server.example/index.php?g=Api&m=User&a=GetBreakdowns&",
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The progress request is cancelled first in both the success and error paths, so
				// the progress indicator is dismissed whatever the outcome.
				vu.cancel(tag);
				
				try {
					JSONObject jsonObject = new JSONObject(response);
					int status = jsonObject.getInt("status");
					// Only status 0 is treated as success; any other status just logs the server's
					// message.
					if (status == 0) {
						// "data" and "breakdowns" are read as strings and parsed again, so they
						// must be JSON text that can be parsed.
						JSONObject dataObject = new JSONObject(jsonObject.getString("data"));
						JSONArray jsonArray = new JSONArray(dataObject.getString("breakdowns"));
						for (int i = 0; i < jsonArray.length(); i++) {
							Log.w(TAG, "[第" + (i+1) + "条故障]");
							
							JSONObject breakdownObject = jsonArray.getJSONObject(i);
							String images = breakdownObject.getString("images");
							JSONArray imageArray = new JSONArray(images);
							// A string of two characters or fewer, such as "[]", is treated as
							// having no images, although it has still been parsed above.
							if (images.length() > 2) {
								for (int j = 0; j < imageArray.length(); j++) {
									JSONObject imageObject = imageArray.getJSONObject(j);
									String url = imageObject.getString("img_url");
									Log.i(TAG, "[Image URL] " + url);
									
									// 只加载最后一条故障的最后一张图片
									if (i == jsonArray.length() - 1
											&& j == imageArray.length() - 1) {
										// Download runs off the UI thread; at most one image is
										// loaded per response.
										new Thread(new ImageLoadRunnable(url)).start();
									}
								}
							}
						}
					} else {
						String message = jsonObject.getString("message");
						Log.w(TAG, message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				vu.cancel(tag);
				Log.e(TAG, error.toString());
			}
		}, params);
	}
	
	private class ImageLoadRunnable implements Runnable {
		private String url = null;
		
		public ImageLoadRunnable(String url) {
			this.url = url;
		}
		
		@Override
		public void run() {
			loadImage(url);
		}
	}
	
	/**
	 * Runs on a worker thread; the result reaches the UI only through handler. Any status other
	 * than HTTP 200 is logged and nothing is posted.
	 */
	private void loadImage(String url) {
		Log.i(TAG, "loadImage()");
		InputStream inputStream = null;
		HttpURLConnection conn = null;
		try {
			URL imageUrl = new URL(url);
			conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			int rspCode = conn.getResponseCode();
			if (rspCode == HttpURLConnection.HTTP_OK) {
				Log.i(TAG, "loading image...");
				inputStream = conn.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				handler.obtainMessage(0, bitmap).sendToTarget();
			} else {
				Log.w(TAG, "rspCode = " + rspCode);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The connection is disconnected on every path, including after an exception.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Holds the downloaded bitmaps in arrival order; positions double as item ids.
	 */
	private class MyGridViewAdapter extends BaseAdapter {
		private List<Bitmap> mImages = null;
		
		public MyGridViewAdapter() {
			mImages = new ArrayList<Bitmap>();
		}
		
		public void addImage(Bitmap bm) {
			mImages.add(bm);
		}
		
		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public Object getItem(int position) {
			return mImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = null;
			if (convertView == null) {
				iv = new ImageView(TestActivity.this);
				convertView = iv;
			} else {
				iv = (ImageView) convertView;
				// A recycled view is cleared before the new bitmap is set, so it never briefly
				// shows another cell's image.
				iv.setImageBitmap(null);
			}
			iv.setImageBitmap(mImages.get(position));
			
			return convertView;
		}
		
	}

}
