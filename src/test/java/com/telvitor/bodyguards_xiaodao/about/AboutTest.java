/*
 * Checks the About tab of MainActivity and the push-notification path end to end. setUp starts
 * ApiServer and wires the BluetoothService binding. Each test then builds MainActivity through
 * startMain, and openAboutTab clicks the tab and drains the main looper. Pushes arrive as
 * broadcasts shaped like those from the push service, and their images are first stored through
 * UploadImpl so that the app's downloads find them. Rows are read back through the adapter, stored
 * pushes through PushDB, and work finished on other threads is awaited with waitFor.
 */
package com.telvitor.bodyguards_xiaodao.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.activity.MainActivity;
import com.telvitor.bodyguards_xiaodao.activity.PushDetailsActivity;
import com.telvitor.bodyguards_xiaodao.activity.WebViewActivity;
import com.telvitor.bodyguards_xiaodao.db.PushDB;
import com.telvitor.bodyguards_xiaodao.entity.PushInfo;
import com.telvitor.bodyguards_xiaodao.entity.User;
import com.telvitor.bodyguards_xiaodao.receiver.JPushReceiver;
import com.telvitor.bodyguards_xiaodao.service.BluetoothService;
import com.telvitor.bodyguards_xiaodao.service.DownloadService;
import com.telvitor.bodyguards_xiaodao.utils.LoginUtils;
import com.telvitor.bodyguards_xiaodao.utils.UploadImpl;
import com.telvitor.bodyguards_xiaodao.view.SwipeListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import cn.jpush.android.api.JPushInterface;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	/** 推送服务发广播时带的类别：应用的包名 */
	private static final String PKG = "com.telvitor.bodyguards";

	private Application app;
	/**
	 * Set by startMain; the helpers that read views throw until a test has called it.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		ApiServer.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
				Robolectric.setupService(BluetoothService.class).onBind(null));
	}

	@Test
	public void aboutShowsVersionWarrantyPanelsAndCompanyPage() {
		User u = new User();
		u.setMobile("13800000000");
		u.setFramenum("FR123");
		u.setDealer("城东车行");
		u.setBuy_date("2016-05-01");
		u.setBuy_area("广东深圳");
		u.setBuy_address("南山1号");
		u.setTel_no("0755-1234567");
		startMain();
		// 登录信息在主界面打开后才有，切到关于页时刷新
		LoginUtils.setUser(app, u);
		openAboutTab();

		assertEquals("版本号:v1.0", text(R.id.version));
		assertEquals("13800000000", text(R.id.tv_guarantee_phone));
		assertEquals("FR123", text(R.id.tv_guarantee_carno));
		assertEquals("城东车行", text(R.id.tv_guarantee_factory_name));
		assertEquals("2016-05-01", text(R.id.tv_guarantee_buycar_date));
		// The area and street are joined with no separator between them.
		assertEquals("广东深圳南山1号", text(R.id.tv_guarantee_buycar_address));
		assertEquals("0755-1234567", text(R.id.tv_guarantee_dealer_phone));
		assertTrue(main.findViewById(R.id.guaranteeRelativeLayout).isShown());

		View contact = main.findViewById(R.id.contactUsLinearLayout_contact);
		View intro = main.findViewById(R.id.instoductionsLinearLayout_contact);
		assertTrue(contact.isShown());
		assertFalse(intro.isShown());
		// The two radio buttons swap which of the contact and introduction panels is shown, while
		// the warranty and dynamic panels stay visible throughout.
		main.findViewById(R.id.introductionsRadioButton_about).performClick();
		assertTrue(intro.isShown());
		assertFalse(contact.isShown());
		main.findViewById(R.id.contactUsRadioButton_about).performClick();
		assertTrue(contact.isShown());
		assertFalse(intro.isShown());
		assertTrue(main.findViewById(R.id.guaranteeRelativeLayout).isShown());
		assertTrue(main.findViewById(R.id.dynamicRelativeLayout).isShown());

		main.findViewById(R.id.web_contact_us).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		WebView webView = (WebView) page.findViewById(R.id.webView_webview);
		// The page loads the URL held in the web string resource.
		assertEquals(page.getString(R.string.web), shadowOf(webView).getLastLoadedUrl());
		page.findViewById(R.id.backButton_webview).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void versionWithoutLetterVIsShownWhole() {
		// Changes the versionName that the app reads for its own package, which is the same name
		// used as the broadcast category.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG).versionName = "1.3";
		startMain();
		openAboutTab();
		assertEquals("版本号:1.3", text(R.id.version));
	}

	@Test
	public void downloadThatIsNoImageIsReportedAsFailed() throws Exception {
		// 像真机那样：不是图片的数据解码得 null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File f = File.createTempFile("push", ".png");
		Files.write(f.toPath(), "不是图片".getBytes("UTF-8"));
		// The bytes are really stored, so the download receives data, and decoding is the only
		// step that can fail.
		new UploadImpl().upload(f.getPath(), "bad.png");
		f.delete();
		final String url = "http://push-images.example/upload/bad.png";
		final BlockingQueue<String> failed = new LinkedBlockingQueue<String>();
		new DownloadService(Collections.singletonList(url), new DownloadService.DownloadListener() {
			public void onFinish(String u, Bitmap bitmap) {
			}

			public void onFailed(String u, String message) {
				failed.add(u);
			}
		}).download();
		// DownloadService reports from another thread; poll waits up to five seconds and returns
		// null on timeout, which fails the comparison.
		assertEquals(url, failed.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void pushesAreStoredAndListedNewestFirstWithImageThenDeleted() throws Exception {
		upload("p1.png");
		startMain();
		openAboutTab();
		ListAdapter list = list().getAdapter();

		// The imagePath extra is a comma-terminated list of server paths, here holding one path.
		push("第一条", "内容一", "/upload/p1.png,");
		assertEquals(1, list.getCount());
		assertEquals("第一条", text(row(0), R.id.dynamic_title));
		// 图片从服务器下载后按宽度252缩放，显示在该行
		waitFor(() -> imageWidth(row(0)) == 252);
		// 重复的刷新广播不会再加一遍
		app.sendBroadcast(new Intent(JPushReceiver.ACTION_RECEIVE_PUSH));
		idle();
		assertEquals(1, list.getCount());

		push("第二条", "内容二", null);
		assertEquals(2, list.getCount());
		assertEquals("第二条", text(row(0), R.id.dynamic_title));
		assertEquals("内容二", text(row(0), R.id.dynamic_summary));
		// A push with no image still shows a drawable 48 px wide, the same width the details
		// screen uses for an image that failed to load.
		assertEquals(48, imageWidth(row(0)));

		// Row 1 is now the older push, since the newest comes first. Clicking its right-hand part
		// removes it from both the list and the database.
		row(1).findViewById(R.id.right_layout).performClick();
		assertEquals(1, list.getCount());
		assertEquals("第二条", text(row(0), R.id.dynamic_title));
		PushDB db = new PushDB(app);
		List<PushInfo> stored = db.queryPush();
		db.close();
		assertEquals(1, stored.size());
		assertEquals("第二条", stored.get(0).getTitle());
		// The stored image path is an empty string rather than null for a push sent without the
		// extra.
		assertEquals("", stored.get(0).getImagePath());
	}

	@Test
	public void tappingRowShowsDetailsWithImagesAndPlaceholder() throws Exception {
		upload("p2.png");
		long date = 1465992000000L;
		PushInfo pi = new PushInfo();
		pi.setTitle("标题");
		pi.setContent("正文");
		pi.setDate(date);
		pi.setImagePath("/upload/p2.png,/upload/none.png");
		PushDB db = new PushDB(app);
		// The push is stored before MainActivity starts, so the list must load it from the
		// database. Of its two paths only p2.png exists on the server, which is what produces the
		// 30 px image and the placeholder.
		db.insert(pi);
		db.close();
		startMain();
		openAboutTab();

		list().performItemClick(row(0), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PushDetailsActivity.class.getName(), intent.getComponent().getClassName());
		final PushDetailsActivity details = Robolectric.buildActivity(PushDetailsActivity.class, intent).setup().get();
		// Hiding the progress bar is taken as the sign that both image loads have finished.
		waitFor(() -> details.findViewById(R.id.progressBar1).getVisibility() == View.GONE);

		assertEquals("标题", ((TextView) details.findViewById(R.id.text_head_title)).getText().toString());
		Spanned html = (Spanned) ((TextView) details.findViewById(R.id.txt)).getText();
		String s = html.toString();
		// The expected date is formatted the same way in the default time zone, so the check holds
		// wherever the test runs.
		assertTrue(s, s.contains("标题") && s.contains("正文") && s.contains(new SimpleDateFormat("yyyy-MM-dd").format(new Date(date))));
		ImageSpan[] images = html.getSpans(0, s.length(), ImageSpan.class);
		assertEquals(2, images.length);
		assertEquals(30, images[0].getDrawable().getIntrinsicWidth());
		// 下载失败的图片显示占位图
		assertEquals(48, images[1].getDrawable().getIntrinsicWidth());
	}

	@Test
	public void openingNotificationShowsAboutTab() {
		startMain();
		View about = main.findViewById(R.id.version);
		assertFalse(about.isShown());

		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(PKG));
		idle();
		assertTrue(((RadioButton) main.findViewById(R.id.aboutUsButton)).isChecked());
		assertTrue(about.isShown());
		// Besides switching tabs, the app starts MainActivity again from the application context.
		Intent up = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
	}

	@Test
	public void pushDbListsInOrderGivesNewestAndDeletesById() {
		PushDB db = new PushDB(app);
		assertNull(db.queryLastPush());
		int[] ids = new int[3];
		for (int i = 0; i < 3; i++) {
			PushInfo pi = new PushInfo();
			pi.setTitle("t" + i);
			ids[i] = db.insert(pi);
		}
		db.delete(ids[1]);
		List<PushInfo> all = db.queryPush();
		assertEquals(2, all.size());
		assertEquals("t0", all.get(0).getTitle());
		assertEquals("t2", all.get(1).getTitle());
		assertEquals(ids[2], db.queryLastPush().getId());
		db.delete(ids[2]);
		assertEquals("t0", db.queryLastPush().getTitle());
		db.close();
	}

	private void startMain() {
		// setup() runs create, start and resume with no intent extras.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void openAboutTab() {
		main.findViewById(R.id.aboutUsButton).performClick();
		idle();
	}

	/** 像推送服务那样发出“收到通知”的广播 */
	private void push(String title, String content, String imagePath) throws Exception {
		Intent i = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).addCategory(PKG);
		i.putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, title);
		i.putExtra(JPushInterface.EXTRA_ALERT, content);
		if (imagePath != null) {
			i.putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("imagePath", imagePath).toString());
		}
		app.sendBroadcast(i);
		idle();
	}

	/** 经UploadImpl把一张30x20的图片存到服务器的 /upload/name */
	private static void upload(String name) throws Exception {
		File f = File.createTempFile("push", ".png");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", f);
		new UploadImpl().upload(f.getPath(), name);
		f.delete();
	}

	private SwipeListView list() {
		return (SwipeListView) main.findViewById(R.id.dynamic_list);
	}

	/**
	 * Builds a fresh row view from the adapter with no convertView instead of reading the
	 * on-screen child, so each call reflects the adapter's current data; waitFor calls it again on
	 * each poll.
	 */
	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	private static int imageWidth(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.dynamic_img)).getDrawable();
		// Throws ClassCastException if the ImageView holds anything other than a BitmapDrawable.
		return ((BitmapDrawable) d).getBitmap().getWidth();
	}

	private String text(int id) {
		return text(main.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Up to 100 rounds of a 50 ms sleep and an idle, about five seconds in all. The sleep lets
	 * background threads progress, and the idle delivers what they posted to the main thread. A
	 * final failing check fails the test.
	 */
	private static void waitFor(BooleanSupplier ok) throws InterruptedException {
		for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(ok.getAsBoolean());
	}
}
