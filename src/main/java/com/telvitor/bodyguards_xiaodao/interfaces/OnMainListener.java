package com.telvitor.bodyguards_xiaodao.interfaces;

/**
 * MainActivity 向 fragment 转发收到的数据（设备帧或文字形式的状态消息）
 */
public interface OnMainListener {
	void recvData(byte[] message);
}
