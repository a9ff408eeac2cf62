/*
 * Drives the breakdown-tips tab of MainActivity with frames sent through the scooter link from
 * ScooterTestBase. The tests check the tip bubble text, the prompt sound, the flashing car image,
 * the history rows kept by BrokenHistoryDao, swipe-to-delete on SwipeListView and the
 * clear-history dialog. Frames are built and sent with helpers from Scooter, and waitFor polls a
 * condition up to a timeout in milliseconds. car reads which car drawable is showing, and history
 * switches to the history list.
 */
package com.telvitor.bodyguards_xiaodao.tips;

import static com.telvitor.bodyguards_xiaodao.link.Scooter.frame;
import static com.telvitor.bodyguards_xiaodao.link.Scooter.pass;
import static com.telvitor.bodyguards_xiaodao.link.Scooter.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.db.dao.BrokenHistoryDao;
import com.telvitor.bodyguards_xiaodao.entity.BrokenHistory;
import com.telvitor.bodyguards_xiaodao.link.ScooterTestBase;
import com.telvitor.bodyguards_xiaodao.view.SwipeListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * 故障提醒页：车（蓝牙影子扮演）发来提示帧和故障帧，用户看提示、历史记录，左滑删除与清空。
 * 代码里 SystemClock.sleep 的等待（转到故障页、车图闪烁）在这里按真实时间走，如在手机上。
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrokenTipsTest.RealSleep.class)
public class BrokenTipsTest extends ScooterTestBase {
	@Implements(SystemClock.class)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the interrupted thread still sees it after the
				// sleep returns early.
				Thread.currentThread().interrupt();
			}
		}
	}

	/** 车发一帧 */
	private void send(int... values) {
		scooter.send(frame(values));
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private int car() {
		// getCreatedFromResId gives the resource id the drawable was made from, which tells which
		// car picture is showing.
		return shadowOf(((ImageView) main.findViewById(R.id.brokenCar_broken_tips)).getDrawable()).getCreatedFromResId();
	}

	private boolean played(int raw) {
		// A prompt counts as played when the recorded plays contain the android.resource URI built
		// from the package name and the raw id.
		return plays.contains(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw));
	}

	private SwipeListView history() {
		main.findViewById(R.id.historyRadioButton_about).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (SwipeListView) main.findViewById(R.id.historyListView_history);
	}

	@Test
	public void tipPlaysItsPromptOpensTheTabWithBubbleAndADatedRow() {
		autoConnected();
		send(0xC3, 0x01, 0x03);
		String batteryLow = app.getString(R.string.battery_low);
		waitFor("bubble", () -> batteryLow.equals(text(R.id.tipsTextView_broken_tips)), 3000);
		assertTrue(checked(R.id.brokenTipsButton));
		assertTrue(main.findViewById(R.id.paopao).isShown());
		assertTrue(played(R.raw.battery_low));

		ListView list = history();
		assertEquals(1, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals(batteryLow, ((TextView) row.findViewById(R.id.content)).getText().toString());
		String date = ((TextView) row.findViewById(R.id.date)).getText().toString();
		// Dates carry milliseconds in yyyy-MM-dd HH:mm:ss.SSS form, and the row shows the same
		// string that the DAO stores.
		assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
		assertEquals(date, new BrokenHistoryDao(app).queryAllData().get(0).getmDate());
	}

	/** 闪烁：每 500ms 先显示原车图再显示故障车图 */
	private void flashes(int image) {
		List<Integer> seen = new ArrayList<Integer>();
		waitFor("flash", () -> {
			// An image is recorded only when it changes, so the list holds the sequence of
			// distinct pictures; finding image, car_broken, image shows at least one full blink.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != car()) {
				seen.add(car());
			}
			return Collections.indexOfSubList(seen, List.of(image, R.drawable.car_broken, image)) >= 0;
		}, 3000);
	}

	@Test
	public void brakeAndControllerTipsFlashTheirCarImages() {
		autoConnected();
		send(0xC3, 0x01, 0x05);
		flashes(R.drawable.car_brake);
		assertEquals(app.getString(R.string.brake_broken), text(R.id.tipsTextView_broken_tips));
		for (int i = 0; i < 5; i++) { // 5 秒后停止闪烁；车一直在发数据，不会超时断线
			send(0xC1, 16, 0, 0, 0x07, 0x21, 0x09, 0x87);
			pass(1000);
		}
		// A second tip sent after the brake flashing has ended must start flashing again, this
		// time with car_control.
		send(0xC3, 0x01, 0x0E);
		flashes(R.drawable.car_control);
		assertEquals(app.getString(R.string.control_broken), text(R.id.tipsTextView_broken_tips));
		String delay = app.getString(R.string.delay);
		// Within 6 seconds, the control tip's text must be replaced by the delay string.
		waitFor("delay text", () -> delay.equals(text(R.id.tipsTextView_broken_tips)), 6000);
	}

	/** 车图闪烁时用户离开（MainActivity 结束）：之后停止闪烁、换文字的后台线程不能让应用崩溃 */
	private void leaveWhileFlashing(int tip, int image, long millis) {
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected instead of ending the run; the old
		// handler is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			autoConnected();
			send(0xC3, 0x01, tip);
			waitFor("flash", () -> car() == image, 3000);
			// The activity is destroyed while flashing is still going, then millis of real time
			// pass so the pending stop and text change run after it is gone.
			controller.pause().stop().destroy();
			controller = null;
			pass(millis);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(List.of(), crashes);
	}

	@Test
	public void leavingWhileTheBrakeTipFlashesDoesNotCrash() {
		leaveWhileFlashing(0x05, R.drawable.car_brake, 5500);
	}

	@Test
	public void leavingWhileTheControllerTipFlashesDoesNotCrash() {
		// The controller tip waits longer than the brake tip, since its text later changes to the
		// delay string.
		leaveWhileFlashing(0x0E, R.drawable.car_control, 8500);
	}

	@Test
	public void faultFrameShowsTheTextOfItsBits() {
		autoConnected();
		send(0xC5, 0x09, 0x00); // 电机与欠压：后一处的文字
		String lowProtect = app.getString(R.string.low_protect);
		waitFor("bubble", () -> lowProtect.equals(text(R.id.tipsTextView_broken_tips)), 3000);
		assertTrue(played(R.raw.low_protect));
		send(0xC5, 0x40, 0x20); // 刹车字节为 0x20 时盖过故障位
		String brake = app.getString(R.string.break_broken);
		waitFor("brake text", () -> brake.equals(text(R.id.tipsTextView_broken_tips)), 3000);
		// Each fault frame adds one history row, so the two frames give two rows.
		assertEquals(2, new BrokenHistoryDao(app).queryAllData().size());
	}

	/** 左滑这一行，点出现的删除 */
	private void delete(SwipeListView list, View row) {
		// Touches use the row's vertical middle and drag left from x 300 to 100 in 20 px steps;
		// the row must end up scrolled by exactly getRightViewWidth so that item_right is shown.
		float y = (row.getTop() + row.getBottom()) / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, y, 0));
		for (int x = 280; x >= 100; x -= 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, y, 0));
		assertEquals(list.getRightViewWidth(), row.getScrollX());
		row.findViewById(R.id.item_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deletingOneTipKeepsAnotherOfTheSameSecond() {
		autoConnected();
		BrokenHistoryDao dao = new BrokenHistoryDao(app);
		// Waits until the millisecond within the current second is at most 300, so both tips land
		// in the same second and their dates differ only after the seconds.
		while (System.currentTimeMillis() % 1000 > 300) { // 两条提示落在同一秒里
			pass(10);
		}
		send(0xC3, 0x01, 0x0B);
		waitFor("first row", () -> dao.queryAllData().size() == 1, 3000);
		send(0xC3, 0x01, 0x03);
		String batteryLow = app.getString(R.string.battery_low);
		waitFor("second tip", () -> batteryLow.equals(text(R.id.tipsTextView_broken_tips)), 3000);
		List<BrokenHistory> rows = dao.queryAllData();
		String first = rows.get(0).getmDate(), second = rows.get(1).getmDate();
		// The first 19 chars are the yyyy-MM-dd HH:mm:ss part.
		assertEquals(first.substring(0, 19), second.substring(0, 19));

		SwipeListView list = history();
		waitFor("two rows", () -> list.getChildCount() == 2, 3000);
		// The list shows the newest row first, so row 0 holds the second tip.
		assertEquals(second, ((TextView) list.getChildAt(0).findViewById(R.id.date)).getText().toString());
		delete(list, list.getChildAt(0));
		send(0xC3, 0x01, 0x05); // 下一条提示重新读出列表
		// After the third tip the list holds the brake tip and the first tip, so a count of 2
		// shows that only the swiped row was deleted; the first tip sits below at index 1.
		waitFor("reloaded", () -> list.getCount() == 2, 3000);
		assertEquals(first, ((TextView) list.getChildAt(1).findViewById(R.id.date)).getText().toString());
		rows = dao.queryAllData();
		assertEquals(2, rows.size());
		assertEquals(first, rows.get(0).getmDate());
	}

	@Test
	public void swipedRowIsDeletedFromListAndDatabase() {
		BrokenHistoryDao dao = new BrokenHistoryDao(app);
		dao.insertData(new BrokenHistory("2016-05-01 10:00:00", "电量低"));
		dao.insertData(new BrokenHistory("2016-05-01 11:00:00", "刹车故障"));
		dao.insertData(new BrokenHistory("2016-05-01 12:00:00", "霍尔故障"));
		start();
		main.findViewById(R.id.brokenTipsButton).performClick();
		SwipeListView list = history();
		View row = list.getChildAt(1); // 最新的在最上面：第 1 行是 11:00 的
		assertEquals("2016-05-01 11:00:00", ((TextView) row.findViewById(R.id.date)).getText().toString());

		delete(list, row);

		// After the delete, the swiped row is scrolled back to 0 and the list shows 12:00 followed
		// by 10:00.
		assertEquals(0, row.getScrollX());
		assertEquals(2, list.getChildCount());
		assertEquals("2016-05-01 10:00:00", ((TextView) list.getChildAt(1).findViewById(R.id.date)).getText().toString());
		List<BrokenHistory> left = dao.queryAllData();
		assertEquals(2, left.size());
		assertEquals("电量低", left.get(0).getmContent());
		assertEquals("霍尔故障", left.get(1).getmContent());
	}

	@Test
	public void clearHistoryAsksThenEmptiesListAndDatabaseAndResetsCarAndBubble() {
		autoConnected();
		send(0xC3, 0x01, 0x05);
		waitFor("car image", () -> car() == R.drawable.car_brake, 3000);
		ListView list = history();
		assertEquals(1, list.getCount());
		main.findViewById(R.id.clearHistory).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.is_delete_history), shadowOf(dialog).getMessage().toString());
		assertEquals(1, new BrokenHistoryDao(app).queryAllData().size());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		while (!new BrokenHistoryDao(app).queryAllData().isEmpty()) {
			shadowOf(Looper.getMainLooper()).runOneTask(); // 只跑到确认为止，之后的闪烁消息不跑
		}

		assertEquals(0, list.getCount());
		// Confirming also puts the car image back to car_broken and hides and empties the bubble,
		// even though the brake tip had set car_brake.
		assertEquals(R.drawable.car_broken, car());
		assertEquals(View.GONE, main.findViewById(R.id.paopao).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tipsTextView_broken_tips).getVisibility());
		assertEquals("", text(R.id.tipsTextView_broken_tips));
	}
}
