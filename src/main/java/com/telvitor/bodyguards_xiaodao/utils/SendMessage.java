package com.telvitor.bodyguards_xiaodao.utils;

import android.bluetooth.BluetoothAdapter;

import com.telvitor.bodyguards_xiaodao.app.MyApp;

/**
 * 手机发给车的指令（明文）。BluetoothService 用 EncodeUtil 编码后写入特征值 0x1001。
 * 车发给手机的帧见 {@link ReceiveMessage}。
 * <p>
 * 每条指令第一个字节是指令类型，指令长度都不是 9、10、12、17
 * （MainActivity 把这些长度当作文字消息处理，不会发给车）：
 * <pre>
 * 锁车             A1 01
 * 解锁             A1 02
 * 启动             A1 03
 * 寻车             A1 04
 * 静音             A2 01（开）/ A2 00（关）
 * 坐垫锁           A3 01（打开）/ A3 00
 * 感应心跳         A4 00        连接后每 200ms 发一次（感应功能开着时）
 * 开感应           A5 01 距离   距离为设置里的档位
 * 关感应           A5 00 00
 * 轮径电压校准     A6 轮径(寸) 电压(V) 校准(系数×10)
 * 验证手机         A7 + 手机蓝牙地址 6 字节   回答车的轮径帧
 * 学习手机         A8 + 手机蓝牙地址 6 字节   回答车的学习帧
 * </pre>
 * 握手：连上后车先发轮径帧（或学习帧），手机回验证（或学习）指令；车认得这部手机就开始发
 * 详细数据或提示帧，手机由此认定验证通过并发 "operation"；不认得就回未验证帧。
 */
public class SendMessage {
	public static final byte[] lock = { (byte) 0xA1, 0x01 };
	public static final byte[] unlock = { (byte) 0xA1, 0x02 };
	public static final byte[] start = { (byte) 0xA1, 0x03 };
	public static final byte[] findCar = { (byte) 0xA1, 0x04 };
	public static final byte[] reaction = { (byte) 0xA4, 0x00 };
	public static final byte[] closeReaction = { (byte) 0xA5, 0x00, 0x00 };

	public static byte[] mute(boolean isMute) {
		return new byte[] { (byte) 0xA2, (byte) (isMute ? 1 : 0) };
	}

	public static byte[] seatCushion(boolean isOpen) {
		return new byte[] { (byte) 0xA3, (byte) (isOpen ? 1 : 0) };
	}

	public static byte[] openReaction(int distance) {
		return new byte[] { (byte) 0xA5, 0x01, (byte) distance };
	}

	public static byte[] tireAndEnergy(int tire, int voltage, int calibration) {
		return new byte[] { (byte) 0xA6, (byte) tire, (byte) voltage, (byte) calibration };
	}

	public static byte[] verifyMacAddress() {
		return withPhoneAddress(0xA7);
	}

	public static byte[] learnMacAddress() {
		return withPhoneAddress(0xA8);
	}

	/** 指令类型 + 手机蓝牙地址的 6 个字节（取不到地址时为 0） */
	private static byte[] withPhoneAddress(int command) {
		byte[] message = new byte[7];
		message[0] = (byte) command;
		BluetoothAdapter adapter = MyApp.getBluetoothAdapter();
		String address = adapter == null ? null : adapter.getAddress();
		if (address != null && BluetoothAdapter.checkBluetoothAddress(address)) {
			String[] parts = address.split(":");
			for (int i = 0; i < 6; i++) {
				message[i + 1] = (byte) Integer.parseInt(parts[i], 16);
			}
		}
		return message;
	}
}
