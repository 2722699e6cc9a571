/*
 * Type-safe enumeration of proxy kinds. The private constructor limits instances to the four
 * constants, so callers compare them with ==.
 */
package com.enterprisedt.util.proxy;

/**
 * The kind of proxy that connections go through.
 */
public class ProxyType {

    public static final ProxyType NO_PROXY = new ProxyType("NO_PROXY");
    public static final ProxyType SOCKS4 = new ProxyType("SOCKS4");
    public static final ProxyType SOCKS5 = new ProxyType("SOCKS5");
    public static final ProxyType HTTP = new ProxyType("HTTP");

    private final String name;

    private ProxyType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
