/*
 * Drives a vehicle dashboard screen: four command buttons send byte commands through mListener,
 * and frames received in recvData become Handler messages that update the connection icon, status
 * lights, speed pointer, temperature and charge level. View changes run in handleMessage or on the
 * UI thread, while sends and sleeps run on short-lived worker threads. Sending is paced by the
 * shared Parameter.isStopSend flag: sendMessage raises it and waits START_SLEEP, and the touch
 * worker clears it after a further pause. Start needs two presses within 2.5 s, and an alarm state
 * makes a Timer flash the tip light until a lock, unlock, start or stop-alarm reply cancels it.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.entity.Data;
import com.telvitor.bodyguards_xiaodao.utils.ImageUtil;
import com.telvitor.bodyguards_xiaodao.utils.Parameter;
import com.telvitor.bodyguards_xiaodao.utils.ReceiveMessage;
import com.telvitor.bodyguards_xiaodao.utils.SendMessage;
import com.telvitor.bodyguards_xiaodao.utils.SpeedAndTempertura;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragment extends BaseFrament {

	private final String TAG = "MainFragment";
	/**
	 * Message codes for handler. Every code in this class, 1 to 11, must stay distinct because one
	 * switch in handleMessage dispatches them all.
	 */
	private static final int LIGHT_TIP = 2;
	private static final int DATA = 1;
	private ImageView mDialImageView, mCarConnectImageView;
	private TextView mTemperatureTextView, mEnergyTextView;
	private ImageView mEnergyImageView, mPointerImageView, mLockImageView,
			mUnlockImageView, mTipImageView, mStartImageView;
	private Button mLockButton, mUnlockButton, mStartButton, mFindCarButton;

	/**
	 * Repeats FlickerTimerTask every second while an alarm state is reported, and is null when
	 * nothing is flashing. It is cancelled on lock, unlock, start, stop-alarm and onDestroy.
	 */
	private Timer mFlickerTimer;
	/**
	 * Set by the second start press so that the delayed "press again" toast from the first press
	 * is not shown.
	 */
	private boolean isStopShow = false;
	/**
	 * True after a start state (LIGHT_START). A long press on lock sends lock only while this is
	 * true, and a short press only while it is false. It is written on the handler thread and read
	 * on worker threads.
	 */
	private boolean isStart = false;
	private boolean isLongPress = false;
	/**
	 * True from the first start press until the 2.5 s window runs out or a second press comes. It
	 * is static, so every instance of this fragment shares it.
	 */
	private static boolean isSend;

	private TextView navigationTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_main, null);

		mLockButton = (Button) view.findViewById(R.id.lockButton_main);
		mUnlockButton = (Button) view.findViewById(R.id.unlockButton_main);
		mStartButton = (Button) view.findViewById(R.id.startButton_main);
		mFindCarButton = (Button) view.findViewById(R.id.findCarButton_main);

		mTemperatureTextView = (TextView) view
				.findViewById(R.id.temperatureTextView_main);
		mEnergyTextView = (TextView) view
				.findViewById(R.id.energyTextView_main);
		mEnergyImageView = (ImageView) view
				.findViewById(R.id.energyImageView_main);
		mLockImageView = (ImageView) view.findViewById(R.id.lockStae_main);
		mUnlockImageView = (ImageView) view.findViewById(R.id.unlockStae_main);
		mStartImageView = (ImageView) view.findViewById(R.id.startStae_main);
		mTipImageView = (ImageView) view.findViewById(R.id.tipStae_main);
		mPointerImageView = (ImageView) view
				.findViewById(R.id.pointerImageView_main);
		mCarConnectImageView = (ImageView) view
				.findViewById(R.id.carConnectImageView_main);
		mDialImageView = (ImageView) view.findViewById(R.id.dialView);

		/********************** 导航 ******************************/
		navigationTextView = (TextView) view.findViewById(R.id.navigation_main);
		navigationTextView.setOnClickListener(this);
		/********************** 导航 end ******************************/

		if (Parameter.isConnected) {
			mCarConnectImageView.setImageResource(R.drawable.car_line_on);
		}
		int resId;
		// When Parameter.HEIGHT is below 1000, the smaller pointer image and smaller temperature
		// text are used.
		if (Parameter.HEIGHT < 1000) {
			resId = R.drawable.zhizhen800;
			mTemperatureTextView.setTextSize(10);
		} else {
			resId = R.drawable.zhizhen03;
		}
		mPointerImageView.setImageResource(resId);

		mLockButton.setOnTouchListener(onTouchListener);
		// A long press is how lock is sent while the vehicle is started. After 1.5 s on a worker
		// thread the button is un-pressed and lock is sent only if isStart is set. isLongPress
		// tells the ACTION_UP code not to send lock again, and returning true consumes the long
		// click.
		mLockButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				isLongPress = true;
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// setPressed must run on the UI thread, so it is posted from the worker.
						mLockButton.post(new Runnable() {

							@Override
							public void run() {
								mLockButton.setPressed(false);
							}
						});
						if (isStart) {
							sendMessage(SendMessage.lock);
						}
					}
				}.start();
				return true;
			}
		});
		mUnlockButton.setOnTouchListener(onTouchListener);
		mStartButton.setOnTouchListener(onTouchListener);
		mFindCarButton.setOnTouchListener(onTouchListener);
		// The dial tap is handled in onClick.
		mDialImageView.setOnClickListener(this);

		// The buttons start disabled and grey, and the connected message enables them.
		resetBtn(false);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A double tap on the dial while connected asks the listener for landscape. The first tap
		// opens a window that a SPEED_ACTIVITY message closes after 5000 ms. A second tap inside
		// the window sends "landscape" once, guarded by Parameter.isLandscape.
		case R.id.dialView:
			if (Parameter.isConnected) {
				if (!isIntoSpeedActivity) {
					isIntoSpeedActivity = true;
					handler.sendEmptyMessageDelayed(SPEED_ACTIVITY, 5000);
				} else {
					isIntoSpeedActivity = false;
					if (!Parameter.isLandscape && mListener != null) {
						Parameter.isLandscape = true;
						mListener.sendMessage("landscape".getBytes());
					}
				}
			}
			break;
		/********************** 导航 ******************************/
		case R.id.navigation_main:

			Intent intent = new Intent(getActivity(), MyNaviActivity.class);
			startActivity(intent);

			break;

		/********************** 导航 end ******************************/

		default:
			break;
		}
	}

	// 点击
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Bounds are in the view's own coordinates, the same as event.getX/getY, so the finger
			// is inside when 0 <= x <= width and 0 <= y <= height.
			int left = 0;
			int top = 0;
			int right = v.getWidth();
			int bottom = v.getHeight();
			float x = event.getX();
			float y = event.getY();
			cancelToast();
			switch (event.getAction()) {
			// Pressing one button disables the other three, so a single touch can issue only one
			// command.
			case MotionEvent.ACTION_DOWN:
				v.setPressed(true);
				switch (v.getId()) {
				case R.id.lockButton_main:
					mUnlockButton.setEnabled(false);
					mFindCarButton.setEnabled(false);
					mStartButton.setEnabled(false);
					break;
				case R.id.unlockButton_main:
					mFindCarButton.setEnabled(false);
					mStartButton.setEnabled(false);
					mLockButton.setEnabled(false);
					break;
				case R.id.startButton_main:
					mUnlockButton.setEnabled(false);
					mFindCarButton.setEnabled(false);
					mLockButton.setEnabled(false);
					break;
				case R.id.findCarButton_main:
					mUnlockButton.setEnabled(false);
					mStartButton.setEnabled(false);
					mLockButton.setEnabled(false);
					break;
				default:
					break;
				}
				break;
			// Sliding outside only drops the pressed look. The release check below decides whether
			// anything is sent.
			case MotionEvent.ACTION_MOVE:

				if (x < left || x > right || y < top || y > bottom) {
					v.setPressed(false);
				}
				break;
			case MotionEvent.ACTION_UP:

				// All buttons are re-enabled on every release, including a release outside the
				// bounds.
				mUnlockButton.setEnabled(true);
				mFindCarButton.setEnabled(true);
				mStartButton.setEnabled(true);
				mLockButton.setEnabled(true);
				mUnlockButton.setPressed(false);
				mFindCarButton.setPressed(false);
				mStartButton.setPressed(false);
				mLockButton.setPressed(false);

				// A release outside the button cancels without sending, and returning true
				// consumes the event.
				if (x < left || x > right || y < top || y > bottom) {
					return true;
				}

				// Sending runs off the UI thread because sendMessage and send may sleep.
				new Thread() {
					@Override
					public void run() {
						if (mListener != null) {
							switch (v.getId()) {
							case R.id.lockButton_main:
								// A short press locks only while the vehicle is not started. After
								// a long press the long-click thread has already handled lock, so
								// only the flag is cleared.
								if (!isLongPress) {
									if (!isStart) {
										sendMessage(SendMessage.lock);
									}
								} else {
									isLongPress = false;
								}
								break;
							case R.id.unlockButton_main:
								sendMessage(SendMessage.unlock);
								break;
							case R.id.startButton_main:
								send();
								break;
							case R.id.findCarButton_main:
								sendMessage(SendMessage.findCar);
								break;
							default:
								break;
							}
						}
						// isStopSend is held for 1 s after lock, or for STOP_SLEEP after the other
						// commands, before the next command may wait and send again.
						if (v.getId() == R.id.lockButton_main) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							try {
								Thread.sleep(Parameter.STOP_SLEEP);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						Parameter.isStopSend = false;
					}
				}.start();
				break;
			}
			return false;
		}
	};

	@Override
	public void onDestroy() {
		// Stops the flicker task so that it no longer posts to handler after the fragment is
		// destroyed.
		if (mFlickerTimer != null) {
			mFlickerTimer.cancel();
			mFlickerTimer = null;
		}
		super.onDestroy();
	}

	/**
	 * When connected with no send pending, it raises isStopSend and blocks the calling thread for
	 * START_SLEEP before sending. If the flag is already raised, or there is no connection, the
	 * data goes out at once. The caller's thread clears the flag afterwards, so this is meant for
	 * worker threads.
	 */
	private void sendMessage(byte[] data) {

		if (Parameter.isConnected && !Parameter.isStopSend) {
			Parameter.isStopSend = true;
			try {
				Thread.sleep(Parameter.START_SLEEP);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mListener.sendMessage(data);

	}

	/**
	 * Start needs two presses. The first opens a window, schedules a "press again" toast at 500 ms
	 * and schedules a SEND message at 2500 ms that closes the window. A second press inside the
	 * window suppresses the toast and sends start. Example: presses at 0 ms and 1200 ms send
	 * start. Presses at 0 ms and 3000 ms only open a new window, because SEND cleared isSend at
	 * 2500 ms.
	 */
	private void send() {

		if (!isSend) {
			isSend = true;
			isStopShow = false;
			handler.sendEmptyMessageDelayed(SEND_TOAST, 500);
			handler.sendEmptyMessageDelayed(SEND, 2500);
		} else {
			isStopShow = true;
			isSend = false;
			cancelToast();
			// Uses the same pacing as sendMessage, then holds isStopSend for STOP_SLEEP before
			// releasing it.
			new Thread() {

				@Override
				public void run() {
					if (Parameter.isConnected && !Parameter.isStopSend) {
						Parameter.isStopSend = true;
						try {
							Thread.sleep(Parameter.START_SLEEP);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					mListener.sendMessage(SendMessage.start);
					SystemClock.sleep(Parameter.STOP_SLEEP);
					Parameter.isStopSend = false;
				}
			}.start();

		}

	}

	@Override
	public void recvData(byte[] message) {
		super.recvData(message);

		// Connection notices arrive as text. The length is checked first so that only 9- and
		// 12-byte frames are compared as strings. Other frames of those lengths fall through to
		// parsing.
		switch (message.length) {
		case 9:
			String text = new String(message);
			if ("connected".equals(text)) {
				Message msg = handler.obtainMessage(connected);
				msg.sendToTarget();
				return;
			}
			break;
		case 12:
			String data = new String(message);
			if ("disConnected".equals(data)) {
				Message msg = handler.obtainMessage(disconnected);
				msg.sendToTarget();
				return;
			}

			break;

		default:
			break;
		}

		// Any other frame received while connected posts connected again, which re-enables the
		// buttons each time.
		if (Parameter.isConnected) {
			Message msg = handler.obtainMessage(connected);
			msg.sendToTarget();
		}
		// The stored "address" value is passed to ReceiveMessage with the frame. setDetailData
		// returns true when it has decoded a full data frame.
		String address = Parameter.getToShareStr(mContext, "address");
		ReceiveMessage receiveMessage = new ReceiveMessage(message, mContext, address,
				activity);
		if (receiveMessage.setDetailData()) {
			Data data = new Data();
			data.setmTemperature(receiveMessage.getTemperature());
			data.setmEnergy(receiveMessage.getEnergy());
			data.setmSpeed(receiveMessage.getSpeed());
			data.setmState(receiveMessage.getmState());
			Message msg = handler.obtainMessage(DATA, data);
			msg.sendToTarget();
		} else {
			// On a stop-alarm reply, flashing ends and Parameter.isAlarm is cleared. After
			// STOP_SLEEP, DARK_TIP is posted to switch the tip light off.
			if (receiveMessage.isStopAlarm()) {
				if (mFlickerTimer != null) {
					Parameter.isAlarm = false;
					mFlickerTimer.cancel();
					mFlickerTimer = null;
				}
				try {
					Thread.sleep(Parameter.STOP_SLEEP);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage(DARK_TIP);
				msg.sendToTarget();
			} else {
				// Otherwise ReceiveMessage decides whether the frame is a reply worth announcing.
				// Only then are the two exact three-byte frames matched to light the unlock or
				// lock indicator.
				boolean isTip = receiveMessage.voiceBroadcast(false, false);
				if (isTip) {
					if (Arrays.equals(message, new byte[] { (byte) 0xC3, 0x01, 0x0D })) {// 解锁成功
						Message msg = handler.obtainMessage(LIGHT_UNLOCK);
						msg.sendToTarget();
					} else if (Arrays.equals(message, new byte[] { (byte) 0xC3, 0x01, 0x0C })) {
						Message msg = handler.obtainMessage(LIGHT_LOCK);
						msg.sendToTarget();
					}
				}

			}

		}
	}

	/**
	 * Clamps to 0..100 and picks the icon for the multiple of ten at or below the value. The text
	 * is red below 20 and green otherwise. Example: 35 uses energy_30 in green and shows "35%",
	 * and 120 is shown as "100%".
	 */
	private void setEnergy(int energy) {

		if (energy > 100) {
			energy = 100;
		}
		if (energy < 0) {
			energy = 0;
		}

		if (energy < 10) {
			mEnergyImageView.setImageResource(R.drawable.energy_0);
			mEnergyTextView.setTextColor(Color.RED);
		} else if (energy < 20) {
			mEnergyTextView.setTextColor(Color.RED);
			mEnergyImageView.setImageResource(R.drawable.energy_10);
		} else if (energy < 30) {
			mEnergyTextView.setTextColor(Color.GREEN);
			mEnergyImageView.setImageResource(R.drawable.energy_20);
		} else if (energy < 40) {
			mEnergyTextView.setTextColor(Color.GREEN);
			mEnergyImageView.setImageResource(R.drawable.energy_30);
		} else if (energy < 50) {
			mEnergyTextView.setTextColor(Color.GREEN);
			mEnergyImageView.setImageResource(R.drawable.energy_40);
		} else if (energy < 60) {
			mEnergyTextView.setTextColor(Color.GREEN);
			mEnergyImageView.setImageResource(R.drawable.energy_50);
		} else if (energy < 70) {
			mEnergyTextView.setTextColor(Color.GREEN);
			mEnergyImageView.setImageResource(R.drawable.energy_60);
		} else if (energy < 80) {
			mEnergyTextView.setTextColor(Color.GREEN);
			mEnergyImageView.setImageResource(R.drawable.energy_70);
		} else if (energy < 90) {
			mEnergyTextView.setTextColor(Color.GREEN);
			mEnergyImageView.setImageResource(R.drawable.energy_80);
		} else if (energy < 100) {
			mEnergyTextView.setTextColor(Color.GREEN);
			mEnergyImageView.setImageResource(R.drawable.energy_90);
		} else {
			mEnergyTextView.setTextColor(Color.GREEN);
			mEnergyImageView.setImageResource(R.drawable.energy_100);
		}
		mEnergyTextView.setText(energy + "%");
	}

	/**
	 * The text is red from -34 to 0 and from 41 to 85, and green from 1 to 40. Values outside
	 * -34..85 keep the previous color, but the text still updates. Example: 30 shows a green
	 * "30°C", and 90 keeps the last color.
	 */
	private void setTempertura(int temperature) {
		if (temperature > -35 && temperature <= 0) {
			mTemperatureTextView.setTextColor(Color.RED);
		} else if (temperature > 0 && temperature <= 25) {
			mTemperatureTextView.setTextColor(Color.GREEN);
		} else if (temperature > 25 && temperature <= 40) {
			mTemperatureTextView.setTextColor(Color.GREEN);
		} else if (temperature > 40 && temperature <= 85) {
			mTemperatureTextView.setTextColor(Color.RED);
		}
		mTemperatureTextView.setText(temperature + "°C");

	}

	// get the speed progress bar scale
	private void setSpeed(int receSpeed) {

		int angle = SpeedAndTempertura.speed2Angle(mContext, receSpeed);
		if (angle >= 0) {
			setPointer(angle, 915);
		}
	}

	/**
	 * Bookkeeping for setPointer. lastDegress is the target of the latest animation, and the two
	 * times mark when it started and when the next call arrived.
	 */
	private double lastDegress;
	private long mStartAnimationTime;
	private long mEndAnimationTime;

	/**
	 * Maps a battery voltage to 0..100 in steps of 10, using the pack rating stored as
	 * "carVoltage". Only the first two characters are read, so "72V" gives 72. A missing or empty
	 * value uses "60V", an unparsable one falls back to 60, and an unknown rating uses the 60
	 * table.
	 */
	private int getVoltagePercent(double voltage) {

		String carVoltageStr = Parameter.getToShareStr(mContext, "carVoltage");
		if (carVoltageStr == null || "".equals(carVoltageStr)) {
			carVoltageStr = "60V";
		}
		carVoltageStr = carVoltageStr.substring(0, 2);
		int carVoltage;
		try {
			carVoltage = Integer.parseInt(carVoltageStr);
		} catch (Exception e) {
			e.printStackTrace();
			carVoltage = 60;
		}
		int baseVoltage;// 电池标准电压
		double average;
		switch (carVoltage) {
		case 48:
			baseVoltage = 42;
			average = 0.75;
			break;
		case 60:
			baseVoltage = 52;
			average = 0.75;
			break;
		case 72:
			baseVoltage = 63;
			average = 1.125;
			break;
		case 84:
			baseVoltage = 74;
			average = 1.25;
			break;

		default:
			baseVoltage = 52;
			average = 0.75;
			break;
		}
		// The buckets are each "average" wide and start two widths below baseVoltage. Example at
		// 60: base 52 and width 0.75. A voltage of 50.5 or less gives 0, 53.0 falls in (52.75,
		// 53.5] and gives 40, and anything above 57.25 gives 100.
		int percent = 0;

		if (voltage <= baseVoltage - average - average) {
			percent = 0;
		} else if (voltage <= baseVoltage - average) {
			percent = 10;
		} else if (voltage <= baseVoltage) {
			percent = 20;
		} else if (voltage <= baseVoltage + average) {
			percent = 30;
		} else if (voltage <= baseVoltage + 2 * average) {
			percent = 40;
		} else if (voltage <= baseVoltage + 3 * average) {
			percent = 50;
		} else if (voltage <= baseVoltage + 4 * average) {
			percent = 60;
		} else if (voltage <= baseVoltage + 5 * average) {
			percent = 70;
		} else if (voltage <= baseVoltage + 6 * average) {
			percent = 80;
		} else if (voltage <= baseVoltage + 7 * average) {
			percent = 90;
		} else {
			percent = 100;
		}

		return percent;
	}

	/**
	 * oldDegree is the angle the pointer is taken to be at when the next animation starts.
	 * animation is the one currently running, kept so that it can be cancelled.
	 */
	private double oldDegree = 0;
	private RotateAnimation animation;

	// Animation rotation
	private void setPointer(double degrees, final long time) {

		final double targetDegrees;
		if (degrees < 0) {
			degrees = 0;
		}
		if (degrees > 212) {
			degrees = 212;
		}
		targetDegrees = degrees;
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Marks the running animation as superseded so that its end callback does not
					// overwrite oldDegree.
					isStopAnimation = true;
					mEndAnimationTime = System.currentTimeMillis();

					// mStartAnimationTime is 0 only before the first animation, when oldDegree
					// stays 0. If the last animation is still running, its current angle is
					// estimated linearly from the elapsed time, although the real motion follows
					// an accelerate-decelerate curve. Example: from 0 toward 100 over 915 ms, a
					// call after 457 ms starts at about 49.9.
					if (mStartAnimationTime != 0) {
						if ((mEndAnimationTime - mStartAnimationTime) < time) {
							oldDegree = oldDegree
									+ (mEndAnimationTime - mStartAnimationTime)
									* ((lastDegress - oldDegree) / time);
						} else {
							oldDegree = lastDegress;
						}
					}
					lastDegress = targetDegrees;
					if (animation != null) {
						animation.cancel();
						animation = null;
					}
					// The pivot is the image centre. fillAfter keeps the pointer at the target
					// once the animation ends.
					animation = new RotateAnimation((float) oldDegree,
							(float) targetDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					animation.setDuration(time);
					animation.setFillAfter(true);
					animation.setInterpolator(new AccelerateDecelerateInterpolator());
					animation
							.setAnimationListener(new MyAnimationListener(
									(float) targetDegrees));
					mPointerImageView.startAnimation(animation);
					mStartAnimationTime = System.currentTimeMillis();
				}
			});
		}
	}

	private boolean isStopAnimation = false;

	/**
	 * Records the target as the resting angle when an animation finishes on its own.
	 * onAnimationStart of the new animation clears the isStopAnimation flag that setPointer
	 * raised.
	 */
	class MyAnimationListener implements Animation.AnimationListener {
		private float targetDegrees;

		public MyAnimationListener(float targetDegrees) {
			this.targetDegrees = targetDegrees;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			isStopAnimation = false;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (!isStopAnimation) {
				oldDegree = targetDegrees;
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

	}

	private static final int LIGHT_LOCK = 4;

	private static final int disconnected = 3;

	/**
	 * Runs on the Timer's thread: it posts LIGHT_TIP, waits 500 ms, then posts DARK_TIP. Scheduled
	 * every 1000 ms, this keeps the tip light on for about half of each second.
	 */
	class FlickerTimerTask extends java.util.TimerTask {

		@Override
		public void run() {

			Message msg = handler.obtainMessage(LIGHT_TIP);
			msg.sendToTarget();

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			handler.obtainMessage(DARK_TIP).sendToTarget();

		}
	}

	private static final int connected = 7;

	private static final int DARK_TIP = 8;
	private static final int LIGHT_START = 6;
	private static final int LIGHT_UNLOCK = 5;

	/**
	 * True while the 5 s window from the first dial tap is open.
	 */
	private boolean isIntoSpeedActivity = false;

	/**
	 * Every view update after creation goes through here. Worker threads, the flicker timer and
	 * recvData only post codes. DATA may post LIGHT_* codes to this same handler, and those run
	 * after the current message.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Returns every indicator to its off state, greys the buttons, swings the pointer back
			// to 0 and asks the listener to stop any alarm. setTempertura(0) shows 0°C in red.
			case disconnected:// 未连接，初始化状态
				resetBtn(false);
				setPointer(0, 915);
				if (mListener != null) {
					mListener.sendMessage("stopAlarm".getBytes());
				}
				if (mTipImageView != null) {
					mTipImageView.setImageResource(R.drawable.zhuangtai_tips_off);
				}
				if (mUnlockImageView != null) {
					mUnlockImageView
							.setImageResource(R.drawable.zhuangtai_jiesuo_off);
				}
				if (mLockImageView != null) {
					mLockImageView.setImageResource(R.drawable.zhuangtai_sock_off);
				}
				if (mStartImageView != null) {
					mStartImageView.setImageResource(R.drawable.zhuangtai_qidong_off);
				}
				if (mCarConnectImageView != null) {
					mCarConnectImageView.setImageResource(R.drawable.car_line_off);
				}
				if (mEnergyImageView != null) {
					mEnergyImageView.setImageResource(R.drawable.energy_0);
				}
				setEnergy(0);
				setTempertura(0);
				break;
			case connected:
				// Re-enables the buttons. This runs for every frame received while connected,
				// reloading the button drawables each time.
				resetBtn(true);
				if (mCarConnectImageView != null) {
					mCarConnectImageView
							.setImageResource(R.drawable.car_line_on);
				}
				break;
			// Lock, unlock and start replies each stop flashing, clear Parameter.isAlarm, ask the
			// listener to stop the alarm and light one indicator. Only LIGHT_START sets isStart.
			// The null check on one view covers all four, since onCreateView assigns them
			// together.
			case LIGHT_UNLOCK:
				isStart = false;
				if (mFlickerTimer != null) {
					mFlickerTimer.cancel();
					mFlickerTimer = null;
					Parameter.isAlarm = false;
				}
				if (mListener != null) {
					mListener.sendMessage("stopAlarm".getBytes());
				}
				if (mUnlockImageView != null) {
					mUnlockImageView
						.setImageResource(R.drawable.zhuangtai_jiesuo_on);
					mTipImageView.setImageResource(R.drawable.zhuangtai_tips_off);
					mLockImageView.setImageResource(R.drawable.zhuangtai_sock_off);
					mStartImageView.setImageResource(R.drawable.zhuangtai_qidong_off);
				}
				break;
			case LIGHT_LOCK:
				isStart = false;
				if (mFlickerTimer != null) {
					mFlickerTimer.cancel();
					mFlickerTimer = null;
					Parameter.isAlarm = false;
				}
				if (mListener != null) {
					mListener.sendMessage("stopAlarm".getBytes());
				}
				if (mLockImageView != null) {
					mLockImageView
							.setImageResource(R.drawable.zhuangtai_sock_on);
					mStartImageView.setImageResource(R.drawable.zhuangtai_qidong_off);
					mTipImageView.setImageResource(R.drawable.zhuangtai_tips_off);
					mUnlockImageView
							.setImageResource(R.drawable.zhuangtai_jiesuo_off);

				}
				break;
			case LIGHT_START:
				isStart = true;
				if (mFlickerTimer != null) {
					mFlickerTimer.cancel();
					mFlickerTimer = null;
					Parameter.isAlarm = false;
				}
				if (mListener != null) {
					mListener.sendMessage("stopAlarm".getBytes());
				}
				if (mStartImageView != null) {
					mStartImageView
							.setImageResource(R.drawable.zhuangtai_qidong_on);
					mTipImageView.setImageResource(R.drawable.zhuangtai_tips_off);
					mLockImageView
							.setImageResource(R.drawable.zhuangtai_sock_off);
					mUnlockImageView
							.setImageResource(R.drawable.zhuangtai_jiesuo_off);
				}
				break;
			case LIGHT_TIP:
				// One flash step: the tip light goes on, the others go off and isStart is cleared.
				isStart = false;
				if(mTipImageView != null) {
					mTipImageView.setImageResource(R.drawable.zhuangtai_tips_on);
					mUnlockImageView
						.setImageResource(R.drawable.zhuangtai_jiesuo_off);
					mLockImageView
						.setImageResource(R.drawable.zhuangtai_sock_off);
					mStartImageView.setImageResource(R.drawable.zhuangtai_qidong_off);
				}
				break;
			case DARK_TIP:
				isStart = false;
				if (mTipImageView != null) {
					mTipImageView.setImageResource(R.drawable.zhuangtai_tips_off);
				}
				break;
			case DATA:

				mCarConnectImageView.setImageResource(R.drawable.car_line_on);
				Data data = (Data) msg.obj;
				// 开关锁，开关启动
				int state = data.getmState();
				// State 15 starts flashing, restarting it from now if it is already running.
				// States 16, 17 and 18 post lock, unlock and start. Any other state leaves the
				// indicators as they are.
				switch (state) {
				case 15:
					// alarm: flash the tip light
					if (mFlickerTimer != null) {
						mFlickerTimer.cancel();
						mFlickerTimer = null;
					}
					if (mFlickerTimer == null) {
						mFlickerTimer = new Timer();
						mFlickerTimer.schedule(new FlickerTimerTask(), 0, 1000);
					}
					break;
				case 16:
					Message lockMessage = handler.obtainMessage(LIGHT_LOCK);
					lockMessage.sendToTarget();
					break;
				case 17:
					Message unlockMessage = handler
							.obtainMessage(LIGHT_UNLOCK);
					unlockMessage.sendToTarget();
					break;
				case 18:
					Message startMessage = handler
							.obtainMessage(LIGHT_START);
					startMessage.sendToTarget();
					break;

				default:
					break;
				}

				// Temperature and energy arrive as raw readings. SpeedAndTempertura converts them
				// to degrees and to a voltage, and getVoltagePercent turns that voltage into a
				// percentage.
				int temperatureAd = data.getmTemperature();

				int energyAd = data.getmEnergy();

				int temperature = (int) SpeedAndTempertura
						.getTemperrature(temperatureAd);

				int energyNumber = getVoltagePercent(SpeedAndTempertura
						.getEnergy(energyAd));

				int receSpeed = data.getmSpeed();

				setSpeed(receSpeed);
				setTempertura(temperature);
				setEnergy(energyNumber);
				break;
			case SEND:
				// Closes the start double-press window that send opened.
				isSend = false;
				break;
			case SEND_TOAST:
				// Shown only if no second start press came within 500 ms.
				if (!isStopShow) {
					showToast(R.string.again_start);
				}
				break;
			case SPEED_ACTIVITY:
				isIntoSpeedActivity = false;
				break;
			}
		}
	};

	/**
	 * When enabled, the buttons get their normal selector backgrounds and the textColor resource.
	 * When disabled, they get grayscale copies of each normal image and grey text. The fragment
	 * must be attached, because this calls getResources.
	 */
	private void resetBtn(boolean isEnable) {

		Resources resources = getResources();
		int textColor = resources.getColor(R.color.textColor);
		if (isEnable) {
			Drawable drawable = resources.getDrawable(R.drawable.selector_lock);
			mLockButton.setBackground(drawable);

			drawable = resources.getDrawable(R.drawable.selector_unlock);
			mUnlockButton.setBackground(drawable);

			drawable = resources.getDrawable(R.drawable.selector_start);
			mStartButton.setBackground(drawable);

			drawable = resources.getDrawable(R.drawable.selector_find_car);
			mFindCarButton.setBackground(drawable);

		} else {
			textColor = Color.GRAY;

			Bitmap bitmap = BitmapFactory.decodeResource(resources,
					R.drawable.button_sock_normal);
			Drawable toGray = ImageUtil.toGray(getActivity(), bitmap);
			mLockButton.setBackground(toGray);

			bitmap = BitmapFactory.decodeResource(resources,
					R.drawable.button_jiesuo_notmal);
			toGray = ImageUtil.toGray(getActivity(), bitmap);
			mUnlockButton.setBackground(toGray);

			bitmap = BitmapFactory.decodeResource(resources,
					R.drawable.button_qidong_normal);
			toGray = ImageUtil.toGray(getActivity(), bitmap);
			mStartButton.setBackground(toGray);

			bitmap = BitmapFactory.decodeResource(resources,
					R.drawable.button_xunche_normal);
			toGray = ImageUtil.toGray(getActivity(), bitmap);
			mFindCarButton.setBackground(toGray);
		}

		mLockButton.setEnabled(isEnable);
		mUnlockButton.setEnabled(isEnable);
		mStartButton.setEnabled(isEnable);
		mFindCarButton.setEnabled(isEnable);

		mLockButton.setTextColor(textColor);
		mUnlockButton.setTextColor(textColor);
		mStartButton.setTextColor(textColor);
		mFindCarButton.setTextColor(textColor);

	}

	private static final int SPEED_ACTIVITY = 11;
	private static final int SEND_TOAST = 10;
	private static final int SEND = 9;
}
