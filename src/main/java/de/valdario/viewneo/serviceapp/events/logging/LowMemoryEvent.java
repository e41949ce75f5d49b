/*
 * Carries the trim level, or -1 from onLowMemory, plus the restart counter.
 */
package de.valdario.viewneo.serviceapp.events.logging;

public class LowMemoryEvent {
  public final int level;
  public final long counter;

  public LowMemoryEvent(int level, long counter) {
    this.level = level;
    this.counter = counter;
  }
}
