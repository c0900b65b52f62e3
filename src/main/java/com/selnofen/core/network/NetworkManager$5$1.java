package com.selnofen.core.network;

import android.os.HandlerThread;

import com.selnofen.core.Exceptions.CaughtExceptionManager;

final class NetworkManager$5$1
  implements Runnable
{
  private NetworkManager$5 outer;
  private HandlerThread thread;

  NetworkManager$5$1(NetworkManager$5 outer, HandlerThread thread)
  {
    this.outer = outer;
    this.thread = thread;
  }
  
  @Override
  public final void run()
  {
    try
    {
      INetworkManager manager = NetworkManager.getInstance(this.outer.manager.uniqueKey);
      if (manager != null)
      {
        manager.stop();
      }
    }
    catch (Throwable ex)
    {
      CaughtExceptionManager.handleException(ex);
    }
    
    this.thread.quit();
  }
}
