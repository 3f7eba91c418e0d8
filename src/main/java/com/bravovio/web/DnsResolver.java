/*
 * Keeps a thread-safe static map from host name to the addresses the app has set; setting a host
 * again replaces its earlier list.
 */
package com.bravovio.web;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Addresses the app sets for hosts; HttpManager asks here before the system resolver.
 */
public class DnsResolver {
    private static final ConcurrentHashMap<String, List<InetAddress>> addresses =
            new ConcurrentHashMap<>();

    public static void setAddresses(String host, List<InetAddress> hostAddresses) {
        // A null host or a null list throws NullPointerException, since ConcurrentHashMap rejects
        // nulls.
        addresses.put(host, hostAddresses);
    }

    /**
     * Null for a host with no addresses set.
     */
    public static List<InetAddress> lookup(String host) {
        return addresses.get(host);
    }
}
