/*
 * Stand-in for the OpenVPN client library (not served by any registry): the connection levels that
 * the app reads.
 */
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    LEVEL_NONETWORK,
    LEVEL_AUTH_FAILED,
}
