package com.ibm.de.komle.cm.pop3;

import com.ibm.de.komle.cm.conf.Konfiguration;
import com.ibm.de.komle.cm.konnektor.Konnektor;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.DnsResolver;

public class POP3Handler extends Thread {
	
	private String uuid = UUID.randomUUID().toString();
	
	private String mandantId = null;
	private String clientsystemId = null;
	private String workplaceId = null;
	private String userId = null;

	private SSLSocket sockClient = null;
	private SSLSocket sockServer = null;

	private BufferedReader brClient = null;
	private OutputStream osClient = null;
	private BufferedReader brServer = null;
	private OutputStream osServer = null;
	
	private String userMailAddress = null;
	private Konnektor konnektor = null;
	private boolean open = true;

	private int authState = 1;
	private String user = null;
	
	POP3Handler(SSLSocket s, Konnektor konnektor) throws Exception {
		this.sockClient = s;
		this.konnektor = konnektor;
	}
	
	@Override
	public void run() {
		try {
			try {
				// set timeout
				int socketTimeout = Konfiguration.getTimeoutPOP3Client();
				MailProtocolLogger.writeProtocolLogDetailed("POP3", getThreadID(), "setting socketTimeout for POP3 socket:" + socketTimeout);
				sockClient.setSoTimeout(socketTimeout);
	
				MailProtocolLogger.writeProtocolLogDetailed("POP3", getThreadID(), "starting Handshake");
				// do handshake
				sockClient.startHandshake();
				MailProtocolLogger.writeProtocolLogDetailed("POP3", getThreadID(), "Handshake done");

				// initialize streams
				brClient = new BufferedReader(new InputStreamReader(sockClient.getInputStream()));
				MailProtocolLogger.writeProtocolLogDetailed("POP3", getThreadID(), "got client inputstream");
				osClient = sockClient.getOutputStream();
				MailProtocolLogger.writeProtocolLogDetailed("POP3", getThreadID(), "got client outputstream");
			} catch(Exception e) {
				FehlerLogger.writeFehlerLogFatal(getThreadID(), "error in accepting remote connection", e);

				MailProtocolLogger.writeProtocolLogDetailed("POP3", getThreadID(), "closing handler thread due to Exception: " + e.getMessage());
				try {
					sockClient.close();
				} catch(IOException exc) {
					FehlerLogger.writeFehlerLog(getThreadID(), "error in finishing thread", exc);
				}
				Thread.currentThread().interrupt();
				return;
			}
		
			MailProtocolLogger.writeProtocolLogDetailed("POP3", getThreadID(), "starting POP3 protocol");
			try {
				// send banner
				sendClient("+OK KIM Clientmodul POP3");
	
				// authentication and commands phase
				while(open) {
					String s = recvClient();
					if(s == null) {
						open = false;
						continue;
					}
					if(authState == 1) {
						processAuthStateOne(s);
					} else if(authState == 2) {
						processAuthStateTwo(s);
					} else if(authState == 3) {
						processAuthStateThree(s);
					} else {
						// should not happen...
						sendClient("-ERR Invalid command");
					}
				}
			} catch(IOException e) {
				FehlerLogger.writeFehlerLog(getThreadID(), "error in POP3 handling", e);
				if(open) {
					try {
						sendClient("-ERR timeout or service not available, closing transmission channel");
					} catch(IOException ee) {
						FehlerLogger.writeFehlerLog(getThreadID(), "error in closing client connction", ee);
					}
				}
			}
		} catch(Exception e){
			FehlerLogger.writeFehlerLog(getThreadID(), "caught an exception: ", e);
		}
		try {
			sockClient.close();
			if(sockServer != null) {
				closeServerConnection();
			}
		} catch(IOException e) {
			FehlerLogger.writeFehlerLog(getThreadID(), "error in finishing thread", e);
		}
	}
	
	private void processAuthStateOne(String pop3Command) throws IOException {
		String pop3CommandToLowerCase = pop3Command.toLowerCase(Locale.ROOT);
		if(pop3CommandToLowerCase.startsWith("capa")) {
			sendClient("+OK Capability list follows");
			sendClient("TOP");
			sendClient("USER");
			sendClient("SASL PLAIN");
			sendClient("UIDL");
			
			sendClient(".");
		} else if(pop3CommandToLowerCase.startsWith("auth plain")) {
			String pin = null;
			String lsb64 = null;
			if(pop3Command.trim().length() > 10) {
				// login and pin in same line AUTH PLAIN ...
				lsb64 = pop3Command.substring(11).trim();
			} else {
				sendClient("+ ");
				lsb64 = brClient.readLine();
				if(MailProtocolLogger.isLoggerEnabled()) {
					MailProtocolLogger.writeProtocolLogDetailed("POP3", getThreadID(), "CS -> CM : ****");
				}
			}
			String ls = new String(Base64.getDecoder().decode(lsb64), "UTF-8");
			String[] args = ls.split("\u0000");
			if(args.length == 3) {
				user = args[1];
				pin = args[2];
			} else if(args.length == 2) {
				user = args[0];
				pin = args[1];
			}

			pop3Command = openServerConnection(user, pin);
			if(pop3Command.equals("-ERR invalid password")) {
				FehlerLogger.writeFehlerLog(getThreadID(), "POP3 password is incorrect or account is locked");
			}
			sendClient(pop3Command);
			if(pop3Command.startsWith("+OK")) {
				authState = 3;
			}
		} else if(pop3CommandToLowerCase.startsWith("user")) {
			user = pop3Command.substring(5).trim();
			sendClient("+OK Please enter password");
			authState = 2;
		} else {
			sendClient("-ERR Invalid command");
		}
	}
	
	private void processAuthStateTwo(String pop3Command) throws IOException {
		String pop3CommandToLowerCase = pop3Command.toLowerCase(Locale.ROOT);
		if(pop3CommandToLowerCase.startsWith("pass")) {
			String pin = pop3Command.substring(5).trim();
			pop3Command = openServerConnection(user, pin);
			if(pop3Command.equals("-ERR invalid password")) {
				FehlerLogger.writeFehlerLog(getThreadID(), "POP3 password is incorrect or account is locked");
			}
			sendClient(pop3Command);
			if(pop3Command.startsWith("+OK")) {
				authState = 3;
			}
		} else {
			sendClient("-ERR Invalid command");
		}
	}
	
	private void processAuthStateThree(String pop3Command) throws IOException, MessagingException {
		String pop3CommandToLowerCase = pop3Command.toLowerCase(Locale.ROOT);
		if(pop3CommandToLowerCase.startsWith("stat")) {
			sendServer(pop3Command);
			pop3Command = recvServer();
			sendClient(pop3Command);
		} else if(pop3CommandToLowerCase.startsWith("top")) {
			// TOP msg n - the line count is always sent to the server as 0
			String[] args = pop3Command.split(" ");
			sendServer("TOP " + args[1] + " 0");
			pop3Command = recvServer();
			sendClient(pop3Command);
			if(pop3Command.startsWith("+OK")) {
				boolean ready = false;
				while(ready == false) {
					pop3Command = recvServerLine();
					sendClient(pop3Command);
					if(pop3Command.equals(".")) {
						ready = true;
					}
				}
			}
		} else if(pop3CommandToLowerCase.startsWith("capa")) {
			sendServer(pop3Command);
			pop3Command = recvServer();
			sendClient(pop3Command);
			if(pop3Command.startsWith("+OK")) {
				boolean ready = false;
				while(ready == false) {
					pop3Command = recvServerLine();
					sendClient(pop3Command);
					if(pop3Command.equals(".")) {
						ready = true;
					}
				}
			}
		} else if(pop3CommandToLowerCase.startsWith("list")) {
			boolean multiline = true;
			if(pop3Command.trim().length() > 4) {
				// single-line reply
				multiline = false;
			}
			sendServer(pop3Command);
			pop3Command = recvServer();
			sendClient(pop3Command);
			if(pop3Command.startsWith("+OK") && multiline) {
				boolean ready = false;
				while(ready == false) {
					pop3Command = recvServerLine();
					sendClient(pop3Command);
					if(pop3Command.equals(".")) {
						ready = true;
					}
				}
			}
		} else if(pop3CommandToLowerCase.startsWith("retr")) {
			sendServer(pop3Command);
			pop3Command = recvServer();
			if(pop3Command.startsWith("+OK")) {
				// receive encrypted mail from SERVER
				KimMimeMessage receivedMimeMsg = KimMimeMessage.parsePopMail(brServer, getThreadID());
				FehlerLogger.writeFehlerLogInfo(getThreadID(), "received mail from server");
				try {
					Date start = new Date();
					long startms = System.currentTimeMillis();
					
					MimeHandler mimeHandler = new MimeHandler(mandantId, clientsystemId, workplaceId, userId, konnektor);
					// if an exception occurs here we send a mail message back to
					// the client with the information that an error occurred
					byte[] plainMimeMsg = mimeHandler.decryptVerify(getThreadID(), receivedMimeMsg, userMailAddress);
					FehlerLogger.writeFehlerLogInfo(getThreadID(), "mail decrypted, verified and processed");
										
					// clear KIM mail message, now we have only MIME (plain text)
					receivedMimeMsg.clear();

					// send mail to client
					sendClient("+OK");
					FehlerLogger.writeFehlerLogInfo(getThreadID(), "start to transfer mail to client system ");
					sendClientBinary(plainMimeMsg);
					plainMimeMsg = null;
					sendClient(".");
					
					Date end = new Date();
					long endms = System.currentTimeMillis();
					PerformanceLogger.writePerformanceLog(getThreadID(), "POP3 mail processed", start, end, (endms - startms));
					AblaufLogger.writeAblaufLog(getThreadID(), "POP3 mail processed");
					FehlerLogger.writeFehlerLogInfo(getThreadID(),"POP3 mail processed");
				} catch(Exception e) {
					FehlerLogger.writeFehlerLog(getThreadID(), "error when receiving", e);
					AblaufLogger.writeAblaufLog(getThreadID(),"POP3 mail processed failed - forward encrypted mail to client");
					try {
						byte[] errorMimeMsg = MimeHandler.buildErrorMimeMessage(e.getMessage(), receivedMimeMsg, userMailAddress);
						sendClient("+OK");
						sendClientBinary(errorMimeMsg);
						errorMimeMsg = null;
						sendClient(".");
						AblaufLogger.writeAblaufLog(getThreadID(), "error mail transferred to client");
					} catch(Exception ee) {
						FehlerLogger.writeFehlerLog(getThreadID(), "error when receiving", ee);
						AblaufLogger.writeAblaufLog(getThreadID(),"POP3 mail processed failed - sending '-ERR' to client");
						sendClient("-ERR");
					}
				}
			} else {
				sendClient(pop3Command);
			}
		} else if(pop3CommandToLowerCase.startsWith("noop")) {
			sendServer(pop3Command);
			pop3Command = recvServer();
			sendClient(pop3Command);
		} else if(pop3CommandToLowerCase.startsWith("rset")) {
			sendServer(pop3Command);
			pop3Command = recvServer();
			sendClient(pop3Command);
			
			if(authState == 2) {
				authState = 1;
			}
		} else if(pop3CommandToLowerCase.startsWith("dele")) {
			sendServer(pop3Command);
			pop3Command = recvServer();
			sendClient(pop3Command);
		} else if(pop3CommandToLowerCase.startsWith("uidl")) {
			boolean multiline = true;
			if(pop3Command.trim().length() > 4) {
				// single-line reply
				multiline = false;
			}
			sendServer(pop3Command);
			pop3Command = recvServer();
			sendClient(pop3Command);
			if(pop3Command.startsWith("+OK") && multiline) {
				boolean ready = false;
				while(ready == false) {
					pop3Command = recvServerLine();
					sendClient(pop3Command);
					if(pop3Command.equals(".")) {
						ready = true;
					}
				}
			}
		} else if(pop3CommandToLowerCase.startsWith("quit")) {
			pop3Command = closeServerConnection();
			sendClient(pop3Command);
			open = false;
		} else {
			sendClient("-ERR Invalid command");
		}
	}
	
	private String openServerConnection(String login, String pin) {
		// close open connection if open
		if(sockServer != null && sockServer.isClosed() == false) {
			try {
				closeServerConnection();
			} catch(IOException e) {
				FehlerLogger.writeFehlerLog(getThreadID(), "error in close SERVER", e);
			}
		}
		
		String[] sarray = login.split("#");
		if(sarray.length < 5) {
			return "-ERR Invalid command arguments"; // falsche Anzahl an Argumenten
		}
		
		userMailAddress = sarray[0];
		
		// server:port
		String[] h = sarray[1].split(":");
		if(h.length != 2) {
			return "-ERR Invalid command arguments"; // falsche Anzahl an Argumenten
		}
		String host = h[0];
		int port = Integer.parseInt(h[1]);
		
		// TI client system handle		
		mandantId = sarray[2];
		clientsystemId = sarray[3];
		workplaceId = sarray[4];
		userId = sarray.length > 5 ? sarray[5] : null;

		// POP3 username
		String user = userMailAddress;
		
		try {
			DnsResolver resolver = new CustomDnsResolver(Konfiguration.getKonnektorIpAddress());
			InetAddress[] hostInetAddr = resolver.resolve(host);

			TrustManager[] tm = new TrustManager[1];
			tm[0] = new FachdienstTrustManager(konnektor, mandantId, clientsystemId, workplaceId, userId);
			SSLSocketFactory sslSocketFactory = SSLFactoryGenerator.createSSLSocketFactory(Konfiguration.getPOP3KeyServer(), tm);
						
			Date start = new Date();
			long startLong = System.currentTimeMillis();
			
			// connect to SERVER
			sockServer = (SSLSocket) sslSocketFactory.createSocket(hostInetAddr[0], port);

			sockServer.setEnabledProtocols(TLSConstant.getEnabledProtocols());
			sockServer.setEnabledCipherSuites(TLSConstant.getEnabledCipherSuites());
			sockServer.setSoTimeout(Konfiguration.getTimeoutPOP3Server());
			osServer = sockServer.getOutputStream();
			brServer = new BufferedReader(new InputStreamReader(sockServer.getInputStream(), StandardCharsets.UTF_8));
			
			Date end = new Date();
			long endLong = System.currentTimeMillis();
			PerformanceLogger.writePerformanceLog(getThreadID(), "TLS-Handshake POP3", start, end, (endLong - startLong));
			
			String s = recvServer();
			if(s.startsWith("+OK") == false) {
				return "-ERR";
			}

			if(Konfiguration.getPOP3LoginType() == 2) {
				sendServer("USER " + user);
				s = recvServer();
				if(s.startsWith("+OK") == false) {
					return "-ERR";
				}
				sendServer("PASS " + pin);
			} else {
				// AUTH PLAIN with \0 + user + \0 + pin
				String credential = "\0" + user + "\0" + pin;
				  String base = Base64.getEncoder().encodeToString(credential.getBytes("UTF-8"));
				String log = "AUTH PLAIN " + base;
				sendServer(log);
			}
			
			s = recvServer();
			return s;
		} catch(Exception e) {
			FehlerLogger.writeFehlerLog(getThreadID(), "error in MTA connection", e);
			return "-ERR";
		}
	}
	
	private String closeServerConnection() throws IOException {
		// close connection
		if(sockServer != null) {
			sendServer("QUIT");
			String s = recvServer();
			sockServer.close();
			sockServer = null;
			return s;
		}
		return "+OK";
	}
	
	private void sendClient(String msg) throws IOException {
		if(osClient != null && msg != null) {
			if(MailProtocolLogger.isLoggerEnabled()) {
				MailProtocolLogger.writeProtocolLogDetailed("POP3", getThreadID(), "CS <- CM : " + msg);
			}
			osClient.write(msg.getBytes("UTF-8"));
			osClient.write("\r\n".getBytes("UTF-8"));
			osClient.flush();
		}
	}
	
	private void sendClientBinary(byte[] msg) throws IOException {
		if(osClient != null && msg != null) {
			if(MailProtocolLogger.isLoggerEnabled()) {
				MailProtocolLogger.writeProtocolLogDetailed("POP3", getThreadID(), "CS <- CM : " + new String(msg));
			}
			osClient.write(msg);
			osClient.write("\r\n".getBytes("UTF-8"));
			osClient.flush();
		}
	}
	
	private String recvClient() throws IOException {
		String s = brClient.readLine();
		if(MailProtocolLogger.isLoggerEnabled()) {
			MailProtocolLogger.writeProtocolLogDetailed("POP3", getThreadID(), "CS -> CM : " + maskCredentials(s));
		}
		return s;
	}
	
	private void sendServer(String msg) throws IOException {
		if(osServer != null && msg != null) {
			if(MailProtocolLogger.isLoggerEnabled()) {
				MailProtocolLogger.writeProtocolLogDetailed("POP3", getThreadID(), " CM -> FD : " + maskCredentials(msg));
			}
			osServer.write(msg.getBytes("UTF-8"));
			osServer.write("\r\n".getBytes("UTF-8"));
			osServer.flush();
		}
	}
	
	// hides passwords and AUTH PLAIN credentials in protocol log lines
	private static String maskCredentials(String line) {
		if(line == null) {
			return null;
		}
		String lower = line.toLowerCase(Locale.ROOT);
		if(lower.startsWith("pass ")) {
			return line.substring(0, 5) + "****";
		}
		if(lower.startsWith("auth plain ")) {
			return line.substring(0, 11) + "****";
		}
		return line;
	}
	
	private String recvServer() throws IOException {
		String s = brServer.readLine();
		if(MailProtocolLogger.isLoggerEnabled()) {
			MailProtocolLogger.writeProtocolLogDetailed("POP3", getThreadID(), " CM <- FD : " + s);
		}
		if(s == null) {
			s = "";
		}
		return s;
	}
	
	/**
	 * reads a line of a multi-line reply; the server closing before the terminating "." is an error
	 */
	private String recvServerLine() throws IOException {
		String s = brServer.readLine();
		if(MailProtocolLogger.isLoggerEnabled()) {
			MailProtocolLogger.writeProtocolLogDetailed("POP3", getThreadID(), " CM <- FD : " + s);
		}
		if(s == null) {
			throw new IOException("connection closed by server");
		}
		return s;
	}
	
	private String getThreadID() {
		return "" + Thread.currentThread().getId() + "/" + uuid;
	}
}
