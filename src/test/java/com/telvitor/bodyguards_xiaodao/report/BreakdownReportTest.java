/*
 * Exercises the breakdown-report tab of MainActivity under Robolectric with native graphics, so
 * that bitmaps compress to real JPEG files. The tests cover the apply form's field checks and
 * toasts, the location lookup that fills the address, and the post to ApiServer, which is then
 * read back. They also cover the no-network path and the album, folder, gallery-preview and camera
 * pickers that fill the static Bimp.tempSelectBitmap list. openBrokenTipsTab starts the server,
 * empties both Bimp lists so picks never carry over between tests, binds BluetoothService and
 * opens the tab. Work from other threads is collected by idle and waitFor, which run the main
 * looper.
 */
package com.telvitor.bodyguards_xiaodao.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amap.api.location.AMapLocationService;
import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.activity.AlbumActivity;
import com.telvitor.bodyguards_xiaodao.activity.GalleryActivity;
import com.telvitor.bodyguards_xiaodao.activity.ImageFileActivity;
import com.telvitor.bodyguards_xiaodao.activity.MainActivity;
import com.telvitor.bodyguards_xiaodao.activity.ShowAllPhotoActivity;
import com.telvitor.bodyguards_xiaodao.service.BluetoothService;
import com.telvitor.bodyguards_xiaodao.utils.Bimp;
import com.telvitor.bodyguards_xiaodao.utils.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/** 故障申请（故障提醒页）：表单与提交、相册选图、文件夹、预览删除、拍照、长按删除、定位。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BreakdownReportTest {
	/**
	 * Kept so the camera test can pause and resume this same activity around delivering the
	 * capture result.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void openBrokenTipsTab() {
		ApiServer.start();
		Bimp.tempSelectBitmap.clear();
		Bimp.tempAlbumBitmap.clear();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BluetoothService.class),
				Robolectric.setupService(BluetoothService.class).onBind(null));
		controller = tab(null);
		main = controller.get();
	}

	/**
	 * Builds and sets up MainActivity with the given intent, where null means a plain launch, then
	 * clicks brokenTipsButton and drains the looper, so callers get the activity already on the
	 * report tab.
	 */
	private ActivityController<MainActivity> tab(Intent intent) {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		c.get().findViewById(R.id.brokenTipsButton).performClick();
		idle();
		return c;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// 等后台线程（网络、取地址）把结果交回主线程
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 rounds of 10 ms, about 10 seconds, and runs main-looper tasks each
		// round so results posted from other threads get delivered; the final assert fails the
		// test if the condition never held.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private boolean toasted(int id) {
		// Only the latest toast is compared, so a matching toast followed by any other toast
		// counts as false.
		return main.getString(id).equals(ShadowToast.getTextOfLatestToast());
	}

	private String picture(String name) throws Exception {
		File file = new File(main.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 40x30 JPEG is written to the cache dir so the image path points at a real,
			// decodable file.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}

	// 点“添加”格，再点弹出菜单中的一项
	private void popup(int buttonId) {
		GridView grid = main.findViewById(R.id.noScrollgridview);
		// The add cell sits right after the selected pictures, so its position equals
		// tempSelectBitmap.size(); clicking it is what opens the popup.
		grid.performItemClick(null, Bimp.tempSelectBitmap.size(), 0);
		PopupWindow pop = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(buttonId).performClick();
	}

	// 媒体库：6张图片，DCIM目录4张、Pictures目录2张
	private AlbumActivity album() {
		for (int i = 0; i < 6; i++) {
			ContentValues image = new ContentValues();
			image.put(MediaStore.Images.Media.DISPLAY_NAME, i + ".jpg");
			// Indices 0 to 3 go under DCIM/ and 4 to 5 under Pictures/, which gives the 4 plus 2
			// split that the folder test checks.
			image.put(MediaStore.Images.Media.RELATIVE_PATH, i < 4 ? "DCIM/" : "Pictures/");
			main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		}
		popup(R.id.item_popupwindows_Photo);
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return album;
	}

	private static ToggleButton toggle(GridView grid, int i) {
		// getChildAt only reaches rows that are laid out, so this relies on all six items being
		// visible in the grid.
		return grid.getChildAt(i).findViewById(R.id.toggle_button);
	}

	@Test
	public void formChecksEachFieldThenPostsWithImagesAndLocation() throws Exception {
		// 看过历史再回到故障提示，申报表单还在
		main.findViewById(R.id.historyRadioButton_about).performClick();
		main.findViewById(R.id.brokenTipsRadioButton_about).performClick();
		assertTrue(main.findViewById(R.id.mApplyRelativeLayout).isShown());
		Button send = main.findViewById(R.id.btn_apply_send);
		EditText tel = main.findViewById(R.id.edit_apply_tel);
		EditText address = main.findViewById(R.id.edit_apply_address);
		EditText disc = main.findViewById(R.id.edit_apply_disc);
		// With nothing filled in, the phone check fails first. Each later click fixes one field
		// and shows the next check's toast, in the order phone empty, phone format, address.
		send.performClick();
		assertTrue(toasted(R.string.register_phone_hint));
		// Ten digits fail the format check; the eleven digits below pass it.
		tel.setText("1380013800");
		send.performClick();
		assertTrue(toasted(R.string.register_phone_format_error));
		tel.setText("13800138000");
		send.performClick();
		assertTrue(toasted(R.string.register_address));

		// 定位：平台定位得到坐标，Geocoder给出地址
		Address found = new Address(Locale.CHINA);
		found.setAddressLine(0, "北京市海淀区中关村大街1号");
		// The Geocoder returned by AMapLocationService.getGeocoder is stubbed to answer any
		// coordinates with this single address.
		shadowOf(AMapLocationService.getGeocoder(main)).setFromLocation(Collections.singletonList(found));
		main.findViewById(R.id.img_location).performClick();
		// The progress dialog must be showing while the fix is pending, and it must be gone once
		// the address arrives.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.98);
		fix.setLongitude(116.31);
		// simulateLocation delivers the GPS fix to listeners on the LocationManager; the address
		// arrives later from another thread, hence waitFor.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> address.length() > 0);
		assertEquals("北京市海淀区中关村大街1号", address.getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		send.performClick();
		// Phone and address are valid but the description is empty, which gives
		// apply_toast_content.
		assertTrue(toasted(R.string.apply_toast_content));
		disc.setText("刹车失灵");
		Bimp.tempSelectBitmap.add(new ImageItem(picture("a.jpg")));
		send.performClick();
		// The button stays disabled while the post is in flight and is enabled again once the
		// result toast appears.
		assertFalse(send.isEnabled());
		waitFor(() -> toasted(R.string.submit_success));
		assertTrue(send.isEnabled());
		// Concatenating the three fields checks with one assert that all of them were cleared.
		assertEquals("", tel.getText().toString() + address.getText() + disc.getText());
		assertTrue(Bimp.tempSelectBitmap.isEmpty());

		// Reads the stored reports back from the server for user_id=0 and takes the last one,
		// which is the report just posted.
		JSONArray list = new JSONObject(read("http://api.example/index.php?g=Api&m=User&a=GetBreakdowns&user_id=0"))
				.getJSONObject("data").getJSONArray("breakdowns");
		JSONObject report = list.getJSONObject(list.length() - 1);
		assertEquals("13800138000", report.getString("mobile"));
		assertEquals("刹车失灵", report.getString("content"));
		assertEquals("北京市海淀区中关村大街1号", report.getString("location"));
		assertEquals(39.98, report.getDouble("lat"), 1e-9);
		assertEquals(116.31, report.getDouble("lon"), 1e-9);
		// 图片以base64上传，服务器存下的是JPEG
		byte[] jpeg = read(report.getJSONArray("images").getJSONObject(0).getString("img_url")).getBytes("ISO-8859-1");
		assertEquals(0xFF, jpeg[0] & 0xFF);
		assertEquals(0xD8, jpeg[1] & 0xFF);
	}

	private static String read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// API responses are decoded as UTF-8 for the Chinese fields; any other URL, here the
			// stored image, is decoded as ISO-8859-1 so the bytes stay intact.
			return new String(in.readAllBytes(), url.contains("index.php") ? "UTF-8" : "ISO-8859-1");
		}
	}

	@Test
	public void unreachableServerToastsNoNetworkAndEnablesTheButton() throws Exception {
		((EditText) main.findViewById(R.id.edit_apply_tel)).setText("13800138000");
		((EditText) main.findViewById(R.id.edit_apply_address)).setText("中关村");
		((EditText) main.findViewById(R.id.edit_apply_disc)).setText("不能启动");
		Button send = main.findViewById(R.id.btn_apply_send);
		String port = System.getProperty("http.proxyPort");
		// A port taken from ServerSocket(0) has nothing listening once the socket closes, so HTTP
		// traffic sent through the http.proxyPort proxy is refused; finally puts the old port
		// back.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			send.performClick();
			// A refused connection must show login_no_net and bring the send button back to
			// enabled.
			waitFor(() -> toasted(R.string.login_no_net));
			assertTrue(send.isEnabled());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void noLocationFixToastsFailure() {
		main.findViewById(R.id.img_location).performClick();
		// Advances the paused main-looper clock by 30 seconds with no fix simulated, so the
		// location attempt gives up and toasts apply_location_failed.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertTrue(toasted(R.string.apply_location_failed));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void albumPicksUpToFivePreviewRemovesOneAndDoneReturnsThem() {
		AlbumActivity album = album();
		GridView grid = album.findViewById(R.id.myGrid);
		assertEquals(6, grid.getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			// Clicking all six toggles: the sixth is refused with only_choose_num, which leaves
			// five checked and the counter at 5/5.
			toggle(grid, i).performClick();
		}
		assertTrue(toasted(R.string.only_choose_num));
		assertFalse(toggle(grid, 5).isChecked());
		assertEquals("完成(5/5)", ((Button) album.findViewById(R.id.ok_button)).getText().toString());

		album.findViewById(R.id.preview).performClick();
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
				shadowOf(album).getNextStartedActivity()).setup().get();
		// Deleting in the gallery removes the shown item, tempSelectBitmap entry 0, and the
		// album's first toggle is unchecked to match.
		ImageItem shown = Bimp.tempSelectBitmap.get(0);
		gallery.findViewById(R.id.gallery_del).performClick();
		idle();
		assertEquals(4, Bimp.tempSelectBitmap.size());
		assertFalse(Bimp.tempSelectBitmap.contains(shown));
		assertFalse(toggle(grid, 0).isChecked());

		album.findViewById(R.id.ok_button).performClick();
		assertTrue(album.isFinishing());
		// The intent the album starts on done leads back to MainActivity. Rebuilding it from that
		// intent shows the 4 remaining picks plus the add cell, which makes 5.
		MainActivity back = tab(shadowOf(album).getNextStartedActivity()).get();
		GridView pics = back.findViewById(R.id.noScrollgridview);
		assertEquals(5, pics.getAdapter().getCount());
	}

	@Test
	public void foldersOpenOneFoldersPhotos() {
		AlbumActivity album = album();
		album.findViewById(R.id.btn_head_back).performClick();
		ImageFileActivity files = Robolectric.buildActivity(ImageFileActivity.class,
				shadowOf(album).getNextStartedActivity()).setup().get();
		idle();
		GridView folders = files.findViewById(R.id.fileGridView);
		// There are two folders, DCIM and Pictures, in no fixed order, so the code below picks the
		// one named Pictures.
		assertEquals(2, folders.getChildCount());
		View shots = folders.getChildAt(0);
		if (!"Pictures".equals(((TextView) shots.findViewById(R.id.name)).getText().toString())) {
			shots = folders.getChildAt(1);
		}
		// "(2)" is the Pictures count created in album().
		assertEquals("(2)", ((TextView) shots.findViewById(R.id.filenum)).getText().toString());
		shots.performClick();
		ShowAllPhotoActivity photos = Robolectric.buildActivity(ShowAllPhotoActivity.class,
				shadowOf(files).getNextStartedActivity()).setup().get();
		assertEquals("Pictures", ((TextView) photos.findViewById(R.id.text_head_title)).getText().toString());
		GridView grid = photos.findViewById(R.id.showallphoto_myGrid);
		assertEquals(2, grid.getAdapter().getCount());
		// Item 1 of the two Pictures photos must come from the Pictures/ relative path.
		assertTrue(((ImageItem) grid.getAdapter().getItem(1)).getImagePath().contains("/Pictures/"));
	}

	@Test
	public void cameraPictureJoinsTheGridAndLongPressTogglesDelete() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		popup(R.id.item_popupwindows_camera);
		ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// 相机把照片写进预先插入的那一行
		Uri row = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		String path;
		// Reads the file path MediaStore gave to the row in EXTRA_OUTPUT, then writes a 40x30 JPEG
		// there as the camera would.
		try (Cursor c = main.getContentResolver().query(row, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
			c.moveToFirst();
			path = c.getString(0);
		}
		new File(path).getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Pausing before receiveResult and resuming after matches the order in which a result
		// reaches an activity that comes back to the foreground.
		controller.pause();
		shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
		controller.resume();
		// A width of 40 shows that the stored bitmap was decoded from the file just written.
		assertEquals(path, Bimp.tempSelectBitmap.get(0).getImagePath());
		assertEquals(40, Bimp.tempSelectBitmap.get(0).getBitmap().getWidth());

		GridView grid = main.findViewById(R.id.noScrollgridview);
		idle();
		// One photo plus the add cell gives two child views.
		assertEquals(2, grid.getChildCount());
		View delete = grid.getChildAt(0).findViewById(R.id.item_grid_img_delete);
		assertEquals(View.GONE, delete.getVisibility());
		// The long-press listener is called directly for position 0. After idle, the row is
		// fetched again rather than reusing the earlier reference, and its delete badge must now
		// be visible.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		idle();
		delete = grid.getChildAt(0).findViewById(R.id.item_grid_img_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Clicking the badge removes the only picture from tempSelectBitmap.
		delete.performClick();
		assertTrue(Bimp.tempSelectBitmap.isEmpty());
	}
}
