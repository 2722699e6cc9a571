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

	public static final float version = 0.95f;
	private MessageBundle msg;
	private TransferData td;
	private FtpServer ftp;
	private AppData appdata;

	public static void main(String[] args) {
		new cmd(args);
	}

	public cmd(String[] args) {

		// BUILD AND PARSE FIRST COMMAND LINE PARAMETERS
		CommandLineParser clp = buildParser();
		// Parsed before any bundle exists, because the language and charset switches decide how
		// every later message is printed.
		clp.parse(args);

		// CREATE MESSAGE BUNDLE FIRST (because command lines parameters say what
		// language to use)
		msg = new MessageBundle("dorvemex.resources.cmd", clp.getValue("lang"));

		// SET CONSOLE CHARSET (if specified)
		setCharset(clp.getValue("charset"));

		// HANDLE BAD COMMAND LINE SWITCHES
		if (clp.hasBadSwitches())
			reportBadSwitches(clp, false);

		// LOAD LOCAL CONFIG FILE IF AVAILABLE
		clp = parseConfigFile(clp, clp.getValue("config"));

		// RELOAD MESSAGE BUNDLE (so we can use the correct language for the
		// strings)
		msg = new MessageBundle("dorvemex.resources.cmd", clp.getValue("lang"));

		// SET CONSOLE CHARSET AGAIN (because this can be a config file
		// parameter)
		setCharset(clp.getValue("charset"));

		// HELP, HELP, HELP...
		if (clp.isSet("help"))
			showHelp();

		// SETUP THE LOGGING
		initLogging(clp.getValue("logfile"), clp.isSet("debug"));

		// INIT DORVEMEX OBJECTS
		msg.println("Banner", new Float(version).toString());
		// Must run after the config file is joined, so settings from both the command line and the
		// config file reach the transfer objects.
		initDorvemexObjects(clp);

		// FIRST VALIDATION (STEP 1)
		validatePart1(clp, false);

		// READ CONFIG FILE
		readServerConfigFile(clp);

		// SET BLOCKSIZE
		setBlocksize(clp);

		// FINAL VALIDATION (STEP 2)
		validatePart2(clp);

		// show informational messages
		showStatusInfo();
		
		// START FILE TRANSFER
		startDataTransfer(clp);

		// DONE
		msg.println("Done");
		// Exit code 0 marks success; failures elsewhere exit with 1 (configuration) or 2
		// (transfer), and the help text exits with 3.
		System.exit(0);
	}

	private void showStatusInfo() {
		String format  = msg.getString("TransferStatusInfo");
		String enabled = msg.getString("Enabled");
		String disabled = msg.getString("Disabled");
				
		boolean compress = td.isCompressed();
		boolean encrypt = td.isEncrypted();
		// The block size is stored in bytes and shown in KB, e.g. 65536 becomes 64.
		int bs = appdata.getTransferBlockSize() / 1024;
		int threads = appdata.getThreads();
		
		// The argument order must match the placeholders in the localized TransferStatusInfo
		// format: encryption, compression, threads, then block size.
		System.out.printf(format, (encrypt)  ? enabled : disabled,
				                  (compress) ? enabled : disabled, threads, bs);
	}

	private CommandLineParser buildParser() {
		CommandLineParser clp = new CommandLineParser();

		// FLAG SWITCHES
		clp.flagSwitch("help");
		clp.flagSwitch("pmr");
		clp.flagSwitch("rcms");
		clp.flagSwitch("project");

		// STRING SWITCHES
		clp.stringSwitch("id");
		clp.stringSwitch("email");

		// BOOLEAN SWITCHES
		clp.booleanSwitch("compress");
		clp.booleanSwitch("encrypt");

		// INTEGER SWITCHES
		clp.integerSwitch("threads");

		// LOGGING and DEBUGE
		clp.stringSwitch("logfile");
		clp.flagSwitch("debug");

		// SERVER
		clp.stringSwitch("server");

		// ONE TRANSFER PER FILE
		clp.flagSwitch("single");

		// LANGUAGE
		clp.stringSwitch("lang");

		// CONFIG FILE
		clp.stringSwitch("config");

		// BLOCKSIZE
		clp.integerSwitch("bs");

		// CHARSET
		clp.stringSwitch("charset");

		// SERVER PROXY CONFIGURATION SWITCHES
		clp.flagSwitch("socks4");
		clp.flagSwitch("socks5");
		clp.flagSwitch("http_proxy");
		clp.stringSwitch("proxyuser");
		clp.stringSwitch("proxypw");
		clp.stringSwitch("proxyhost");
		clp.integerSwitch("proxyport");

		// FTP CONFIGURATION COMMANDS
		clp.integerSwitch("ftp_proxytype");
		clp.stringSwitch("ftp_proxyuser");
		clp.stringSwitch("ftp_proxypw");
		clp.stringSwitch("ftp_proxyhost");
		clp.integerSwitch("ftp_proxyport");
		clp.stringSwitch("ftp_proxyaccount");

		// USER AND PASSWORD
		clp.stringSwitch("userid");
		clp.stringSwitch("password");

		return clp;
	}

	/**
	 * Initializes the TransferData, FtpServer and AppData objects with the
	 * command line parameters
	 * 
	 * @param clp
	 */
	private void initDorvemexObjects(CommandLineParser clp) {

		// CREATE TRANSFER DATA OBJECT
		td = new TransferData();
		td.setNotify(clp.getValue("email"));

		// If several of these flags are given, the last check wins, so project overrides rcms,
		// which overrides pmr.
		if (clp.isSet("pmr"))
			td.setUpload_type(0);
		if (clp.isSet("rcms"))
			td.setUpload_type(1);
		if (clp.isSet("project"))
			td.setUpload_type(2);
		// The id is upper-cased before storing, so a lowercase id on the command line is accepted.
		if (clp.hasValue("id"))
			td.setUpload_id(clp.getValue("id").toUpperCase());

		// CREATE FTPSERVER OBJECT
		ftp = FtpServer.getFtpServer();

		// connection types: 1 = SOCKS4, 2 = SOCKS5, 3 = HTTP proxy

		// SERVER AND PROXY SETTINGS
		ftp.setServer(clp.getValue("server", ftp.getServer()));
		// As with the upload type, the later check wins: http_proxy beats socks5, which beats
		// socks4.
		if (clp.isSet("socks4"))
			ftp.setConnectionType(1);
		if (clp.isSet("socks5"))
			ftp.setConnectionType(2);
		if (clp.isSet("http_proxy"))
			ftp.setConnectionType(3);
		ftp.setConnectionHost(clp.getValue("proxyhost"));
		// With no proxyport given, the port defaults to 8080 for an HTTP proxy and 1080 for a
		// SOCKS proxy.
		ftp.setConnectionPort(clp.getValue("proxyport",
				(clp.isSet("http_proxy") ? 8080 : 1080)));
		ftp.setConnectionUserid(clp.getValue("proxyuser"));
		ftp.setConnectionPassword(clp.getValue("proxypw", ""));

		// FTP SETTTINGS
		ftp.setFtp_proxy_type(clp.getValue("ftp_proxytype", 0));
		ftp.setFtp_proxy_host(clp.getValue("ftp_proxyhost"));
		ftp.setFtp_proxy_port(clp.getValue("ftp_proxyport", 21));
		ftp.setFtp_proxy_user(clp.getValue("ftp_proxyuser"));
		ftp.setFtp_proxy_password(clp.getValue("ftp_proxypw", ""));
		// The userid and password switches apply only when the server is a dotted IPv4 address
		// starting with 9; otherwise the stored credentials stay as they are.
		if (ftp.getServer().matches("^9\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
			ftp.setServer_userid(clp.getValue("userid", ftp.getServer_userid()));
			ftp.setServer_password(clp.getValue("password",
					ftp.getServer_password()));
		}

		// CREATE APPDATA OBJECT
		appdata = AppData.getAppData();
		appdata.setProgramtype(2);
		appdata.setProgramversion(version);
	}

	/**
	 * Create the logfile appender if necessary.
	 * 
	 * @param logfile
	 *            to append to
	 * @param debug
	 *            enable debug logging
	 */
	private void initLogging(String logfile, boolean debug) {

		// LOGGING TO FILE IS ACTIVATED
		try {
			// With no logfile, no appender is added and the debug flag has no effect.
			if (logfile != null) {
				Logger.addAppender(new FileAppender(logfile));
				Logger.setLevel(debug ? Level.DEBUG : Level.INFO);
			}
		} catch (IOException e) {
			msg.println("CanNotOpenLogfile", logfile);
		}
	}

	/**
	 * Uses command line parameters and the config file to create a
	 * CommandLineParser object. The switches from the command line and the
	 * config file will be joined.
	 * 
	 * 
	 * @param clp
	 *            CommandLineParser with command line switches
	 * @param configfile
	 *            the name of the configuration file
	 * @return the joined CommandLineParser
	 */
	private CommandLineParser parseConfigFile(CommandLineParser clp,
			String configfile) {

		// NULL means NO CONFIG FILE
		if (configfile == null)
			return clp;

		// LOAD SETTINGS FROM LOCAL CONFIG FILE
		CommandLineParser clp_f = new CommandLineParser(clp);

		msg.println("ReadLocalConfigFile", configfile);
		try {

			// READ CONFIG FILE
			clp_f.parseFile(configfile);

			// WARN ABOUT ANY INVALID SETTINGS
			if (clp_f.hasBadSwitches())
				reportBadSwitches(clp_f, true);

			// JOIN COMMAND LINE PARAMETERS WITH CONFIG FILE PARAMETERS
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

		// DOWNLOAD AND PARSE SERVER CONFIG FILE
		ServerConfigFile configFile = new ServerConfigFile();
		configFile.addObserver(this);
		if (!configFile.getFile()) {
			msg.println("TransferAborted");
			System.exit(1);
		}
		// The server config file has to be loaded before the defaults below, since they fall back
		// to its values when a switch is absent.
		appdata.getDataFromConfigFile(configFile);

		// OVERWRITE COMPRESSION SETTING BY CONFIG FILE IF NOT SPECIFIED ON
		// COMMAND LINE
		td.setCompressed(clp.isSet("compress",
				configFile.isSet("compress_default")));

		// OVERWRITE ENCRYPTION SETTING BY CONFIG FILE IF NOT SPECIFIED ON
		// COMMAND LINE
		td.setEncrypted(clp
				.isSet("encrypt", configFile.isSet("encrypt_default")));

		// OVERWRITE THREADS SETTING BY CONFIG FILE IF NOT SPECIFIED ON COMMAND
		// LINE
		appdata.setThreads(clp.getValue("threads", appdata.getThreads()));

	}

	private void reportBadSwitches(CommandLineParser clp, boolean configfile) {
		String badswitches = "";
		for (String badswitch : clp.badSwitches())
			badswitches += badswitch + " ";

		// Display Warning and terminate
		if (configfile)
			msg.println("WarningBadConfigFileParameter", badswitches);
		else
			msg.println("WarningBadCommandlineSwitch", badswitches);
		// Any unknown switch, whether from the command line or the config file, ends the program
		// with exit code 1.
		System.exit(1);
	}

	private void startDataTransfer(CommandLineParser clp) {

		// ADD EACH FILE TO TRANSFER DATA OBJECT AND START TRANSFER
		String[] files = clp.getArguments();
		
		boolean ok = false;
		for (int i = 0; i < files.length; i++) {
			// Every pass starts with an empty file list, so each transfer carries only its own
			// batch.
			td.clearFiles(); // remove files previously added
			if (clp.isSet("single") == true) {
				msg.println("AddFile2Transfer", files[i]);
				td.addFile(new File(files[i]));
			} else {
				// AS MANY FILES AS POSSIBLE
				int tcount = 0;
				// Each batch holds at most 998 / maxSlices files, e.g. 99 files when maxSlices is
				// 10. If maxSlices is above 998 the limit is 0, nothing is added and i is not
				// stepped back.
				for (; tcount < (998 / appdata.getMaxSlices())
						&& i < files.length; tcount++, i++) {
					msg.println("AddFile2Transfer", files[i]);
					td.addFile(new File(files[i]));
				}
				// step back so the outer loop does not skip the next file
				if (tcount > 0)
					i--;
			}
			System.out.println();
			FileTransfer transfer = new FileTransfer(td);
			transfer.addObserver(this);
			// Each batch is a separate transfer; the first failure stops all remaining batches.
			ok = transfer.startTransfer();
			
			// abort if the transfer was not successful
			if(!ok)
				break;
		}
            
		// error if the transfer was not successful
		if(!ok) {
			msg.println("TransferAborted");
			System.exit(2);
		}
	}

	private void setBlocksize(CommandLineParser clp) {
		if (clp.hasValue("bs"))
			appdata.setTransferBlockSize(clp.getValue("bs", 1) * 1024); // in
																		// KB!
	}

	// SHOWS THE HELPTEXT AND TERMINATES PROGRAM AFTERWARDS
	private void showHelp() {
		// resource strings
		try {
			String helpResource = msg.getString("HelpFile");
			BufferedReader helptext = new BufferedReader(
					new InputStreamReader(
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
		// Help always ends the program with code 3, even when the help text was printed
		// successfully.
		System.exit(3);
	}

	@Override
	/**
	 * callback function that receives status messages from the ServerConfigFile and FileTransfer objects.
	 */
	public void update(Observable observable, Object data) {
		// Every observed object must pass a Messages instance, otherwise this cast throws.
		Messages s = (Messages) data;
		msg.println(s.getId(), s.getParameters());
	}

	/**
	 * performs first validation of command line parameters
	 */
	private void validatePart1(CommandLineParser clp,
			boolean serverConfigLoaded) {

		boolean error = false;

		// CHECK COMMANDLINE ARGUMENTS FOR FILENAMES
		if (clp.getArguments().length == 0) {
			msg.println("ErrorNoFiles");
			System.exit(1);
		}

		// CHECK FILENAMES
		HashSet<String> filenames = new HashSet<String>();

		for (String filename : clp.getArguments()) {
			File file = new File(filename);

			// FILE MUST BE READABLE
			if (!file.canRead()) {
				msg.println("ErrorCanNotReadFile", filename);
				error = true;
			}

			// FILE MUST BE A "REAL" FILE
			if (!file.isFile()) {
				msg.println("ErrorNotAFile", filename);
				error = true;
			}

			// FILENAMES MUST BE UNIQUE!
			String fn = file.getName();
			// Uniqueness is checked on the base name only, so files with the same name in
			// different folders are rejected.
			if (filenames.contains(fn)) {
				msg.println("ErrorDuplicateFilename", fn);
				error = true;
			} else
				filenames.add(fn);
		}

		if (!td.validate(serverConfigLoaded)) {
			for (Messages errormsg : td.getErrorMessages()) {
				msg.println(errormsg.getId(), errormsg.getParameters());
				error = true;
			}
		}

		if (!ftp.validate(serverConfigLoaded)) {
			for (Messages errormsg : ftp.getErrorMessages()) {
				msg.println(errormsg.getId(), errormsg.getParameters());
				error = true;
			}
		}

		// CHECK BLOCKSIZE
		int bs = clp.getValue("bs", 1);
		if (bs < 1 || bs > 256) {
			msg.println("ErrorInvalidBs", bs);
			error = true;
		}

		// TERMINATE PROGRAM IF ERROR FLAG IS SET
		if (error) {
			msg.println("AbortProgramConfigError");
			System.exit(1);
		}
	}

	/**
	 * performs second validation of command line parameters.
	 */
	private void validatePart2(CommandLineParser clp) {
		boolean error = false;

		if (!appdata.validate()) {
			for (Messages errormsg : appdata.getErrorMessages()) {
				msg.println(errormsg.getId(), errormsg.getParameters());
				error = true;
			}
			// Warnings are shown only when appdata validation fails.
			for (Messages errormsg : appdata.getWarningMessages())
				msg.println(errormsg.getId(), errormsg.getParameters());
		}

		// This runs the first validation again, this time telling td and ftp that the server
		// config is loaded. It can exit before the appdata errors above are reported as an abort.
		validatePart1(clp, true);

		// TERMINATE PROGRAM IF ERROR FLAG IS SET
		if (error) {
			msg.println("AbortProgramConfigError");
			System.exit(1);
		}
	}

	/**
	 * sets the console charset for printing. 
	 * Windows uses CP850 by default.
	 * 
	 * @param charset name of the charset to use
	 */
	private void setCharset(String charset) {

		// set charset for Windows if not otherwise specified
		if ((charset == null) && System.getProperty("os.name").toUpperCase().matches("WINDOWS.*"))
			charset = "CP850";
		else if(charset == null) 
			return;
		else if(charset.equals("?")) {
			// "?" only lists the available charsets and then exits with code 1.
			printCharsetList();
			System.exit(1);
		}
			
		try {
			// Both streams are rebuilt with autoflush so output in the chosen charset appears
			// right away.
			System.setOut(new PrintStream(new FileOutputStream(
					FileDescriptor.out), true, charset));

			System.setErr(new PrintStream(new FileOutputStream(
					FileDescriptor.err), true, charset));
		} catch (Exception e) {
			msg.println("UnknownCharset", charset);
			System.out.println("");
			printCharsetList();
			System.exit(1);
		}
	}

	private void printCharsetList() {
		msg.println("SupportedCharsets");
		for (String cs : Charset.availableCharsets().keySet())
			System.out.println("  " + cs);
	}
}
