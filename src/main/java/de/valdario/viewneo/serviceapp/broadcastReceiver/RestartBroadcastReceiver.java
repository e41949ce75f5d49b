package de.valdario.viewneo.serviceapp.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;

import de.valdario.viewneo.serviceapp.services.ServiceProvider;
import de.valdario.viewneo.serviceapp.utilities.ForegroundChecker;
import de.valdario.viewneo.serviceapp.utilities.Logger;

@SuppressWarnings("CanBeFinal")
public abstract class RestartBroadcastReceiver extends BroadcastReceiver {
  private static final String TAG = RestartBroadcastReceiver.class.getSimpleName();

  /**
   * Subclasses call this to start the foreground checker with the receiving context.
   */
  void startSelf(Context context) {
    Logger.d(TAG, "startSelf()");
    // The checker reads the current context, which nothing else has registered yet after a boot.
    ServiceProvider.getContextService().setCurrentContext(context);
    ForegroundChecker.getInstance(context).start();
  }
}
