/*
 * Stand-in for the phone's VPN device (the WireGuard library's GoBackend is not served here). It
 * opens no socket: it holds the one tunnel state a phone has, for the whole process, and the
 * config the tunnel is up with, which the API stand-in reads to answer the exit address.
 */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

public final class GoBackend {
    private static Config upConfig;

    /**
     * The context is ignored here; the library's GoBackend uses it to run its VPN service.
     */
    public GoBackend(Context context) {
    }

    /** The config the tunnel is up with, or null while it is down. */
    public static synchronized Config upConfig() {
        return upConfig;
    }

    public Tunnel.State setState(Tunnel tunnel, Tunnel.State wanted, Config config) {
        boolean wasUp;
        boolean up;
        synchronized (GoBackend.class) {
            wasUp = upConfig != null;
            up = wanted == Tunnel.State.TOGGLE ? !wasUp : wanted == Tunnel.State.UP;
            if (up && config == null) throw new IllegalArgumentException("a tunnel goes up with a config");
            upConfig = up ? config : null;
        }
        Tunnel.State now = up ? Tunnel.State.UP : Tunnel.State.DOWN;
        if (up != wasUp) tunnel.onStateChange(now);
        return now;
    }
}
