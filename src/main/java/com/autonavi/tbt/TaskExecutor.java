/*
 * Runs Task objects on one shared fixed-size thread pool and keeps the Future of each submitted
 * task in a map keyed by that task. getInstance builds the single instance on its first call.
 * execute gives the task this executor's TaskRemover, submits it and records its Future; the
 * static removeTask later drops that entry and can cancel it. destroy cancels every recorded
 * Future, clears the map, shuts the pool down and drops the instance, so the next getInstance
 * builds a new pool.
 */
package com.autonavi.tbt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskExecutor
{
  /**
   * Null until the first getInstance call, and null again after destroy.
   */
  private static TaskExecutor instance = null;
  private ExecutorService executor;
  /**
   * Holds one entry per submitted task not yet removed. Task equality decides what counts as a
   * duplicate submission.
   */
  private ConcurrentHashMap<Task, Future<?>> futures = new ConcurrentHashMap<Task, Future<?>>();

  /**
   * One listener shared by every task this executor runs; it is built with this executor so it can
   * reach removeTask.
   */
  private Task.Listener listener = new TaskRemover(this);

  private TaskExecutor(int executors)
  {
    try
    {
      // If pool creation throws, for example IllegalArgumentException when executors is zero or
      // negative, executor stays null and every later execute ends in TaskExecutorException.
      this.executor = Executors.newFixedThreadPool(executors);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The pool size only matters on the call that creates the instance; later calls with another
   * value get the existing pool unchanged.
   */
  public static synchronized TaskExecutor getInstance(int executors)
  {
    if (instance == null)
      instance = new TaskExecutor(executors);
    return instance;
  }

  /**
   * A task already in the map is not submitted again. Any failure, including a pool that failed to
   * build, surfaces as TaskExecutorException. Synchronized with removeTask, so a task that ends at
   * once is recorded before it is removed.
   */
  public synchronized void execute(Task task)
    throws TaskExecutorException
  {
    try
    {
      if (!containsTask(task))
      {
        // The listener is set before submit because a pool thread may start running the task at
        // once.
        task.listener = this.listener;
        Future<?> future = this.executor.submit(task);
        if (future != null)
          addFuture(task, future);
      }
    }
    catch (Throwable e)
    {
      throw new TaskExecutorException("thread pool has exception");
    }
  }

  public static synchronized void destroy()
  {
    try
    {
      // Work is cancelled and the pool shut down before the reference is dropped, so the old pool
      // takes no further work.
      instance.cancelAll();
      instance = null;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  private void cancelAll()
  {
    try
    {
      // cancel(true) interrupts tasks that are already running; tasks still queued are cancelled
      // before they start.
      for (Map.Entry<Task, Future<?>> entry : this.futures.entrySet())
      {
        Task task = entry.getKey();
        Future<?> future = this.futures.get(task);
        if (future != null)
        {
          try
          {
            future.cancel(true);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
      this.futures.clear();
      // shutdown lets the pool threads end once their work is done; it does not wait for them.
      this.executor.shutdown();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  private synchronized boolean containsTask(Task task)
  {
    boolean contained = false;
    try
    {
      contained = this.futures.containsKey(task);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    return contained;
  }

  private synchronized void addFuture(Task task, Future<?> future)
  {
    try
    {
      this.futures.put(task, future);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  // Lets the task listener remove a task from outside this class
  static void removeTask(TaskExecutor taskExecutor, Task task, boolean cancel)
  {
    taskExecutor.removeTask(task, cancel);
  }

  private synchronized void removeTask(Task task, boolean cancel)
  {
    try
    {
      // The entry is removed whether or not cancel is set; cancel only decides whether the Future
      // is also interrupted. An unknown task is ignored.
      Future<?> future = this.futures.remove(task);
      if (cancel && future != null)
        future.cancel(true);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }
}
