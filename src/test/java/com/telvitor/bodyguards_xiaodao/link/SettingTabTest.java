/*
 * Exercises the settings tab of a connected MainActivity. It covers the reaction switch and
 * distance bar, the voltage and tire dialogs, calibration with confirmation, mute and the seat
 * cushion, voice tips, shake to unlock, the power switch with screen-on and volume keys, and
 * logout. Most tests start from connectAndOpenSettings and then act on views directly. They check
 * the saved preferences, the user stored by LoginUtils, the commands Scooter decoded, and how the
 * dashboard treats new frames. Taps on seek bars are built from touch events at a fraction of the
 * bar's track.
 */
package com.telvitor.bodyguards_xiaodao.link;

import static com.telvitor.bodyguards_xiaodao.link.Scooter.detail;
import static com.telvitor.bodyguards_xiaodao.link.Scooter.frame;
import static com.telvitor.bodyguards_xiaodao.link.Scooter.pass;
import static com.telvitor.bodyguards_xiaodao.link.Scooter.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.activity.LoginActivity;
import com.telvitor.bodyguards_xiaodao.activity.MainActivity;
import com.telvitor.bodyguards_xiaodao.entity.User;
import com.telvitor.bodyguards_xiaodao.utils.LoginUtils;
import com.telvitor.bodyguards_xiaodao.utils.Parameter;
import com.telvitor.bodyguards_xiaodao.utils.SendMessage;
import com.telvitor.bodyguards_xiaodao.utils.SpeedAndTempertura;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** 设置页的各项工作：从 MainActivity 进入设置页，车由 Scooter（蓝牙影子）扮演。 */
@RunWith(RobolectricTestRunner.class)
public class SettingTabTest extends ScooterTestBase {
	/** 已保存地址的车自动连上并握手，然后打开设置页 */
	private void connectAndOpenSettings() {
		autoConnected();
		tab(R.id.settingButton);
	}

	/**
	 * Checking the radio button switches tabs; idling runs the switch before views are looked up.
	 */
	private void tab(int id) {
		((RadioButton) main.findViewById(id)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Turns a missing toast into "null", so comparisons never throw.
	 */
	private String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** 在进度条上轻点：位置为 fraction（0 最左，1 最右） */
	private void tap(int id, float fraction) {
		View bar = main.findViewById(id);
		// x is measured inside the padding, so fraction 1 lands on the right end of the track and
		// 0.5 in the middle.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point and time make a tap, not a drag.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reactionSwitchAndDistanceBar() {
		connectAndOpenSettings();
		SeekBar bar = (SeekBar) main.findViewById(R.id.seekBar);
		assertTrue(((ToggleButton) main.findViewById(R.id.reactionToggleButton_setting)).isChecked());
		// A tap at the right end sets distance 6 and writes openReaction(6) exactly once.
		tap(R.id.seekBar, 1);
		assertEquals("6", text(R.id.distanceTextView_setting));
		waitFor("far", () -> count(SendMessage.openReaction(6)) == 1, 3000);

		// Turning the switch off resets the bar to 0 and writes closeReaction; while it is off,
		// taps only toast and the bar stays at 0.
		main.findViewById(R.id.reactionToggleButton_setting).performClick();
		assertEquals(0, bar.getProgress());
		assertEquals("0", text(R.id.distanceTextView_setting));
		waitFor("close", () -> scooter.wrote(SendMessage.closeReaction), 3000);
		tap(R.id.seekBar, 0.5f);
		assertEquals(app.getString(R.string.reaction_closed), toast());
		assertEquals(0, bar.getProgress());

		// Turning it back on restores 6, writes openReaction(6) a second time and keeps 6 saved
		// under "seekBar".
		main.findViewById(R.id.reactionToggleButton_setting).performClick();
		assertEquals("6", text(R.id.distanceTextView_setting));
		waitFor("reopen", () -> count(SendMessage.openReaction(6)) == 2, 3000);
		assertEquals(6, Parameter.getToShareInt(app, "seekBar"));
	}

	/**
	 * Opens a setting row's list dialog, clicks the item at that position and waits until the
	 * dialog closes.
	 */
	private void pick(int row, int item) {
		main.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = (ListView) dialog.findViewById(R.id.datalist_dialog);
		list.performItemClick(null, item, item);
		waitFor("dismissed", () -> !dialog.isShowing(), 3000);
	}

	@Test
	public void voltageAndTireDialogsSaveShowWriteAndFeedTheDashboard() {
		connectAndOpenSettings();
		// Item 2 picks 72V, and the command carries tire 16, voltage 72 and calibration 10.
		pick(R.id.carVoltageRelativeLayout_setting, 2);
		assertEquals("72V", text(R.id.carVoltage));
		waitFor("voltage", () -> scooter.wrote(SendMessage.tireAndEnergy(16, 72, 10)), 3000);
		// Item 1 picks the 12寸 tire, and the command carries 12 together with the 72 just saved.
		pick(R.id.tireRelativeLayout_setting, 1);
		assertEquals("12寸", text(R.id.tire));
		assertEquals("12寸", Parameter.getToShareStr(app, "tire"));
		waitFor("tire", () -> scooter.wrote(SendMessage.tireAndEnergy(12, 72, 10)), 3000);

		tab(R.id.mainButton);
		// The same raw energy that shows 60% in the link tests must show 0% on a 72V scooter.
		scooter.send(detail(16, 0, 1825, 2439)); // 54.6V：60V 车为 60%，72V 车为 0%
		waitFor("battery", () -> "0%".equals(text(R.id.energyTextView_main)), 3000);
		// At full-scale AD 4095 with these settings, the expected angle is 3.5 × 33.3 × 45 / 72 =
		// 72.84, truncated to 72.
		assertEquals((int) (3.5 * 33.3 * 45 / 72), SpeedAndTempertura.speed2Angle(app, 4095));
	}

	@Test
	public void calibrationAsksFirstAndWritesOnlyAfterConfirm() {
		connectAndOpenSettings();
		// The text shows the stored value divided by 10: the default 10 gives "1.0", 40 gives
		// "4.0" and 30 gives "3.0".
		assertEquals("1.0", text(R.id.calibrationTextView_setting));
		// The first tap only asks for confirmation; cancelling leaves the text and writes nothing.
		tap(R.id.seekBar2, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		pass(300);
		assertEquals("1.0", text(R.id.calibrationTextView_setting));
		assertEquals(0, count(SendMessage.tireAndEnergy(16, 60, 40)));

		// After confirming, the next tap is applied: the right end stores 40 and writes it.
		tap(R.id.seekBar2, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tap(R.id.seekBar2, 1);
		assertEquals("4.0", text(R.id.calibrationTextView_setting));
		assertEquals(40, Parameter.getToShareInt(app, "calibrationseekBar"));
		waitFor("written", () -> scooter.wrote(SendMessage.tireAndEnergy(16, 60, 40)), 3000);

		// 21/22 of the track lands on position 21, which the test expects to store 30, while the
		// right end gave 40.
		tap(R.id.seekBar2, 21 / 22f); // 每次修改都要重新确认
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tap(R.id.seekBar2, 21 / 22f);
		assertEquals("3.0", text(R.id.calibrationTextView_setting));
		waitFor("written", () -> scooter.wrote(SendMessage.tireAndEnergy(16, 60, 30)), 3000);

		tab(R.id.mainButton);
		// Leaving and re-entering the tab reads the saved value back into the bar.
		tab(R.id.settingButton); // 回到设置页重新读出：存的 30 回到位置 21
		assertEquals(21, ((SeekBar) main.findViewById(R.id.seekBar2)).getProgress());
		assertEquals("3.0", text(R.id.calibrationTextView_setting));
	}

	@Test
	public void muteWritesAndSeatCushionOpensOnlyOnDoubleClick() {
		connectAndOpenSettings();
		main.findViewById(R.id.soundOff_setting).performClick();
		waitFor("mute", () -> scooter.wrote(SendMessage.mute(true)), 3000);

		View seat = main.findViewById(R.id.openSeatCushion_setting);
		// One click only toasts, and 800 ms later the seat command is still unwritten; two quick
		// clicks write it.
		seat.performClick();
		waitFor("toast", () -> app.getString(R.string.toast_doubleclick_open).equals(toast()), 2000);
		pass(800);
		assertFalse(scooter.wrote(SendMessage.seatCushion(true)));
		seat.performClick();
		seat.performClick();
		waitFor("seat", () -> scooter.wrote(SendMessage.seatCushion(true)), 3000);
	}

	@Test
	public void speakTipsSwitchIsSavedAndObeyed() {
		connectAndOpenSettings();
		// With tips switched off, a 0xC3 frame still switches to the tips tab but plays no sound.
		main.findViewById(R.id.speakTipsToggleButton_setting).performClick();
		assertEquals("false", Parameter.getToShareStr(app, "speakTips"));
		scooter.send(frame(0xC3, 0x01, 0x03));
		waitFor("tips tab", () -> ((RadioButton) main.findViewById(R.id.brokenTipsButton)).isChecked(), 3000);
		assertEquals(0, plays.size());

		// After switching tips back on, the same frame plays exactly one sound.
		tab(R.id.settingButton);
		main.findViewById(R.id.speakTipsToggleButton_setting).performClick();
		assertEquals("true", Parameter.getToShareStr(app, "speakTips"));
		scooter.send(frame(0xC3, 0x01, 0x03));
		waitFor("voice", () -> plays.size() == 1, 3000);
	}

	@Test
	public void shakeVibratesAndUnlocksOncePerLockout() throws Exception {
		connectAndOpenSettings();
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added to the shadow sensor manager, so the shake toggle finds a
		// sensor to listen to.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		main.findViewById(R.id.shake_ToggleButton_setting).performClick();
		assertEquals("true", LoginUtils.getUser(app).getIsShake());
		Runnable shake = () -> shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 20, 20, 9.8f }).build());
		// A resting reading with gravity alone causes no vibration.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.8f }).build());
		assertEquals(0, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// Strong x and y acceleration counts as a shake.
		shake.run();
		// 计时任务已振动；它的 SystemClock.sleep 只推进 Robolectric 的时钟，锁定期结束的消息还在主线程队列里
		long end = System.currentTimeMillis() + 3000;
		// Polls with plain sleeps and no looper idling, so the queued end-of-lockout message stays
		// pending; a 200 ms vibration marks the shake as handled.
		while (shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() != 200) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		Thread.sleep(50);
		// After waiting for the unlock and 300 ms more, exactly one unlock must be recorded.
		shake.run(); // 锁定期内：忽略
		waitFor("unlock", () -> count(SendMessage.unlock) == 1, 3000);
		pass(300);
		assertEquals(1, count(SendMessage.unlock));
		// The waitFor and pass above idled the looper, which ended the lockout, so this shake
		// unlocks again.
		shake.run(); // 锁定期已过
		waitFor("second unlock", () -> count(SendMessage.unlock) == 2, 3000);
	}

	@Test
	public void savedPowerSwitchUnlocksOnScreenOnAndVolumeKeysLockAndUnlock() {
		User user = LoginUtils.getUser(app);
		// isBat is saved as "true" before start, so the power toggle comes up checked.
		user.setIsBat("true");
		LoginUtils.setUser(app, user);
		connectAndOpenSettings();
		assertTrue(((ToggleButton) main.findViewById(R.id.power_ToggleButton_setting)).isChecked());
		// Screen-on writes unlock, volume up writes lock and volume down writes a second unlock.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		waitFor("screen on", () -> count(SendMessage.unlock) == 1, 3000);
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		waitFor("volume up", () -> scooter.wrote(SendMessage.lock), 3000);
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		waitFor("volume down", () -> count(SendMessage.unlock) == 2, 3000);

		// Switching power off clears isBat to empty; after screen-on and volume down, the unlock
		// count stays at 2.
		main.findViewById(R.id.power_ToggleButton_setting).performClick();
		assertEquals("", LoginUtils.getUser(app).getIsBat());
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		pass(600);
		assertEquals(2, count(SendMessage.unlock));
	}

	@Test
	public void logoutOpensLoginAndClearsTheStoredUser() {
		User user = LoginUtils.getUser(app);
		user.setMobile("13800000000");
		LoginUtils.setUser(app, user);
		// No scooter connection is needed: logout starts LoginActivity, finishes main and clears
		// the stored mobile number.
		start();
		tab(R.id.settingButton);
		main.findViewById(R.id.login_back_setting).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals("", LoginUtils.getUser(app).getMobile());
	}
}
