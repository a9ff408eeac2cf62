package com.autonavi.tbt;

/**
 * TaskExecutor.execute 在线程池出错时抛出的异常。
 */
public class h extends Exception
{
  public h(String message)
  {
    super(message);
  }
}
