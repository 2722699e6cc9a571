package com.ibm.de.mainz.dorvemex.gui.helper;

import com.enterprisedt.util.debug.FileAppender;
import com.enterprisedt.util.debug.Level;
import com.enterprisedt.util.debug.Logger;
import com.ibm.de.mainz.util.CommandLineParser;
import com.ibm.de.mainz.util.MessageBundle;
import com.ibm.de.mainz.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Central class to configure the client software. 
 *  
 *  it implements the singleton design pattern. 
 *
 */
public class ClientConfig {

	public static final int LOG_NONE = 0;
	public static final int LOG_NORMAL = 1;
	public static final int LOG_DEBUG = 2;

	protected int upload_type = 0; // 0 = pmr 1 = rcms 2 = project

	protected String notify;
	protected boolean encrypted = false;
	protected boolean compressed = true;
	protected String logfile;
	protected int loglevel = 0; //this is a different log level as we use the internal log level as well. 
	protected String lang;
	protected String directory;
	protected MessageBundle messageBundle;

	/**
	 * reported version of this application
	 */
	protected String reportedCurrentVersion = "";

	/**
	 * Cleared before any appender is added, so a failed FileAppender leaves it false until the
	 * next activateLogging call.
	 */
	private boolean logfileValid = true;

	private static ClientConfig singleton = null;

	/**
	 * get a Client Config singleton
	 * @return
	 */
	public static ClientConfig getClientConfig() {
		// Lazy creation without synchronization; two threads calling this at the same time could
		// each create an instance.
		if (singleton == null) {
			singleton = new ClientConfig();
		}
		return singleton;

	}

	private ClientConfig() {
		super();
	}

	/**
	 * Returns the upload type ( 0:pmr/1:rcms/2:project).
	 * @return
	 */
	public int getUpload_type() {
		return upload_type;
	}

	/**
	 * Sets the upload type (0:pmr/1:rcms/2:project)
	 * @param upload_type
	 */
	public void setUpload_type(int upload_type) {
		// Any other value is ignored silently and the previous upload type stays in effect.
		if (upload_type == 0 || upload_type == 1 || upload_type == 2) {
			this.upload_type = upload_type;
		}
	}

	/**
	 * 
	 * @return true if the trace is done for a PMR 
	 */
	public boolean isPmr() {
		if (upload_type == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @return true if the trace is done for a RCMS
	 */
	public boolean isRcms() {
		if (upload_type == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @return true if the trace is done for a project
	 */
	public boolean isProject() {
		if (upload_type == 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * set the trace for a PMR
	 */
	public void setPmr() {
		upload_type = 0;
	}

	/**
	 * set the trace for a RCMS
	 */
	public void setRcms() {
		upload_type = 1;
	}

	/**
	 * set the trance for a project
	 */
	public void setProject() {
		upload_type = 2;
	}

	/**
	 * return the email address to notify after successful trace delivery. 
	 * @return
	 */
	public String getNotify() {
		return notify;
	}

	/**
	 * set the email address to notify after successful trace delivery. 
	 * @param notify
	 */
	public void setNotify(String notify) {
		// Goes through StringUtils.trim; what it returns for null is decided there, and
		// fromComandLineParser passes null when -email is absent.
		this.notify = StringUtils.trim(notify);
	}

	/**
	 * shall we encrypt the data
	 * @return
	 */
	public boolean isEncrypted() {
		return encrypted;
	}

	/**
	 * shall we encrypt the data
	 * @param encrypted
	 */
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	/**
	 * shall we compress the data
	 * @return
	 */
	public boolean isCompressed() {
		return compressed;
	}

	/**
	 * shall we compress the data
	 * @param compressed
	 */
	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	/**
	 * get the logfile for internal error and trace messages. 
	 * @return filename of the logfile is configured or null
	 */
	public String getLogfile() {
		return logfile;
	}

	/**
	 * set the logfile for internal error and trace messages.
	 * @param logfile
	 */
	public void setLogfile(String logfile) {
		if (logfile != null ) {
			 // Reverses the encoding in toString: "\_" becomes a space again, so "my\_log.txt"
			 // turns into "my log.txt".
			 logfile = logfile.replaceAll("\\\\_"," ");
		}
		this.logfile = logfile;
		// Logging is rebuilt on every change, so setting the level and then the file opens the
		// appender once per call.
		activateLogging();
	}

	/**
	 * get the current log level 
	 * @return
	 */
	public int getLogLevel() {
		return loglevel;
	}

	/**
	 * set the log level to normal (show only errors and startup log messages)
	 */
	public void setLogNormal() {
		setLogLevel(LOG_NORMAL);
	}

	/**
	 * set the log level to none (don't log anything - not even errors) 
	 */
	public void setLogNone() {
		setLogLevel(LOG_NONE);
	}

	/**
	 * set the log level 
	 * @param loglevel
	 */
	public void setLogLevel(int loglevel) {
		this.loglevel = loglevel;
		activateLogging();

	}

	/**
	 * activate the internal log framework
	 */
	private void activateLogging() {
		// Always removes the previous appenders, so LOG_NONE or a null logfile leaves no file
		// logging active.
		Logger.clearAppenders();
		logfileValid = true;
		// Both conditions are needed; a level without a file, or a file without a level, logs
		// nothing to disk.
		if ((loglevel != LOG_NONE) && (logfile != null)) {
			if (loglevel == LOG_DEBUG) {
				Logger.setLevel(Level.DEBUG);
			} else {
				Logger.setLevel(Level.INFO);
			}
			try {
				Logger.addAppender(new FileAppender(logfile));
			} catch (IOException e) {
				logfileValid = false;
			}
		}
	}

	/**
	 * true if the logfile was accepted as valid
	 * @return
	 */
	public boolean isLogfileValid() {
		return logfileValid;
	}

	/**
	 * 
	 * @return true if the log level is set to debug 
	 */
	public boolean isLogDebug() {
		if (loglevel == LOG_DEBUG) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * set the log level to debug 
	 */
	public void setLogDebug() {
		setLogLevel(LOG_DEBUG);
	}

	/**
	 * get the language for the gui 
	 * @return
	 */
	public String getLang() {
		return lang;
	}

	/**
	 * set the language for the gui
	 * @param lang
	 */
	public void setLang(String lang) {
		this.lang = lang;
	}

	public MessageBundle getMessageBundle() {
		return messageBundle;
	}

	public void setMessageBundle(MessageBundle messageBundle) {
		this.messageBundle = messageBundle;
	}

	/**
	 * get the current working directory
	 * @return
	 */
	public File getDirectory() {
		if (directory!=null) {			
			File dir = new File(directory);
			// Returns null for a path that does not exist or is a plain file, not only for an
			// unset path.
			if ((dir != null) && (dir.isDirectory())) {
				return dir;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * set the current working directory 
	 * @param d
	 */
	public void setDirectory(File d) {
		// Throws NullPointerException when d is null; the String overload accepts null.
		this.directory = d.getAbsolutePath();
	}

	/**
	 * set the current working directory as string 
	 * @param directory
	 */
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getReportedCurrentVersion() {
		if (reportedCurrentVersion == null) {
			return "";
		}
		return reportedCurrentVersion;
	}

	public void setReportedCurrentVersion(String reportedCurrentVersion) {
		this.reportedCurrentVersion = reportedCurrentVersion;
	}

	/**
	 * Prints one switch per line in the form configureCommandLineParser accepts, so the output can
	 * be parsed back.
	 */
	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter p = new PrintWriter(sw);
		if (upload_type == 0) {
			p.println("-pmr");
		} else if (upload_type == 1) {
			p.println("-rcms");
		} else if (upload_type == 2) {
			p.println("-project");
		}
		p.println((compressed ? "-compress" : "-no-compress"));
		p.println((encrypted ? "-encrypt" : "-no-encrypt"));
		if (notify != null && !notify.equals("")) {
			// Spaces become "\_" so the value stays a single token; setLogfile and
			// fromComandLineParser turn them back into spaces.
			p.println("-email=" + notify.trim().replaceAll(" ", "\\\\_"));
		}
		if (logfile != null && !logfile.equals("")) {
			p.println("-logfile=" + logfile.trim().replaceAll(" ", "\\\\_"));
		}
		if (loglevel != LOG_NONE) {
			p.println("-loglevel=" + loglevel);
		}
		if (lang != null && !lang.equals("")) {
			p.println("-lang=" + lang);
		}
		if (directory != null) {
			p.println("-currentdirectory=" + directory);
		}
		if (reportedCurrentVersion != null) {
			p.println("-reportedVersion=" + reportedCurrentVersion);
		}

		return sw.toString();
	}

	/**
	 * configure the command line parser for the client related flags
	 * @param clp
	 */
	public static void configureCommandLineParser(CommandLineParser clp) {
		clp.flagSwitch("pmr");
		clp.flagSwitch("rcms");
		clp.flagSwitch("project");
		clp.stringSwitch("email");
		clp.booleanSwitch("compress");
		clp.booleanSwitch("encrypt");
		clp.stringSwitch("reportedVersion");
		clp.stringSwitch("logfile");
		clp.integerSwitch("loglevel");
		clp.stringSwitch("lang");
		clp.stringSwitch("currentdirectory");
	}

	/**
	 * configure the client config in the way what the user specified the command line 
	 * @param clp
	 */
	public void fromComandLineParser(CommandLineParser clp) {
		// If several of -pmr, -rcms and -project are given, the later check wins, so -project
		// takes priority over the others.
		if (clp.isSet("pmr"))
		{
			setPmr();
		}
		if (clp.isSet("rcms"))
		{
			setRcms();
		}
		if (clp.isSet("project"))
		{
			setProject();
		}
		// Compression defaults to on and encryption to off when their switches are absent.
		setCompressed(clp.isSet("compress", true));
		setEncrypted(clp.isSet("encrypt", false));

		setNotify(clp.getValue("email"));
		// Set before setLogfile so the file appender is opened with the requested level already in
		// place.
		setLogLevel(clp.getValue("loglevel", ClientConfig.LOG_NONE));

		setLogfile(clp.getValue("logfile"));

		setDirectory(clp.getValue("currentdirectory"));

		setReportedCurrentVersion(clp.getValue("reportedVersion", ""));

		setLang(clp.getValue("lang"));
		
		if (notify != null) {
			// Applied after setNotify has trimmed the value, so spaces decoded from "\_" at either
			// end are kept.
			notify = notify.replaceAll("\\\\_", " ");
		}


	}

}
