/*
 * Empty event, posted when the resume action arrives.
 */
package de.valdario.viewneo.serviceapp.events.logging;

public class ServiceResumedEvent {
}
