/*
 * Runs the TLS SMTP listener: builds an SSL context from the configured key and trust managers,
 * binds a server socket on the configured port, then accepts connections forever and gives each
 * one to its own SMTPHandler thread, which performs the handshake and the SMTP dialog. If setup
 * fails, the whole JVM exits with status 5.
 */
package com.ibm.de.komle.cm.smtp;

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

public class SMTPThread extends Thread {
	private Konnektor konnektor = null;

	private TrustManager[] tm = null;

	private KeyManager[] km = null;

	public SMTPThread(Konnektor konnektor) throws Exception {
		this.konnektor = konnektor;
		this.tm = Konfiguration.getSMTPTrustClient();
		this.km = Konfiguration.getSMTPKeyClient();
	}

	@Override
	public void run() {
		SSLSocket s;
		int port = Konfiguration.getSMTPPort();

		try {
			SSLContext sslContext = SSLContext.getInstance(TLSConstant.getTlsProtocol());
			// A null SecureRandom makes JSSE use its default randomness source.
			sslContext.init(km, tm, null);
			SSLServerSocketFactory factory = sslContext.getServerSocketFactory();

			SSLServerSocket incom = (SSLServerSocket) factory.createServerSocket(port);
			incom.setEnabledProtocols(TLSConstant.getEnabledProtocols());
			// Client certificates are required only when trust managers are configured; with null
			// tm, clients connect without one.
			if (tm != null) {
				incom.setNeedClientAuth(true);
			}
			incom.setEnabledCipherSuites(TLSConstant.getEnabledCipherSuitesForMailClientSystems());
			// Errors from a single accept or handler start are logged and the loop continues, so
			// one bad connection does not stop the listener.
			for (;;) {
				FehlerLogger.writeFehlerLogDetailed("SMTP-Thread", "waiting to accept new SMTP connection");
				try {
					s = (SSLSocket) incom.accept();
					FehlerLogger.writeFehlerLogDetailed("SMTP-Thread", "SMTP connection accepted");
					FehlerLogger.writeFehlerLogDetailed("SMTP-Thread", "creating SMTPHandler");
					SMTPHandler t = new SMTPHandler(s, this.konnektor);
					FehlerLogger.writeFehlerLogDetailed("SMTP-Thread", "SMTPHandler created");
					// Starting a separate thread lets this loop return to accept at once.
					t.start();
					FehlerLogger.writeFehlerLogDetailed("SMTP-Thread", "SMTPHandler started");
				} catch (Exception e) {
					FehlerLogger.writeFehlerLogFatal("SMTP-Thread", "exception caught while accepting remote connection", e);
				} catch (Throwable th) {
					FehlerLogger.writeFehlerLogFatal("SMTP-Thread", "throwable caught while accepting remote connection", th);
				}
				FehlerLogger.writeFehlerLog("SMTP-Thread", "loop finished, start again");
			}
		} catch (Exception exc) {
			// Only setup failures reach here, such as the port already being in use, because the
			// accept loop never exits.
			FehlerLogger.writeFehlerLogFatal("SMTP-Thread", "error in initializing SMTP listener when start listening on port '" + port + "': "
					+ exc.getMessage());
			FehlerLogger.writeFehlerLogFatal("SMTP-Thread", "Exiting=5");
			System.exit(5);
		}
	}
}
