/*
 * Carries one push message between the database, lists and other screens, and across a Parcel.
 * Equality and hash use only id, so two objects with the same id are equal even if their text
 * differs. Parcelling writes id, title, content, date and image path in a fixed order that the
 * creator reads back in that same order; the bitmap is left out.
 */
package com.telvitor.bodyguards_xiaodao.entity;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一条推送消息。id 为数据库中的编号，同一 id 视为同一条推送。
 * bitmap 是列表中下载好的缩略图，不随 Parcel 传递。
 */
public class PushInfo implements Parcelable {

	public static final String KEY = "push_info";

	/**
	 * Stays 0 until PushDB.insert or a query sets it.
	 */
	private int id;
	private String title;
	private String content;
	/** 收到推送的时间（毫秒） */
	private long date;
	/** 逗号分隔的图片路径 */
	private String imagePath;
	private Bitmap bitmap;

	public PushInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public boolean equals(Object o) {
		// Objects not yet stored all keep id 0, so they compare equal to each other.
		return o instanceof PushInfo && ((PushInfo) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match createFromParcel exactly; swapping two writes would shift every
		// later field.
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeLong(date);
		dest.writeString(imagePath);
	}

	public static final Parcelable.Creator<PushInfo> CREATOR = new Parcelable.Creator<PushInfo>() {

		@Override
		public PushInfo createFromParcel(Parcel source) {
			// bitmap stays null here, so a received copy has to load its thumbnail again.
			PushInfo pi = new PushInfo();
			pi.id = source.readInt();
			pi.title = source.readString();
			pi.content = source.readString();
			pi.date = source.readLong();
			pi.imagePath = source.readString();
			return pi;
		}

		@Override
		public PushInfo[] newArray(int size) {
			return new PushInfo[size];
		}
	};
}
