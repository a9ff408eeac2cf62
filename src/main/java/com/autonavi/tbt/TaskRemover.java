/*
 * Task listener that, when a task finishes, calls TaskExecutor.removeTask for its own executor
 * with the flag false.
 */
package com.autonavi.tbt;

/**
 * TaskExecutor 给每个任务设的监听：任务结束后把它从执行器里移出（不取消）。
 */
class TaskRemover implements Task.Listener
{
  private final TaskExecutor executor;

  TaskRemover(TaskExecutor executor)
  {
    this.executor = executor;
  }

  public void onTaskFinished(Task task)
  {
    TaskExecutor.removeTask(this.executor, task, false);
  }
}
