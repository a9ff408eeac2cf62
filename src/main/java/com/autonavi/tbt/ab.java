package com.autonavi.tbt;

/**
 * TaskExecutor 给每个任务设的监听：任务结束后把它从执行器里移出（不取消）。
 */
class ab implements ac.a
{
  private final TaskExecutor executor;

  ab(TaskExecutor executor)
  {
    this.executor = executor;
  }

  public void onTaskFinished(ac task)
  {
    TaskExecutor.removeTask(this.executor, task, false);
  }
}
