/*
 * Listens on the configured POP3 port with a TLS server socket and gives each accepted connection
 * to a new POP3Handler thread. All handlers share the same Konnektor. The trust and key managers
 * are loaded once, in the constructor, and reused for the listener. Errors while accepting a
 * connection are logged and the loop keeps going. If the listener cannot be set up at all, the
 * whole process exits with code 5.
 */
package com.ibm.de.komle.cm.pop3;

import com.ibm.de.komle.cm.conf.Konfiguration;
import com.ibm.de.komle.cm.konnektor.Konnektor;
import com.ibm.de.komle.cm.logger.FehlerLogger;
import com.ibm.de.komle.cm.tls.TLSConstant;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class POP3Thread extends Thread {
	private Konnektor konnektor = null;

	private TrustManager[] tm = null;
	private KeyManager[] km = null;
	
	/**
	 * Configuration exceptions propagate to the caller, so no listener thread exists when loading
	 * fails.
	 */
	public POP3Thread(Konnektor konnektor) throws Exception {
		this.konnektor = konnektor;
		
		tm = Konfiguration.getPOP3TrustClient();
		km = Konfiguration.getPOP3KeyClient();
	}
	
	@Override
	public void run() {
		int port = Konfiguration.getPOP3Port();
		
		try {
			SSLContext sslContext = SSLContext.getInstance(TLSConstant.getTlsProtocol());
			// A null SecureRandom makes the context use the platform default source.
			sslContext.init(km, tm, null);
			
			SSLServerSocketFactory factory = sslContext.getServerSocketFactory();
			SSLServerSocket incom = (SSLServerSocket) factory.createServerSocket(port);
			
			// set allowed protocols/ciphersuites
			incom.setEnabledProtocols(TLSConstant.getEnabledProtocols());
	
			// When no client trust managers are configured, client certificates are not requested
			// at all.
			if(tm != null) {
				// require client certificate
				incom.setNeedClientAuth(true);
			}
			
			incom.setEnabledCipherSuites(TLSConstant.getEnabledCipherSuitesForMailClientSystems());
			
			// This loop never ends normally and starts one handler thread per connection with no
			// limit. The TLS handshake runs inside the handler, so a slow client does not block
			// further accepts.
			while (true) {
				FehlerLogger.writeFehlerLogDetailed("POP3-Thread", "waiting to accept new POP3 connection");
				try {
					// accept connection
					SSLSocket s = (SSLSocket) incom.accept();

					FehlerLogger.writeFehlerLogDetailed("POP3-Thread", "POP3 connection accepted");
					
					FehlerLogger.writeFehlerLogDetailed("POP3-Thread", "creating POP3Handler");
					// create thread to handle connection
					POP3Handler t = new POP3Handler(s, konnektor);

					FehlerLogger.writeFehlerLogDetailed("POP3-Thread", "POP3Handler created");
					// start handling
					t.start();
					FehlerLogger.writeFehlerLogDetailed("POP3-Thread", "POP3Handler started");	
				} catch(Exception e) {
					FehlerLogger.writeFehlerLogFatal("POP3-Thread", "exception caught while accepting remote connection", e);
				} catch(Throwable t) {
					// Catching Throwable keeps the listener alive even after an Error raised while
					// accepting or starting a handler.
					FehlerLogger.writeFehlerLogFatal("SMTP-Thread", "throwable caught while accepting remote connection", t);
				}
				FehlerLogger.writeFehlerLogDetailed("POP3-Thread", "loop finished, start again");
			}
		} catch(Exception e) {
			FehlerLogger.writeFehlerLogFatal("POP3-Thread", "error in initializing POP3 listener when start listening on port '" + port + "': " + e.getMessage());
			FehlerLogger.writeFehlerLogFatal("POP3-Thread", "Exiting=5");
			// Stops the entire JVM, not only this thread, for example when the port cannot be
			// bound.
			System.exit(5);
		}
	}
}
