package com.telvitor.bodyguards_xiaodao.stack;

/**
 * 按位置从字节数组里读数
 */
public class StackReader {

	/**
	 * 读出 offset 处的无符号字节（0-255），并把 next 置为下一个位置；超出数组时返回 -1
	 */
	public static int ReadUint8(byte[] data, int offset, StackInteger next) {
		next.setValue(offset + 1);
		if (data == null || offset < 0 || offset >= data.length) {
			return -1;
		}
		return data[offset] & 0xFF;
	}
}
