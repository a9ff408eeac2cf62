/*
 * A single test inserts three rows and reads them through a second DAO instance. It then deletes
 * one date and also tries a quoted date string that matches nothing. Finally it clears the table
 * and inserts again, checking sizes and order at each step.
 */
package com.telvitor.bodyguards_xiaodao.tips;

import static org.junit.Assert.assertEquals;

import com.telvitor.bodyguards_xiaodao.db.dao.BrokenHistoryDao;
import com.telvitor.bodyguards_xiaodao.entity.BrokenHistory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 故障历史的数据库规则：按添加顺序保存、按时间删除、清空，值原样保存。 */
@RunWith(RobolectricTestRunner.class)
public class BrokenHistoryDaoTest {

	@Test
	public void keepsOrderDeletesByDateAndClears() {
		BrokenHistoryDao dao = new BrokenHistoryDao(RuntimeEnvironment.getApplication());
		// The content holds a quote and SQL text; reading it back unchanged shows it is kept as a
		// value.
		dao.insertData(new BrokenHistory("2016-05-01 10:00:00", "电量低'; DROP TABLE history; --"));
		dao.insertData(new BrokenHistory("2016-05-01 10:00:05", "刹车故障"));
		dao.insertData(new BrokenHistory("2016-05-01 10:00:09", "霍尔故障"));

		// 另一个实例读到同一个数据库
		List<BrokenHistory> all = new BrokenHistoryDao(RuntimeEnvironment.getApplication()).queryAllData();
		assertEquals(3, all.size());
		assertEquals("2016-05-01 10:00:00", all.get(0).getmDate());
		assertEquals("电量低'; DROP TABLE history; --", all.get(0).getmContent());
		assertEquals("霍尔故障", all.get(2).getmContent());

		dao.deleteData("2016-05-01 10:00:05");
		// This string matches no stored date, so the count stays at 2; were it run as SQL, the OR
		// clause would match every row.
		dao.deleteData("2016-05-01 10:00:05' OR '1'='1");
		all = dao.queryAllData();
		assertEquals(2, all.size());
		assertEquals("2016-05-01 10:00:00", all.get(0).getmDate());
		assertEquals("2016-05-01 10:00:09", all.get(1).getmDate());

		dao.deleteAll();
		assertEquals(0, dao.queryAllData().size());
		// An insert after deleteAll shows the table still accepts rows.
		dao.insertData(new BrokenHistory("2016-05-02 08:00:00", "电机故障"));
		assertEquals(1, dao.queryAllData().size());
	}
}
