/*
 * Gives JNDI, which obtains ldaps sockets through the static getDefault of the configured factory
 * class, a factory that forwards every socket request to the SSLSocketFactory of the JVM's default
 * SSLContext. getDefault reads the default context on each call. A change of the default context
 * therefore affects every factory made after it, while each instance keeps the socket factory it
 * was built with.
 */
package com.ibm.de.komle.cm.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**<p>
 * Socket factory that JNDI uses for ldaps: TLS sockets of the current default SSLContext
 * (the one that SSLFactoryGenerator set last).
 *
 */

public class LdapSSLSocketFactory extends SocketFactory {

	/**
	 * Set only by the private constructor, and every createSocket overload forwards to it
	 * unchanged.
	 */
	private SSLSocketFactory factory = null;

	private LdapSSLSocketFactory(SSLSocketFactory factory) {
		this.factory = factory;
	}

	public static SocketFactory getDefault() {
		try {
			// getDefault declares no checked exceptions, so NoSuchAlgorithmException is wrapped in
			// an unchecked exception.
			return new LdapSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Socket createSocket() throws IOException {
		// The unconnected form lets a caller connect later, for example with a timeout, and still
		// get a TLS socket.
		return factory.createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
