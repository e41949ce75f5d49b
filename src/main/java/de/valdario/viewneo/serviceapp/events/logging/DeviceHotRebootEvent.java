/*
 * Empty event, posted just before a hot reboot is requested.
 */
package de.valdario.viewneo.serviceapp.events.logging;

public class DeviceHotRebootEvent {
}
