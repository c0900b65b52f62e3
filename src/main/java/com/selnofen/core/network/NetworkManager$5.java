package com.selnofen.core.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.selnofen.core.messaging.LocalMessageReceiver;

final class NetworkManager$5 extends LocalMessageReceiver
{
  private static int decodeModulus = 98;
  final NetworkManager manager;

  NetworkManager$5(NetworkManager paramNetworkManager) {
    super();
    this.manager = paramNetworkManager;
  }

  @Override
  public final void onReceive(Context paramContext, Intent paramIntent)
  {
    HandlerThread thread = new HandlerThread(decodeText(11, "", 207, 5, true).intern());
    thread.start();
    NetworkManager$5$1 runnable = new NetworkManager$5$1(this, thread);
    new Handler(thread.getLooper()).post(runnable);
  }
  
  private static String decodeText(int len, String secondhalf, int key, int tempLength, boolean bool)
  {
    char[] secondChars = secondhalf != null ? secondhalf.toCharArray() : null;
    char[] temp = new char[len];
    for (int i = 0; i < len; i++)
    {
      temp[i] = ((char)(secondChars[i] + key));
      temp[i] -= decodeModulus;
    }
    if (tempLength > 0)
    {
      char[] clone = new char[len];
      System.arraycopy(temp, 0, clone, 0, len);
      System.arraycopy(clone, 0, temp, len - tempLength, tempLength);
      System.arraycopy(clone, tempLength, temp, 0, len - tempLength);
    }
    char[] firstChars;
    if (bool)
    {
      // reverse the characters
      firstChars = new char[len];
      for (int j = 0; j < len; j++)
      {
        firstChars[j] = temp[(len - j - 1)];
      }
    }
    else
    {
      firstChars = temp;
    }
    return new String(firstChars);
  }
}
