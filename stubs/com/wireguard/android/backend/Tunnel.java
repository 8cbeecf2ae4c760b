/*
 * Stand-in for the WireGuard Android library's Tunnel (the library is not served here): the
 * interface MainActivity implements and the states GoBackend moves it through.
 */
package com.wireguard.android.backend;

public interface Tunnel {
    enum State { DOWN, TOGGLE, UP }

    String getName();

    void onStateChange(State newState);
}
