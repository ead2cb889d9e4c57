/*
 * Answers whether the device is online without an Android Context, by walking the JVM's list of
 * network interfaces.
 */
package com.velvavo.like;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    /**
     * With no Context to ask, online means that a network interface other than loopback is up.
     */
    static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration is treated as offline.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // True says only that some interface other than loopback is up, not that any
                // server can be reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        }
        catch (SocketException e) {
            // Treated as offline.
        }
        return false;
    }
}
