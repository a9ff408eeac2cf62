/*
 * Builds the vehicle settings screen: toggles, a reaction seek bar, a calibration seek bar, tire
 * and voltage pickers, and an accelerometer shake trigger. Each control stores its value through
 * Parameter or MainActivity.saveUser and sends a matching command through mListener. Most sends
 * run on a worker thread that may first set the shared Parameter.isStopSend flag and wait
 * START_SLEEP, then sleep STOP_SLEEP before clearing the flag again. Picker choices go through the
 * handler, which saves the value, combines it with the stored tire, voltage and calibration, and
 * sends tireAndEnergy. A strong shake starts a timer task that vibrates and posts handler message
 * 12 to send unlock, then re-arms the shake detection.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.adapter.DialogListAdapter;
import com.telvitor.bodyguards_xiaodao.utils.DoubleClickObsever;
import com.telvitor.bodyguards_xiaodao.utils.LoginUtils;
import com.telvitor.bodyguards_xiaodao.utils.Parameter;
import com.telvitor.bodyguards_xiaodao.utils.SendMessage;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SettingFragment extends BaseFrament {
	private static final int SENSOR_SHAKE = 10;

	private TextView mDistanceTextView, mCalibrationTextView;
	private Button mSoundOffButton, mOpenSeatCushionButton;
	private ToggleButton mReactionToggleButton, mMobileAlarmToggleButton,
			mSpeakTipsToggleButton, shakeToggleButtonSetting,powerToggleButtonSetting;
	private RelativeLayout mCarVoltageRelativeLayout;
	private RelativeLayout mTireRelativeLayout;
	private ArrayList<String> mCarVoltageList;
	private ArrayList<String> mTireSizeList;
	private String[] mCarVoltages;
	private String[] mTireSize;
	private TextView mCarVoltage, mTire,loginBackSetting;
	private SeekBar mSeekBar, mCalibrationseekBar;

	/**
	 * Calibration edit gate: isModifyCalibration becomes true only after the user confirms the
	 * dialog, and isShowDialog stops a second dialog from opening. Both are reset after each
	 * calibration drag and on a "disConnected" message.
	 */
	private boolean isModifyCalibration = false;
	private boolean isShowDialog = false;
	/**
	 * Period in ms of the shake timer task; the task sleeps TIMING-20 before re-arming, so each
	 * detected shake fires the task once.
	 */
	public static int TIMING = 3000;
	/**
	 * Set true on each view creation and false when the user logs out from this screen.
	 */
	public static boolean isAlive = true;
	/**
	 * Threshold for the accelerometer vector length, in m/s² as Android reports it; at rest the
	 * length is about 9.8, so only sharp motion passes.
	 */
	public float minValue = 26f;
	int count = 0;
	boolean isShake = false;
	/**电池开关**/
	public  static boolean isBat=false;
	boolean isbat=false;
	float accelerated;
	Timer batTimer,mTimer;
	int sleepTime = 500;
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_setting, container,
				false);
		isAlive = true;
		mReactionToggleButton = (ToggleButton) view
				.findViewById(R.id.reactionToggleButton_setting);
		mMobileAlarmToggleButton = (ToggleButton) view
				.findViewById(R.id.mobileAlarmToggleButton_setting);
		mSpeakTipsToggleButton = (ToggleButton) view
				.findViewById(R.id.speakTipsToggleButton_setting);
		shakeToggleButtonSetting = (ToggleButton) view
				.findViewById(R.id.shake_ToggleButton_setting);

		powerToggleButtonSetting = (ToggleButton) view
				.findViewById(R.id.power_ToggleButton_setting);


		mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
		mCalibrationseekBar = (SeekBar) view.findViewById(R.id.seekBar2);
		mSoundOffButton = (Button) view.findViewById(R.id.soundOff_setting);
		mOpenSeatCushionButton = (Button) view
				.findViewById(R.id.openSeatCushion_setting);
		mCarVoltageRelativeLayout = (RelativeLayout) view
				.findViewById(R.id.carVoltageRelativeLayout_setting);
		mTireRelativeLayout = (RelativeLayout) view
				.findViewById(R.id.tireRelativeLayout_setting);
		mCarVoltage = (TextView) view.findViewById(R.id.carVoltage);
		mTire = (TextView) view.findViewById(R.id.tire);
		mDistanceTextView = (TextView) view
				.findViewById(R.id.distanceTextView_setting);
		mCalibrationTextView = (TextView) view
				.findViewById(R.id.calibrationTextView_setting);
		loginBackSetting= (TextView) view
				.findViewById(R.id.login_back_setting);
		// Both services must be fetched before init(), because init() may call openShake(), which
		// needs sensorManager.
		sensorManager=(SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		vibrator=(Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		init();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		closeShake();
	}

	private void init() {
		// Each tire label is a two-digit number followed by the unit string. The handler later
		// parses the first two characters, so every label must start with exactly two digits.
		mTireSize = new String[] { 10 + getResources().getString(R.string.cun), 12+getResources().getString(R.string.cun), 14+getResources().getString(R.string.cun), 16+getResources().getString(R.string.cun) };
		mCarVoltages = new String[] { "48V", "60V", "72V", "84V" };

		mCarVoltageList = new ArrayList<String>();
		mTireSizeList = new ArrayList<String>();
		for (int i = 0; i < mCarVoltages.length; i++) {
			mCarVoltageList.add(mCarVoltages[i]);
		}
		for (int i = 0; i < mTireSize.length; i++) {
			mTireSizeList.add(mTireSize[i]);
		}
		String mobileAlarm = Parameter.getToShareStr(getActivity(),
				"mobileAlarm");
		String speakTips = Parameter.getToShareStr(getActivity(), "speakTips");
		String reaction = Parameter.getToShareStr(getActivity(), "reaction");

		// Saved states are applied before the listeners are attached below. As a result, these
		// setChecked calls do not trigger sends or saves.
		setToggleButton(reaction, mReactionToggleButton);
		setToggleButton(mobileAlarm, mMobileAlarmToggleButton);
		setToggleButton(speakTips, mSpeakTipsToggleButton);
		setToggleButton2(MainActivity.saveUser.getIsShake(),
				shakeToggleButtonSetting);
		setToggleButton2(MainActivity.saveUser.getIsBat(),
				powerToggleButtonSetting);

		// Keeps the runtime shake flag in line with the saved user flag. Only the exact string
		// "true" turns it on.
		isShake = MainActivity.saveUser.getIsShake().equals("true");
		/**电池**/
		isBat = MainActivity.saveUser.getIsBat().equals("true");
		if(isShake){openShake();}
		setTireData();
		setCarVoltage();
		setReaction();
		setCalibrationseekBar();

		// All five toggles share one listener, which switches on the view id.
		mReactionToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
		mMobileAlarmToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
		mSpeakTipsToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
		shakeToggleButtonSetting.setOnCheckedChangeListener(onCheckedChangeListener);
		powerToggleButtonSetting.setOnCheckedChangeListener(onCheckedChangeListener);
		mSoundOffButton.setOnClickListener(this);
		mOpenSeatCushionButton.setOnClickListener(this);
		mCarVoltageRelativeLayout.setOnClickListener(this);
		mTireRelativeLayout.setOnClickListener(this);
		loginBackSetting.setOnClickListener(this);

		mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		mCalibrationseekBar.setOnTouchListener(onTouchListener);
		mCalibrationseekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
	}

	/**
	 * Treats an empty stored value as on. A setting that was never saved therefore shows as
	 * checked, and anything other than "true" or "" shows as unchecked.
	 */
	private void setToggleButton(String storedValue, ToggleButton toggleButton) {
		if ("true".equals(storedValue) || "".equals(storedValue)) {
			toggleButton.setChecked(true);
		} else {
			toggleButton.setChecked(false);
		}
	}
	/**
	 * Unlike setToggleButton, only "true" checks the button. The shake and power flags are saved
	 * as "" when off, so "" must mean unchecked here.
	 */
	private void setToggleButton2(String isChecked, ToggleButton toggleButton) {
		if ("true".equals(isChecked)) {
			toggleButton.setChecked(true);
		} else {
			toggleButton.setChecked(false);
		}
	}

	private void setCalibrationseekBar() {
		// Positions 0–20 mean calibration 0.0–2.0. Positions 21 and 22 stand for stored values 30
		// and 40.
		mCalibrationseekBar.setMax(22);// 设置进度条的最大值，不设置默认为100
		int currentProgress = Parameter.getToShareInt(getActivity(),
				"calibrationseekBar");
		switch (currentProgress) {
		case -1:
			currentProgress = 10;
			break;
		}
		// Maps a stored value back to a bar position. For example, a stored 40 becomes position
		// 22, a stored 15 stays 15, and a stored -1 has already become 10.
		mCalibrationseekBar.setProgress(currentProgress == 30 ? 21 : currentProgress == 40 ? 22 : currentProgress);
		// The label shows the stored value divided by ten. For example, 40 shows "4.0" and 10
		// shows "1.0".
		double progress = currentProgress / 10.0;
		mCalibrationTextView.setText(progress + "");
	}

	private void setReaction() {
		int currentProgress = Parameter.getToShareInt(getActivity(), "seekBar");
		String reaction = Parameter.getToShareStr(getActivity(), "reaction");
		mSeekBar.setMax(6);// 设置进度条的最大值，不设置默认为100
		// When no value is stored yet (-1), the code uses 4 and also saves it, so later reads
		// return 4.
		if (currentProgress == -1) {
			currentProgress = 4;
			Parameter.savaToSharedInt(getActivity(), "seekBar", 4);
		}
		// A disabled reaction forces both the bar and the label to 0, but the saved distance is
		// kept.
		if ("false".equals(reaction)) {
			mSeekBar.setProgress(0);
			mDistanceTextView.setText("0");
		} else {
			mSeekBar.setProgress(currentProgress);
			mDistanceTextView.setText(currentProgress + "");
		}

	}

	private void setTireData() {
		String tire = Parameter.getToShareStr(getActivity(), "tire");
		// With no saved tire the label shows 16 plus the unit string. The handlers fall back to 16
		// in the same way.
		if (tire == null || "".equals(tire)) {
			mTire.setText(16+getResources().getString(R.string.cun));
		} else {
			mTire.setText(tire);
		}
	}

	private void setCarVoltage() {
		String carVoltage = Parameter.getToShareStr(getActivity(), "carVoltage");
		if (carVoltage == null || "".equals(carVoltage)) {
			mCarVoltage.setText("60V");
		} else {
			mCarVoltage.setText(carVoltage);
		}
	}

	@Override
	public void recvData(byte[] message) {
		super.recvData(message);
		// Decodes the bytes with the platform default charset and compares the whole string.
		// "refresh" reloads the tire, voltage and calibration displays from storage.
		String data = new String(message);
		if ("refresh".equals(data)) { 
			setTireData();
			setCarVoltage();
			setCalibration();
		}
		// On disconnect, any pending calibration confirmation is dropped, so the next touch asks
		// again.
		if ("disConnected".equals(data)) {
			isShowDialog = false;
			isModifyCalibration = false;
		}
	}

	/**
	 * Does the same as setCalibrationseekBar, reading through mContext, but leaves the bar's max
	 * unchanged.
	 */
	private void setCalibration() {
		int progress = Parameter.getToShareInt(mContext, "calibrationseekBar");
		switch (progress) {
		case -1:
			progress = 10;
			break;
		}
		mCalibrationseekBar.setProgress(progress == 30 ? 21 : progress == 40 ? 22 : progress);
		double data = progress / 10.0;
		mCalibrationTextView.setText(data + "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.carVoltageRelativeLayout_setting:
			showDialog(mCarVoltageList, 2);
			break;
		case R.id.tireRelativeLayout_setting:
			showDialog(mTireSizeList, 1);
			break;
		case R.id.openSeatCushion_setting:
			// The observer is created on the first click and bound to this button. The seat
			// command is sent only when clicked() detects a double click; a timeout shows a hint
			// instead.
			if (mViewClickObsever == null) {
				mViewClickObsever = new DoubleClickObsever(v,
						mOnDoubleClickListener);
			}
			mViewClickObsever.clicked();
			break;
		case R.id.soundOff_setting:
			clickSendMessage(SendMessage.mute(true));
			break;
		// Logout starts the login screen, marks the fragment dead, pops the back stack, clears the
		// saved user, then finishes the host activity.
		case R.id.login_back_setting:
			Intent intent =new Intent(getActivity(),LoginActivity.class);
			startActivity(intent);
			isAlive = false;
			getFragmentManager().popBackStack();
			LoginUtils.clearUserInfo(getActivity());
			getActivity().finish();
			break;
		}
	}

	/**
	 * Runs off the UI thread because of the sleeps. The flag is claimed and START_SLEEP waited
	 * only when connected and not already set, but it is always cleared after STOP_SLEEP.
	 */
	private void clickSendMessage(final byte[] message) {
		new Thread() {
			public void run() {
				if (Parameter.isConnected) {
					if (!Parameter.isStopSend) {
						Parameter.isStopSend = true;
						SystemClock.sleep(Parameter.START_SLEEP);
					}
				}
				if (mListener != null) {
					mListener.sendMessage(message);
				}
				SystemClock.sleep(Parameter.STOP_SLEEP);
				Parameter.isStopSend = false;
			};
		}.start();
	}

	/**
	 * handlerWhat selects both the dialog title and the handler branch: 1 is the tire size, 2 is
	 * the car voltage.
	 */
	private void showDialog(final ArrayList<String> list, final int handlerWhat) {
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.create();
		DialogListAdapter listAdapter = new DialogListAdapter(getActivity(),
				list);
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_list, null);
		ListView listView = (ListView) view.findViewById(R.id.datalist_dialog);
		Button button = (Button) view.findViewById(R.id.cancelButton_dialog);
		TextView titleTextView = (TextView) view
				.findViewById(R.id.title_dialog);
		switch (handlerWhat) {
		case 1:
			titleTextView.setText(getResources().getString(R.string.tire_size));
			break;
		case 2:
			titleTextView.setText(getResources().getString(R.string.car_voltage));
			break;
		}
		listView.setAdapter(listAdapter);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The optional START_SLEEP wait runs on a worker thread. The message post and the
				// dismiss then move back to the UI thread because they touch the dialog.
				new Thread() {
					public void run() {
						if (Parameter.isConnected) {
							if (!Parameter.isStopSend) {
								Parameter.isStopSend = true;
								SystemClock.sleep(Parameter.START_SLEEP);
							}
						}
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The chosen label, for example "72V", travels as msg.obj and is
								// parsed by the handler.
								String data = list.get(position);
								Message message = handler.obtainMessage(
										handlerWhat, data);
								message.sendToTarget();
								dialog.dismiss();

							}
						});

					};
				}.start();
			}
		});
		dialog.setView(view);
		dialog.show();
	}

	private DoubleClickObsever mViewClickObsever = null;
	/**
	 * A double click on the seat button sends the seat-cushion command; a single click that times
	 * out only shows a toast.
	 */
	private final DoubleClickObsever.OnDoubleClickListener mOnDoubleClickListener = new DoubleClickObsever.OnDoubleClickListener() {
		public void onDoubleClick(View v) {
			Log.i(TAG, "双击！！开坐垫锁");
			clickSendMessage(SendMessage.seatCushion(true));
		}

		public void onClickTimeout() {
			showToast(R.string.toast_doubleclick_open);
		}
	};

	protected static final String TAG = "SettingFragment";
	/**
	 * Runs on the thread that created the fragment. Messages 1 and 2 come from the picker, 12 and
	 * SENSOR_SHAKE from the shake timer task.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				String data = (String) msg.obj;
				Parameter.savaToSharedStr(getActivity(), "tire", data);
				mTire.setText(data);
				// Keeps the numeric part of the label. For example, "14" plus the unit becomes
				// "14" and parses to 14.
				data = data.substring(0, 2);
				Log.e("aaaaa", "data:" + data);
				int tireSize = Integer.parseInt(data);

				String energyStr = Parameter.getToShareStr(getActivity(),
						"carVoltage");
				if (energyStr == null || "".equals(energyStr)) {
					energyStr = "60V";
				}

				// A voltage label such as "60V" gives the first two characters "60", which parse
				// to 60.
				int energy = Integer.parseInt(energyStr.substring(0, 2));
				int calibration = Parameter.getToShareInt(mContext,
						"calibrationseekBar");
				switch (calibration) {
				case -1:
					calibration = 10;
					break;
				}

				// The new tire size goes out together with the current voltage and calibration,
				// because the command always carries all three.
				if (mListener != null) {
					mListener.sendMessage(SendMessage.tireAndEnergy(tireSize,
							energy, calibration));
				}
				break;
			// Mirror of case 1 for voltage: save, display, then send the full triple with the
			// stored tire, which falls back to 16.
			case 2:
				String carVoltageData = (String) msg.obj;
				Parameter.savaToSharedStr(getActivity(), "carVoltage",
						carVoltageData);
				mCarVoltage.setText(carVoltageData);

				carVoltageData = carVoltageData.substring(0, 2);
				Log.e("aaaaa", "data:" + carVoltageData);
				String tireStr = Parameter.getToShareStr(getActivity(), "tire");
				if (tireStr == null || "".equals(tireStr)) {
					tireStr = "16寸";
				}
				// The default literal also starts with "16", so the two-character parse gives 16.
				int tireSize2 = Integer.parseInt(tireStr.substring(0, 2));
				int energy2 = Integer.parseInt(carVoltageData);
				int calibration2 = Parameter.getToShareInt(mContext,
						"calibrationseekBar");
				if (calibration2 == -1) calibration2 = 10;
				if (mListener != null) {
					mListener.sendMessage(SendMessage.tireAndEnergy(tireSize2,
							energy2, calibration2));
				}
				break;
			case SENSOR_SHAKE:
				// Re-arms shake detection after the task's wait and stops the repeating timer
				// before its next tick.
				isShake = true;
				cancelTimer();
				break;
			case 12:

				new Thread() {
					public void run() {
						// The unlock command is skipped while MainActivity.ISSTATE equals 18.
						if (MainActivity.ISSTATE!=18){
							if (mListener != null) {
								if (Parameter.isConnected) {
									if (!Parameter.isStopSend) {
										Parameter.isStopSend = true;
										try {
											Thread.sleep(Parameter.START_SLEEP);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}

								}
								mListener.sendMessage(SendMessage.unlock);
							}
						}

					}
				}.start();

				break;
			}
			// Runs after every message. It releases Parameter.isStopSend after STOP_SLEEP if a
			// picker thread or the unlock thread left it set.
			new Thread() {
				public void run() {
					if (Parameter.isStopSend) {
						SystemClock.sleep(Parameter.STOP_SLEEP);
						Parameter.isStopSend = false;
					}
				}

			}.start();
		};
	};
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		return filter;
	}

	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
				final boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.reactionToggleButton_setting:
				// The stored string is "true" or "false"; setReaction and the seek bar listener
				// check for "false".
				Parameter.savaToSharedStr(getActivity(), "reaction",isChecked + "");
				if (isChecked) {
					// When the reaction turns on, the bar is restored to the saved distance. The
					// worker thread reads mSeekBar.getProgress() later, so it sends the restored
					// value.
					final int currentProgress = Parameter.getToShareInt(
							getActivity(), "seekBar");
					mSeekBar.setProgress(currentProgress);
					new Thread() {
						public void run() {
							if (mListener != null) {
								if (Parameter.isConnected) {
									if (!Parameter.isStopSend) {
										Parameter.isStopSend = true;
										SystemClock
												.sleep(Parameter.START_SLEEP);
									}
								}
								mListener.sendMessage(SendMessage
										.openReaction(mSeekBar.getProgress()));
								SystemClock.sleep(Parameter.STOP_SLEEP);
								Parameter.isStopSend = false;
							}

						}
					}.start();
				} else {
					// Turning the reaction off zeroes the bar display but keeps the saved distance
					// for later.
					mSeekBar.setProgress(0);
					new Thread() {
						public void run() {
							if (mListener != null) {
								if (Parameter.isConnected) {
									if (!Parameter.isStopSend) {
										Parameter.isStopSend = true;
										SystemClock
												.sleep(Parameter.START_SLEEP);
									}
								}
								mListener.sendMessage(SendMessage.closeReaction);
								SystemClock.sleep(Parameter.STOP_SLEEP);
								Parameter.isStopSend = false;
							}
						}
					}.start();
				}
				break;
			case R.id.mobileAlarmToggleButton_setting:
				Parameter.savaToSharedStr(getActivity(), "mobileAlarm",isChecked + "");
				new Thread() {
					public void run() {

						if (mListener != null) {
							if (isChecked) {
								mListener.sendMessage("startAlarm".getBytes());
							} else {
								mListener.sendMessage("stopAlarm".getBytes());
							}
						}
						// Clears the shared flag after either alarm command, even though this
						// branch never set it.
						Parameter.isStopSend = false;
					};
				}.start();
				break;
			case R.id.speakTipsToggleButton_setting:
				// Only saved; no command is sent for this toggle.
				Parameter.savaToSharedStr(getActivity(), "speakTips",isChecked + "");
				break;
			case R.id.shake_ToggleButton_setting:
				isShake=isChecked;
				// Registers or unregisters the accelerometer listener to match the toggle.
				if(isShake){openShake();}
				else{closeShake();}
				// Saved as "true" or "", which matches what setToggleButton2 and init() expect
				// when reading the user back.
				MainActivity.saveUser
						.setIsShake(isShake ? "true" : "");
				LoginUtils.setUser(getActivity(),
						MainActivity.saveUser);
				break;
			case R.id.power_ToggleButton_setting:
				// Updates the static flag and the saved user; this toggle sends no command.
				isBat=isChecked;
				MainActivity.saveUser
						.setIsBat(isBat ? "true" : "");
				LoginUtils.setUser(getActivity(),
						MainActivity.saveUser);
				break;
			}
		}
	};
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
			case R.id.seekBar2:
				if (Parameter.isConnected) {
					// While connected and not yet confirmed, the bar is disabled until the user
					// answers the dialog. Both answers re-enable it, but only confirm grants
					// editing.
					if (!isModifyCalibration) {
						mCalibrationseekBar.setEnabled(false);
					}
					if (!isModifyCalibration && !isShowDialog) {
						isShowDialog = true;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder.setTitle(getResources().getString(
								R.string.tips));
						builder.setMessage(getResources().getString(
								R.string.isModifyCalibration));
						builder.setPositiveButton(getResources().getString(
								R.string.confirm),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										isModifyCalibration = true;
										isShowDialog = false;
										mCalibrationseekBar.setEnabled(true);
									}
								});
						builder.setNegativeButton(getResources().getString(
								R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										isShowDialog = false;
										isModifyCalibration = false;
										mCalibrationseekBar.setEnabled(true);

									}
								});
						builder.show();
					}
					break;
				}
				// When disconnected, the touch is not consumed, so the bar drags freely without
				// confirmation.
				return false;
			}
			// Consuming the touch (true) blocks the drag until calibration editing is confirmed.
			// Returning false lets the SeekBar handle the touch.
			return !isModifyCalibration;
		}
	};
	SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
			switch (seekBar.getId()) {
			case R.id.seekBar:
				final String reaction = Parameter.getToShareStr(getActivity(),
						"reaction");
				// With the reaction off, the drag is undone and nothing is saved or sent.
				if ("false".equals(reaction)) {
					showToast(R.string.reaction_closed);
					mSeekBar.setProgress(0);
					break;
				}
				// Only the final position after the drag is saved and sent, not each step.
				Parameter.savaToSharedInt(getActivity(), "seekBar",seekBar.getProgress());
				new Thread() {
					public void run() {
						if (Parameter.isConnected) {
							if (!Parameter.isStopSend) {
								Parameter.isStopSend = true;
								SystemClock.sleep(Parameter.START_SLEEP);
							}
						}
						if (mListener != null) {
							mListener.sendMessage(SendMessage.openReaction(seekBar
									.getProgress()));
						}
						SystemClock.sleep(Parameter.STOP_SLEEP);
						Parameter.isStopSend = false;
					};
				}.start();
				break;
			case R.id.seekBar2:
				String tireStr = Parameter.getToShareStr(getActivity(), "tire");
				if (tireStr == null || "".equals(tireStr)) {
					tireStr = "16寸";
				}
				// The tire and voltage fall back to 16 and 60, the same defaults as the handler.
				int tireSize = Integer.parseInt(tireStr.substring(0, 2));

				String energyStr = Parameter.getToShareStr(getActivity(),
						"carVoltage");
				if (energyStr == null || "".equals(energyStr)) {
					energyStr = "60V";
				}

				int energy = Integer.parseInt(energyStr.substring(0, 2));
				int calibration = seekBar.getProgress();

				// Turns a bar position into the stored calibration. For example, 21 becomes 30, 22
				// becomes 40, and 0–20 stay as they are.
				switch (calibration) {
				case 21:
					calibration = 30;
					break;
				case 22:
					calibration = 40;
					break;
				}

				Parameter.savaToSharedInt(getActivity(),
						"calibrationseekBar", calibration);
				if (mListener != null) {
					mListener.sendMessage(SendMessage.tireAndEnergy(tireSize,
							energy, calibration));
				}
				// Each drag uses up the confirmation, so the next calibration change must be
				// confirmed again.
				isModifyCalibration = false;
				isShowDialog = false;
				break;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.seekBar:
				mDistanceTextView.setText(progress+"");
				break;
			case R.id.seekBar2:
				// Uses the same mapping as the stop handler, so the label matches what will be
				// saved; for example, position 21 shows "3.0".
				switch (progress) {
				case -1:
					progress = 10;
					break;
				case 21:
					progress = 30;
					break;
				case 22:
					progress = 40;
					break;
				}
				double calibrationValue = progress / 10.0;
				mCalibrationTextView.setText(calibrationValue + "");
				break;
			}
		}
	};
	private SensorManager sensorManager;
	public void openShake(){
		if (sensorManager != null) {// 注册监听器
			// SENSOR_DELAY_UI sets a moderate event rate. Registering the same listener again is
			// expected to be ignored by SensorManager.
			sensorManager.registerListener(sensorEventListener,
					sensorManager
							.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_UI);
			// 第一个参数是Listener，第二个参数是所得传感器类型，第三个参数值获取传感器信息的频率
		}
	}
	public void closeShake(){
		if (sensorManager != null) {// 注销监听器
			// Also called from onDestroy, so no sensor events reach the fragment after it is
			// destroyed.
			sensorManager.unregisterListener(sensorEventListener);
		}
	}
		private Vibrator vibrator;
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			float x = values[0];
			float y = values[1];
			float z = values[2];

			// Length of the acceleration vector. For example, x=20, y=15, z=10 gives sqrt(725) ≈
			// 26.9, which is over the 26 threshold.
			float acceleration = (float) Math.sqrt(x * x + z * z + y * y);

			Log.i(TAG, "x轴方向的重力加速度" + x + "；y轴方向的重力加速度" + y + "；z轴方向的重力加速度"
					+ z);

			if (acceleration > minValue) {
				// While isShake is false, during the task's wait or with the toggle off, strong
				// readings are ignored.
				if (isShake) {
					cancelTimer();
					mTimer = new Timer();
					count = 0;
					// Any earlier timer is cancelled first, so only one task is pending. The first
					// run comes 10 ms after the trigger.
					mTimer.schedule(new calculagraphTimerTask(), 10, TIMING);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

	};
	/**
	 * Nulls the field so the next shake builds a new Timer, since a cancelled Timer cannot
	 * schedule again.
	 */
	private void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	/**
	 * Runs on the Timer thread, so it reaches the UI only through the handler. It clears isShake,
	 * so no new timer starts during the wait.
	 */
	private class calculagraphTimerTask extends TimerTask{
		@Override
		public void run() {
			vibrator.vibrate(200);
			isShake = false;
			handler.sendEmptyMessage(12);
			// Sleeping 2980 ms puts SENSOR_SHAKE at about 2990 ms after the trigger. That is
			// before the next run at 3010 ms, and the handler cancels the timer then.
			SystemClock.sleep(TIMING-20);
			handler.sendEmptyMessage(SENSOR_SHAKE);
		}
	}
}
