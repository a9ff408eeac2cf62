/*
 * Dashboard screen that turns incoming device data into a speed pointer, a battery gauge and a
 * temperature readout. receSrcData parses each raw frame with ReceiveMessage, packs speed, energy,
 * temperature and state into a Data object and posts it to handler. The handler converts the raw
 * readings and calls setSpeed, setEnergy and setTemperature. The pointer animation shares
 * oldDegree, lastDegress, mStartAnimationTime and isStopAnimation between setPointer and
 * MyAnimationListener, so a new reading can start from wherever the previous animation had got to.
 * isNormal becomes true one second after onResume; until then finishSpeedActivity does nothing, so
 * the screen cannot be closed.
 */
package com.telvitor.bodyguards_xiaodao.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.entity.Data;
import com.telvitor.bodyguards_xiaodao.utils.Parameter;
import com.telvitor.bodyguards_xiaodao.utils.ReceiveMessage;
import com.telvitor.bodyguards_xiaodao.utils.SpeedAndTempertura;

import java.util.Arrays;

/**
 * 仪表盘
 */
public class SpeedActivity extends BaseActivity  {
	private String TAG = "SpeedActivity";
	private Button mBackButton;
	private ImageView mPointerImageView;
	private ImageView mEnergyImageView;
	private TextView mEnergyTextView;
	private ImageView mTemperatureImageView;
	private TextView mTemperatureTextView;
	private RotateAnimation  animation ;
	/**
	 * Set true just before a running animation is replaced, and back to false when the next one
	 * starts, so that the replaced animation's end callback leaves oldDegree alone.
	 */
	private boolean isStopAnimation = false ;
	/**
	 * Stays false for the first second after each onResume; finishSpeedActivity and onKeyDown
	 * check it.
	 */
	private boolean isNormal = false ;
	private static final int DATA = 1 ;

	/**
	 * Target angle of the most recent setPointer call, already clamped to 0–210.
	 */
	private double lastDegress ; //最后的角度
	/**
	 * Angle the pointer starts from in the next animation; it is updated either by the
	 * elapsed-time estimate in setPointer or by MyAnimationListener when an animation ends
	 * normally.
	 */
	private double oldDegree = 0.0 ; //这条指令的指针煮的转角
	/**
	 * Stays 0 until the first animation starts, which tells setPointer there is no earlier
	 * animation to interpolate.
	 */
	private long mStartAnimationTime;
	private long mEndAnimationTime;
	
	private PowerManager powerManager = null;
	private WakeLock wakeLock = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_speed);
		
		mBackButton = (Button) findViewById(R.id.backButton_speed);
		mPointerImageView = (ImageView) findViewById(R.id.pointer_speed);
		mEnergyImageView = (ImageView) findViewById(R.id.energy_speed);
		mEnergyTextView = (TextView) findViewById(R.id.energyText_speed);
		mTemperatureImageView = (ImageView) findViewById(R.id.tempterature_speed);
		mTemperatureTextView = (TextView) findViewById(R.id.tempteratureText_speed);

		// On screens with a height below 1000, a smaller pointer drawable replaces the one from
		// the layout.
		if(Parameter.HEIGHT<1000){
			mPointerImageView.setImageResource(R.drawable.zhizhenios_800);
		}
		mBackButton.setOnClickListener(onClickListener);

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is only created here; onResume acquires it and onPause releases it, so the
		// screen stays on only while this activity is in the foreground.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
	}

	@Override
	protected void onResume() {
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 横屏
		}
		// Enables closing and the back key one second after resuming, on a separate thread,
		// without blocking the UI.
		new Thread() {
			public void run() {
				SystemClock.sleep(1000);
				isNormal = true;
			}
		}.start();
		super.onResume();
		wakeLock.acquire();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
	}
	
	/**
	 * 发送相关数据的Handler
	 */
	Handler handler = new Handler(){
		// Runs on the UI thread because the handler is created while the activity is being
		// constructed, so the view updates below may run here even though receSrcData posts from
		// wherever it is called.
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
				case DATA://如果是接收到的数据..
					Data data = (Data) msg.obj ;
					int speed = data.getmSpeed() ;
					int temperatureAd = data.getmTemperature() ;
					int energyAd = data.getmEnergy() ;
					int temperature = (int)SpeedAndTempertura.getTemperrature(temperatureAd);
					// The energy reading is first converted to a voltage and then bucketed into a
					// 0–100 step by getVoltagePercent.
					int energy = getVoltagePercent(SpeedAndTempertura.getEnergy(energyAd)) ;
					setSpeed(speed); //设置速度。
					setEnergy(energy) ; //设置电量
					setTemperature(temperature); //设置温度
					break ;
			}
		}
	};

	/**
	 * OnClickListener监听
	 */
	OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.backButton_speed:
					finishSpeedActivity(3);
					break ;
			}
		}
	};
	
	/**
	 * 接收到的数据全部放到这个方法这里。
	 */
	@Override
	public void receSrcData(byte[] srcData) {
		Parameter.d(TAG, "speedActivity", srcData) ;
		String address = Parameter.getToShareStr(mContext, "address");
		// A new parser is built for every frame, using the stored device address from shared
		// preferences.
		ReceiveMessage receiveMessage = new ReceiveMessage(srcData, SpeedActivity.this, address, this) ;
		// Only frames that setDetailData accepts reach the UI; any other frame still goes through
		// the voiceBroadcast check below.
		if(receiveMessage.setDetailData()){//如果是有用的指令..
			
			Data data = new Data() ;
			data.setmTemperature(receiveMessage.getTemperature());
			data.setmEnergy(receiveMessage.getEnergy()) ;
			data.setmSpeed(receiveMessage.getSpeed());
			data.setmState(receiveMessage.getmState());
			Message message = handler.obtainMessage(DATA, data) ;
			message.sendToTarget(); 
		}
		
		if (receiveMessage.voiceBroadcast(false, false)) {
			// When voiceBroadcast reports true, the screen closes with result 4, except for these
			// two exact three-byte frames.
			if (!Arrays.equals(srcData, new byte[] { (byte)0xC3, 0x01, 0x0C }) && !Arrays.equals(srcData, new byte[] { (byte)0xC3, 0x01, 0x0D })){ 
				finishSpeedActivity(4);
			}
		}
	}
	
	/**
	 * 按键监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				finishSpeedActivity(3);
				break;
		}
		// Before isNormal is set, the key is not passed to the superclass and false is returned,
		// even though finishSpeedActivity was already called (and did nothing).
		return isNormal ? super.onKeyDown(keyCode, event) : false;
	}
	
	/**
	 * 蓝牙状态监听
	 */
	@Override
	public void bluetoothState(int bluetoothState) {
		switch(bluetoothState){
			case BluetoothAdapter.STATE_OFF:
				Parameter.isBluetoothOpen = false ;
				Log.e(TAG, "蓝牙关闭了");
				// Losing Bluetooth closes the dashboard with result 4's neighbour, code 5; turning
				// it on only records the flag.
				finishSpeedActivity(5);
				break;
			case BluetoothAdapter.STATE_ON:
				Parameter.isBluetoothOpen = true ;
				Log.e(TAG, "蓝牙打开了");
				break;
		}
	}
	
	/**
	 * 接收到的状态数据
	 * @param state
	 */
	@Override
	public void receStateData(int state) {
		switch (state) {
			case 0:
				// State 0 closes the screen with result 2; every other state is ignored.
				finishSpeedActivity(2);
				break;
		}
	}
	
	/**
	 * 返回方法
	 */
	private void finishSpeedActivity(int resultCode) {
		// Calls made within the first second after onResume are dropped silently, not queued.
		if(isNormal){
			Intent intent = new Intent() ;
			setResult(resultCode, intent);
			// Clears the shared landscape flag before finishing, so other screens see the
			// dashboard is gone.
			Parameter.isLandscape = false ;
			
			finish();
		}
	}
	
	/**
	 * 根据电压计算电量百分比.
	 */
	private int getVoltagePercent(double voltage) {
		int voltagePercent = 0;
		String carVoltageStr = Parameter.getToShareStr(SpeedActivity.this, "carVoltage");
		if (carVoltageStr == null||"".equals(carVoltageStr)) {
			carVoltageStr = "60V";
		}
		// Keeps the first two characters, for example "72V" becomes "72"; a prefix that does not
		// parse as a number falls back to 60.
		carVoltageStr = carVoltageStr.substring(0, 2);
		int carVoltage;
		try {
			carVoltage = Integer.parseInt(carVoltageStr);
		} catch (Exception e) {
			e.printStackTrace();
			carVoltage = 60;
		}
		double base = 0.75;
		int medium = 52;
		// Each pack voltage chooses a midpoint and a step width; unknown values use the 60 V
		// settings.
		switch (carVoltage) {
		case 48:
			medium = 42;
			base = 0.75;
			break;
		case 60:
			medium = 52;
			base = 0.75;
			break;
		case 72:
			medium = 63;
			base = 1.125;
			break;
		case 84:
			medium = 74;
			base = 1.25;
			break;
		default:
			medium = 52;
			base = 0.75;
			break;
		}
		// Eleven bands, each one step wide, starting two steps below the midpoint. For 60 V
		// (midpoint 52, step 0.75): 50.5 or less gives 0, 51.25 or less gives 10, 52 gives 20, 53
		// gives 30, and above 57.25 gives 100.
		if (voltage <= medium - 2*base) {
			voltagePercent = 0;
		} else if (voltage <= medium - base) {
			voltagePercent = 10;
		} else if (voltage <= medium) {
			voltagePercent = 20;
		} else if (voltage <= medium + base) {
			voltagePercent = 30;
		} else if (voltage <= medium + 2*base) {
			voltagePercent = 40;
		} else if (voltage <= medium + 3*base) {
			voltagePercent = 50;
		} else if (voltage <= medium + 4*base) {
			voltagePercent = 60;
		} else if (voltage <= medium + 5*base) {
			voltagePercent = 70;
		} else if (voltage <= medium + 6*base) {
			voltagePercent = 80;
		} else if (voltage <= medium + 7*base) {
			voltagePercent = 90;
		} else {
			voltagePercent = 100;
		}

		return voltagePercent;
	}

	/**
	 * 设置温度
	 * @param temperature
	 */
	private void setTemperature(int temperature) {
		// Readings at or below -35, or above 85, keep the previous colour and icon; only the text
		// changes. For example, 30 shows green with thermometer01.
		if(temperature>-35 && temperature<=0){
			mTemperatureTextView.setTextColor(Color.RED);
			mTemperatureImageView.setImageResource(R.drawable.thermometer03);
		}else if(temperature>0&&temperature<=25){
			mTemperatureTextView.setTextColor(Color.GREEN);
			mTemperatureImageView.setImageResource(R.drawable.thermometer02);
		}else if(temperature>25&&temperature<=40){
			mTemperatureTextView.setTextColor(Color.GREEN);
			mTemperatureImageView.setImageResource(R.drawable.thermometer01);
		}else if(temperature>40&&temperature<=85){
			mTemperatureTextView.setTextColor(Color.RED);
			mTemperatureImageView.setImageResource(R.drawable.thermometer04);
		}
		
		mTemperatureTextView.setText(temperature + "°C");
	}
	
	/**
	 * 设置电量
	 * @param energy
	 */
	private void setEnergy(int energy) {
		// Clamps the value to 0–100, then picks the icon for its band of ten, so 37 shows
		// energy2_30 and only exactly 100 shows energy2_100.
		if (energy > 100) {
			energy = 100;
		}
		
		if (energy < 0) {
			energy = 0;
		}
		
		if(energy<10){
			mEnergyImageView.setImageResource(R.drawable.energy2_0);
		}else if(energy<20){
			mEnergyImageView.setImageResource(R.drawable.energy2_10);
		}else if(energy<30){
			mEnergyImageView.setImageResource(R.drawable.energy2_20);
		}else if(energy<40){
			mEnergyImageView.setImageResource(R.drawable.energy2_30);
		}else if(energy<50){
			mEnergyImageView.setImageResource(R.drawable.energy2_40);
		}else if(energy<60){
			mEnergyImageView.setImageResource(R.drawable.energy2_50);
		}else if(energy<70){
			mEnergyImageView.setImageResource(R.drawable.energy2_60);
		}else if(energy<80){
			mEnergyImageView.setImageResource(R.drawable.energy2_70);
		}else if(energy<90){
			mEnergyImageView.setImageResource(R.drawable.energy2_80);
		}else if(energy<100){
			mEnergyImageView.setImageResource(R.drawable.energy2_90);
		}else{
			mEnergyImageView.setImageResource(R.drawable.energy2_100);
		}
		
		// Below 20 % the text turns red.
		if (energy < 20) {
			mEnergyTextView.setTextColor(Color.RED);
		}else {
			mEnergyTextView.setTextColor(Color.GREEN);
		}
		
		mEnergyTextView.setText(energy + "%");
	}

	/**
	 * 根据读取到的速度对应到图形上
	 *
	 * @param receSpeed 是读取到的速度
	 */
	private void setSpeed(int receSpeed) {
		Log.e(TAG, "接收到的速度：" + receSpeed);
		int angle = SpeedAndTempertura.speed2Angle(SpeedActivity.this, receSpeed);
		// A negative angle from speed2Angle is treated as "no pointer update".
		if (angle >= 0) {
			setPointer(angle, 915L);
		}
	}
	
	/**
	 * 设置指针
	 */
	private void setPointer(final double degree, final long time) {
		double clampedDegree = 0 ;
		// Clamps the target to the dial range 0–210 degrees before animating.
		if (degree < 0) {
			clampedDegree = 0 ;
		} else if (degree > 210) {
			clampedDegree = 210 ;
		} else {
			clampedDegree = degree ;
		}
		
		final double targetDegree = clampedDegree ;
		runOnUiThread(new Runnable() {//在UI线程运行
			@Override
			public void run() {
				isStopAnimation = true ;
				mEndAnimationTime = System.currentTimeMillis() ;
				// If the previous animation is still running, the current angle is estimated
				// linearly from the elapsed time. Example: going from 0 to 100 over 915 ms and
				// interrupted after 457 ms gives oldDegree ≈ 0 + 457 × 100 / 915 ≈ 49.9.
				if(mStartAnimationTime != 0){
					// 上一个动画未结束时，按已过时间估算指针当前角度
					if(mEndAnimationTime - mStartAnimationTime < time){
						oldDegree += ((mEndAnimationTime - mStartAnimationTime) * ((lastDegress - oldDegree) / time)) ;
					} else {
						oldDegree = lastDegress ;
					}
				}
				
				// Recorded before the new animation starts, so the next call interpolates toward
				// this target.
				lastDegress = targetDegree ;
				
				if(animation != null){
					animation.cancel();
					animation = null ;
				}
				
				// Rotates about the image centre from the estimated current angle to the new
				// target.
				animation = new RotateAnimation((float)oldDegree, (float) targetDegree, Animation.RELATIVE_TO_SELF,  
		                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		            animation.setDuration(time);  
		            // Keeps the pointer at the end angle after the animation, since the view
		            // itself is never rotated.
		            animation.setFillAfter(true);  
		            animation.setInterpolator(new AccelerateDecelerateInterpolator());  
		            animation.setAnimationListener(new MyAnimationListener((float)targetDegree));  
		            mPointerImageView.startAnimation(animation);  
		            
		            // Timestamp used by the next call to estimate how far this animation has
		            // progressed.
		            mStartAnimationTime = System.currentTimeMillis() ;
          }  
        });
	}
	
	/**
	 * 指针滚动动画监听
	 *
	 */
	class MyAnimationListener implements AnimationListener{
		/**
		 * The angle this listener's animation was heading to; it is committed to oldDegree only if
		 * the animation ends without being replaced.
		 */
		private float targetDegrees;

		public MyAnimationListener(float targetDegrees){
			this.targetDegrees = targetDegrees ;
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
			isStopAnimation = false ;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			if(!isStopAnimation){
				oldDegree = targetDegrees ;
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
