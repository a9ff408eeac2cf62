/*
 * 替身（stand-in）：代替厂家的蓝牙帧编解码库 com.telvitor.api.EncodeUtil，
 * 厂家的库拿不到。这里是自己写的简单可逆编码：第 i 个字节与 (0x5A + i) 异或，
 * 长度不变，decodeMessage(encodeMessage(x)) 等于 x。
 */
package com.telvitor.api;

public class EncodeUtil {
	private static final int KEY = 0x5A;

	/** 明文帧 -> 空中传输的字节 */
	public byte[] encodeMessage(byte[] message) {
		return mask(message);
	}

	/** 空中传输的字节 -> 明文帧；null 仍为 null */
	public byte[] decodeMessage(byte[] message) {
		return mask(message);
	}

	private static byte[] mask(byte[] in) {
		if (in == null) {
			return null;
		}
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i++) {
			out[i] = (byte) (in[i] ^ (KEY + i));
		}
		return out;
	}
}
