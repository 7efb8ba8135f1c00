/*
 * Collects the usable network addresses of this host. It goes through every interface that is up
 * and not loopback, filters out unsuitable addresses, removes IPv6 scopes and returns the result
 * as a stream.
 */
package ch.jaldania.client.services.helpers;

import java.lang.invoke.MethodHandles;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the addresses of this host that a friend could connect to.
 */
public class LocalHostHelper {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private LocalHostHelper() { }

    /**
     * Addresses of the interfaces that are up, without loopback, link-local (an IPv6 fe80::
     * address would need its scope, which a URI cannot carry), wildcard and multicast addresses;
     * IPv6 addresses come without a scope. If the interfaces cannot be listed, the stream is
     * empty.
     */
    public static Stream<InetAddress> getAllLocalAddresses() {
        // Addresses are gathered into a list first, so the stream returned no longer depends on
        // the interface enumeration.
        List<InetAddress> addresses = new ArrayList<>();
        try {
            // isLoopback and isUp can throw SocketException as well. Any such failure drops the
            // addresses gathered so far, not just the current interface.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Whole interfaces are skipped here before their addresses are looked at. The
                // address filter below still removes loopback addresses found on other interfaces.
                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue;
                }
                networkInterface.inetAddresses()
                        .filter(address -> !address.isLoopbackAddress()
                                && !address.isLinkLocalAddress()
                                && !address.isAnyLocalAddress()
                                && !address.isMulticastAddress())
                        .map(LocalHostHelper::withoutScope)
                        .forEach(addresses::add);
            }
        } catch (SocketException e) {
            logger.warn("Could not list the local network interfaces", e);
            // The failure is only logged, and the caller gets an empty stream, which it cannot
            // tell apart from a host with no usable address.
            return Stream.empty();
        }
        return addresses.stream();
    }

    /**
     * IPv6 addresses listed from an interface carry its scope (e.g. %eth0), which a URI cannot
     * hold. The same bytes without the scope give the plain address.
     */
    private static InetAddress withoutScope(final InetAddress address) {
        // IPv4 addresses carry no scope and are returned unchanged.
        if (!(address instanceof Inet6Address)) {
            return address;
        }
        try {
            // getByAddress with the 16 raw bytes builds an address without a scope id or
            // interface.
            return InetAddress.getByAddress(address.getAddress());
        } catch (UnknownHostException e) {
            // Only thrown for an array of the wrong length, which an existing address never has
            throw new IllegalStateException(e);
        }
    }
}
