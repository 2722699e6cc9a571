/*
 * Applies a script statement of the form name=value, or name value, to the script engine.
 * Recognised names update an engine setting and also record a variable. A value wrapped in
 * backquotes is replaced by the shell output of running it as a command. Any other name becomes a
 * user variable, and a leading dollar in the value copies another variable. With no argument it
 * returns all variables as name=value lines. Passwords and passphrases reach only the engine
 * setters; the variable map holds a mask in their place.
 */
package com.enterprisedt.net.ftp.script;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.util.debug.Level;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Allows setting of various parameter values
 *
 *
 */
public class SetCommand extends ScriptCommandImpl{
	/**
	 * Stored as the variable value in place of passwords and passphrases, so listing or echoing
	 * variables shows this instead of the secret.
	 */
	static String MASK = "********";
	/**
	 * Constructor
	 */
	public SetCommand() {
		// Setting values such as protocol, host or credentials has to work before any connection
		// exists.
		setMustBeConnected(false);
	}

	/**	
	 * {@inheritDoc}
	 */
	public String helpMessage() {
		return "set - set the value of a variable. "+
			"Sets various parameters used during the session, many "+
			"of which are optional. Syntax is "+
			"set name=value. Note that 'set' can be omitted.  "+
			"User defined variables can be created this way. If an "+
			"unknown variable is set using the 'set' command, then a "+
			"variable of that name and value is created. "+
			"Use 'echo' to display the values of variables, and "+
			"'set' with no parameters to show all the currently set variables";
	}

	/**
	 * {@inheritDoc}
	 * @param cmd  the command name
	 * @param command  the command received from the user
	 * @return a message to display to the user following execution
	 */
	public CommandResult execute(ScriptEngine engine, ProFTPClientInterface ftp, 
	  String cmd, String command) throws IOException, FTPException {
		if (command == null || command.length() == 0) {
			// list all variables set so far
			return new CommandResult(null, listVariables(engine));
		}
		else {
			// first locate equal (allow white space between name, and value)
			int equals = command.indexOf('=');
			// An equals sign takes priority over a space, so "host = a b" splits at '=' into
			// "host" and "a b". Only when there is no '=' is the first space used, so "port 21"
			// gives name "port" and value "21".
			if (equals < 0) {
				equals = command.indexOf(' ');
			}
			if (equals < 0) {
				String message = "Invalid command - no value supplied";
				return new CommandResult(message, message);
			}
			// Trimming both sides lets "name = value" behave like "name=value".
			String name = command.substring(0, equals).trim();
			String value = command.substring(equals+1).trim();
			
			// For example, x=`pwd` runs "pwd" through the engine and stores its shell output in x.
			// This check runs before the name is lowercased, so the variable keeps its case. It
			// also runs before the built-in names are matched, so a backquoted value for "port"
			// creates a plain variable instead of setting the port.
			if (value.startsWith("`") && value.endsWith("`")) {
				return createVariableFromOutput(engine, name, value.substring(1, value.length()-1));
			}
			
			// Built-in names are matched case-insensitively, and a user variable created at the
			// end is stored under this lowercased name.
			name = name.toLowerCase();
			if (name.equals("prot") || name.equals("protocol")) {
				
				// it is too late to change the protocol once we've
				// connected
				if (ftp != null && ftp.connected()) {
					String msg = "Cannot change protocol while connected";
					return new CommandResult(true, msg, msg);
				}
				Protocol prot = Protocol.FTP;
				// "ftps" and "ftpse" both select explicit FTPS, and "ftpsi" selects implicit FTPS.
				// The variable records the lowercased text as typed, not the enum name.
				value = value.toLowerCase();
				if (value.equals("ftp")) {
					prot = Protocol.FTP;
				}
				else if (value.equals("sftp")) {
					prot = Protocol.SFTP;
				}
				else if (value.equals("ftps") || value.equals("ftpse")) {
					prot = Protocol.FTPS_EXPLICIT;
				}
				else if (value.equals("ftpsi")) {
					prot = Protocol.FTPS_IMPLICIT;
				}
				else {
					String msg = "Unknown protocol '"+value+"'";
					return new CommandResult(true, msg, msg);						
				}
				
				engine.setProtocol(prot);
				// Stored under "protocol" even when the shorter "prot" was used, so later lookups
				// need only one name.
				engine.setVariable("protocol", value);
				String message = "Set protocol = "+prot.toString(); 
				return new CommandResult(message, message);
			}
			else if (name.equals("configflags")) {
				engine.setConfigFlags(value);
				engine.setVariable("configflags", value);
				String message = "Set configflags = "+value;
				return new CommandResult(message, message);
			}
			else if (name.equals("recordfile")) {
				engine.setRecordFile(value);
				engine.setVariable("recordfile", value);
				String message = "Set recordfile = "+value;
				return new CommandResult(message, message);
			}
			else if (name.equals("connectmode")) {
				// Both "passive" and "pasv" map to PASV. The variable keeps the lowercased input,
				// not the enum name.
				value = value.toLowerCase();
				FTPConnectMode mode = null;
				if (value.equals("passive") || value.equals("pasv")) {
					mode = FTPConnectMode.PASV;
				}
				else if (value.equals("active")) {
					mode = FTPConnectMode.ACTIVE;
				}	
				else {
					String msg = "Unknown connect mode '"+value+"'";
					return new CommandResult(true, msg, msg);
				}
				engine.setConnectMode(mode);
				engine.setVariable("connectmode", value);
				String message = "Set connect mode = "+mode.toString();
				return new CommandResult(message, message);
			}
			else if (name.equals("tlsdebug")) {
				// The value goes into a JVM system property exactly as given, with no check on its
				// form.
				engine.setVariable(name, value);
				System.getProperties().put("edtftp.log.puretls.level", value);
				return new CommandResult(null, "Set cryptodebug on");
			}
			else if (name.equals("cryptodebug")) {
				value = value.toLowerCase();
				// Only "true" or "on" sets the three system properties and the variable. Any other
				// value returns an empty result and changes nothing, so this branch cannot turn
				// the properties off.
				if (value.equals("true") || value.equals("on")) {					
					System.getProperties().put("edtftp.log.cryptix.debug", value);
					System.getProperties().put("edtftp.log.cryptix.slowdebug", value);
					System.getProperties().put("edtftp.log.cryptix.trace", value);					
					String msg = "Set cryptodebug on";
					engine.setVariable(name, value);
					return new CommandResult(msg, msg);
				}
				return new CommandResult();
			}
			else if (name.equals("user") || name.equals("username")) {
				engine.setUser(value);
				engine.setVariable(name, value);
				String msg = "Set user = "+value;
				return new CommandResult(msg, msg);
			}
			else if (name.equals("password") 
					|| name.equals("pwd")
					|| name.equals("pass")) {
				engine.setPassword(value);				
				// The real password goes to the engine, while the variable map keeps only the
				// mask.
				engine.setVariable(name, MASK);
				String msg = "Set password";
				return new CommandResult(msg, msg);
			}
			else if (name.equals("clientcert") || name.equals("clientcertificate")) {
				engine.setClientCertificate(value);
				engine.setVariable(name, value);
				String msg = "Set client certificate";
				return new CommandResult(msg, msg);
			}
			else if (name.equals("certpassword") 
					|| name.equals("certpwd")) {
				engine.setClientPassphrase(value);				
				engine.setVariable(name, MASK);
				String msg = "Set client certificate passphrase";
				return new CommandResult(msg, msg);
			}
			else if (name.equals("servercert") 
					|| name.equals("servercertificate")) {
				engine.setServerCertificate(value);				
				engine.setVariable(name, value);
				String msg = "Set server certificate";
				return new CommandResult(msg, msg);
			}
			else if (name.equals("cn") || name.equals("commonname")) {
				engine.setCommonName(value);
				engine.setVariable(name, value);
				String msg = "Set server common name";
				return new CommandResult(msg, msg);
			}
			else if (name.equals("ignorecn") 
					|| name.equals("ignorecommonname")) {
				// After lowercasing, exactly "true" or "false" is required; anything else is
				// rejected without changing engine state.
				String flag = value.toLowerCase();
				if (flag.equals("true"))
					engine.setIgnoreCommonName(true);
				else if (flag.equals("false"))
					engine.setIgnoreCommonName(false);
				else {
					String msg = "Unknown flag for ignorecommonname '"+flag+
						"' (expecting 'true' or 'false')";
					return new CommandResult(true, msg, msg);
				}
				engine.setVariable(name, flag);
				String msg = "Set server common name";
				return new CommandResult(msg, msg);
			}
			else if (name.equals("knownhosts")) {
				engine.setKnownHosts(value);
				engine.setVariable(name, value);
				String msg = "Set knownhosts";
				return new CommandResult(msg, msg);
			}                       
			else if (name.equals("serverkey") || name.equals("serverpublickey")) {
				engine.setServerPublicKey(value);
				engine.setVariable(name, value);
				String msg = "Set server public key";
				return new CommandResult(msg, msg);
			}                       
			else if (name.equals("clientkey") || name.equals("clientprivatekey")) {
				engine.setClientPrivateKey(value);
				engine.setVariable(name, value);
				String msg = "Set client private key";
				return new CommandResult(msg, msg);
			}
			else if (name.equals("clientkeypass") || name.equals("clientprivatekeypass")) {
				engine.setClientPrivateKeyPass(value);
				engine.setVariable(name, MASK);
				String msg = "Set client private key passphrase";
				return new CommandResult(msg, msg);
			}
			else if (name.equals("host") || name.equals("remotehost")) {
				// The host is lowercased before it is stored, so the variable shows the lowercased
				// form.
				String host = value.toLowerCase();
				engine.setRemoteHost(host);
				engine.setVariable(name, host);
				String msg = "Set host = "+host;
				return new CommandResult(msg, msg);
			}			
			else if (name.equals("port")) {
				try {
					// Only integer parsing is checked here; a value such as 0 or 70000 is passed
					// to the engine as is.
					int port = Integer.parseInt(value);
					engine.setPort(port);
					engine.setVariable(name, value);
					String msg = "Set port = "+value;
					return new CommandResult(msg, msg);
				}
				catch (NumberFormatException ex) {
					String msg = "Failed to set port - value '"+value +
						"' not understood";
					return new CommandResult(true, msg, msg);
				}				
			}
			else if (name.equals("dataports")) {
				// The hyphen must have text on both sides. For "5000-5100" the hyphen is at index
				// 4, giving start 5000 and end 5100. "-5" fails because hyph is 0, and "5-" fails
				// because nothing follows the hyphen.
				int hyph = value.indexOf('-');
				if (hyph > 0 && hyph+1 < value.length()) {
					try {
						int startPort = Integer.parseInt(value.substring(0, hyph));
						int endPort = Integer.parseInt(value.substring(hyph+1));
						// The range must be strictly increasing, so "5000-5000" is rejected.
						if (endPort > startPort) {
							engine.setActivePortRange(startPort, endPort);   
							engine.setVariable(name, value);
							String msg = "Set dataports = "+value;
							return new CommandResult(msg, msg);

						}
						else {
							String msg = "Failed to set dataports - the high port (" + 
								endPort +") must be greater than the low port " +
								"(" + startPort +")";
							return new CommandResult(true, msg, msg);
						}
					}
					catch (NumberFormatException ex) {
						// drop through
					}					
				}
				// Reached when the hyphen is missing or misplaced, or when either side is not a
				// number.
				String msg = "Failed to set dataports - value '"+value +
					"' not understood";
				return new CommandResult(true, msg, msg);
			}
			else if (name.equals("localdir")) {
				engine.setLocalDir(value);
				engine.setVariable(name, value);
				String msg = "Set local directory = "+value;
				return new CommandResult(msg, msg);
			}
			if (name.equals("debug")) {
				String flag = value.toLowerCase();
				// A flag that is neither on/off nor true/false leaves debug unchanged, but the
				// variable still records that flag. The reply reads the engine state back, so it
				// reports the setting actually in force.
				if (flag.equals("off") || flag.equals("false")) {					
					engine.setDebug(false);
				}				
				else if (flag.equals("on") || flag.equals("true")) {
					engine.setDebug(true);					
				}
				engine.setVariable(name, flag);
				String message = "Set debug "+ (engine.isDebug() ? "on" : "off");
				return new CommandResult(message, message);
			}
			else if (name.equals("logfile")) {
				engine.setLogFile(value);
				engine.setVariable(name, value);
				String message = "Set logfile = "+value;
				return new CommandResult(message, message);
			}
			else if (name.equals("loglevel")) {
				// A non-numeric value falls back to DEBUG, stores DEBUG's own numeric level, and
				// is reported without the error flag.
				int level = 4;
				try {
					level = Integer.parseInt(value);
				}
				catch (NumberFormatException ex) {
					engine.setLogLevel(Level.DEBUG);
					engine.setVariable(name, Integer.toString(Level.DEBUG.getLevel()));
					String message = "Failed to read loglevel '"+value+" - set default log level = "+Level.DEBUG;
					return new CommandResult(message, message);
				}
				Level edtLevel = Level.DEBUG;
				// Numbers 0 to 5 map to OFF, FATAL, ERROR, INFO, DEBUG and ALL. Any other number,
				// such as 9, also gives DEBUG while the variable keeps "9".
				switch (level) {
					case 0: edtLevel = Level.OFF; break;
					case 1: edtLevel = Level.FATAL; break;
					case 2: edtLevel = Level.ERROR; break;
					case 3: edtLevel = Level.INFO; break;
					case 4: edtLevel = Level.DEBUG; break;
					case 5: edtLevel = Level.ALL; break;
					default: edtLevel = Level.DEBUG; break;
				} 
				engine.setLogLevel(edtLevel);
				engine.setVariable(name, value);
				String message = "Set log level = "+edtLevel.toString();
				return new CommandResult(message, message);
			}
			else if (name.equals("timeout")) {
				try {
					// Any integer is accepted, including zero or negative values; only a parse
					// failure is rejected.
					int timeout = Integer.parseInt(value);
					engine.setTimeout(timeout);
					engine.setVariable(name, value);
					String message = "Set timeout = "+value;
					return new CommandResult(message, message);
				}
				catch (NumberFormatException ex) {
					String message = "Could not set timeout - invalid value '"+value+"'";
					return new CommandResult(true, message, message);
				}
			}
			// Reached for every name not matched above, and also for "set name=" with an empty
			// value.
			return createVariable(engine, name, value);
		}
	}

	/**
	 * Creates a new variable from the supplied name and 
	 * value, which may indicate an existing variable  
	 * 
	 * @param name  name to give the new variable
	 * @param value if prefixed by a dollar, then it is the name
	 * of an existing variable
	 */
	private CommandResult createVariable(ScriptEngine engine, String name, String value) {
		// "$other" copies the current string value of other, so later changes to other do not show
		// up in the new variable. An unknown source returns a message without the error flag and
		// creates nothing.
		if (value.length() > 0 && value.charAt(0) == '$') {
			String sourceName = value.substring(1);
			ScriptVariable var = engine.getVariable(sourceName);
			if (var == null) {
				String message = "Unknown variable '"+sourceName+"'";
				return new CommandResult(message, message);					
			}
			value = var.getValue();				
		}
		engine.setVariable(name, value);
		String message = "Created variable '"+name+"'";
		return new CommandResult(message, message);					
	}

	private CommandResult createVariableFromOutput(ScriptEngine engine, String name, String command) {
		// The shell output is stored whatever the command's outcome, and the reply always reports
		// creation.
		CommandResult rc = engine.runCommand(command);
		engine.setVariable(name, rc.getShellOutput());
		String message = "Created variable '"+name+"' from output of '"+command+"' command";
		return new CommandResult(message, message);					
	}
	
	/**
	 * Lists all the variables that have been set up to now
	 */
	private String listVariables(ScriptEngine engine) {
		Map vars = engine.getVariablesMap();
		// The order follows the map's key iteration. Entries are separated by "\n\r" with none
		// after the last, and an empty map yields an empty string.
		Iterator iter = vars.keySet().iterator();
		StringBuffer buf = new StringBuffer();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			ScriptVariable var = (ScriptVariable) vars.get(name);
			buf.append(name).append("=").append(var.getValue());
			if (iter.hasNext()) {
				buf.append("\n\r");
			}
		}
		return buf.toString();
	}
}
