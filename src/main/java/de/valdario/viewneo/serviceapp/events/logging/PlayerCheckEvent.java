/*
 * Records one periodic check: the foreground package name and whether the player app was on top.
 */
package de.valdario.viewneo.serviceapp.events.logging;

public class PlayerCheckEvent {
  public final String foregroundAppName;
  public final boolean status;

  public PlayerCheckEvent(String foregroundAppName, boolean status) {
    this.foregroundAppName = foregroundAppName;
    this.status = status;
  }
}
