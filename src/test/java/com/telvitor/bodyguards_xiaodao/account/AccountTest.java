/*
 * Drives the account screens as a user would: login, registration, password recovery, unbinding
 * and rebinding a phone, password change, and TestActivity's fault images. It also checks
 * UploadImpl and CheckNumber. Server-side state is prepared directly over HTTP through api(), and
 * captchas are read back with ApiServer.captcha. UI steps type into fields and click buttons, and
 * waitFor pumps the main looper until results posted from network threads show up. newPhone gives
 * each test fresh numbers, so accounts made by earlier tests on the same server do not collide.
 */
package com.telvitor.bodyguards_xiaodao.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.activity.FindPasswordActivity;
import com.telvitor.bodyguards_xiaodao.activity.LoginActivity;
import com.telvitor.bodyguards_xiaodao.activity.MainActivity;
import com.telvitor.bodyguards_xiaodao.activity.NewBindActivity;
import com.telvitor.bodyguards_xiaodao.activity.RegisterActivity;
import com.telvitor.bodyguards_xiaodao.activity.TestActivity;
import com.telvitor.bodyguards_xiaodao.activity.UnBindActivity;
import com.telvitor.bodyguards_xiaodao.activity.UpdatePasswordActivity;
import com.telvitor.bodyguards_xiaodao.entity.User;
import com.telvitor.bodyguards_xiaodao.utils.CheckNumber;
import com.telvitor.bodyguards_xiaodao.utils.LoginUtils;
import com.telvitor.bodyguards_xiaodao.utils.UploadImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;

/** 账户各界面及上传，对着代替服务器 ApiServer，像用户一样点击 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		ApiServer.start();
	}

	@Test
	public void loginRejectsBadPhoneShowsServerMessageThenSignsIn() throws Exception {
		String phone = account("pw1");
		// This number has only ten digits, so the format check rejects it, and the toast appears
		// before any request is made.
		LoginActivity login = login("1380013800", "pw1");
		assertTrue(ShadowToast.showedToast(str(R.string.register_phone_format_error)));

		type(login, R.id.edit_login_username, phone);
		type(login, R.id.edit_login_password, "wrong");
		click(login, R.id.btn_login_login);
		// The server's own message is shown verbatim; after a failed login no activity has been
		// started.
		waitFor(() -> ShadowToast.showedToast("密码错误"));
		assertNull(shadowOf(login).peekNextStartedActivity());

		type(login, R.id.edit_login_password, "pw1");
		click(login, R.id.btn_login_login);
		waitFor(() -> ShadowToast.showedToast(str(R.string.login_success)));
		assertStarted(login, MainActivity.class);
		assertEquals(phone, LoginUtils.getUser(login).getMobile());
	}

	@Test
	public void registerStartsCountdownChecksPasswordsAndSignsIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btn_head_right);
		Activity reg = open(login, RegisterActivity.class);
		String phone = newPhone();
		type(reg, R.id.edit_register_user, phone);
		click(reg, R.id.text_register_get_verification_code);
		TextView getCode = reg.findViewById(R.id.text_register_get_verification_code);
		// The code button disables itself while the countdown runs, and its text ends with the
		// re-get suffix.
		waitFor(() -> !getCode.isEnabled());
		assertTrue(getCode.getText().toString().endsWith(str(R.string.register_reget)));

		type(reg, R.id.edit_register_password, "pw1");
		type(reg, R.id.edit_register_again_password, "pw2");
		type(reg, R.id.edit_register_verification_code, ApiServer.captcha(phone));
		click(reg, R.id.btn_register_register);
		// The mismatch is caught on the device; the toast is already showing right after the
		// click.
		assertTrue(ShadowToast.showedToast(str(R.string.register_password_different_hint)));

		type(reg, R.id.edit_register_again_password, "pw1");
		click(reg, R.id.btn_register_register);
		waitFor(() -> ShadowToast.showedToast(str(R.string.login_success)));
		assertTrue(ShadowToast.showedToast(str(R.string.register_success)));
		assertStarted(reg, MainActivity.class);
		User user = LoginUtils.getUser(reg);
		assertEquals(phone, user.getMobile());
		assertTrue(user.getUser_id() > 0);
	}

	@Test
	public void findPasswordResetsIt() throws Exception {
		String phone = account("old1");
		// Kept so that the later wait can tell when the server has issued a new captcha for this
		// number.
		String oldCode = ApiServer.captcha(phone);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.text_login_findpassword);
		Activity find = open(login, FindPasswordActivity.class);
		// 未注册的号码：显示服务器的提示（请求验证码时还没有请求tag）
		type(find, R.id.edit_register_user, newPhone());
		click(find, R.id.text_register_get_verification_code);
		waitFor(() -> ShadowToast.showedToast("该手机号未注册"));
		// Advances the main looper 30 seconds; the code button must be enabled again before the
		// second request.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertTrue(find.findViewById(R.id.text_register_get_verification_code).isEnabled());
		type(find, R.id.edit_register_user, phone);
		click(find, R.id.text_register_get_verification_code);
		waitFor(() -> !oldCode.equals(ApiServer.captcha(phone)));
		type(find, R.id.edit_register_password, "new1");
		type(find, R.id.edit_register_again_password, "new1");
		type(find, R.id.edit_register_verification_code, ApiServer.captcha(phone));
		click(find, R.id.btn_register_register);
		waitFor(() -> ShadowToast.showedToast(str(R.string.findpassword_success)));
		assertTrue(find.isFinishing());
		// Status 0 means success in these replies, so the old password must now fail and the new
		// one succeed.
		assertNotEquals(0, api("Login", "mobile=" + phone + "&member_pass=old1").getInt("status"));
		assertEquals(0, api("Login", "mobile=" + phone + "&member_pass=new1").getInt("status"));
	}

	@Test
	public void unbindThenBindNewPhone() throws Exception {
		String oldPhone = account("pw1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.text_login_unbind);
		Activity unbind = open(login, UnBindActivity.class);
		type(unbind, R.id.et_unbind_phone, oldPhone);
		type(unbind, R.id.et_unbind_pwd, "pw1");
		click(unbind, R.id.btn_unbind_submit);
		// A successful unbind is detected only by the next activity being started.
		waitFor(() -> shadowOf(unbind).peekNextStartedActivity() != null);
		Activity bind = open(unbind, NewBindActivity.class);

		String newPhone = newPhone();
		type(bind, R.id.edit_register_user, newPhone);
		click(bind, R.id.text_register_get_verification_code);
		// ApiServer.captcha returns null until a code has been requested for the number.
		waitFor(() -> ApiServer.captcha(newPhone) != null);
		type(bind, R.id.edit_register_password, "pw2");
		type(bind, R.id.edit_register_again_password, "pw2");
		type(bind, R.id.edit_register_verification_code, ApiServer.captcha(newPhone));
		click(bind, R.id.btn_register_register);
		waitFor(() -> shadowOf(bind).peekNextStartedActivity() != null);
		assertStarted(bind, MainActivity.class);
		assertEquals(newPhone, LoginUtils.getUser(bind).getMobile());
		// Binding the new phone also finishes the LoginActivity that started the flow.
		assertTrue(login.isFinishing());
		assertNotEquals(0, api("Login", "mobile=" + oldPhone + "&member_pass=pw1").getInt("status"));
	}

	@Test
	public void updatePasswordNeedsLoginAndANewPassword() throws Exception {
		Activity up = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
		// With no user signed in, the screen refuses before any password checks.
		click(up, R.id.btn_update_password_submit);
		assertTrue(ShadowToast.showedToast(str(R.string.updatepassword_no_login)));

		String phone = account("pw1");
		signIn(phone, "pw1");
		up = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
		type(up, R.id.edit_update_password_old, "pw1");
		type(up, R.id.edit_update_password_new, "pw1");
		type(up, R.id.edit_update_password_again_password, "pw1");
		click(up, R.id.btn_update_password_submit);
		// A new password equal to the old one is rejected on the device.
		assertTrue(ShadowToast.showedToast(str(R.string.updatepassword_password_same_hint)));

		type(up, R.id.edit_update_password_new, "pw3");
		type(up, R.id.edit_update_password_again_password, "pw3");
		click(up, R.id.btn_update_password_submit);
		waitFor(() -> ShadowToast.showedToast(str(R.string.updatepassword_success)));
		// After the change the stored user's id is 0, the same value the defaults test reads from
		// an empty User.
		assertEquals(0, LoginUtils.getUser(up).getUser_id());
		assertEquals(0, api("Login", "mobile=" + phone + "&member_pass=pw3").getInt("status"));
	}

	/** TestActivity 只取 2015年9月 的故障，显示最后一条的最后一张图 */
	@Test
	public void testActivityShowsLastImageOfLastReport() throws Exception {
		// Two reports fall in September 2015, and the later one carries widths 20 and 30; the
		// October report with width 40 is outside the month, so only one 30 px bitmap is expected.
		String phone = account("pw1");
		signIn(phone, "pw1");
		int userId = LoginUtils.getUser(RuntimeEnvironment.getApplication()).getUser_id();
		report(userId, "2015-09-02 10:00:00", 10);
		report(userId, "2015-09-20 10:00:00", 20, 30);
		report(userId, "2015-10-01 10:00:00", 40);

		Activity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		click(test, R.id.button1);
		GridView grid = test.findViewById(R.id.gridView1);
		waitFor(() -> grid.getAdapter().getCount() == 1);
		assertEquals(30, ((Bitmap) grid.getAdapter().getItem(0)).getWidth());
	}

	@Test
	public void uploadSendsTheFileUnchanged() throws Exception {
		// Random bytes are not a valid JPEG, so getting them back byte for byte shows the upload
		// sends the file as it is.
		byte[] data = new byte[5000];
		new Random().nextBytes(data);
		File file = File.createTempFile("upload", ".jpg");
		Files.write(file.toPath(), data);
		// nanoTime keeps the stored name distinct across runs against the same server.
		String name = "b" + System.nanoTime() + ".jpg";
		new UploadImpl().upload(file.getPath(), name);
		assertArrayEquals(data, read(new URL("http://push-images.example/upload/" + name).openStream()));
	}

	@Test
	public void mobileNumberRuleAndStoredUserDefaults() {
		// The cases show the rule: exactly eleven characters, all digits, starting with 1.
		assertTrue(CheckNumber.isMobileNO("13800138000"));
		assertFalse(CheckNumber.isMobileNO("1380013800"));
		assertFalse(CheckNumber.isMobileNO("138001380001"));
		assertFalse(CheckNumber.isMobileNO("23800138000"));
		assertFalse(CheckNumber.isMobileNO("1380013800a"));

		// SettingFragment 直接对 isShake、isBat 调用 equals
		LoginUtils.setUser(RuntimeEnvironment.getApplication(), new User());
		User user = LoginUtils.getUser(RuntimeEnvironment.getApplication());
		// The defaults are empty strings, not null.
		assertEquals("", user.getIsShake());
		assertEquals("", user.getIsBat());
		assertEquals(0, user.getUser_id());
	}

	// ---- 帮助方法 ----

	private static String newPhone() {
		// "139" followed by eight zero-padded digits: for example, 5 gives 13900000005, which is
		// eleven digits and passes isMobileNO.
		return String.format("139%08d", new Random().nextInt(100000000));
	}

	/** 在服务器上注册一个账户（验证码读自服务器日志） */
	private static String account(String password) throws Exception {
		String phone = newPhone();
		// Requests a code of captcha_type 1 so the server records it, and Register then uses the
		// code read back from ApiServer.
		api("Captcha", "mobile=" + phone + "&captcha_type=1");
		assertEquals(0, api("Register", "mobile=" + phone + "&member_pass=" + password + "&member_name=" + phone
				+ "&captcha=" + ApiServer.captcha(phone)).getInt("status"));
		return phone;
	}

	/** 另一台手机上报的故障，附宽度为 widths 的图片 */
	private static void report(int userId, String date, int... widths) throws Exception {
		// The date contains a space, which api() later turns into '+'. Each width adds a field
		// image1, image2 and so on, holding a PNG of that width and height 8, Base64-encoded and
		// then URL-encoded.
		StringBuilder form = new StringBuilder("user_id=" + userId + "&cause=0&content=x&record_date=" + date);
		for (int i = 0; i < widths.length; i++) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(widths[i], 8, BufferedImage.TYPE_INT_RGB), "png", png);
			form.append("&image").append(i + 1).append('=')
					.append(URLEncoder.encode(Base64.getEncoder().encodeToString(png.toByteArray()), "UTF-8"));
		}
		assertEquals(0, api("Breakdowns", form.toString()).getInt("status"));
	}

	private static JSONObject api(String action, String form) throws Exception {
		// The action name goes into the query string. setDoOutput turns the request into a POST
		// with the form as its body, and the reply is parsed as JSON carrying a status field.
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.example/index.php?g=Api&m=User&a=" + action + "&")
				.openConnection();
		c.setDoOutput(true);
		// Only spaces are form-encoded here; every other character in the form is sent as written.
		c.getOutputStream().write(form.replace(" ", "+").getBytes("UTF-8"));
		return new JSONObject(new String(read(c.getInputStream()), "UTF-8"));
	}

	private static LoginActivity login(String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edit_login_username, phone);
		type(login, R.id.edit_login_password, password);
		click(login, R.id.btn_login_login);
		return login;
	}

	private static void signIn(String phone, String password) throws Exception {
		LoginActivity login = login(phone, password);
		// The login screen finishing is the sign that sign-in succeeded; a failure leaves it open,
		// and waitFor fails.
		waitFor(() -> login.isFinishing());
	}

	/** 运行主线程上的消息（含延时的）直到条件成立；Volley 在自己的线程上联网 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 300 rounds, each advancing the main looper's clock 100 ms and sleeping 10 ms:
		// about 30 seconds of looper time, enough for delayed messages such as countdown ticks.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static Activity open(Activity from, Class<? extends Activity> cls) {
		// Consumes the next started intent, so the following call sees the intent after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void assertStarted(Activity from, Class<?> cls) {
		// Also consumes the intent, so it must not be called twice for the same start.
		assertEquals(cls.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static byte[] read(InputStream is) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read returns -1, then closes the stream, including the connection's stream
		// in api().
		for (int n; (n = is.read(buffer)) >= 0;) {
			out.write(buffer, 0, n);
		}
		is.close();
		return out.toByteArray();
	}
}
