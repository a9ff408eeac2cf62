package com.autonavi.tbt;

/**
 * TaskExecutor.execute 在线程池出错时抛出的异常。
 */
public class TaskExecutorException extends Exception
{
  /**
   * Checked exception that carries only a message and adds no fields of its own.
   */
  public TaskExecutorException(String message)
  {
    super(message);
  }
}
