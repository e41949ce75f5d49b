/*
 * Broadcast receiver that forwards each received intent to its registered listeners, passing
 * itself so a listener can tell which receiver fired. The list is created on the first add,
 * duplicate adds are ignored, and with no listeners a broadcast is dropped.
 */
package de.valdario.viewneo.serviceapp.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class ObservableBroadcastReceiver extends BroadcastReceiver {
  /**
   * Simple interface for any receiver to implement.
   */
  public interface ReceiveListener {
    void onReceive(ObservableBroadcastReceiver receiver, Intent intent);
  }

  private ArrayList<ReceiveListener> mListeners;

  public void addReceiveListener(ReceiveListener receiveListener) {
    if (mListeners == null) mListeners = new ArrayList<>();
    if (!mListeners.contains(receiveListener)) mListeners.add(receiveListener);
  }

  public void removeReceiveListener(ReceiveListener receiveListener) {
    if (mListeners != null) mListeners.remove(receiveListener);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (mListeners != null) {
      for (ReceiveListener receiveListener : mListeners) {
        // The Context argument is not forwarded; listeners get only this receiver and the intent.
        receiveListener.onReceive(this, intent);
      }
    }
  }
}
