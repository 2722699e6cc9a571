/*
 * Resolves host names for Apache HttpClient through dnsjava, aimed at one DNS server given by its
 * IP address.
 */
package com.ibm.de.komle.cm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.conn.DnsResolver;
import org.xbill.DNS.Address;

/**
 * org.apache.http.conn.DnsResolver implementation based on org.xbill.DNS library.
 */
public class CustomDnsResolver implements DnsResolver {

	public CustomDnsResolver (String ipAddressDnsResolver) {
	    // These are JVM-wide system properties, so the latest constructed instance overwrites any
	    // earlier setting.
	    System.setProperty("dns.server", ipAddressDnsResolver);
	    System.setProperty("dns.search", ipAddressDnsResolver);
	}
	
	public InetAddress[] resolve(String host) throws UnknownHostException {
		
		InetAddress addr = Address.getByName(host);
		
		// Only one address is returned, even for a host with several records.
		InetAddress[] result = {addr};
		
		return result;
    }
}
