/*
 * Empty event, posted when the pause action arrives.
 */
package de.valdario.viewneo.serviceapp.events.logging;

public class ServicePausedEvent {
}
