package de.valdario.viewneo.serviceapp.broadcastReceiver;

import android.content.Context;
import android.content.Intent;

/**
 * Registered in the manifest for the boot-completed broadcast: starts the foreground checker once
 * the device has booted.
 */
public class BootBroadcastReceiver extends RestartBroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    startSelf(context);
  }
}
