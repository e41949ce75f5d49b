/*
 * Empty event type; subscribers match on the type alone.
 */
package de.valdario.viewneo.serviceapp.events.logging;

public class DeviceRebootEvent {
}
