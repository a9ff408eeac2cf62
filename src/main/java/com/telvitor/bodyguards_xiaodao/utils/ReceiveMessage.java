package com.telvitor.bodyguards_xiaodao.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.telvitor.bodyguards_xiaodao.R;
import com.telvitor.bodyguards_xiaodao.db.dao.BrokenHistoryDao;
import com.telvitor.bodyguards_xiaodao.entity.BrokenHistory;

/**
 * 解析车发给手机的一帧（BluetoothService 已用 EncodeUtil 解码）。手机发给车的指令见 {@link SendMessage}。
 * <p>
 * 车的广播：扫描记录第 15 字节为 0xC3，第 16 字节为固件版本（高低两个十六进制位，0x25 即 V2.5）；
 * 只列出地址以 44:A6:E5 开头的车。
 * <p>
 * 帧都长于 2 字节（1、2 字节的是 MainActivity 发给页面的文字消息），第一个字节是帧类型：
 * <pre>
 * 详细数据  C1 状态 速度H 速度L 温度H 温度L 电量H 电量L   （8 字节）
 *           状态：15 报警，16 已锁车，17 已解锁，18 已启动；状态 15 的帧即报警帧，
 *           手机震动响铃直到收到停止报警帧或 16、17、18 状态；
 *           速度、温度、电量为 12 位 AD 值（H 的低 4 位 + L），由 SpeedAndTempertura 换算：
 *           温度 AD 2048 为 25°C；电量 AD 约为电压×44.7；速度 AD 4095 在 16 寸 60V 时为 33.3km/h
 * 轮径      C2 01 轮径     车连上后报出，手机回验证指令
 * 学习      C2 02 00       车在学习状态，手机回学习指令
 * 未验证    C2 03 00       车不认得这部手机：断开并忘掉地址
 * 清除      C2 04 00       车清除了已学习的手机：断开并忘掉地址
 * 提示      C3 01 n        n = 01 启动APP，02 ACS系统启动，03 电量低，04 充电，05 刹车故障，
 *                          06 调速故障，07 充电提醒，08 电机故障，09 综合故障，0A 关机，
 *                          0B 打开电源，0C 锁车完成，0D 解锁完成，0E 控制器故障
 * 停止报警  C4 01 00
 * 故障      C5 故障位 刹车  故障位：01 电机，08 欠压保护，10 控制器，20 转把，40 霍尔；
 *                          刹车为 20 时是刹车故障
 * </pre>
 */
public class ReceiveMessage {
	private static final String TAG = "ReceiveMessage";
	/** 提示帧 C3 01 n 的文字和语音，下标为 n - 1；文字为 0 的不记入故障历史 */
	private static final int[][] TIPS = {
			{ R.string.start_app, R.raw.start_app },
			{ R.string.start_ACS_system, R.raw.start_acs_system },
			{ R.string.battery_low, R.raw.battery_low },
			{ R.string.electricize, R.raw.electricize },
			{ R.string.brake_broken, R.raw.brake_broken },
			{ R.string.speed_broken, R.raw.speed_broken },
			{ R.string.electricize, R.raw.notiyf_charging },
			{ R.string.motor_broken, R.raw.motor_broken },
			{ R.string.comprehensive_broken, R.raw.comprehensive_broken },
			{ R.string.shut_down, R.raw.shut_down },
			{ R.string.open_power, R.raw.open_power },
			{ 0, 0 },
			{ 0, R.raw.unlock_speke },
			{ R.string.control_broken, R.raw.control_broken } };

	private final byte[] mData;
	private final Context mContext;
	private final String mAddress;
	private final Activity mActivity;

	private int mState;
	private int mSpeed;
	private int mTemperature;
	private int mEnergy;

	/**
	 * @param address 当前保存的车辆地址（只用于日志）
	 * @param activity 用来播放语音
	 */
	public ReceiveMessage(byte[] data, Context context, String address, Activity activity) {
		mData = data == null ? new byte[0] : data;
		mContext = context;
		mAddress = address;
		mActivity = activity;
	}

	private int unsignedByte(int index) {
		return mData[index] & 0xFF;
	}

	private boolean matches(int... frame) {
		if (mData.length != frame.length) {
			return false;
		}
		for (int i = 0; i < frame.length; i++) {
			if (unsignedByte(i) != frame[i]) {
				return false;
			}
		}
		return true;
	}

	public boolean isTireSize() {
		return mData.length == 3 && unsignedByte(0) == 0xC2 && unsignedByte(1) == 0x01;
	}

	public boolean isLearn() {
		return matches(0xC2, 0x02, 0x00);
	}

	public boolean isNoVerify() {
		return matches(0xC2, 0x03, 0x00);
	}

	public boolean isClear() {
		return matches(0xC2, 0x04, 0x00);
	}

	public boolean isStopAlarm() {
		return matches(0xC4, 0x01, 0x00);
	}

	/** 详细数据帧，状态为报警 */
	public boolean isStartAlarm() {
		return setDetailData() && mState == 15;
	}

	public boolean isLock() {
		return setDetailData() && mState == 16;
	}

	public boolean isUnlock() {
		return setDetailData() && mState == 17;
	}

	public boolean isStart() {
		return setDetailData() && mState == 18;
	}

	/** 是详细数据帧时取出状态和三个 AD 值并返回 true */
	public boolean setDetailData() {
		if (mData.length != 8 || unsignedByte(0) != 0xC1) {
			return false;
		}
		mState = unsignedByte(1);
		mSpeed = ad(2);
		mTemperature = ad(4);
		mEnergy = ad(6);
		return true;
	}

	private int ad(int index) {
		return ((unsignedByte(index) & 0x0F) << 8) | unsignedByte(index + 1);
	}

	public int getmState() {
		return mState;
	}

	public int getSpeed() {
		return mSpeed;
	}

	public int getTemperature() {
		return mTemperature;
	}

	public int getEnergy() {
		return mEnergy;
	}

	/**
	 * 是提示帧或带故障的故障帧时返回 true。isVoice 为 true 且设置里的语音提示开着（未设置算开）时播放对应语音；
	 * isRecord 为 true 时把提示记入故障历史。
	 */
	public boolean voiceBroadcast(boolean isVoice, boolean isRecord) {
		int[] tip = getTip();
		if (tip == null) {
			return false;
		}
		String speakTips = Parameter.getToShareStr(mContext, "speakTips");
		if (isVoice && tip[1] != 0 && ("".equals(speakTips) || "true".equals(speakTips))) {
			MusicPlayer.getInstance(mActivity).play(tip[1]);
		}
		if (isRecord && tip[0] != 0) {
			// 记到毫秒：删除按日期找行，同一秒的提示各有各的日期
			String date = DateUtil.getDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.SSS");
			String content = mContext.getString(tip[0]);
			Log.i(TAG, mAddress + " " + date + " " + content);
			new BrokenHistoryDao(mContext).insertData(new BrokenHistory(date, content));
		}
		return true;
	}

	/** 提示帧或故障帧对应的 {文字, 语音}；故障帧同时有几处故障时按下面的顺序取最后一处 */
	private int[] getTip() {
		if (mData.length == 3 && unsignedByte(0) == 0xC3 && unsignedByte(1) == 0x01 && unsignedByte(2) >= 1
				&& unsignedByte(2) <= TIPS.length) {
			return TIPS[unsignedByte(2) - 1];
		}
		if (mData.length != 3 || unsignedByte(0) != 0xC5) {
			return null;
		}
		int bits = unsignedByte(1);
		int[] tip = null;
		if ((bits & 0x01) != 0) {
			tip = new int[] { R.string.dianji, R.raw.dianji };
		}
		if ((bits & 0x08) != 0) {
			tip = new int[] { R.string.low_protect, R.raw.low_protect };
		}
		if ((bits & 0x10) != 0) {
			tip = new int[] { R.string.control_broken_2, R.raw.control_broken_2 };
		}
		if ((bits & 0x20) != 0) {
			tip = new int[] { R.string.zhuanba_broken, R.raw.zhuanba_broken };
		}
		if ((bits & 0x40) != 0) {
			tip = new int[] { R.string.huoer_broken, R.raw.huoer_broken };
		}
		if (unsignedByte(2) == 0x20) {
			tip = new int[] { R.string.break_broken, R.raw.brake_broken_2 };
		}
		return tip;
	}
}
