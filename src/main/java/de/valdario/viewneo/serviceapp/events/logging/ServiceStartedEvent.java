/*
 * Empty event, posted when the start action arrives.
 */
package de.valdario.viewneo.serviceapp.events.logging;

public class ServiceStartedEvent {
}
