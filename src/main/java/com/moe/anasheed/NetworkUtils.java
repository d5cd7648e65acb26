/*
 * Decides connectivity by scanning network interfaces, so any up non-loopback interface counts
 * even when it reaches no wider network.
 */
package com.moe.anasheed;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is printed and treated as no network.
            e.printStackTrace();
        }
        return false;
    }
}
