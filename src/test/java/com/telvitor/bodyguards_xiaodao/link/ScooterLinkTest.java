/*
 * Drives MainActivity end to end the way a user would, with clicks, touches and dialogs, while
 * Scooter answers on the shadow Bluetooth stack. It checks scanning and the device list,
 * connecting and the handshake, time-outs, automatic reconnects, the dashboard's commands and
 * readings, the landscape speed screen, the alarm and disconnecting. Each test begins from
 * ScooterTestBase.setUp and calls start or autoConnected. It then alternates actions with waitFor
 * or pass, so that main-looper messages and background threads both get real time. Results are
 * read from views, toasts, saved preferences and flags in Parameter, and the decoded commands
 * Scooter recorded.
 */
package com.telvitor.bodyguards_xiaodao.link;

import static com.telvitor.bodyguards_xiaodao.link.Scooter.detail;
import static com.telvitor.bodyguards_xiaodao.link.Scooter.frame;
import static com.telvitor.bodyguards_xiaodao.link.Scooter.pass;
import static com.telvitor.bodyguards_xiaodao.link.Scooter.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.activity.MainActivity;
import com.telvitor.bodyguards_xiaodao.activity.SpeedActivity;
import com.telvitor.bodyguards_xiaodao.utils.Parameter;
import com.telvitor.bodyguards_xiaodao.utils.SendMessage;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** 车辆连接的各项工作，从 MainActivity 开始，像用户一样点击；车由蓝牙影子扮演。 */
@RunWith(RobolectricTestRunner.class)
public class ScooterLinkTest extends ScooterTestBase {
	private ListView devices() {
		return (ListView) main.findViewById(R.id.devicesListView_quit);
	}

	/**
	 * Reads the text of a TextView inside a list row.
	 */
	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * String.valueOf turns a missing toast into "null", so equals comparisons never throw.
	 */
	private String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** 手指点在按钮中间：触摸经窗口交给按钮，坐标是它在窗口里的位置 */
	private void press(int id) {
		hold(id, 0);
	}

	/** 手指按住按钮 millis 毫秒再松开 */
	private void hold(int id, long millis) {
		// The touch goes to the decor view rather than the button, so it is routed by the normal
		// window dispatch; the coordinates are the button's centre in window space.
		View button = main.findViewById(id), window = main.getWindow().getDecorView();
		int[] at = new int[2];
		button.getLocationInWindow(at);
		float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// pass keeps the looper running during the hold, so long-press timers can fire; with 0 the
		// up follows the down at once.
		pass(millis);
		long up = SystemClock.uptimeMillis();
		// Both events share downTime, which makes them one gesture.
		window.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void searchListsOnlyOurScootersAndPullRescans() {
		start();
		main.findViewById(R.id.searchImageView_quit).performClick();
		waitFor("scan", this::scanning, 3000);
		// Of the three advertisers, only XD-01 is expected in the list. One sends a different
		// marker byte; the other sends the right marker under a different name and address.
		new Scooter("44:A6:E5:00:00:02", "XD-02").advertise(0x00);
		new Scooter("11:22:33:44:55:66", "other").advertise(0xC3);
		scooter.advertise(0xC3);
		waitFor("listed", () -> devices().getCount() == 2, 3000);
		// The extra 300 ms lets any late additions show up in the count checked next.
		pass(300);
		Adapter adapter = devices().getAdapter();
		assertEquals(2, adapter.getCount()); // 第 0 行是下拉头部
		View row = adapter.getView(1, null, devices());
		assertEquals("XD-01", text(row, R.id.deviceNameTextView_item_bluetooth_devices));
		// The version byte 0x25 that advertise sets shows as _V2.5 after the address.
		assertEquals(ADDRESS + "_V2.5", text(row, R.id.deviceAdressTextView_item_bluetooth_devices));

		ListView list = devices();
		long now = SystemClock.uptimeMillis();
		// A drag from near the top of the list down to y=600 acts as the pull-down gesture;
		// afterwards the list drops back to the header row alone and scanning restarts.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 600, 0));
		waitFor("list cleared", () -> devices().getCount() == 1, 3000);
		waitFor("rescan", this::scanning, 3000);
		scooter.advertise(0xC3);
		waitFor("listed again", () -> devices().getCount() == 2, 3000);
	}

	@Test
	public void networkChangeOnATabletWithoutMobileRadio() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the mobile network info is like running on a device with no mobile radio; the
		// broadcast is then handled and the quit tab stays checked.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		start();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(checked(R.id.quitButton));
	}

	/** 读设备名是一次进程间调用，要花些时间 */
	@Implements(BluetoothDevice.class)
	public static class SlowName extends ShadowBluetoothDevice {
		@Implementation
		protected String getName() {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag rather than losing it.
				Thread.currentThread().interrupt();
			}
			return super.getName();
		}
	}

	@Test
	@Config(shadows = SlowName.class)
	public void advertisementsArrivingTogetherListEachScooterOnce() {
		start();
		main.findViewById(R.id.searchImageView_quit).performClick();
		waitFor("scan", this::scanning, 3000);
		Scooter other = new Scooter("44:A6:E5:00:00:02", "XD-02");
		// The same scooter advertises twice. The expected count of 3 is the header plus two
		// distinct scooters, so the repeat must not add a row.
		scooter.advertise(0xC3);
		other.advertise(0xC3);
		scooter.advertise(0xC3);
		pass(500);
		assertEquals(3, devices().getCount());
	}

	@Test
	public void searchWithBluetoothOffToasts() {
		// The adapter is switched off before start, so the search click must toast and leave no LE
		// scan callback registered.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		start();
		main.findViewById(R.id.searchImageView_quit).performClick();
		assertEquals(app.getString(R.string.bluetooth_is_not_available), toast());
		assertFalse(scanning());
	}

	/**
	 * Starts with no saved address, scans, lists the scooter, taps its row and confirms the
	 * dialog. It returns a freshly built view of row 1 showing the connecting state. The GATT
	 * connection is left unanswered for the caller.
	 */
	private View tapListedScooter() {
		start();
		waitFor("first access", () -> !Parameter.isFirstAccess, 3000); // 没有存过的车：首次进入的自动连接不做什么
		main.findViewById(R.id.searchImageView_quit).performClick();
		waitFor("scan", this::scanning, 3000);
		scooter.advertise(0xC3);
		waitFor("listed", () -> devices().getCount() == 2, 3000);
		// Position 1, because position 0 is the header.
		devices().performItemClick(null, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return devices().getAdapter().getView(1, null, devices());
	}

	@Test
	public void tapConfirmConnectsHandshakesAndShowsDashboard() {
		View row = tapListedScooter();
		assertEquals(View.VISIBLE, row.findViewById(R.id.connectingProgressBar_item_bluetooth_devices).getVisibility());
		// After the handshake, the address is saved and the lock button is on screen.
		handshake();
		assertEquals(ADDRESS, Parameter.getToShareStr(app, "address"));
		assertTrue(main.findViewById(R.id.lockButton_main).isShown());
		waitFor("reaction on", () -> scooter.wrote(SendMessage.openReaction(4)), 2000);
	}

	@Test
	public void notVerifiedAfterANewSearchClearedTheList() {
		tapListedScooter();
		// The Bluetooth link still comes up after the list is cleared, but the scooter's
		// not-verified reply must lead back to the list with no address saved.
		main.findViewById(R.id.searchImageView_quit).performClick(); // 连接中又点搜索：列表清空
		waitFor("cleared", () -> devices().getCount() == 1, 3000);
		waitFor("connectGatt", () -> scooter.gatts() > 0, 5000);
		scooter.accept();
		waitFor("link up", () -> Parameter.isConnected, 5000);
		// Same wheel frame as in handshake; it prompts the phone to write the verify command.
		scooter.send(frame(0xC2, 0x01, 16));
		waitFor("verify", () -> scooter.wrote(SendMessage.verifyMacAddress()), 3000);
		scooter.send(frame(0xC2, 0x03, 0x00)); // 车回复：未验证
		waitFor("not verified", () -> app.getString(R.string.no_verify).equals(toast()), 3000);
		pass(500);
		assertTrue(devices().isShown());
		assertEquals("", Parameter.getToShareStr(app, "address"));
	}

	@Test
	public void scooterThatNeverAnswersTimesOut() {
		tapListedScooter();
		waitFor("time-out toast", () -> app.getString(R.string.connect_time_out).equals(toast()), 10000);
		View row = devices().getAdapter().getView(1, null, devices());
		assertEquals(View.VISIBLE, row.findViewById(R.id.readyImageView_item_bluetooth_devices).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.connectingProgressBar_item_bluetooth_devices).getVisibility());
		assertEquals("", Parameter.getToShareStr(app, "address"));
	}

	@Test
	public void savedScooterIsReconnectedOnStart() {
		// Exactly one GATT opened shows that automatic connecting made no extra connections.
		autoConnected();
		assertEquals(1, scooter.gatts());
		assertTrue(checked(R.id.mainButton));
	}

	@Test
	public void failedServiceDiscoveryDropsTheLinkAndTheScooterIsConnectedAgain() {
		// The first connection reports GATT_FAILURE for service discovery. The app is expected to
		// close that GATT and then open a second one by itself.
		scooter.discovery = BluetoothGatt.GATT_FAILURE;
		Parameter.savaToSharedStr(app, "address", ADDRESS);
		start();
		waitFor("auto scan", this::scanning, 3000);
		scooter.advertise(0xC3);
		waitFor("connectGatt", () -> scooter.gatts() > 0, 5000);
		scooter.accept();
		waitFor("dropped", () -> shadowOf(scooter.gatt).isClosed(), 3000);
		// Must be reset before handshake accepts the second GATT, or that connection would fail
		// too.
		scooter.discovery = BluetoothGatt.GATT_SUCCESS;
		waitFor("connect again", () -> scooter.gatts() == 2, 6000);
		handshake();
	}

	@Test
	public void reconnectedScooterGetsOneReactionEvery200Ms() {
		autoConnected();
		// Simulates losing the link; the app must reconnect on its own and complete a new
		// handshake.
		shadowOf(scooter.gatt).notifyDisconnection(ADDRESS);
		waitFor("connect again", () -> scooter.gatts() == 2, 6000);
		handshake();
		// Only reactions written after the new handshake are counted.
		int before = count(SendMessage.reaction);
		pass(3000);
		int sent = count(SendMessage.reaction) - before;
		assertTrue(sent + " in 3 s", sent <= 20); // 一个 200ms 的计时器至多 16 条，两个约 30 条
	}

	@Test
	public void dashboardSendsCommandsShowsValuesAndOpensSpeedActivity() {
		autoConnected();
		// Raw values: state 16, speed 2048, temperature 1825 and energy 2439 on the 12-bit scale.
		// The comment gives the readings expected from them with the default settings.
		scooter.send(detail(16, 2048, 1825, 2439)); // 已锁车，30°C，54.6V
		TextView energy = (TextView) main.findViewById(R.id.energyTextView_main);
		TextView temperature = (TextView) main.findViewById(R.id.temperatureTextView_main);
		waitFor("values", () -> "60%".equals(energy.getText().toString()), 3000);
		assertEquals(Color.GREEN, energy.getCurrentTextColor());
		assertEquals("30°C", temperature.getText().toString());
		assertEquals(Color.GREEN, temperature.getCurrentTextColor());
		// A rotate animation on the pointer shows that the speed reached the dial.
		assertTrue(main.findViewById(R.id.pointerImageView_main).getAnimation() instanceof RotateAnimation);
		assertEquals(R.drawable.zhuangtai_sock_on,
				shadowOf(((ImageView) main.findViewById(R.id.lockStae_main)).getDrawable()).getCreatedFromResId());

		waitFor("buttons", () -> main.findViewById(R.id.lockButton_main).isEnabled(), 2000);
		hold(R.id.lockButton_main, 1000); // 长按后不到 1.5 秒就松开：不锁车，下一次轻点照常锁车
		pass(1000);
		// Two seconds after the press began, still no lock command has been written.
		assertFalse(scooter.wrote(SendMessage.lock));
		press(R.id.lockButton_main);
		waitFor("lock", () -> scooter.wrote(SendMessage.lock), 3000);
		press(R.id.unlockButton_main);
		waitFor("unlock", () -> scooter.wrote(SendMessage.unlock), 3000);
		press(R.id.findCarButton_main);
		waitFor("find car", () -> scooter.wrote(SendMessage.findCar), 3000);
		// The first start press only toasts to press again; the command is written on the second
		// press.
		press(R.id.startButton_main);
		waitFor("press again", () -> app.getString(R.string.again_start).equals(toast()), 3000);
		assertFalse(scooter.wrote(SendMessage.start));
		press(R.id.startButton_main);
		waitFor("start", () -> scooter.wrote(SendMessage.start), 3000);

		View dial = main.findViewById(R.id.dialView);
		// Two clicks on the dial are expected to start SpeedActivity for a result.
		dial.performClick();
		dial.performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SpeedActivity.class.getName(), intent.getComponent().getClassName());
		// The recorded intent is replayed into a built activity, because Robolectric only records
		// the start.
		SpeedActivity speed = Robolectric.buildActivity(SpeedActivity.class, intent).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, speed.getRequestedOrientation());
		// The same frame is sent again, and the landscape screen must show the same values from
		// it.
		scooter.send(detail(16, 2048, 1825, 2439));
		TextView speedEnergy = (TextView) speed.findViewById(R.id.energyText_speed);
		waitFor("landscape values", () -> "60%".equals(speedEnergy.getText().toString()), 3000);
		assertEquals("30°C", ((TextView) speed.findViewById(R.id.tempteratureText_speed)).getText().toString());
		assertTrue(speed.findViewById(R.id.pointer_speed).getAnimation() instanceof RotateAnimation);

		pass(1200);
		speed.findViewById(R.id.backButton_speed).performClick();
		assertTrue(speed.isFinishing());
		assertFalse(Parameter.isLandscape);
		// The result is handed back to main by hand, after which the main tab must be checked.
		shadowOf(main).receiveResult(intent, shadowOf(speed).getResultCode(), shadowOf(speed).getResultIntent());
		assertTrue(checked(R.id.mainButton));
	}

	private DataSource alarm() {
		// Resource URI of the raw alarm sound; DataSource equality lets alarms count the matching
		// plays.
		return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm);
	}

	private int alarms() {
		// Copies the synchronized list before counting, so counting does not run into the media
		// provider adding entries.
		return Collections.frequency(new ArrayList<DataSource>(plays), alarm());
	}

	@Test
	public void alarmVibratesAndRingsEveryThreeSecondsUntilStopped() {
		autoConnected();
		// State byte 15 is expected to start the alarm: one sound and the vibration pattern
		// checked below.
		scooter.send(detail(15, 0, 1825, 2439));
		waitFor("alarm", () -> alarms() == 1, 3000);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 300, 600, 300, 600 }, shadowOf(vibrator).getPattern());
		// A second play within 4.5 s matches a repeat every three seconds.
		waitFor("alarm again", () -> alarms() == 2, 4500);
		// This frame is expected to clear isAlarm; a new alarm frame then starts it again.
		scooter.send(frame(0xC4, 0x01, 0x00));
		waitFor("stopped", () -> !Parameter.isAlarm, 2000);
		scooter.send(detail(15, 0, 1825, 2439));
		waitFor("alarm after stop", () -> alarms() == 3, 3000);
		scooter.send(detail(17, 0, 1825, 2439)); // 解锁也停下报警
		waitFor("stopped by unlock", () -> !Parameter.isAlarm, 2000);
		// 3.5 s is longer than one repeat period, so any further ring would have raised the count
		// above 3.
		pass(3500);
		assertEquals(3, alarms());
	}

	@Test
	public void alarmStaysSilentWithPhoneAlarmOff() {
		autoConnected();
		((RadioButton) main.findViewById(R.id.settingButton)).setChecked(true);
		// Idling lets the settings tab's views appear before the toggle is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.mobileAlarmToggleButton_setting).performClick();
		assertEquals("false", Parameter.getToShareStr(app, "mobileAlarm"));
		scooter.send(detail(15, 0, 1825, 2439));
		waitFor("alarm state", () -> Parameter.isAlarm, 3000);
		pass(1000);
		// isAlarm is set, but neither sound nor vibration may follow.
		assertEquals(0, alarms());
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void disconnectFromQuitTabClosesAndForgets() {
		autoConnected();
		main.findViewById(R.id.quitButton).performClick();
		// The dialog message is compared literally.
		assertEquals("确定断开与车辆的连接吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("closed", () -> shadowOf(scooter.gatt).isClosed(), 3000);
		assertEquals("", Parameter.getToShareStr(app, "address"));
		assertTrue(checked(R.id.quitButton));
		// Snapshot of the writes at close: 4 s later there must be no new writes and still only
		// one GATT, meaning no reconnect.
		int writes = scooter.writes();
		pass(4000);
		assertEquals(writes, scooter.writes());
		assertEquals(1, scooter.gatts());
		assertFalse(Parameter.isConnected);
	}
}
