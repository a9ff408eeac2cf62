/*
 * Hosts the app's main screen: five fragments switched by a radio group, a bound BluetoothService,
 * and the routing of device frames and connection events between them. Raw frames arrive in
 * receSrcData, are parsed by ReceiveMessage on a worker thread, and are forwarded to fragments
 * through sendMessage2Fragment, while view changes go through the main-thread handler. Commands
 * from fragments come in through sendMessage, which tells them apart by byte length. The static
 * flags in Parameter, the static mBluetoothService and three timers (alarm, auto-connect,
 * disconnect watchdog) form the state shared by these paths. onCreate must bind the service and
 * build the views before any of these callbacks can touch them.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.app.MyApp;
import com.telvitor.bodyguards_xiaodao.constant.Actions;
import com.telvitor.bodyguards_xiaodao.entity.User;
import com.telvitor.bodyguards_xiaodao.interfaces.OnFragmentListener;
import com.telvitor.bodyguards_xiaodao.interfaces.OnMainListener;
import com.telvitor.bodyguards_xiaodao.receiver.JPushReceiver;
import com.telvitor.bodyguards_xiaodao.service.BluetoothService;
import com.telvitor.bodyguards_xiaodao.utils.LoginUtils;
import com.telvitor.bodyguards_xiaodao.utils.MusicPlayer;
import com.telvitor.bodyguards_xiaodao.utils.Parameter;
import com.telvitor.bodyguards_xiaodao.utils.ReceiveMessage;
import com.telvitor.bodyguards_xiaodao.utils.SendMessage;
import com.telvitor.bodyguards_xiaodao.utils.VibratorUtil;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements OnFragmentListener {
	/**
	 * Handler code posted when the screen turns on while SettingFragment.isBat is set; 30 keeps it
	 * apart from the codes 2 to 5 below.
	 */
	protected static final int BAT_SEND = 30;
	private String TAG = "MainActivity";
	/**
	 * Set only in onServiceConnected, so onDestroy unbinds only a connection that was actually
	 * made.
	 */
	private boolean isBind = false;

	/**
	 * Blocks quit() from opening a second dialog while one is showing; each dialog button, and the
	 * branch without a dialog, clears it.
	 */
	private boolean isClick = false;
	/**
	 * Makes a NOT_CONNECTED message jump to the quit page only once, until a MAIN message clears
	 * it again.
	 */
	private boolean isJumpQuit = false;
	/**
	 * Last state read by getmState() from a detail frame; the BAT_SEND case sends unlock only
	 * while this is not 18.
	 */
	public static int ISSTATE = 0;
	private final int REQUEST_ENABLE_BT = 1;
	/**
	 * The values 2 to 5 serve both as handler message codes and, for NOT_CONNECTED, as the request
	 * code of the SpeedActivity launch, whose result codes are read with the same constants.
	 */
	private final int NOT_CONNECTED = 2;
	private final int MAIN = 3;
	private final int BROKEN_TIPS = 4;
	private final int ERROR_CODE = 5;

	/**
	 * Static so the timer tasks and worker threads can reach it; null until onServiceConnected and
	 * again after onServiceDisconnected.
	 */
	public static BluetoothService mBluetoothService;

	/**
	 * Filled from LoginUtils in onCreate.
	 */
	public static User saveUser = null;

	private RadioGroup mFragmentRadioGroup;
	private RadioButton mQuitButton, mSettingButton, mAboutUsButton, mBrokenTipsButton, mMainButton;
	// 主界面主要是放置MainActivity内方法，显示信息主要放在fragment里
	// 记录退出时显示的页面，退出后取消或确定返回到这个页面
	private int from;
	// 标志音乐播放器
	private MusicPlayer musicPlayer;
	// 报警定时器
	private Timer mAlarmTimer;
	// 自动连接定时器
	private Timer mAutoTimer;
	/**
	 * One-shot watchdog restarted by each frame in operation mode; if 5000 ms pass with no new
	 * frame, the service is told to disconnect.
	 */
	private Timer mDisConnectedTimer;
	// 各页面的fragment
	private Fragment[] fragments = { new QuitFragment(), new SettingFragment(), new AboutFragment(),
			new BrokenTipsFragment(), new MainFragment() };
	/**
	 * Index into fragments of the shown page, starting at 0; the array order is 0 QuitFragment, 1
	 * SettingFragment, 2 AboutFragment, 3 BrokenTipsFragment, 4 MainFragment, which are the same
	 * numbers stored in from.
	 */
	private int currentFragment = 0;
	/**
	 * 向fragment转发数据的监听器
	 */
	private OnMainListener mainListener;

	/**
	 * Neither override calls super, so no view or fragment state is saved into or read from the
	 * bundle; after recreation initView adds the fragments anew.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * Registered through LocalBroadcastManager, so only in-app LOGOUT broadcasts reach it, and
	 * each one closes this activity.
	 */
	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Actions.LOGOUT.equals(intent.getAction())) {
				finish();
			}
		}
	};

	private IntentFilter makeLocalFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Actions.LOGOUT);
		return filter;
	}

	/**
	 * Actions for the system-wide receiver mBatInfoReceiver: screen on, JPush notification click
	 * and connectivity change.
	 */
	private IntentFilter makeFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(JPushReceiver.ACTION_CLICK_PUSH_NOTIFICATION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		return filter;
	}

	/**
	 * Binding is asynchronous, so mBluetoothService is still null when openBluetooth and initView
	 * run; it is first set in onServiceConnected.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		registerReceiver(mBatInfoReceiver, makeFilter());
		LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, makeLocalFilter());
		Intent gattServiceIntent = new Intent(this, BluetoothService.class);
		this.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		// Stores only the screen height, in Parameter.HEIGHT.
		getDisplayMetris();
		openBluetooth();
		saveUser = LoginUtils.getUser(this);
		JPushInterface.init(getApplicationContext());
		JPushInterface.resumePush(getApplicationContext());
		// The JPush calls run after the views are set up; setLatestNotificationNumber with 1 keeps
		// a single notification on screen.
		JPushInterface.setLatestNotificationNumber(this, 1); // 只保留最新的一条通知
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Teardown stops push and both receivers, then the player, the alarm and auto-connect
		// timers and the watchdog, and unbinds last, only when isBind says a binding exists.
		Log.e(TAG, "onDestroy");
		JPushInterface.stopPush(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
		unregisterReceiver(mBatInfoReceiver);
		if (musicPlayer != null) {
			musicPlayer.stop();
			musicPlayer = null;
		}
		if (mAlarmTimer != null) {
			mAlarmTimer.cancel();
			mAlarmTimer = null;
		}
		if (mAutoTimer != null) {
			mAutoTimer.cancel();
			mAutoTimer = null;
		}
		stopDisConnectedTimer();
		if (isBind) {
			this.unbindService(mServiceConnection);
			isBind = false;
		}
		super.onDestroy();
	}

	/** 打开手机蓝牙 **/
	private void openBluetooth() {
		// With no adapter, initView is skipped, so no fragment is added and radioButtons and
		// mFragmentRadioGroup stay null.
		if (MyApp.getBluetoothAdapter() == null) {
			Parameter.isBluetoothOpen = false;
			showToast(R.string.bluetooth_is_not_available);
		} else {
			if (!MyApp.getBluetoothAdapter().isEnabled()) {
				Parameter.isBluetoothOpen = false;
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The user's answer comes back in onActivityResult under REQUEST_ENABLE_BT; the
				// view is built at once without waiting for it.
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			} else {
				Parameter.isBluetoothOpen = true;
			}
			initView();
		}
	}

	// 蓝牙开启对话框及横屏界面返回后的处理
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Two request codes come back here: REQUEST_ENABLE_BT from openBluetooth and NOT_CONNECTED
		// from the SpeedActivity launch in sendMessage.
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				Parameter.isBluetoothOpen = true;
			} else {
				Parameter.isBluetoothOpen = false;
				showToast(R.string.bluetooth_is_close);
			}
			break;
		case NOT_CONNECTED:
			switch (resultCode) {
			// Checking quitButton fires no fragment switch, because the check listener has no case
			// for it, so these branches call changeFragment themselves; checking brokenTipsButton
			// lets the listener switch to page 3.
			case NOT_CONNECTED:
				changeRadioButton(R.id.quitButton);
				changeFragment(currentFragment, 0);
				currentFragment = 0;
				from = 0;
				break;
			case BROKEN_TIPS:
				changeRadioButton(R.id.brokenTipsButton);
				break;
			case ERROR_CODE:
				changeRadioButton(R.id.quitButton);
				changeFragment(currentFragment, 0);
				currentFragment = 0;
				from = 0;
				break;
			}
		}
	}

	// 初始化布局组件
	private void initView() {
		// All five fragments are added and hidden in one transaction, and then only page 0 is
		// shown; commitAllowingStateLoss does not throw if the state was already saved.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			transaction.add(R.id.realtabcontent, fragments[i]);
			transaction.hide(fragments[i]);
		}
		transaction.show(fragments[0]);
		transaction.commitAllowingStateLoss();
		mFragmentRadioGroup = (RadioGroup) findViewById(R.id.fragmentButton);
		mFragmentRadioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
		mQuitButton = (RadioButton) findViewById(R.id.quitButton);
		mSettingButton = (RadioButton) findViewById(R.id.settingButton);
		mAboutUsButton = (RadioButton) findViewById(R.id.aboutUsButton);
		mBrokenTipsButton = (RadioButton) findViewById(R.id.brokenTipsButton);
		mMainButton = (RadioButton) findViewById(R.id.mainButton);

		// Same order as the fragments array; changeRadioButton walks this array.
		radioButtons = new RadioButton[] { mQuitButton, mSettingButton, mAboutUsButton, mBrokenTipsButton, mMainButton };
		// 设置默认选中的fragment
		mQuitButton.setChecked(true);
		// Only the quit button gets a click listener, so tapping it runs quit() even when it is
		// already checked, which the check listener alone would not do.
		mQuitButton.setOnClickListener(onClickListener);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.quitButton:
				quit();
				break;
			}
		}

	};

	/**
	 * When a device is connected or auto-connecting, asks for confirmation first; confirming
	 * disconnects, clears the stored address and password and shows page 0, while cancelling
	 * re-checks the button of the page saved in from.
	 */
	private void quit() {
		if (!isClick) {
			isClick = true;
			if (Parameter.isConnected || Parameter.isAutoConnected) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setTitle(getResources().getString(R.string.tips));
				// A live connection gets the disconnect prompt; auto-connect alone gets the
				// cancel-auto-connect prompt.
				if (Parameter.isConnected)
					builder.setMessage(getResources().getString(R.string.not_connected));
				else
					builder.setMessage(getResources().getString(R.string.cancel_auto_connected));
				builder.setPositiveButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								isClick = false;
								if (mBluetoothService != null) {
									// Marks the disconnect as started by the user, so
									// receStateData(0) later skips starting the auto-reconnect
									// timer.
									Parameter.isInitiativeNotConnected = true;
									Parameter.isAutoConnected = false;
									Parameter.isClickConnect = false;
									Parameter.isBackgroundRun = true;
									sendMessage2Fragment(0, "2");
									// disconnect runs off the main thread and is called twice, 300
									// ms apart.
									new Thread() {
										public void run() {
											mBluetoothService.disconnect();
											try {
												Thread.sleep(300);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											mBluetoothService.disconnect();
										}
									}.start();
								}
								// These run even with no service, and the empty stored address
								// makes any running AutoConnectTimerTask cancel itself on its next
								// tick.
								Parameter.isAutoConnected = false;
								Parameter.isConnected = false;
								Parameter.savaToSharedStr(MainActivity.this, "address", "");
								Parameter.savaToSharedStr(MainActivity.this, "password", "");
								changeFragment(currentFragment, 0);
								currentFragment = 0;
							}

						});
				builder.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								isClick = false;
								// For from 0 or any value outside 1 to 4, no button is re-checked.
								switch (from) {
								case 1:
									changeRadioButton(R.id.settingButton);
									break;
								case 2:
									changeRadioButton(R.id.aboutUsButton);
									break;
								case 3:
									changeRadioButton(R.id.brokenTipsButton);
									break;
								case 4:
									changeRadioButton(R.id.mainButton);
									break;
								}
							}

						});
				builder.show();
			} else {
				isClick = false;
				changeFragment(currentFragment, 0);
				currentFragment = 0;
			}
		}
	}

	// 点击屏幕后改变checkid
	public void changeRadioButton(int buttonId) {
		// Checking a button fires onCheckedChangeListener, which swaps fragments; every other
		// button is unchecked explicitly.
		for (int i = 0; i < radioButtons.length; i++) {
			if (buttonId == radioButtons[i].getId()) {
				radioButtons[i].setChecked(true);
			} else {
				radioButtons[i].setChecked(false);
			}
		}
	}

	private RadioButton[] radioButtons;
	/**
	 * Each case switches the page, records it in from as the page quit() returns to on cancel, and
	 * updates currentFragment; the settings page is also sent "refresh".
	 */
	RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.mainButton:
				changeFragment(currentFragment, 4);
				// 设置退出后的返回的fragment
				from = 4;
				currentFragment = 4;
				break;
			case R.id.brokenTipsButton:
				changeFragment(currentFragment, 3);
				// 设置退出后的返回的fragment
				from = 3;
				currentFragment = 3;
				break;
			case R.id.aboutUsButton:
				changeFragment(currentFragment, 2);
				// 设置退出后的返回的fragment
				from = 2;
				currentFragment = 2;
				break;
			case R.id.settingButton:
				changeFragment(currentFragment, 1);
				// 刷新界面状态
				sendMessage2Fragment(1, "refresh");

				// 设置退出后的返回的fragment
				from = 1;
				currentFragment = 1;
				break;
			}
		}
	};

	/**
	 * 切换fragment
	 * 
	 * @param from
	 * @param to
	 */
	private void changeFragment(int from, int to) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Equal indexes change nothing. Leaving page 0 removes QuitFragment rather than hiding it.
		// Example: from 0 to 4, where fragments[4] was already added by initView, takes the else
		// branch, hides every added fragment, removes fragments[0] and shows fragments[4]; a later
		// move back to 0 finds fragments[0] no longer added and adds it again in the first branch.
		if (from != to) {
			if (!fragments[to].isAdded()) {
				transaction.add(R.id.realtabcontent, fragments[to]);
				if (from == 0) {
					transaction.remove(fragments[0]);
				} else {
					transaction.hide(fragments[from]);
				}
				for (int i = 0; i < fragments.length; i++) {
					if (fragments[i].isAdded()) {
						transaction.hide(fragments[i]);
					}
				}
				transaction.show(fragments[to]);
				transaction.commitAllowingStateLoss();
			} else {
				for (int i = 0; i < fragments.length; i++) {
					if (fragments[i].isAdded()) {
						transaction.hide(fragments[i]);
					}
				}
				if (from == 0) {
					transaction.remove(fragments[0]);
				} else {
					transaction.hide(fragments[from]);
				}
				transaction.show(fragments[to]);
				transaction.commitAllowingStateLoss();
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.tips));
			builder.setMessage(getResources().getString(R.string.is_exit));
			builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel), null);
			builder.show();

			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (SettingFragment.isBat) {
				mBluetoothService.sendMessage(SendMessage.lock, true);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (SettingFragment.isBat) {
				mBluetoothService.sendMessage(SendMessage.unlock, true);
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	// 屏幕点亮、推送点击及网络变化广播
	private final BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The screen-on case only posts BAT_SEND, so the send happens in the handler.
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// 接收手机屏幕打开的广播
				if (SettingFragment.isBat) {
					handler.sendEmptyMessage(BAT_SEND);
				}
			} else if (JPushReceiver.ACTION_CLICK_PUSH_NOTIFICATION.equals(action)) {
				// Checking aboutUsButton fires the check listener, which shows page 2.
				mFragmentRadioGroup.check(R.id.aboutUsButton);
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo.State wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				// Mobile NetworkInfo may be null, making mobileState null; then only the last
				// branch, which tests wifi alone, can match. Each branch only logs.
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo.State mobileState = mobile == null ? null : mobile.getState();
				if (wifiState != null && mobileState != null && NetworkInfo.State.CONNECTED != wifiState
						&& NetworkInfo.State.CONNECTED == mobileState) {
					Log.i(TAG, "手机网络连接成功");
				} else if (wifiState != null && mobileState != null
						&& NetworkInfo.State.CONNECTED != wifiState
						&& NetworkInfo.State.CONNECTED != mobileState) {
					// 没有任何网络，不处理
				} else if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
					Log.i(TAG, "无线网络连接成功");
				}

			}
		}
	};

	// 主线程消息处理
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Created on the main thread, so worker threads and timer tasks post here for any
			// change to the views.
			switch (msg.what) {
			case ERROR_CODE:
				// msg.obj must hold an Integer for this cast.
				int code = (Integer) msg.obj;
				String data = getString(R.string.error_code, code);
				showToast(data);
				break;
			case BROKEN_TIPS:
				changeRadioButton(R.id.brokenTipsButton);
				break;
			case NOT_CONNECTED:
				// Example: two NOT_CONNECTED messages in a row switch pages only once; a MAIN
				// message resets the guard for the next disconnect.
				if (!isJumpQuit) {
					isJumpQuit = true;
					changeRadioButton(R.id.quitButton);
					changeFragment(currentFragment, 0);
					currentFragment = 0;
					from = 0;
				}
				break;
			case MAIN:
				changeRadioButton(R.id.mainButton);
				isJumpQuit = false;
				break;
			case BAT_SEND:
				// When connected and sends are not yet stopped, sets isStopSend and sleeps
				// Parameter.START_SLEEP on this handler's thread before sending unlock.
				if (ISSTATE != 18) {
					if (Parameter.isConnected && !Parameter.isStopSend) {
						Parameter.isStopSend = true;
						try {
							Thread.sleep(Parameter.START_SLEEP);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					mBluetoothService.sendMessage(SendMessage.unlock, true);
				}
				break;
			default:
				break;
			}
		}
	};

	// 超时断线
	private synchronized void startDisConnectedTimer() {
		// Cancels any pending countdown first, so each new frame moves the 5000 ms deadline
		// forward and only one task is ever pending.
		if (mDisConnectedTimer != null) {
			mDisConnectedTimer.cancel();
			mDisConnectedTimer = null;
		}
		mDisConnectedTimer = new Timer();
		mDisConnectedTimer.schedule(new DisConnectedTimerTask(), 5000);
	}

	private synchronized void stopDisConnectedTimer() {
		if (mDisConnectedTimer != null) {
			mDisConnectedTimer.cancel();
			mDisConnectedTimer = null;
		}
	}

	class DisConnectedTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's own thread; disconnects only when the service is bound and the
			// adapter is on.
			if (mBluetoothService != null && MyApp.getBluetoothAdapter().isEnabled()) {
				Log.e(TAG, "超过五秒断线");
				mBluetoothService.disconnect();
			}
		}
	}

	@Override
	public void receSrcData(final byte[] srcData) {
		// Each frame is handled on a new thread; Parameter.isOperation selects full handling or
		// the check for whether to enter operation mode.
		new Thread() {
			public void run() {
				if (Parameter.isOperation) {
					// Any frame in operation mode restarts the 5 s watchdog before it is parsed.
					startDisConnectedTimer();
					String address = Parameter.getToShareStr(mContext, "address");
					ReceiveMessage receiveMessage = new ReceiveMessage(srcData, MainActivity.this, address,
							MainActivity.this);
					// 断开连接
					if (receiveMessage.isClear()) {
						// A clear frame ends the session: the disconnect is marked as started by
						// the user, the stored address is erased and receStateData(0) runs at
						// once; the return skips the forwarding at the end.
						if (mBluetoothService != null) {
							Parameter.isInitiativeNotConnected = true;
							mBluetoothService.disconnect();
							mBluetoothService.close();
							Parameter.savaToSharedStr(MainActivity.this, "address", "");
							receStateData(0);
						}
						return;
					} else {
						// BROKEN_TIPS is 4, so the frame goes to fragments[4]; apart from two
						// specific three-byte frames, the handler then switches to the broken-tips
						// button.
						if (receiveMessage.voiceBroadcast(true, true)) {
							// 将报错的与管理员信息传给fragment
							sendMessage2Fragment(BROKEN_TIPS, srcData);
							if (!Arrays.equals(srcData, new byte[] { (byte) 0xc3, 0x01, 0x0c })
									&& !Arrays.equals(srcData, new byte[] { (byte) 0xc3, 0x01, 0x0d })) {
								Message message = handler.obtainMessage(BROKEN_TIPS);
								message.sendToTarget();
							}
						}
						// setDetailData is called a second time for the visibility check; a true
						// result updates ISSTATE.
						if (receiveMessage.setDetailData()) {
							ISSTATE = receiveMessage.getmState();
						}
						if (receiveMessage.setDetailData() && fragments[BROKEN_TIPS].isVisible()) {
							// 将界面显示界面发送
							sendMessage2Fragment(BROKEN_TIPS, srcData);
						}

						// 接收开始报警指令
						if (receiveMessage.isStartAlarm()) {
							// 判断是否打开手机报警
							String mobileAlarm = Parameter.getToShareStr(MainActivity.this, "mobileAlarm");
							// isAlarm is set whatever mobileAlarm holds, so a later "startAlarm"
							// from a fragment can still start the timer.
							Parameter.isAlarm = true;
							// An empty or missing setting counts as the phone alarm being on.
							if ("true".equals(mobileAlarm) || "".equals(mobileAlarm) || mobileAlarm == null) {
								// The null check keeps a single alarm timer; it is made under the lock,
								// as each frame runs on a thread of its own. It fires at once and
								// then every 3000 ms.
								synchronized (MainActivity.this) {
									if (mAlarmTimer == null) {
										mAlarmTimer = new Timer();
										mAlarmTimer.schedule(new AlarmTimerTask(), 0, 3000);
									}
								}
							}
						}
						// 停止报警指令
						if (receiveMessage.isStopAlarm()) {
							// Stopping clears isAlarm, so later "startAlarm" commands do nothing
							// until a new start frame arrives.
							Parameter.isAlarm = false;
							if (mAlarmTimer != null) {
								mAlarmTimer.cancel();
								mAlarmTimer = null;
							}
							if (musicPlayer != null) {
								musicPlayer.stop();
								musicPlayer = null;
							}
						}
						// 接收锁车、解锁、启动指令的结果
						if (receiveMessage.isLock() || receiveMessage.isUnlock() || receiveMessage.isStart()) {
							// Lock, unlock and start results also go to fragments[4].
							sendMessage2Fragment(BROKEN_TIPS, srcData);
						}
						// Holds this frame's thread for 100 ms before the final forwarding.
						SystemClock.sleep(100);
					}
				} else {
					// Outside operation mode, the voice prompt plays only when the current page is
					// not 0; if either parse succeeds, sending "operation" to itself (9 bytes)
					// enters operation mode, provided a device is connected.
					String address = Parameter.getToShareStr(mContext, "address");
					ReceiveMessage receiveMessage = new ReceiveMessage(srcData, MainActivity.this, address,
							MainActivity.this);
					boolean isVoice = false;
					if (currentFragment != 0) {
						isVoice = true;
					}
					if (receiveMessage.voiceBroadcast(isVoice, false) || receiveMessage.setDetailData()) {
						sendMessage("operation".getBytes());
					}
				}
				// Together these forward to the current page unless it is 4 while connected; at
				// most one of the two conditions can be true.
				if (currentFragment != BROKEN_TIPS && Parameter.isConnected) {
					sendMessage2Fragment(currentFragment, srcData);
				}
				if (!Parameter.isConnected) {
					sendMessage2Fragment(currentFragment, srcData);
				}
			}
		}.start();
	}

	@Override
	public void receStateData(final int state) {
		// State 0 means disconnected and 1 means connected; other values are ignored.
		switch (state) {
		case 0:
			// 断开连接
			Parameter.isOperation = false;
			Parameter.isAutoConnected = false;
			if (mAlarmTimer != null) {
				mAlarmTimer.cancel();
				mAlarmTimer = null;
			}
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer = null;
			}
			stopDisConnectedTimer();
			Parameter.isConnected = false;
			sendMessage2Fragment(BROKEN_TIPS, "disConnected");
			sendMessage2Fragment(1, "disConnected");
			Message message = handler.obtainMessage(NOT_CONNECTED);
			message.sendToTarget();
			// isAutoConnected was cleared just above, so the inner check depends only on
			// isClickConnect and isBackgroundRun; QuitFragment gets "4" after 500 ms.
			if (!Parameter.isInitiativeNotConnected && Parameter.isBluetoothOpen) {
				if (!Parameter.isAutoConnected && !Parameter.isClickConnect && !Parameter.isBackgroundRun) {
					new Thread() {
						public void run() {
							SystemClock.sleep(500);
							sendMessage2Fragment(0, "4");
						};
					}.start();
				}

				// Started only if none is running: first try after 3000 ms, then one every 2500
				// ms, until AutoConnectTimerTask cancels it.
				if (mAutoTimer == null) {
					mAutoTimer = new Timer();
					Parameter.isAutoConnected = true;
					mAutoTimer.schedule(new AutoConnectTimerTask(), 3000, 2500);
				}
			}
			break;

		case 1:
			// 开启连接
			new Thread() {
				public void run() {
					// Waits 1000 ms and checks the service's state before setting isConnected and
					// telling fragments[4] "connect".
					SystemClock.sleep(1000);
					if (mBluetoothService != null && mBluetoothService.getConnectedState() == BluetoothProfile.STATE_CONNECTED) {
						Parameter.isConnected = true;
						sendMessage2Fragment(BROKEN_TIPS, "connect");
					}
				}
			}.start();
			break;
		}
	}

	/**
	 * Any exception in the lookup or cast, including an index outside 0 to 4, is rethrown as a
	 * ClassCastException naming this activity; the string is sent as getBytes() in the platform
	 * default charset.
	 */
	private void sendMessage2Fragment(int fragmentIndex, String data) {
		try {
			Fragment fragment = fragments[fragmentIndex];
			mainListener = (OnMainListener) fragment;
		} catch (Exception e) {
			throw new ClassCastException(toString() + " must implementOnMainListener");
		}
		if (null != mainListener) {
			mainListener.recvData(data.getBytes());
		}
	}

	/**
	 * Same as the string overload, with the bytes passed on unchanged.
	 */
	private void sendMessage2Fragment(int fragmentIndex, byte[] data) {
		try {
			Fragment fragment = fragments[fragmentIndex];
			mainListener = (OnMainListener) fragment;
		} catch (Exception e) {
			throw new ClassCastException(toString() + " must implementOnMainListener");
		}
		if (null != mainListener) {
			mainListener.recvData(data);
		}
	}

	/***
	 * 获取屏幕的高度
	 */
	private void getDisplayMetris() {
		// Fills the metrics from the default display; only heightPixels is kept.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Parameter.HEIGHT = displayMetrics.heightPixels;
	}

	// 接受fragment发来的信息
	@Override
	public void sendMessage(final byte[] message) {
		// Does nothing until the service is bound. Commands are told apart by length: 17 is a MAC
		// address such as AA:BB:CC:DD:EE:FF, 12 is "disconnected", 9 is "operation", "landscape"
		// or "stopAlarm", and 10 is "startAlarm". Any other length goes raw to the service, so a
		// raw frame of 9, 10, 12 or 17 bytes is never sent on.
		if (mBluetoothService != null) {
			final String data = new String(message);
			switch (message.length) {
			case 17:
				// 连接指定的mac地址
				if (MyApp.getBluetoothAdapter().isEnabled()) {
					new Thread() {
						public void run() {
							mBluetoothService.connect(data);
						}
					}.start();

				}
				break;
			case 12:
				// 开启子线程断开连接
				new Thread() {
					public void run() {
						if ("disconnected".equals(data)) {
							mBluetoothService.disconnect();
						}
					}
				}.start();
				break;
			case 9:
				if ("operation".equals(data)) {
					// Entering operation mode posts MAIN for the main page and clears every
					// connect-related flag, including the mark for a user-started disconnect.
					if (Parameter.isConnected) {
						handler.obtainMessage(MAIN).sendToTarget();
						Parameter.isOperation = true;
						Parameter.isAutoConnected = false;
						Parameter.isClickConnect = false;
						Parameter.isBackgroundRun = false;
						Parameter.isInitiativeNotConnected = false;
						final String reaction = Parameter.getToShareStr(this, "reaction");
						// A "true" or unset reaction setting opens reaction at the saved seekBar
						// level; a stored -1 is taken as level 4.
						if ("true".equals(reaction) || "".equals(reaction)) {
							int currentProgress = Parameter.getToShareInt(this, "seekBar");
							if(currentProgress == -1){
								currentProgress = 4;
							}
							final int progress = currentProgress;
							new Thread() {
								public void run() {
									// Each reaction command is sent five times, 50 ms apart, on a
									// worker thread.
									for (int i = 0; i < 5; i++) {
										mBluetoothService.sendMessage(SendMessage.openReaction(progress), true);
										SystemClock.sleep(50);
									}
								};
							}.start();
						} else {
							new Thread() {
								public void run() {
									for (int i = 0; i < 5; i++) {
										mBluetoothService.sendMessage(SendMessage.closeReaction, true);
										SystemClock.sleep(50);
									}
								};
							}.start();
						}
					}

				}

				// Its result comes back in onActivityResult under request code NOT_CONNECTED.
				if ("landscape".equals(data)) {
					// 跳转到横屏动画效果的界面
					Intent intent = new Intent(this, SpeedActivity.class);
					startActivityForResult(intent, NOT_CONNECTED);
				}

				if ("stopAlarm".equals(data)) {
					if (mAlarmTimer != null) {
						mAlarmTimer.cancel();
						mAlarmTimer = null;
					}
					if (musicPlayer != null) {
						musicPlayer.stop();
						musicPlayer = null;
					}
				}
				break;
			case 10:
				if ("startAlarm".equals(data)) {
					// Starts only if a start-alarm frame set isAlarm earlier and no alarm timer
					// exists: first run at once, then every 3000 ms.
					if (Parameter.isAlarm) {
						if (mAlarmTimer == null) {
							mAlarmTimer = new Timer();
							mAlarmTimer.schedule(new AlarmTimerTask(), 0, 3000);
						}
					}
				}
				break;

			default:
				// Logs only when the service reports the send as successful.
				if (mBluetoothService.sendMessage(message, true)) {
					Log.i(TAG, "发送数据给底层");
				}
				break;
			}

		}
	}

	@Override
	public void bluetoothState(int bluetoothState) {
		// Adapter state changes: on restarts auto-connect after 5000 ms unless the last disconnect
		// was started by the user; off marks the service disconnected, closes it and stops
		// auto-connect.
		switch (bluetoothState) {
		case BluetoothAdapter.STATE_ON:
			Parameter.isBluetoothOpen = true;
			Log.e(TAG, "蓝牙打开了");
			if (mAutoTimer != null) {
				mAutoTimer.cancel();
				mAutoTimer = null;
			}
			if (!Parameter.isInitiativeNotConnected) {
				mAutoTimer = new Timer();
				mAutoTimer.schedule(new AutoConnectTimerTask(), 5000, 2500);
			}
			break;

		case BluetoothAdapter.STATE_OFF:
			Parameter.isBluetoothOpen = false;
			Log.e(TAG, "蓝牙关闭了");
			// Set on this thread before the worker runs, so the service reports disconnected at
			// once.
			mBluetoothService.setmConnectionState(BluetoothService.STATE_DISCONNECTED);
			new Thread() {
				public void run() {
					try {
						mBluetoothService.disconnect();
						mBluetoothService.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
			if (mAutoTimer != null) {
				mAutoTimer.cancel();
				mAutoTimer = null;
			}
			// Tells QuitFragment "5" after Bluetooth turns off.
			sendMessage2Fragment(0, "5");
			break;
		default:
			break;
		}
	}

	// 报警定时任务：震动并播放报警音
	class AlarmTimerTask extends TimerTask {
		@Override
		public void run() {
			long[] pattern = { 300, 600, 300, 600 };
			VibratorUtil.Vibrate(MainActivity.this, pattern, false);
			// 初始化报警音乐
			musicPlayer = MusicPlayer.getInstance(MainActivity.this);
			if (musicPlayer.isEnd()) {
				musicPlayer.play(R.raw.alarm);
			}
		}

	}

	// 绑定蓝牙服务
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothService = ((BluetoothService.LocalBinder) service).getService();
			mBluetoothService.startForeground(1, new Notification());
			isBind = true;
			if (!mBluetoothService.initialize()) {
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the field is cleared; isBind stays true, so onDestroy still unbinds.
			mBluetoothService = null;
		}
	};

	/**
	 * 自动连接蓝牙
	 */
	class AutoConnectTimerTask extends TimerTask {
		@Override
		public void run() {
			final String address = Parameter.getToShareStr(MyApp.getmContext(), "address");
			if (address != null && !"".equals(address)) {
				if (mBluetoothService != null && MyApp.getBluetoothAdapter().isEnabled()) {
					// 设置自动连接标志
					Parameter.isAutoConnected = true;
					if (mBluetoothService.getConnectedState() == BluetoothProfile.STATE_CONNECTED) {
						if (mAutoTimer != null) {
							mAutoTimer.cancel();
							mAutoTimer = null;
						}
					} else {
						new Thread() {
							public void run() {
								mBluetoothService.connect(address);
							}
						}.start();
					}
				}
			} else {
				if (mAutoTimer != null) {
					mAutoTimer.cancel();
					mAutoTimer = null;
				}
			}
		}
	}

}
