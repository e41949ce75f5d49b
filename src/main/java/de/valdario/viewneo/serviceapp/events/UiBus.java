/*
 * EventBus whose register and unregister swallow any exception, so repeated or missing
 * subscriptions fail silently.
 */
package de.valdario.viewneo.serviceapp.events;

import org.greenrobot.eventbus.EventBus;

public class UiBus extends EventBus {
  @Override
  public void register(Object object) {
    try {
      super.register(object);
    } catch (Exception e) {
    }
  }

  @Override
  public void unregister(Object object) {
    try {
      super.unregister(object);
    } catch (Exception e) {
    }
  }
}
