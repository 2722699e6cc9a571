/*
 * Uploads the files named as command-line arguments to a server. The constructor runs a fixed
 * sequence. It parses the command line, optionally merges a config file, and sets language,
 * console encoding and logging. It then fills the shared TransferData, FtpServer and AppData
 * objects from the switches, fetches the server config, validates everything and starts transfers
 * in batches. Messages raised while fetching the server config and during each transfer reach the
 * console through update. Each path ends the JVM with System.exit: 1 for most setup failures, 2
 * when a transfer fails, 3 after help and 0 on success.
 */
package bririnia;

import com.enterprisedt.util.debug.FileAppender;
import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.debug.Logger;
import com.ibm.de.mainz.dorvemex.AppData;
import com.ibm.de.mainz.dorvemex.FileTransfer;
import com.ibm.de.mainz.dorvemex.FtpServer;
import com.ibm.de.mainz.dorvemex.Messages;
import com.ibm.de.mainz.dorvemex.ServerConfigFile;
import com.ibm.de.mainz.dorvemex.TransferData;
import com.ibm.de.mainz.dorvemex.Version;
import com.ibm.de.mainz.exceptions.InvalidConfigFileException;
import com.ibm.de.mainz.util.CommandLineParser;
import com.ibm.de.mainz.util.MessageBundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

public class cmd implements Observer {

	public static final float version = Version.getVersion();

	private MessageBundle msg;

	/**
	 * These three objects are filled by initDorvemexObjects and read by every later step, so those
	 * steps must not run before it.
	 */
	private TransferData td;
	private FtpServer ftp;
	private AppData appdata;

	public static void main(String[] args) {
		new cmd(args);
	}

	public cmd(String[] args) {
		// The command line is parsed once here only so that lang and charset are known; messages
		// and errors after this point are printed in that language and encoding.
		CommandLineParser clp = buildParser();

		// Prüfe Kommandozeile, bis zu diesem Zeitpunkt kann nur "lang" und
		// "charset" ausgewertet werden
		clp.parse(args);
		// vorläufiges Message-Bundle erzeugen
		msg = new MessageBundle("dorvemex.resources.cmd", clp.getValue("lang"));
		// This runs before the bad-switch check so that the warning is already printed in the
		// chosen encoding; it may itself exit with 1 for "?" or an unknown charset.
		setCharset(clp.getValue("charset"));

		// wenn unbekannte Parameter auf der Kommandozeile übergeben werden
		if (clp.hasBadSwitches()) {
			// reportBadSwitches always exits, so an unknown switch on the command line stops the
			// program before any config file is read.
			reportBadSwitches(clp, false);
		}

		// config-Datei parsen
		clp = parseConfigFile(clp, clp.getValue("config"));

		// Sprache/encoding vom Hauptparser übernehmen
		msg = new MessageBundle("dorvemex.resources.cmd", clp.getValue("lang"));
		// The bundle and charset are set a second time because the merged config file may supply
		// lang or charset.
		setCharset(clp.getValue("charset"));

		// help anzeigen
		if (clp.isSet("help"))
			showHelp();

		// Logging
		initLogging(clp.getValue("logfile"), clp.isSet("debug"));

		msg.println("Banner", new Float(version).toString());

		// -- DorveMex Objekte initialisieren
		initDorvemexObjects(clp);

		// Parameter prüfen
		validatePart1(clp, false);

		// ftp-config-Datei auslesen
		readServerConfigFile(clp);

		// bs -> blocksize
		setBlocksize(clp);

		// Parameter prüfen
		validatePart2(clp);

		// This must follow readServerConfigFile and setBlocksize, because the compression flag,
		// thread count and block size it prints are set there.
		showStatusInfo();

		// Datentransfer starten
		startDataTransfer(clp);

		msg.println("Done");

		// The explicit exit gives the success code 0.
		System.exit(0);
	}

	private void showStatusInfo() {
		String format = msg.getString("TransferStatusInfo");
		String enabled = msg.getString("Enabled");
		String disabled = msg.getString("Disabled");
		boolean compress = td.isCompressed();
		boolean encrypt = td.isEncrypted();
		// The block size is shown in kilobytes with truncating division, e.g. 65536 bytes gives
		// 64.
		int bs = appdata.getTransferBlockSize() / 1024;
		int threads = appdata.getThreads();
		// The format's placeholders are filled in the order encryption, compression, thread count,
		// block size.
		System.out.printf(format, encrypt ? enabled : disabled,
				compress ? enabled : disabled, threads, bs);
	}

	private CommandLineParser buildParser() {
		CommandLineParser clp = new CommandLineParser();

		// alle möglichen Kommandozeilenparameter
		clp.flagSwitch("help");
		// Flag switches are read with isSet, while string and integer switches are read with
		// getValue.
		clp.flagSwitch("pmr");
		clp.flagSwitch("rcms");
		clp.flagSwitch("case");
		clp.flagSwitch("project");
		clp.stringSwitch("id");
		clp.stringSwitch("email");
		clp.booleanSwitch("compress");
		clp.booleanSwitch("encrypt");
		clp.integerSwitch("threads");
		clp.stringSwitch("logfile");
		clp.flagSwitch("debug");
		clp.stringSwitch("server");
		clp.flagSwitch("single");
		clp.stringSwitch("lang");
		clp.stringSwitch("config");
		clp.integerSwitch("bs");
		clp.stringSwitch("charset");
		clp.flagSwitch("maxsize");
		clp.flagSwitch("autoclose");
		clp.integerSwitch("maxretry");
		clp.integerSwitch("timeout");
		clp.integerSwitch("blocksize_maximum");

		// Verbindungstyp
		clp.flagSwitch("socks4");
		clp.flagSwitch("socks5");
		clp.flagSwitch("http_proxy");

		// Proxy
		clp.stringSwitch("proxyuser");
		clp.stringSwitch("proxypw");
		clp.stringSwitch("proxyhost");
		clp.integerSwitch("proxyport");
		
		// FTP-Proxy
		clp.integerSwitch("ftp_proxytype");
		clp.stringSwitch("ftp_proxyuser");
		clp.stringSwitch("ftp_proxypw");
		clp.stringSwitch("ftp_proxyhost");
		clp.integerSwitch("ftp_proxyport");
		clp.stringSwitch("ftp_proxyaccount");

		// Caching-proxy fix
		clp.flagSwitch("caching_proxy_fix");

		// Server-Authentifizierung
		clp.stringSwitch("userid");
		clp.stringSwitch("password");
		return clp;
	}

	private void initDorvemexObjects(CommandLineParser clp) {

		// TransferData-Objekt
		td = new TransferData();
		td.setNotify(clp.getValue("email"));
		// The checks do not exclude each other, so the last one that matches wins: with both -pmr
		// and -case the upload type is 3.
		if (clp.isSet("pmr"))
			td.setUpload_type(0);
		if (clp.isSet("rcms"))
			td.setUpload_type(1);
		if (clp.isSet("project"))
			td.setUpload_type(2);
		if (clp.isSet("case"))
			td.setUpload_type(3);
		if (clp.hasValue("id"))
			td.setUpload_id(clp.getValue("id").toUpperCase());

		// FtpServer-Objekt
		ftp = FtpServer.getFtpServer();
		// Passing the current value as default leaves the server and timeout unchanged when the
		// switch is absent.
		ftp.setServer(clp.getValue("server", ftp.getServer()));
		ftp.setTimeout(clp.getValue("timeout", ftp.getTimeout()));

		// Verbindungstyp
		if (clp.isSet("socks4"))
			ftp.setConnectionType(1);
		if (clp.isSet("socks5"))
			ftp.setConnectionType(2);
		if (clp.isSet("http_proxy"))
			ftp.setConnectionType(3);

		// Verbindungsdaten
		ftp.setConnectionHost(clp.getValue("proxyhost"));
		// Without -proxyport the port is 8080 when -http_proxy is set and 1080 otherwise.
		ftp.setConnectionPort(clp.getValue("proxyport",
				clp.isSet("http_proxy") ? 8080 : 1080));
		ftp.setConnectionUserid(clp.getValue("proxyuser"));
		// Proxy passwords default to an empty string rather than null.
		ftp.setConnectionPassword(clp.getValue("proxypw", ""));

		// FTP-Proxy
		ftp.setFtp_proxy_type(clp.getValue("ftp_proxytype", 0));
		ftp.setFtp_proxy_host(clp.getValue("ftp_proxyhost"));
		ftp.setFtp_proxy_port(clp.getValue("ftp_proxyport", 21));
		ftp.setFtp_proxy_user(clp.getValue("ftp_proxyuser"));
		ftp.setFtp_proxy_password(clp.getValue("ftp_proxypw", ""));
		
		// Server-Authentifizierung
		ftp.setServer_userid(clp.getValue("userid", ftp.getServer_userid()));
		ftp.setServer_password(clp.getValue("password", ftp
				.getServer_password()));

		// AppData-Objekt
		appdata = AppData.getAppData();
		// The command-line client registers as program type 2; the GUI entry point uses 1.
		appdata.setProgramtype(2);
		appdata.setProgramversion(cmd.version);
		appdata
				.setAutoclose(clp.isSet("autoclose", appdata.isAutoclose()));
		appdata
				.setSliceMaxRetry(clp.getValue("maxretry", appdata
						.getSliceMaxRetry()));
	}

	private void initLogging(String logfile, boolean debug) {
		try {
			// File logging and the level are set up only when a log file is given; if it cannot be
			// opened, a message is printed and the run continues without it.
			if (logfile != null) {
				Logger.addAppender(new FileAppender(logfile));
				Logger.setLevel(debug ? Level.DEBUG : Level.INFO);
			}
		} catch (IOException e) {
			msg.println("CanNotOpenLogfile", logfile);
		}
	}

	private CommandLineParser parseConfigFile(CommandLineParser clp,
			String configfile) {

		// Kommandozeile wird unverändert zurückgegeben, wenn keine config-Datei angegeben wird
		if (configfile == null)
			return clp;

		// Zweiter Parser für die config-Datei
		CommandLineParser clp_f = new CommandLineParser(clp);
		msg.println("ReadLocalConfigFile", configfile);
		try {
			clp_f.parseFile(configfile);

			// unbekannte Parameter aus config-Datei abprüfen
			if (clp_f.hasBadSwitches())
				reportBadSwitches(clp_f, true);

			// config-Daten mit der Kommandozeile vereinen
			clp_f.join(clp);
		} catch (FileNotFoundException e) {
			msg.println("ConfigFileNotFound", configfile);
			System.exit(1);
		} catch (InvalidConfigFileException e) {
			msg.println("InvalidConfigFile");
			System.exit(1);
		}
		return clp_f;
	}

	private void readServerConfigFile(CommandLineParser clp) {
		// FTP-Config Datei holen
		ServerConfigFile configFile = new ServerConfigFile();
		// The observer is added before getFile so that messages raised while fetching are printed.
		configFile.addObserver(this);
		if (!configFile.getFile()) {
			msg.println("TransferAborted");
			System.exit(1);
		}
		appdata.getDataFromConfigFile(configFile);

		// Daten aus config-File kopieren
		td.setCompressed(clp.isSet("compress", configFile
				.isSet("compress_default")));
		// Encryption is always switched on here, whatever the command line says.
		td.setEncrypted(true); // Verschlüsselung ist Pflicht
		// -1 is stored when -blocksize_maximum is not given.
		appdata.setBlocksize_maximum(clp.getValue("blocksize_maximum", -1));
		appdata.setThreads(clp.getValue("threads", appdata.getThreads()));
		appdata.setCaching_proxy_fix(clp.isSet("caching_proxy_fix",
				false));
	}

	private void reportBadSwitches(CommandLineParser clp, boolean configfile) {
		String badswitches = "";
		// The list is space-separated with a trailing space; both branches end with exit code 1.
		for (String badswitch : clp.badSwitches()) {
			badswitches = badswitches + badswitch + " ";
		}
		if (configfile) {
			msg.println("WarningBadConfigFileParameter", badswitches);
		} else {
			msg.println("WarningBadCommandlineSwitch", badswitches);
		}
		System.exit(1);
	}

	private void startDataTransfer(CommandLineParser clp) {
		String[] files = clp.getArguments();
		boolean ok = false;
		// Files are sent in batches of at most getMaxFilesPerTransfer, or one per transfer with
		// -single. The TransferData is cleared and refilled for each batch, and the loop stops at
		// the first failed transfer.
		for (int i = 0; i < files.length; i++) {
			td.clearFiles();
			if (clp.isSet("single")) {
				msg.println("AddFile2Transfer", files[i]);
				td.addFile(new File(files[i]));
			} else {
				int tcount = 0;
				// Trace with 5 files and a maximum of 2: the inner loop adds files 0 and 1 and
				// leaves i at 2. The step back and the outer increment bring i back to 2, so the
				// batches are {0,1}, {2,3} and {4}.
				for (; tcount < appdata.getMaxFilesPerTransfer()
						&& i < files.length; tcount++, i++) {
					msg.println("AddFile2Transfer", files[i]);
					td.addFile(new File(files[i]));
				}
				// i steht bereits auf der nächsten Datei, die äußere Schleife erhöht erneut
				if (tcount > 0)
					i--;
			}
			System.out.println();
			// Dateitransfer wird gestartet
			FileTransfer transfer = new FileTransfer(td);
			transfer.addObserver(this);
			ok = transfer.startTransfer();
			// Dateitransfer erfolgreich ?
			if (!ok)
				break;
		}

		// A failed transfer ends the program with code 2.
		if (!ok) {
			msg.println("TransferAborted");
			System.exit(2);
		}
	}

	private void setBlocksize(CommandLineParser clp) {
		// Blockgröße setzen
		if (clp.hasValue("bs"))
			appdata.setTransferBlockSize(clp.getValue("bs", 1) * 1024);
	}

	private void showHelp() {
		String helpResource;
		try {
			// The help text resource is named by the bundle, so each language can have its own
			// file, read as UTF-8. A missing resource or read error is caught and reported; the
			// method exits with 3 in every case.
			helpResource = msg.getString("HelpFile");
			BufferedReader helptext = new BufferedReader(new InputStreamReader(
					getClass().getClassLoader().getResourceAsStream(
							helpResource), "UTF-8"));
			String line;
			while ((line = helptext.readLine()) != null) {
				System.out.println(line);
			}
			helptext.close();
		} catch (Exception e) {
			msg.println("ErrorHelpText", e.getMessage());
		}
		System.exit(3);
	}

	public void update(Observable observable, Object data) {
		// The observed objects must pass a Messages instance; any other data would throw
		// ClassCastException here.
		Messages message = (Messages) data;
		msg.println(message.getId(), message.getParameters());
	}

	private void validatePart1(CommandLineParser clp,
			boolean serverConfigLoaded) {
		// Errors are collected in this flag rather than exiting at once, so the user sees every
		// problem in one run.
		boolean error = false;

		// -- Auf Minimum an Argumenten prüfen (Dateien)
		if (clp.getArguments().length == 0) {
			msg.println("ErrorNoFiles");
			System.exit(1);
		}

		// diese Namen werden in einem Hashset verwaltet, damit keine Dateien
		// mit gleichem Namen 2x eingegeben werden.
		HashSet<String> filenames = new HashSet<String>();

		// -- Zugriff auf Dateien prüfen
		for (String filename : clp.getArguments()) {
			File file = new File(filename);
			if (!file.canRead()) {
				msg.println("ErrorCanNotReadFile", filename);
				error = true;
			}
			if (!file.isFile()) {
				msg.println("ErrorNotAFile", filename);
				error = true;
			}

			String fn = file.getName();
			// Duplicates are judged by base name only, so dir1/a.txt and dir2/a.txt are rejected
			// together.
			if (filenames.contains(fn)) {
				msg.println("ErrorDuplicateFilename", fn);
				error = true;
			} else
				filenames.add(fn);
		}

		// -- TransferData-Objekt Validieren
		if (!td.validate(serverConfigLoaded)) {
			for (Messages errormsg : td.getErrorMessages()) {
				msg.println(errormsg.getId(), errormsg.getParameters());
				error = true;
			}
		}

		// -- FtpServer-Objekt Validieren
		if (!ftp.validate(serverConfigLoaded)) {
			for (Messages errormsg : ftp.getErrorMessages()) {
				msg.println(errormsg.getId(), errormsg.getParameters());
				error = true;
			}
		}

		// -- Blocksize checken
		int bs = clp.getValue("bs", 1);
		if ((bs < 1) || (bs > 256)) {
			msg.println("ErrorInvalidBs", bs);
			error = true;
		}

		// -- Ergebnis auswerten
		if (error) {
			msg.println("AbortProgramConfigError");
			System.exit(1);
		}
	}

	private void validatePart2(CommandLineParser clp) {

		// Warnings are printed only when appdata validation fails, since they sit inside that
		// branch.
		boolean error = false;
		// -- AppData-Objekt Validieren

		if (!appdata.validate()) {
			for (Messages errormsg : appdata.getErrorMessages()) {
				msg.println(errormsg.getId(), errormsg.getParameters());
				error = true;
			}

			for (Messages errormsg : appdata.getWarningMessages()) {
				msg.println(errormsg.getId(), errormsg.getParameters());
			}
		}

		// -- Vollständige Prüfung aller Parameter
		validatePart1(clp, true);

		// -- Ergebnis auswerten
		if (error) {
			msg.println("AbortProgramConfigError");
			System.exit(1);
		}
	}

	/**
	 * Diese Methode setzt den Zeichensatz der Konsolenausgabe. Ohne Angabe
	 * wird unter Windows mit CP1252 der Zeichensatz CP850 verwendet.
	 * 
	 * @param charset
	 *            Name des zu verwendenden Zeichensatzes.<br>
	 *            Darf null sein, wenn kein Zeichensatz spezifiziert wurde,
	 *            "?" gibt die Liste der bekannten Zeichensätze aus.
	 */
	private void setCharset(String charset) {
		String encoding;

		// kein Charset angegeben, wir laufen unter Windows und ein westeurop.
		// Windows1252 voreingestellt (evtl. GUI?). Dann setzen wir Standard
		// Umlaute
		if (charset == null
				&& System.getProperty("os.name").toUpperCase()
						.matches("WINDOWS.*")
				&& System.getProperty("file.encoding").toUpperCase().matches(
						"CP1252")) {
			charset = "CP850";
		}

		// kein Charset angegeben, also nichts machen, Standard benutzen
		else if (charset == null) {
			return;
		}

		// Charset "?" angegeben, Liste der bekannten ausgeben, dann beenden
		else if (charset.equals("?")) {
			printCharsetList();
			System.exit(1);
		}
		encoding = charset;

		try {
			// Both streams are replaced with autoflushing PrintStreams; an unknown encoding name
			// makes the constructor throw, which leads to the catch below.
			System.setOut(new PrintStream(new FileOutputStream(
					FileDescriptor.out), true, encoding));
			System.setErr(new PrintStream(new FileOutputStream(
					FileDescriptor.err), true, encoding));
		} catch (Exception e) {
			msg.println("UnknownCharset", charset);
			System.out.println("");
			printCharsetList();
			System.exit(1);
		}
	}

	/**
	 * Diese Methode gibt die Liste der verfügbaren Zeichensätze aus.
	 */
	private void printCharsetList() {
		msg.println("SupportedCharsets");
		// availableCharsets returns a sorted map, so the names print in alphabetical order.
		for (String cs : Charset.availableCharsets().keySet()) {
			System.out.println("  " + cs);
		}
	}
}
