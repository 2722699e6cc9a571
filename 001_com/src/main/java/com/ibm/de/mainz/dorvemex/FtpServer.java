/*
 * Holds the upload server's settings in one shared instance and turns them into connected FTP
 * clients. Settings come from the setters or from fromCommandLineParser, toString writes them back
 * as the same switches, and validate collects problems into the error list. makeBackupCopy,
 * restoreBackupCopy and reset replace the shared instance itself, so code that kept a reference
 * from getFtpServer, such as the field InfoFile fills when it is constructed, goes on using the
 * old settings. getFtpClient builds the proxy chain and login on each call; clients are ended
 * through returnFtpClient, or through returnBadFtpClient after a failure.
 */
package com.ibm.de.mainz.dorvemex;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.proxy.ProxySettings;
import com.enterprisedt.util.proxy.ProxyType;
import com.ibm.de.mainz.dorvemex.messages.FtpProxyHostMissing;
import com.ibm.de.mainz.dorvemex.messages.FtpProxyInvalidType;
import com.ibm.de.mainz.dorvemex.messages.FtpProxyPasswordMissing;
import com.ibm.de.mainz.dorvemex.messages.FtpProxyUseridMissing;
import com.ibm.de.mainz.dorvemex.messages.HttpProxyHostMissing;
import com.ibm.de.mainz.dorvemex.messages.InvalidFtpProxyPort;
import com.ibm.de.mainz.dorvemex.messages.InvalidProxyPort;
import com.ibm.de.mainz.dorvemex.messages.InvalidServer;
import com.ibm.de.mainz.dorvemex.messages.InvalidTimeout;
import com.ibm.de.mainz.dorvemex.messages.ProxyPasswordMissing;
import com.ibm.de.mainz.dorvemex.messages.SocksServerMissing;
import com.ibm.de.mainz.exceptions.FtpServerException;
import com.ibm.de.mainz.util.CommandLineParser;
import com.ibm.de.mainz.util.StringUtils;

import java.io.StringWriter;
import java.util.ArrayList;

/**
 * The upload server (host[:port]), its login and the way to reach it: connection type 0 direct,
 * 1 SOCKS4, 2 SOCKS5, 3 HTTP proxy, and an FTP proxy of type 0 none, 1 USER user@host, 2 SITE
 * host or 3 OPEN host (2 and 3 log in to the proxy first). Hands out connected, logged-in
 * FTPClients.
 */
public class FtpServer implements Cloneable {
	private static FtpServer ftpServer;
	/**
	 * Set only by makeBackupCopy; until then it stays null, and restoreBackupCopy does nothing.
	 */
	private static FtpServer backup;

	private String server = "127.0.0.1:2121";
	private String server_userid = "anonymous";
	private String server_password = "bririnia@";
	/**
	 * Seconds; validate accepts 5 to 300.
	 */
	private int timeout = 60;
	private int connectionType = 0;
	private String connectionHost;
	/**
	 * Used only when connectionType is not 0, though toString always writes it.
	 */
	private int connectionPort = 1080;
	private String connectionUserid;
	private String connectionPassword = "";
	private int ftp_proxy_type = 0;
	private String ftp_proxy_host;
	private int ftp_proxy_port = 21;
	private String ftp_proxy_user;
	private String ftp_proxy_password = "";
	/**
	 * Emptied and refilled by each validate call.
	 */
	private ArrayList<Messages> errors = new ArrayList<Messages>();
	private Logger log = Logger.getLogger(FtpServer.class);

	/**
	 * Synchronized so that concurrent first calls get one instance; the static methods below may
	 * replace it later.
	 */
	public static synchronized FtpServer getFtpServer() {
		if (ftpServer == null)
			ftpServer = new FtpServer();
		return ftpServer;
	}

	public static int getMaxFtpProxyType() {
		return 3;
	}

	/**
	 * Keeps a copy of the settings for restoreBackupCopy().
	 */
	public static synchronized void makeBackupCopy() {
		// FtpServer is Cloneable, so Object.clone does not throw here and the empty catch is not
		// reached.
		try {
			backup = (FtpServer) getFtpServer().clone();
			// Object.clone copies field by field, so the copy would share the mutable errors list;
			// it gets its own list instead, while the strings it shares are immutable.
			backup.errors = new ArrayList<Messages>();
		} catch (CloneNotSupportedException e) {
		}
	}

	public static synchronized void restoreBackupCopy() {
		// The backup object itself becomes the live one, so edits made after a restore also change
		// what a second restore brings back, unless makeBackupCopy runs again first.
		if (backup != null)
			ftpServer = backup;
	}

	/**
	 * Back to the default settings.
	 */
	public static synchronized void reset() {
		// Only later getFtpServer calls see the fresh defaults.
		ftpServer = new FtpServer();
	}

	public static void configureCommandLineParser(CommandLineParser clp) {
		clp.stringSwitch("server");
		clp.integerSwitch("timeout");
		clp.stringSwitch("userid");
		clp.stringSwitch("password");
		clp.flagSwitch("socks4");
		clp.flagSwitch("socks5");
		clp.flagSwitch("http_proxy");
		clp.stringSwitch("proxyhost");
		clp.integerSwitch("proxyport");
		clp.stringSwitch("proxyuser");
		clp.stringSwitch("proxypw");
		clp.integerSwitch("ftp_proxytype");
		clp.stringSwitch("ftp_proxyhost");
		clp.integerSwitch("ftp_proxyport");
		clp.stringSwitch("ftp_proxyuser");
		clp.stringSwitch("ftp_proxypw");
	}

	public void fromCommandLineParser(CommandLineParser clp) {
		// Each setting falls back to its current value, so absent switches change nothing; the
		// trimming setters apply to switch values too.
		setServer(clp.getValue("server", server));
		setTimeout(clp.getValue("timeout", timeout));
		setServer_userid(clp.getValue("userid", server_userid));
		setServer_password(clp.getValue("password", server_password));
		// When several proxy flags are given, the last check wins: -socks4 with -http_proxy yields
		// 3. With none given, connectionType stays as it was.
		if (clp.isSet("socks4"))
			setConnectionType(1);
		if (clp.isSet("socks5"))
			setConnectionType(2);
		if (clp.isSet("http_proxy"))
			setConnectionType(3);
		setConnectionHost(clp.getValue("proxyhost", connectionHost));
		setConnectionPort(clp.getValue("proxyport", connectionPort));
		setConnectionUserid(clp.getValue("proxyuser", connectionUserid));
		setConnectionPassword(clp.getValue("proxypw", connectionPassword));
		setFtp_proxy_type(clp.getValue("ftp_proxytype", ftp_proxy_type));
		setFtp_proxy_host(clp.getValue("ftp_proxyhost", ftp_proxy_host));
		setFtp_proxy_port(clp.getValue("ftp_proxyport", ftp_proxy_port));
		setFtp_proxy_user(clp.getValue("ftp_proxyuser", ftp_proxy_user));
		setFtp_proxy_password(clp.getValue("ftp_proxypw", ftp_proxy_password));
	}

	/**
	 * @return the settings, one switch a line
	 */
	@Override
	public String toString() {
		StringWriter out = new StringWriter();
		// Server, timeout, userid, password, both ports and the FTP proxy type are always written;
		// the rest only when set.
		out.write("-server=" + server + "\n");
		out.write("-timeout=" + timeout + "\n");
		out.write("-userid=" + server_userid + "\n");
		out.write("-password=" + server_password + "\n");
		// The array maps connectionType to its flag; its empty slot 0 is never used because of
		// this check.
		if (connectionType > 0)
			out.write(new String[] { "", "-socks4", "-socks5", "-http_proxy" }[connectionType] + "\n");
		if (connectionHost != null)
			out.write("-proxyhost=" + connectionHost + "\n");
		out.write("-proxyport=" + connectionPort + "\n");
		if (connectionUserid != null)
			out.write("-proxyuser=" + connectionUserid + "\n");
		// An empty proxy password is left out as well as a null one.
		if (connectionPassword != null && connectionPassword.length() > 0)
			out.write("-proxypw=" + connectionPassword + "\n");
		out.write("-ftp_proxytype=" + ftp_proxy_type + "\n");
		if (ftp_proxy_host != null)
			out.write("-ftp_proxyhost=" + ftp_proxy_host + "\n");
		out.write("-ftp_proxyport=" + ftp_proxy_port + "\n");
		if (ftp_proxy_user != null)
			out.write("-ftp_proxyuser=" + ftp_proxy_user + "\n");
		if (ftp_proxy_password != null && ftp_proxy_password.length() > 0)
			out.write("-ftp_proxypw=" + ftp_proxy_password + "\n");
		return out.toString();
	}

	/**
	 * @param serverConfigLoaded
	 *            true when the server config is loaded: then the server must match its regex
	 * @return true if no error was found
	 */
	public boolean validate(boolean serverConfigLoaded) {
		AppData appdata = AppData.getAppData();
		errors.clear();
		String regex = appdata.getServerValidationRegex();
		// A null server always fails. Once the config is loaded, the server must also match
		// server_regex, and a missing regex fails too. The message lists the allowed servers from
		// AppData.
		if (server == null || (serverConfigLoaded && (regex == null || !server.matches(regex))))
			errors.add(new InvalidServer(String.join(", ", appdata.getServerAsArray())));
		if (timeout < 5 || timeout > 300)
			errors.add(new InvalidTimeout());
		// SOCKS and HTTP proxies both need a host; they differ only in the message that is added.
		if (connectionType == 1 || connectionType == 2) {
			if (connectionHost == null)
				errors.add(new SocksServerMissing());
		} else if (connectionType == 3 && connectionHost == null) {
			errors.add(new HttpProxyHostMissing());
		}
		// Port range and password are checked only when a proxy is used. A password is required
		// only if a proxy user is set and StringUtils.trim yields null for the password.
		if (connectionType != 0) {
			if (connectionPort < 1 || connectionPort > 65535)
				errors.add(new InvalidProxyPort());
			if (connectionUserid != null && StringUtils.trim(connectionPassword) == null)
				errors.add(new ProxyPasswordMissing());
		}
		// A type out of range skips the other FTP proxy checks.
		if (ftp_proxy_type < 0 || ftp_proxy_type > getMaxFtpProxyType()) {
			errors.add(new FtpProxyInvalidType());
		} else if (ftp_proxy_type > 0) {
			if (ftp_proxy_host == null)
				errors.add(new FtpProxyHostMissing());
			if (ftp_proxy_port < 1 || ftp_proxy_port > 65535)
				errors.add(new InvalidFtpProxyPort());
			// Types 2 and 3 log in to the proxy before SITE or OPEN, so they need its user and
			// password; type 1 needs only host and port.
			if (ftp_proxy_type > 1 && ftp_proxy_user == null)
				errors.add(new FtpProxyUseridMissing());
			if (ftp_proxy_type > 1 && StringUtils.trim(ftp_proxy_password) == null)
				errors.add(new FtpProxyPasswordMissing());
		}
		return errors.isEmpty();
	}

	public ArrayList<Messages> getErrorMessages() {
		return errors;
	}

	public FTPClient getFtpClient() throws FtpServerException {
		return getFtpClient(timeout);
	}

	/**
	 * @param timeout
	 *            seconds
	 * @return a connected, logged-in client in binary, passive mode
	 */
	public FTPClient getFtpClient(int timeout) throws FtpServerException {
		FTPClient ftp = new FTPClient();
		// Splits host and port: "srv:2121" gives host "srv" and port 2121, while "srv" alone gives
		// port 21.
		String host = server.replaceFirst(":\\d+$", "");
		int port = server.matches(".*:\\d+") ? Integer.parseInt(server.replaceFirst(".*:", "")) : 21;
		String user = server_userid;
		try {
			if (connectionType != 0) {
				ProxySettings proxy = new ProxySettings();
				// Indexed by connectionType; slot 0 is never picked because this branch runs only
				// for the other types.
				proxy.setProxyType(new ProxyType[] { ProxyType.NO_PROXY, ProxyType.SOCKS4,
						ProxyType.SOCKS5, ProxyType.HTTP }[connectionType]);
				proxy.setProxyAddress(connectionHost);
				proxy.setProxyPort(connectionPort);
				proxy.setProxyUserName(connectionUserid);
				proxy.setProxyPassword(connectionPassword);
				ftp.setProxySettings(proxy);
			}
			// The setting is in seconds and the client takes milliseconds: 60 becomes 60000.
			ftp.setTimeout(timeout * 1000);
			if (ftp_proxy_type == 0) {
				ftp.setRemoteHost(host);
				ftp.setRemotePort(port);
			} else {
				// With an FTP proxy, the socket goes to the proxy instead of the server.
				ftp.setRemoteHost(ftp_proxy_host);
				ftp.setRemotePort(ftp_proxy_port);
				// Type 1 names the target in the user: "anonymous" and server "srv:2121" become
				// "anonymous@srv:2121", port included.
				if (ftp_proxy_type == 1)
					user = user + "@" + server;
			}
			log.debug("connect to " + server);
			ftp.connect();
			// Types 2 and 3 first log in to the proxy, then send SITE or OPEN with the server,
			// then fall through to the server login below.
			if (ftp_proxy_type > 1) {
				ftp.login(ftp_proxy_user, ftp_proxy_password);
				ftp.quote((ftp_proxy_type == 2 ? "SITE " : "OPEN ") + server);
			}
			ftp.login(user, server_password);
			// Binary type and passive mode are set on every client handed out, so callers need not
			// set them.
			ftp.setType(FTPTransferType.BINARY);
			ftp.setConnectMode(FTPConnectMode.PASV);
			return ftp;
		} catch (Exception e) {
			log.error("can not connect to " + server + ": " + e.getMessage());
			// Drops the half-open connection before wrapping the cause.
			returnBadFtpClient(ftp);
			throw new FtpServerException("can not connect to " + server, e);
		}
	}

	/**
	 * Ends the session of a client that is no longer used; null and closed clients are ignored.
	 */
	public void returnFtpClient(FTPClient ftp) {
		try {
			if (ftp != null && ftp.connected())
				ftp.quit();
		} catch (Exception e) {
			// If QUIT fails, the connection is dropped instead.
			returnBadFtpClient(ftp);
		}
	}

	/**
	 * Drops the connection of a client that failed.
	 */
	public void returnBadFtpClient(FTPClient ftp) {
		try {
			// Errors while dropping are ignored, since the client is not used again.
			if (ftp != null)
				ftp.quitImmediately();
		} catch (Exception e) {
		}
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		// Trimmed, like the proxy hosts and users; passwords and the server user id are stored as
		// given.
		this.server = StringUtils.trim(server);
	}

	public String getServer_userid() {
		return server_userid;
	}

	public void setServer_userid(String server_userid) {
		this.server_userid = server_userid;
	}

	public String getServer_password() {
		return server_password;
	}

	public void setServer_password(String server_password) {
		this.server_password = server_password;
	}

	/**
	 * @return seconds
	 */
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}

	public String getConnectionHost() {
		return connectionHost;
	}

	public void setConnectionHost(String connectionHost) {
		this.connectionHost = StringUtils.trim(connectionHost);
	}

	public int getConnectionPort() {
		return connectionPort;
	}

	public void setConnectionPort(int connectionPort) {
		this.connectionPort = connectionPort;
	}

	public String getConnectionUserid() {
		return connectionUserid;
	}

	public void setConnectionUserid(String connectionUserid) {
		this.connectionUserid = StringUtils.trim(connectionUserid);
	}

	public String getConnectionPassword() {
		return connectionPassword;
	}

	public void setConnectionPassword(String connectionPassword) {
		this.connectionPassword = connectionPassword;
	}

	public int getFtp_proxy_type() {
		return ftp_proxy_type;
	}

	public void setFtp_proxy_type(int ftp_proxy_type) {
		this.ftp_proxy_type = ftp_proxy_type;
	}

	public String getFtp_proxy_host() {
		return ftp_proxy_host;
	}

	public void setFtp_proxy_host(String ftp_proxy_host) {
		this.ftp_proxy_host = StringUtils.trim(ftp_proxy_host);
	}

	public int getFtp_proxy_port() {
		return ftp_proxy_port;
	}

	public void setFtp_proxy_port(int ftp_proxy_port) {
		this.ftp_proxy_port = ftp_proxy_port;
	}

	public String getFtp_proxy_user() {
		return ftp_proxy_user;
	}

	public void setFtp_proxy_user(String ftp_proxy_user) {
		this.ftp_proxy_user = StringUtils.trim(ftp_proxy_user);
	}

	public String getFtp_proxy_password() {
		return ftp_proxy_password;
	}

	public void setFtp_proxy_password(String ftp_proxy_password) {
		this.ftp_proxy_password = ftp_proxy_password;
	}
}
