package com.ibm.de.komle.cm.smtp;

import com.ibm.de.komle.cm.conf.Konfiguration;
import com.ibm.de.komle.cm.konnektor.Konnektor;
import com.ibm.de.komle.cm.ldap.LDAP;
import com.ibm.de.komle.cm.logger.AblaufLogger;
import com.ibm.de.komle.cm.logger.FehlerLogger;
import com.ibm.de.komle.cm.logger.MailProtocolLogger;
import com.ibm.de.komle.cm.logger.PerformanceLogger;
import com.ibm.de.komle.cm.mime.KimMimeMessage;
import com.ibm.de.komle.cm.mime.MimeHandler;
import com.ibm.de.komle.cm.tls.FachdienstTrustManager;
import com.ibm.de.komle.cm.tls.SSLFactoryGenerator;
import com.ibm.de.komle.cm.tls.TLSConstant;
import com.ibm.de.komle.cm.util.CustomDnsResolver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.DnsResolver;

public class SMTPHandler extends Thread {
	private String uuid = UUID.randomUUID().toString();

	private String mandantId = null;

	private String clientsystemId = null;

	private String workplaceId = null;

	private SSLSocket sockClient = null;

	private SSLSocket sockServer = null;

	private BufferedReader brClient = null;

	private OutputStream osClient = null;

	private BufferedReader brServer = null;

	private OutputStream osServer = null;

	private LDAP ldap = null;

	private List<String> noRecipients = new ArrayList<String>();

	private Konnektor konnektor = null;

	SMTPHandler(SSLSocket s, Konnektor konnektor) {
		sockClient = s;
		this.konnektor = konnektor;
	}

	@Override
	public void run() {
		try {
			try {
				int socketTimeout = Konfiguration.getTimeoutSMTPClient();
				MailProtocolLogger.writeProtocolLogDetailed("SMTP", getThreadID(),
						"setting socketTimeout for SMTP socket:" + socketTimeout);
				sockClient.setSoTimeout(socketTimeout);
				MailProtocolLogger.writeProtocolLogDetailed("SMTP", getThreadID(), "starting Handshake");
				sockClient.startHandshake();
				MailProtocolLogger.writeProtocolLogDetailed("SMTP", getThreadID(), "Handshake done");
				brClient = new BufferedReader(new InputStreamReader(sockClient.getInputStream()));
				MailProtocolLogger.writeProtocolLogDetailed("SMTP", getThreadID(), "got client inputstream");
				osClient = sockClient.getOutputStream();
				MailProtocolLogger.writeProtocolLogDetailed("SMTP", getThreadID(), "got client outputstream");
			} catch (Exception e) {
				FehlerLogger.writeFehlerLogFatal(getThreadID(), "error in accepting remote connection", e);
				MailProtocolLogger.writeProtocolLogDetailed("SMTP", getThreadID(),
						"closing handler thread due to Exception: " + e.getMessage());
				try {
					sockClient.close();
				} catch (IOException exc) {
					FehlerLogger.writeFehlerLog(getThreadID(), "error in finishing thread", exc);
				}
				Thread.currentThread().interrupt();
				return;
			}

			boolean close = true;
			int state = 0;
			String mail = null;
			Map<String, List<byte[]>> rcpt = new HashMap<String, List<byte[]>>();

			MailProtocolLogger.writeProtocolLogDetailed("SMTP", getThreadID(), "starting SMTP protocol");

			try {
				sendClient("220 KIM Clientmodul ESMTP");
				while (close) {
					String s = recvClient();

					if (s == null) {
						close = false;
						continue;
					}

					String smtpCommandToLowerCase = s.toLowerCase(Locale.ROOT);

					if (smtpCommandToLowerCase.startsWith("helo")) {
						sendClient("250 OK");
						state = 1;
						continue;
					}
					if (smtpCommandToLowerCase.startsWith("ehlo")) {
						sendClient("250-OK");
						sendClient("250-SIZE 35882577");
						sendClient("250-AUTH LOGIN PLAIN");
						sendClient("250-8BITMIME");
						sendClient("250-ENHANCEDSTATUSCODES");
						sendClient("250 DSN");
						state = 1;
						continue;
					}
					if (smtpCommandToLowerCase.startsWith("auth") && state == 1) {
						if (smtpCommandToLowerCase.startsWith("auth login")) {
							String user = null;
							String pin = null;
							String userb64;
							String pinb64;
							if (s.trim().length() > 10) {
								userb64 = s.substring(11).trim();
								user = new String(Base64.getDecoder().decode(userb64), "UTF-8");
							} else {
								sendClient("334 VXNlcm5hbWU6");
								userb64 = recvClient();
								user = new String(Base64.getDecoder().decode(userb64), "UTF-8");
							}
							sendClient("334 UGFzc3dvcmQ6");
							pinb64 = recvClient();

							pin = new String(Base64.getDecoder().decode(pinb64), "UTF-8");
							s = this.openServerConnection(user, pin);
							if (s.equals("535 Failed")) {
								FehlerLogger.writeFehlerLog(this.getThreadID(),
										"SMTP password is incorrect or account is locked");
							}
							sendClient(s);
							if (s.startsWith("235")) {
								state = 2;
							}
							continue;
						}
						if (smtpCommandToLowerCase.startsWith("auth plain")) {
							String user = null;
							String pin = null;
							String lsb64 = null;
							String ls;
							if (s.trim().length() > 10) {
								lsb64 = s.substring(11).trim();
							} else {
								sendClient("334");
								lsb64 = recvClient();
							}
							ls = new String(Base64.getDecoder().decode(lsb64), "UTF-8");
							String[] args = ls.split("\u0000");
							if (args.length == 3) {
								user = args[1];
								pin = args[2];
							} else if (args.length == 2) {
								user = args[0];
								pin = args[1];
							}
							s = this.openServerConnection(user, pin);
							if (s.equals("535 Failed")) {
								FehlerLogger.writeFehlerLog(this.getThreadID(),
										"SMTP password is incorrect or account is locked");
							}
							sendClient(s);
							if (s.startsWith("235")) {
								state = 2;
							}
							continue;
						} else {
							sendClient("504 Unrecognized authentication type");
							continue;
						}
					}
					if (smtpCommandToLowerCase.startsWith("mail") && state == 2) {
						try {
							int p = s.indexOf(">");
							mail = new InternetAddress(s.substring(10, p + 1)).getAddress();
							sendServer(s);
							s = recvServer();
							sendClient(s);
							if (s.startsWith("250")) {
								state = 3;
							}
							continue;
						} catch (AddressException exc) {
							FehlerLogger.writeFehlerLog(this.getThreadID(), "MAIL address", exc);
							sendServer("RSET");
							s = recvServer();
							sendClient("553 Requested action not taken: mailbox syntax incorrect");
							continue;
						}
					}
					if (smtpCommandToLowerCase.startsWith("rcpt") && state == 3) {
						try {
							int p = s.indexOf(">");
							String h = new InternetAddress(s.substring(8, p + 1)).getAddress();
							if (checkCertificateIsAvailable(h, rcpt)) {
								sendServer(s);
								s = recvServer();
								sendClient(s);
							} else {
								sendClient("250 OK");
							}
							continue;
						} catch (AddressException exc) {
							FehlerLogger.writeFehlerLog(this.getThreadID(), "RCPT address", exc);
							sendClient("553 Requested action not taken: mailbox syntax incorrect");
							continue;
						}
					}
					if (smtpCommandToLowerCase.startsWith("data") && state == 3) {
						sendClient("354 OK");

						KimMimeMessage smtpMsg = new KimMimeMessage(sockClient, this.getThreadID());
						try {
							Date start = new Date();
							long startms = System.currentTimeMillis();

							StringWriter subject = new StringWriter();
							MimeHandler mimeHandler = new MimeHandler(
									mandantId, clientsystemId, workplaceId, null, this.konnektor);
							byte[] encryptedMsg = mimeHandler.signAndEncrypt(this.getThreadID(), rcpt, smtpMsg,
									subject);

							if (encryptedMsg != null) {
								sendServer("DATA");
								s = recvServer();
								if (s.startsWith("354")) {
									sendUtf8StringAsByteArrayToServer(encryptedMsg);
									encryptedMsg = null;

										sendServer(".");
										s = recvServer();
								}
								sendClient(s);
							} else {
								sendServer("RSET");
								s = recvServer();
								sendClient("451 Requested action aborted: no recipients");
							}
							Date end = new Date();
							long endms = System.currentTimeMillis();
							PerformanceLogger.writePerformanceLog(this.getThreadID(), "SMTP mail processed", start, end,
									(endms - startms));
							AblaufLogger.writeAblaufLog(this.getThreadID(), "SMTP mail processed");

							if (!noRecipients.isEmpty()) {
								this.sendNotificationMailToSender(mail, subject.toString());
								noRecipients.clear();
							}

						} catch (Exception exc) {
							FehlerLogger.writeFehlerLog(this.getThreadID(), "error when sending", exc);
							sendServer("RSET");
							s = recvServer();
							sendClient("451 Requested action aborted: error in processing");
						}
						rcpt.clear();
						state = 2;
						continue;
					}
					if (smtpCommandToLowerCase.startsWith("rset") && (state == 2 || state == 3)) {
						mail = null;
						rcpt.clear();
						sendServer(s);
						s = recvServer();
						sendClient(s);
						state = 2;
						continue;
					}
					if (smtpCommandToLowerCase.startsWith("noop")) {
						sendServer(s);
						s = recvServer();
						sendClient(s);
						continue;
					}
					if (smtpCommandToLowerCase.startsWith("quit")) {
						s = closeServerConnection();
						sendClient(s);
						close = false;
						continue;
					} else {
						sendClient("502 5.5.1 Invalid command");
					}

				}
			} catch (IOException e) {
				FehlerLogger.writeFehlerLog(this.getThreadID(), "error in SMTP handling", e);
				if (close == true) {
					try {
						sendClient("421 Service not available, closing transmission channel");
					} catch (IOException exc) {
						FehlerLogger.writeFehlerLog(this.getThreadID(), "error in closing client connection", exc);
					}
				} else {
					FehlerLogger.writeFehlerLog(this.getThreadID(), "close is false:", e);
				}
			}
		} catch (Exception e) {
			FehlerLogger.writeFehlerLog(this.getThreadID(), "caught an exception: ", e);
		}

		try {
			sockClient.close();
			if (sockServer != null) {
				closeServerConnection();
			}
		} catch (IOException e) {
			FehlerLogger.writeFehlerLog(this.getThreadID(), "error in finishing thread", e);
		}
	}

	private void sendNotificationMailToSender(String mail, String subject) throws IOException, MessagingException {
		sendServer("MAIL FROM:<" + mail + ">");
		String s = recvServer();
		sendServer("RCPT TO:<" + mail + ">");
		s = recvServer();
		sendServer("DATA");
		s = recvServer();
		if (s.startsWith("354")) {
			sendServer(MimeHandler.buildNotificationMail(mail, subject, noRecipients));
			sendServer(".");
			s = recvServer();
		}
	}

	private String openServerConnection(String login, String pin) {
		if (sockServer != null && !sockServer.isClosed()) {
			try {
				this.closeServerConnection();
			} catch (IOException exc) {
				FehlerLogger.writeFehlerLog(this.getThreadID(), "error in close SERVER", exc);
			}
		}

		String[] sarray = login.split("#");
		if (sarray.length < 5) {
			return "501 5.5.4 Invalid command arguments";
		}
		String user = sarray[0];

		String[] h = sarray[1].split(":");
		if (h.length != 2) {
			return "501 5.5.4 Invalid command arguments";
		}
		String host = h[0];
		int port = Integer.parseInt(h[1]);
		mandantId = sarray[2];
		clientsystemId = sarray[3];
		workplaceId = sarray[4];

		try {
			DnsResolver resolver = new CustomDnsResolver(Konfiguration.getKonnektorIpAddress());
			InetAddress[] hostInetAddr = resolver.resolve(host);
			ldap = new LDAP(this.konnektor, mandantId, clientsystemId, workplaceId, null);
			SSLSocketFactory sslSocketFactory;
			TrustManager[] tm = new TrustManager[1];
			tm[0] = new FachdienstTrustManager(this.konnektor, mandantId, clientsystemId, workplaceId, null);
			sslSocketFactory = SSLFactoryGenerator.createSSLSocketFactory(Konfiguration.getSMTPKeyServer(),
					tm);
			Date start = new Date();
			long startLong = System.currentTimeMillis();
			sockServer = (SSLSocket) sslSocketFactory.createSocket(hostInetAddr[0], port);
			sockServer.setEnabledProtocols(TLSConstant.getEnabledProtocols());
			sockServer.setEnabledCipherSuites(TLSConstant.getEnabledCipherSuites());
			sockServer.setSoTimeout(Konfiguration.getTimeoutSMTPServer());
			osServer = sockServer.getOutputStream();
			brServer = new BufferedReader(new InputStreamReader(sockServer.getInputStream()));
			Date end = new Date();
			long endLong = System.currentTimeMillis();
			PerformanceLogger.writePerformanceLog(this.getThreadID(), "TLS-Handshake SMTP", start, end,
					(endLong - startLong));

			String s = recvServer();
			if (!s.startsWith("220")) {
				return "454 4.7.0 Temporary authentication failure (no 220 received)";
			}
			sendServer("EHLO " + sockServer.getLocalAddress().getHostAddress());
			s = recvServer();
			while (s.startsWith("250-")) {
				s = recvServer();
			}
			if (Konfiguration.getSMTPLoginType() == 1) {
				String credential = '\u0000' + user + '\u0000' + pin;
				sendServer("AUTH PLAIN " + Base64.getEncoder().encodeToString(credential.getBytes("UTF-8")));
			} else {
				sendServer("AUTH LOGIN");
				s = recvServer();
				if (s.startsWith("334 VXNlcm5hbWU6") == false) {
					return "454 4.7.0 Temporary authentication failure (auth login user)";
				}
				sendServer(Base64.getEncoder().encodeToString(user.getBytes("UTF-8")));
				s = recvServer();
				if (s.startsWith("334 UGFzc3dvcmQ6") == false) {
					return "454 4.7.0 Temporary authentication failure (auth login password)";
				}
				sendServer(Base64.getEncoder().encodeToString(pin.getBytes("UTF-8")));
			}
			s = recvServer();
			return s;

		} catch (Exception exc) {
			FehlerLogger.writeFehlerLog(this.getThreadID(), "error in MTA connection", exc);
			return "454 4.7.0 Temporary authentication failure";
		}
	}

	private String closeServerConnection() throws IOException {
		if (sockServer != null) {
			sendServer("QUIT");
			String s = recvServer();
			sockServer.close();
			sockServer = null;
			return s;
		}
		return "221 OK";
	}

	private boolean checkCertificateIsAvailable(String rcpt, Map<String, List<byte[]>> map) {
		List<byte[]> certs = ldap.getMailCertificates(this.getThreadID(), rcpt, this.konnektor.isCapableOfEccEncryption());
		if (certs == null) {
			return false;
		}
		if (certs.isEmpty()) {
			noRecipients.add(rcpt);
			return false;
		}
		map.put(rcpt, certs);
		return true;
	}

	private void sendClient(String msg) throws IOException {
		if (osClient != null && msg != null) {
			if (MailProtocolLogger.isLoggerEnabled()) {
				MailProtocolLogger.writeProtocolLogDetailed("SMTP", this.getThreadID(), "CS <- CM : " + msg);
			}
			osClient.write(msg.getBytes("UTF-8"));
			osClient.write("\r\n".getBytes("UTF-8"));
			osClient.flush();
		}
	}

	private String recvClient() throws IOException {
		String s = brClient.readLine();
		if (MailProtocolLogger.isLoggerEnabled()) {
			MailProtocolLogger.writeProtocolLogDetailed("SMTP", this.getThreadID(), "CS -> CM : " + s);
		}
		return s;
	}

	@Deprecated
	private byte[] recvClientBinary() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int mode = 0;
		while (mode != 2) {
			int c = sockClient.getInputStream().read();
			if (c == '\r' && mode == 0) {
				mode = 1;
				continue;
			}
			if (c == '\n' && mode == 1) {
				mode = 2;
				continue;
			}
			if (mode == 1) {
				bos.write('\r');
				bos.write(c);
				mode = 0;
				continue;
			} else {
				bos.write(c);
				mode = 0;
				continue;
			}
		}
		byte[] res = bos.toByteArray();
		if (MailProtocolLogger.isLoggerEnabled()) {
			MailProtocolLogger.writeProtocolLogDetailed("SMTP", this.getThreadID(), "CS -> CM : " + new String(res));
		}
		return res;
	}

	private void sendServer(String msg) throws IOException {
		if (osServer != null && msg != null) {
			if (MailProtocolLogger.isLoggerEnabled()) {
				MailProtocolLogger.writeProtocolLogDetailed("SMTP", this.getThreadID(), " CM -> FD : " + msg);
			}
			osServer.write(msg.getBytes("UTF-8"));
			osServer.write("\r\n".getBytes("UTF-8"));
			osServer.flush();
		}
	}

	private void sendUtf8StringAsByteArrayToServer(byte[] msg) throws IOException {
		if (osServer != null && msg != null) {
			if (MailProtocolLogger.isLoggerEnabled()) {
				MailProtocolLogger.writeProtocolLogDetailed("SMTP", this.getThreadID(), " CM -> FD : " + msg);
			}
			osServer.write(msg);
			osServer.write("\r\n".getBytes("UTF-8"));
			osServer.flush();
		}
	}

	private String recvServer() throws IOException {
		String s = brServer.readLine();
		if (MailProtocolLogger.isLoggerEnabled()) {
			MailProtocolLogger.writeProtocolLogDetailed("SMTP", this.getThreadID(), " CM <- FD : " + s);
		}
		if (s == null) {
			s = "";
		}
		return s;
	}

	private String getThreadID() {
		return "" + Thread.currentThread().getId() + "/" + this.uuid;
	}
}
