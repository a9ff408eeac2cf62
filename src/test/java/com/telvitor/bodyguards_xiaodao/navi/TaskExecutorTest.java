/*
 * Checks the shared TaskExecutor pool through a Task subclass whose runTask blocks on latches. The
 * tests cover three cases: a task that is still running is not run a second time; a finished task
 * can be submitted again, even when it ends at once; and destroy interrupts a running task and
 * makes the old pool refuse work. Each test obtains its pool with getInstance, and tearDown calls
 * destroy so no pool carries over to the next test.
 */
package com.telvitor.bodyguards_xiaodao.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.autonavi.tbt.TaskExecutor;
import com.autonavi.tbt.Task;
import com.autonavi.tbt.TaskExecutorException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class TaskExecutorTest {
	/** 每次运行都等 release 放行；run 完全结束（监听已通知）后 finished 减一 */
	static class BlockingTask extends Task {
		final AtomicInteger runs = new AtomicInteger();
		/**
		 * The latches are volatile because rearm replaces them on the test thread while the pool
		 * thread reads them in runTask and run.
		 */
		volatile CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1),
				finished = new CountDownLatch(1);
		/**
		 * Set when release.await is interrupted, which is how the destroy test sees that the
		 * running task was interrupted.
		 */
		volatile boolean interrupted;

		@Override
		protected void runTask() {
			runs.incrementAndGet();
			started.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}

		@Override
		public void run() {
			super.run();
			finished.countDown();
		}

		/**
		 * Must only be called while no run is in progress, otherwise the running thread would
		 * count down latches the test no longer watches.
		 */
		void rearm() {
			started = new CountDownLatch(1);
			release = new CountDownLatch(1);
			finished = new CountDownLatch(1);
		}
	}

	@After
	public void tearDown() {
		TaskExecutor.destroy();
	}

	@Test
	public void taskRunsOnceIgnoresSecondExecuteAndRunsAgainAfterItEnds() throws Exception {
		TaskExecutor executor = TaskExecutor.getInstance(2);
		BlockingTask task = new BlockingTask();
		executor.execute(task);
		// The 5 second timeouts turn a hung pool into a failed assertion instead of a stuck test.
		assertTrue(task.started.await(5, TimeUnit.SECONDS));
		executor.execute(task); // 还在运行：忽略
		task.release.countDown();
		assertTrue(task.finished.await(5, TimeUnit.SECONDS));
		// finished only covers the first run; the short sleep gives a wrongly accepted second
		// execute time to start, so it would show up as a run count of 2.
		Thread.sleep(100);
		assertEquals(1, task.runs.get());

		task.rearm();
		executor.execute(task); // 已结束并被移出：可再次运行
		assertTrue(task.started.await(5, TimeUnit.SECONDS));
		task.release.countDown();
		assertTrue(task.finished.await(5, TimeUnit.SECONDS));
		assertEquals(2, task.runs.get());
	}

	@Test
	public void taskThatEndsAtOnceCanRunAgain() throws Exception {
		TaskExecutor executor = TaskExecutor.getInstance(2);
		BlockingTask task = new BlockingTask();
		// With release counted down before execute, runTask returns at once, so each of the 200
		// submissions races the end of the previous run; a dropped submission times out on
		// finished.
		for (int i = 1; i <= 200; i++) {
			task.rearm();
			task.release.countDown();
			executor.execute(task);
			assertTrue("run " + i, task.finished.await(5, TimeUnit.SECONDS));
		}
		assertEquals(200, task.runs.get());
	}

	@Test
	public void destroyInterruptsRunningTasksAndStopsThePool() throws Exception {
		TaskExecutor executor = TaskExecutor.getInstance(1);
		BlockingTask task = new BlockingTask();
		executor.execute(task);
		assertTrue(task.started.await(5, TimeUnit.SECONDS));
		// destroy is static and stops the pool obtained above while the task is blocked in
		// release.await.
		TaskExecutor.destroy();
		assertTrue(task.finished.await(5, TimeUnit.SECONDS));
		assertTrue(task.interrupted);
		try {
			executor.execute(new BlockingTask());
			fail("a stopped pool must refuse tasks");
		} catch (TaskExecutorException expected) {
		}
		// After destroy, getInstance builds a new pool instead of returning the stopped one;
		// tearDown then destroys that new pool.
		assertTrue(TaskExecutor.getInstance(1) != executor);
	}
}
