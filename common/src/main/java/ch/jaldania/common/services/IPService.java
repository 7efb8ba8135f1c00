/*
 * Builds an http base URL from an address and port, bracketing IPv6 hosts as URLs need.
 */
package ch.jaldania.common.services;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Formats addresses of a client as base URLs that friends can call.
 */
public final class IPService {

    private IPService() {
    }

    /**
     * Returns {@code http://host:port}; an IPv6 host is put in brackets, without its scope id.
     */
    public static String convertToAddressString(final InetAddress address, final int port) {
        String host = address.getHostAddress();
        if (address instanceof Inet6Address) {
            int scopeStart = host.indexOf('%');
            host = "[" + (scopeStart >= 0 ? host.substring(0, scopeStart) : host) + "]";
        }
        return "http://" + host + ":" + port;
    }
}
