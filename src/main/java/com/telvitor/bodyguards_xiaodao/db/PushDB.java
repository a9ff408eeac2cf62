/*
 * SQLite helper that keeps push messages in one table, where the autoincrement _id gives each
 * message a unique, growing number. insert writes a PushInfo and sets its id. Both read paths
 * share one query method that maps rows back to PushInfo: ascending order for the full list,
 * descending with a limit for the newest entry.
 */
package com.telvitor.bodyguards_xiaodao.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvitor.bodyguards_xiaodao.entity.PushInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存收到的推送消息，编号按收到的先后递增
 */
public class PushDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "push.db";
	private static final String TABLE = "push";

	public PushDB(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, date INTEGER, image_path TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** 保存一条推送，返回其编号 */
	public int insert(PushInfo pi) {
		ContentValues values = new ContentValues();
		values.put("title", pi.getTitle());
		values.put("content", pi.getContent());
		values.put("date", pi.getDate());
		values.put("image_path", pi.getImagePath());
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is also
		// stored in the object.
		int id = (int) getWritableDatabase().insert(TABLE, null, values);
		// Writing the id back lets the caller match this object against later query results, since
		// PushInfo equality uses id alone.
		pi.setId(id);
		return id;
	}

	/** 全部推送，先收到的在前 */
	public List<PushInfo> queryPush() {
		return query(null);
	}

	/** 最新的一条推送，没有时返回 null */
	public PushInfo queryLastPush() {
		List<PushInfo> list = query("1");
		return list.isEmpty() ? null : list.get(0);
	}

	public void delete(int id) {
		getWritableDatabase().delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
	}

	private List<PushInfo> query(String limit) {
		List<PushInfo> list = new ArrayList<PushInfo>();
		// A limit means the newest rows are wanted, so the order flips: limit 1 with descending
		// _id returns only the row with the highest id.
		String order = limit == null ? "_id ASC" : "_id DESC";
		Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, order, limit);
		while (c.moveToNext()) {
			PushInfo pi = new PushInfo();
			// Columns are looked up by name, so the mapping does not depend on column order.
			pi.setId(c.getInt(c.getColumnIndex("_id")));
			pi.setTitle(c.getString(c.getColumnIndex("title")));
			pi.setContent(c.getString(c.getColumnIndex("content")));
			pi.setDate(c.getLong(c.getColumnIndex("date")));
			pi.setImagePath(c.getString(c.getColumnIndex("image_path")));
			list.add(pi);
		}
		c.close();
		return list;
	}
}
