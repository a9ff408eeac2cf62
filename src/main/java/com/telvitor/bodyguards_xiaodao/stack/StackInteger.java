package com.telvitor.bodyguards_xiaodao.stack;

/**
 * 可被 StackReader 改写的整数，用来带回下一次读取的位置
 */
public class StackInteger {
	private int value;

	public StackInteger(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
