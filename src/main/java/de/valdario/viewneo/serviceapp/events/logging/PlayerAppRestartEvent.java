/*
 * Empty event, posted when a check finds the player not on top.
 */
package de.valdario.viewneo.serviceapp.events.logging;

public class PlayerAppRestartEvent {
}
