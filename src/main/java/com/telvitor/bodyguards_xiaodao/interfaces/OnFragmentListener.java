package com.telvitor.bodyguards_xiaodao.interfaces;

/**
 * fragment 向 MainActivity 发送指令（设备指令或文字形式的控制消息）
 */
public interface OnFragmentListener {
	void sendMessage(byte[] message);
}
