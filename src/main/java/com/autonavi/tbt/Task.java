/*
 * Runs a subclass's runTask and then, from a finally block, reports to the attached listener. The
 * listener therefore hears about a normal return and a thrown exception alike.
 */
package com.autonavi.tbt;

/**
 * TaskExecutor 执行的任务：子类在 runTask() 里做事，run 结束时（正常或异常）通知 listener，
 * TaskExecutor 借此把任务移出，使同一任务可以再次执行。
 */
public abstract class Task implements Runnable
{
  Listener listener;

  public void run()
  {
    try
    {
      runTask();
    }
    finally
    {
      if (this.listener != null)
        this.listener.onTaskFinished(this);
    }
  }

  protected abstract void runTask();

  /** 任务结束的监听 */
  public interface Listener
  {
    void onTaskFinished(Task task);
  }
}
