/*
 * Shows one push notification in full. The PushInfo is read from the intent, and its title goes
 * into the header at once. A background thread then builds an HTML page from the title, the
 * formatted date, the content and the image addresses. Html.fromHtml downloads each image on that
 * thread through an ImageGetter that scales wide pictures to the screen width. The resulting text
 * goes to mHandler, which hides the progress bar and shows it.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.entity.PushInfo;
import com.telvitor.bodyguards_xiaodao.utils.DateUtil;
import com.telvitor.bodyguards_xiaodao.utils.DimensionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * 推送详细页面
 * 
 */
public class PushDetailsActivity extends Activity {

	private final String TAG = getClass().getSimpleName();
	/** 要显示的文本 */
	private TextView mTxt;

	/** 屏幕宽度 */
	private int mScreenWidth;

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views sent from the loader thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar1);
			bar.setVisibility(View.GONE);
			mTxt.setText((CharSequence) msg.obj);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_push_details);
		mTxt = (TextView) findViewById(R.id.txt);
		mTxt.setMovementMethod(ScrollingMovementMethod.getInstance());

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();

		Point outSize = new Point();
		display.getSize(outSize);
		// Screen width must be set before the loader thread starts, because the ImageGetter reads
		// it to scale images.
		mScreenWidth = outSize.x;
		Button backButton = (Button) findViewById(R.id.btn_head_back);
		backButton.setVisibility(View.VISIBLE);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		Intent intent = getIntent();
		PushInfo pi = intent.getParcelableExtra(PushInfo.KEY);
		Log.e(TAG, "onCreate() - " + pi.getImagePath());
		TextView headTitle = (TextView) findViewById(R.id.text_head_title);
		headTitle.setText(pi.getTitle());

		// Loading runs off the main thread because the ImageGetter opens network streams
		// synchronously while fromHtml parses.
		new Thread(new LoadRunnable(pi)).start();

	}

	/**
	 * 加载数据的任务
	 * 
	 */
	private class LoadRunnable implements Runnable {

		private PushInfo pi;

		public LoadRunnable(PushInfo pi) {
			this.pi = pi;
		}

		@Override
		public void run() {
			Html.ImageGetter imgGetter = new Html.ImageGetter() {

				@Override
				public Drawable getDrawable(String source) {
					Log.i(TAG, "getDrawable() - source = " + source);
					Drawable drawable = null;
					URL url;
					try {
						url = new URL(source);
						InputStream in = url.openStream();
						try {
							// The stream is closed in finally whether decoding succeeds or throws.
							drawable = Drawable.createFromStream(in, null);
						} finally {
							in.close();
						}
						if (drawable != null) {
							int width = drawable.getIntrinsicWidth();
							int height = drawable.getIntrinsicHeight();
							float dpMargin = 16.0F;
							int margin = DimensionUtils.dpToPixels(PushDetailsActivity.this, dpMargin);
							// This leaves a 16 dp margin on each side; for example, with a 1080 px
							// screen and a 48 px margin, the limit is 984 px.
							int imageWidth = mScreenWidth - 2 * margin;
							// Only images wider than the limit are shrunk, keeping their aspect
							// ratio: 2000x1000 gives rate 0.5, so the bounds become 984x492;
							// narrower images keep their own size.
							if (width > imageWidth) {
								float rate = (float) height / (float) width;
								width = imageWidth;
								height = (int) (rate * width);
							}
							drawable.setBounds(0, 0, width, height);
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A bad URL, a failed download or an undecodable stream all end here, and a
					// placeholder picture is used instead.
					if (drawable == null) {
						drawable = getResources().getDrawable(R.drawable.plugin_camera_no_pictures);
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					}
					return drawable;
				}
			};
			// Image addresses are comma-separated, and each one becomes one img tag.
			String[] imagesUrl = pi.getImagePath().split(",");
			StringBuilder imagesBuilder = new StringBuilder();
			String imgFormat = "<img src=\"%s\"/>";
			for (String imageurl : imagesUrl) {
				if (imageurl.length() > 0) {
					if (imageurl.contains("http")) {
						// 从http处截取地址，去掉前面多余的部分
						int start = imageurl.indexOf("http");
						imageurl = imageurl.substring(start);
						String img = String.format(Locale.US, imgFormat, imageurl);
						imagesBuilder.append(img);
					} else if (!imageurl.endsWith("/")) {
						imageurl = "http://cloud-service.example" + imageurl;
						String img = String.format(Locale.US, imgFormat, imageurl);
						imagesBuilder.append(img);
					}
				}
			}
			Log.d(TAG, "图片部分的html：" + imagesBuilder.toString());

			// The push date is rendered with the yyyy-MM-dd pattern before being put into the
			// page.
			String strDate = DateUtil.getDate(pi.getDate(), "yyyy-MM-dd");
			String html = String.format(Locale.US,
					"<html><h2><font color=\"#ffffff\">%s</h2><body><p><font color=\"#aaaaaa\">%s</p><p><font color=\"#cccccc\">%s</p>%s</body></html>",
					pi.getTitle(), strDate, pi.getContent(), imagesBuilder.toString());

			Log.d(TAG, "html: " + html);

			// Passing imgGetter makes fromHtml call it once per img tag, so all images are loaded
			// before this returns.
			CharSequence content = Html.fromHtml(html, imgGetter, null);

			Message msg = new Message();
			msg.obj = content;
			mHandler.sendMessage(msg);
		}
	}
}
