/*
 * Immutable pair of date text and content text, both set only by the constructor.
 */
package com.telvitor.bodyguards_xiaodao.entity;

/**
 * 故障提醒历史记录：时间与提示内容
 */
public class BrokenHistory {
	private String mDate;
	private String mContent;

	public BrokenHistory(String mDate, String mContent) {
		this.mDate = mDate;
		this.mContent = mContent;
	}

	public String getmDate() {
		return mDate;
	}

	public String getmContent() {
		return mContent;
	}
}
