/*
 * Connects BluetoothService to a Scooter, sends every SendMessage command through it, and compares
 * the bytes on the GATT with what the scooter recorded. It then captures a frame that the scooter
 * sends, via the BaseActivity.ACTION_DATA local broadcast, and parses frames with ReceiveMessage
 * to check that each frame kind is recognised only by its own test. The second test records every
 * source that MediaPlayer is asked to play, and reads BrokenHistoryDao to count the records
 * written for tip frames.
 */
package com.telvitor.bodyguards_xiaodao.link;

import static com.telvitor.bodyguards_xiaodao.link.Scooter.detail;
import static com.telvitor.bodyguards_xiaodao.link.Scooter.frame;
import static com.telvitor.bodyguards_xiaodao.link.Scooter.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.activity.BaseActivity;
import com.telvitor.bodyguards_xiaodao.db.dao.BrokenHistoryDao;
import com.telvitor.bodyguards_xiaodao.service.BluetoothService;
import com.telvitor.bodyguards_xiaodao.utils.Parameter;
import com.telvitor.bodyguards_xiaodao.utils.ReceiveMessage;
import com.telvitor.bodyguards_xiaodao.utils.SendMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** 帧的规则：指令和帧经 BluetoothService 的编解码往返不变，各类帧互不混淆，提示帧的语音与记录。 */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
	private final Context app = RuntimeEnvironment.getApplication();

	private ReceiveMessage parse(byte[] frame) {
		// Each parse gets a newly set-up Activity along with the application context and an empty
		// string.
		return new ReceiveMessage(frame, app, "", Robolectric.setupActivity(Activity.class));
	}

	@Test
	public void commandsAndFramesRoundTripThroughTheServiceCodec() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothService service = Robolectric.setupService(BluetoothService.class);
		// initialize is checked with the default adapter already switched on.
		assertTrue(service.initialize());
		Scooter scooter = new Scooter("44:A6:E5:00:00:09", "XD-09");
		assertTrue(service.connect(scooter.device.getAddress()));
		scooter.accept();

		byte[][] commands = { SendMessage.lock, SendMessage.unlock, SendMessage.start, SendMessage.findCar,
				SendMessage.reaction, SendMessage.openReaction(4), SendMessage.closeReaction, SendMessage.mute(true),
				SendMessage.seatCushion(true), SendMessage.tireAndEnergy(16, 60, 10), SendMessage.verifyMacAddress(),
				SendMessage.learnMacAddress() };
		for (byte[] command : commands) {
			assertTrue(service.sendMessage(command, true));
			assertFalse(Arrays.equals(command, shadowOf(scooter.gatt).getLatestWrittenBytes())); // 空中是编码后的
			assertArrayEquals(command, scooter.written.get(scooter.written.size() - 1));
			// MainActivity 把 9、10、12、17 字节的消息当文字处理，指令不能是这些长度
			assertFalse(Arrays.asList(9, 10, 12, 17).contains(command.length));
		}

		final List<byte[]> received = new ArrayList<byte[]>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getByteArrayExtra(Parameter.EXTRA_DATA));
			}
		}, new IntentFilter(BaseActivity.ACTION_DATA));
		// The four values come back below as state, speed, temperature and energy; state 17 reads
		// as unlocked, and the next frame shows that state 15 reads as the start alarm.
		scooter.send(detail(17, 0xABC, 1825, 2439));
		waitFor("frame", () -> received.size() == 1, 2000);
		ReceiveMessage detail = parse(received.get(0));
		assertTrue(detail.setDetailData());
		assertEquals(17, detail.getmState());
		assertEquals(0xABC, detail.getSpeed());
		assertEquals(1825, detail.getTemperature());
		assertEquals(2439, detail.getEnergy());
		assertTrue(detail.isUnlock());
		assertFalse(detail.isLock() || detail.isStart() || detail.isStartAlarm() || detail.voiceBroadcast(false, false));
		assertTrue(parse(detail(15, 0, 0, 0)).isStartAlarm());

		assertTrue(parse(frame(0xC2, 0x01, 16)).isTireSize());
		assertTrue(parse(frame(0xC2, 0x02, 0x00)).isLearn());
		assertTrue(parse(frame(0xC2, 0x03, 0x00)).isNoVerify());
		assertTrue(parse(frame(0xC2, 0x04, 0x00)).isClear());
		assertTrue(parse(frame(0xC4, 0x01, 0x00)).isStopAlarm());
		// In 0xC3 frames with a one-byte payload, 0x0E is spoken and 0x0F is not; a two-byte
		// payload is not spoken either. In 0xC5 frames, 0x08 is spoken and 0x00 is not.
		assertTrue(parse(frame(0xC3, 0x01, 0x0E)).voiceBroadcast(false, false));
		assertFalse(parse(frame(0xC3, 0x01, 0x0F)).voiceBroadcast(false, false));
		assertFalse(parse(frame(0xC3, 0x01, 0x03, 0x00)).voiceBroadcast(false, false));
		assertTrue(parse(frame(0xC5, 0x08, 0x00)).voiceBroadcast(false, false));
		assertFalse(parse(frame(0xC5, 0x00, 0x00)).voiceBroadcast(false, false));
		// MainActivity 发给页面的文字消息不是帧
		for (String text : new String[] { "2", "connected", "disConnected", "operation", "connect", "refresh" }) {
			ReceiveMessage message = parse(text.getBytes());
			assertFalse(text, message.setDetailData() || message.voiceBroadcast(false, false) || message.isTireSize()
					|| message.isLearn() || message.isNoVerify() || message.isClear() || message.isStopAlarm());
		}
	}

	@Test
	public void tipIsSpokenWhenAskedAndAllowedAndRecordedOnce() {
		final List<DataSource> plays = new ArrayList<DataSource>();
		// Every playback request is recorded, and each source gets a duration of 10 with no
		// preparation delay, so playback can proceed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			plays.add(source);
			return new ShadowMediaPlayer.MediaInfo(10, 0);
		});
		BrokenHistoryDao dao = new BrokenHistoryDao(app);
		byte[] batteryLow = frame(0xC3, 0x01, 0x03);

		// The first argument asks for the tip to be spoken and the second for it to be recorded in
		// BrokenHistoryDao; this call does both.
		assertTrue(parse(batteryLow).voiceBroadcast(true, true));
		assertEquals(Arrays.asList(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
				+ R.raw.battery_low)), plays);
		assertEquals(1, dao.queryAllData().size());
		assertEquals(app.getString(R.string.battery_low), dao.queryAllData().get(0).getmContent());

		assertTrue(parse(batteryLow).voiceBroadcast(true, false)); // 页面也会判断同一帧：只播不记
		assertEquals(2, plays.size());
		assertEquals(1, dao.queryAllData().size());

		// With the speakTips preference set to "false", nothing plays even when speech is asked
		// for, but the record is still written.
		Parameter.savaToSharedStr(app, "speakTips", "false");
		assertTrue(parse(frame(0xC5, 0x09, 0x20)).voiceBroadcast(true, true)); // 刹车优先于故障位
		assertEquals(2, plays.size());
		assertEquals(app.getString(R.string.break_broken), dao.queryAllData().get(1).getmContent());
	}
}
