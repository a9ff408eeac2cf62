/*
 * Stores fault reminders as date text and content text in one SQLite table, ordered by an
 * autoincrement id. Every instance shares one static open helper. The helper is created on first
 * use and replaced only when a different application context is passed in.
 */
package com.telvitor.bodyguards_xiaodao.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvitor.bodyguards_xiaodao.entity.BrokenHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * 故障提醒历史记录的数据库操作
 */
public class BrokenHistoryDao {
	private static final String DB_NAME = "broken_history.db";
	private static final String TABLE = "history";

	// 各处共用一个数据库连接
	private static SQLiteOpenHelper sHelper;
	private static Context sContext;

	private final SQLiteOpenHelper mHelper;

	public BrokenHistoryDao(Context context) {
		// Every caller hands in the same application context, so the shared helper is reused.
		mHelper = getHelper(context.getApplicationContext());
	}

	private static synchronized SQLiteOpenHelper getHelper(Context app) {
		// Compared by identity, so the same application context object gets the existing helper
		// back.
		if (sHelper != null && sContext == app) {
			return sHelper;
		}
		sContext = app;
		sHelper = new SQLiteOpenHelper(app, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, content TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return sHelper;
	}

	// 添加一条记录
	public void insertData(BrokenHistory history) {
		ContentValues values = new ContentValues();
		values.put("date", history.getmDate());
		values.put("content", history.getmContent());
		mHelper.getWritableDatabase().insert(TABLE, null, values);
	}

	// 按添加的先后顺序返回全部记录
	public List<BrokenHistory> queryAllData() {
		List<BrokenHistory> histories = new ArrayList<BrokenHistory>();
		Cursor cursor = mHelper.getReadableDatabase().query(TABLE,
				new String[] { "date", "content" }, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			histories.add(new BrokenHistory(cursor.getString(0), cursor.getString(1)));
		}
		cursor.close();
		return histories;
	}

	// 删除该时间的记录
	public void deleteData(String date) {
		// Matches on the date text, so every record with that exact date is deleted, not just one.
		mHelper.getWritableDatabase().delete(TABLE, "date = ?", new String[] { date });
	}

	// 清空记录
	public void deleteAll() {
		mHelper.getWritableDatabase().delete(TABLE, null, null);
	}
}
