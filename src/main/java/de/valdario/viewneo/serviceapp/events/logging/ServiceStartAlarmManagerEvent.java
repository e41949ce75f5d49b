/*
 * Carries how many alarm restarts were scheduled before this one.
 */
package de.valdario.viewneo.serviceapp.events.logging;

public class ServiceStartAlarmManagerEvent {
  public final long counter;

  public ServiceStartAlarmManagerEvent(long counter) {
    this.counter = counter;
  }
}
