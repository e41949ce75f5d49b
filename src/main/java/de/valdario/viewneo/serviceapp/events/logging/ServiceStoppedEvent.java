/*
 * Records what stopped the service: the player, the notification, the timer task itself, or device
 * shutdown.
 */
package de.valdario.viewneo.serviceapp.events.logging;

public class ServiceStoppedEvent {
  public final StoppedFrom from;

  public enum StoppedFrom {
    Player, Notification, Self, Shutdown
  }

  public ServiceStoppedEvent(StoppedFrom from) {
    this.from = from;
  }
}
