/*
 * Named subclass that adds no behaviour to the listener-forwarding receiver.
 */
package de.valdario.viewneo.serviceapp.broadcastReceiver;

public class ShutdownBroadcastReceiver extends ObservableBroadcastReceiver {
}
