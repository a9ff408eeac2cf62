/*
 * Shared fixture for the link tests. setUp starts ApiServer, resets the static flags the app keeps
 * between screens, enables the shadow adapter, records every media source a player is prepared
 * with, and creates the scooter at ADDRESS. Tests then call start, or autoConnected, which also
 * saves the address, waits for the scan, advertises and runs handshake. tearDown ends the activity
 * and unbinds the service, then resets the flags again so that no static state reaches the next
 * test.
 */
package com.telvitor.bodyguards_xiaodao.link;

import static com.telvitor.bodyguards_xiaodao.link.Scooter.detail;
import static com.telvitor.bodyguards_xiaodao.link.Scooter.frame;
import static com.telvitor.bodyguards_xiaodao.link.Scooter.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.widget.RadioButton;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.activity.MainActivity;
import com.telvitor.bodyguards_xiaodao.activity.SettingFragment;
import com.telvitor.bodyguards_xiaodao.service.BluetoothService;
import com.telvitor.bodyguards_xiaodao.utils.Parameter;
import com.telvitor.bodyguards_xiaodao.utils.SendMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.ApiServer;

/** 车由 Scooter（蓝牙影子）扮演的测试共用的部分：每个测试如同新启动的进程，蓝牙开着，放过的声音记在 plays。 */
public abstract class ScooterTestBase {
	protected static final String ADDRESS = "44:A6:E5:00:00:01";
	/**
	 * Filled by the media-info provider and read by tests, so it is wrapped in a synchronized
	 * list.
	 */
	protected final List<DataSource> plays = Collections.synchronizedList(new ArrayList<DataSource>());
	protected Application app;
	protected BluetoothService service;
	protected ActivityController<MainActivity> controller;
	protected MainActivity main;
	protected Scooter scooter;

	@Before
	public void setUp() {
		ApiServer.start();
		app = RuntimeEnvironment.getApplication();
		freshStart();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Records each data source a MediaPlayer asks about; MediaInfo(10, 0) gives it a 10 ms
		// duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			plays.add(source);
			return new ShadowMediaPlayer.MediaInfo(10, 0);
		});
		scooter = new Scooter(ADDRESS, "XD-01");
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Runs the activity's closing lifecycle in order.
			controller.pause().stop().destroy();
		}
		if (service != null) {
			service.onUnbind(null);
		}
		// Resets again after teardown too, so anything set while shutting down is cleared.
		freshStart();
	}

	/** 新启动的进程里的全局状态（测试之间不留下） */
	private static void freshStart() {
		Parameter.isConnected = Parameter.isOperation = Parameter.isStopSend = Parameter.isAlarm = false;
		Parameter.isAutoConnected = Parameter.isClickConnect = Parameter.isInitiativeNotConnected = false;
		Parameter.isBackgroundRun = Parameter.isBluetoothOpen = Parameter.isLandscape = false;
		Parameter.isFirstAccess = true;
		MainActivity.ISSTATE = 0;
		MainActivity.mBluetoothService = null;
		SettingFragment.isBat = false;
	}

	/** 系统启动 BluetoothService 并绑定，用户打开 MainActivity */
	protected void start() {
		// The service is created directly and its binder registered for bindService, so
		// MainActivity's bind reaches this instance; start then waits until MainActivity holds it.
		service = Robolectric.setupService(BluetoothService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
				service.onBind(null));
		controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		main = controller.get();
		waitFor("bound", () -> MainActivity.mBluetoothService == service, 2000);
	}

	protected boolean checked(int id) {
		return ((RadioButton) main.findViewById(id)).isChecked();
	}

	/** 手机写给车的这条指令的条数 */
	protected int count(byte[] command) {
		// Same lock as Scooter's write callback, which adds to the list.
		synchronized (scooter.written) {
			int n = 0;
			for (byte[] w : scooter.written) {
				n += Arrays.equals(w, command) ? 1 : 0;
			}
			return n;
		}
	}

	protected boolean scanning() {
		// A scan counts as running while any LE scan callback is registered with the shadow
		// adapter.
		return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
	}

	/** 车接受连接并握手：轮径帧 -> 手机验证 -> 详细数据 -> 仪表盘 */
	protected void handshake() {
		// Waits for connectGatt, accepts it and waits for the link. It then sends the wheel frame
		// and expects the verify write in reply. Finally it sends a detail frame with state 16 and
		// waits for the main tab and the operation flag.
		waitFor("connectGatt", () -> scooter.gatts() > 0, 5000);
		scooter.accept();
		waitFor("link up", () -> Parameter.isConnected, 5000);
		scooter.send(frame(0xC2, 0x01, 16));
		waitFor("verify", () -> scooter.wrote(SendMessage.verifyMacAddress()), 3000);
		scooter.send(detail(16, 0, 1825, 2439));
		waitFor("dashboard", () -> checked(R.id.mainButton) && Parameter.isOperation, 3000);
	}

	/** 已保存地址的车：新启动时看到它就自动连上 */
	protected void autoConnected() {
		// The saved address makes the app scan on start and connect when this scooter advertises
		// with the listing marker.
		Parameter.savaToSharedStr(app, "address", ADDRESS);
		start();
		waitFor("auto scan", this::scanning, 3000);
		scooter.advertise(0xC3);
		handshake();
	}
}
