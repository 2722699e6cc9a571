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
 * Holds the values of all command line switches known by the client.
 * The values can be read from a CommandLineParser and written back as a list of switches by toString().
 */
public class ClientConfig {

	public static final int LOG_NONE = 0;
	public static final int LOG_NORMAL = 1;
	public static final int LOG_DEBUG = 2;

	protected int upload_type = 0;
	protected String notify;
	protected boolean encrypted = false;
	protected boolean compressed = true;
	protected String logfile;
	protected int loglevel = 0; // 0...none
	protected String lang;
	protected String directory;
	protected MessageBundle messageBundle;
	protected String reportedCurrentVersion = "";
	private boolean logfileValid = true; // <- false if the log file could not be opened
	//GUI elements
	protected int posx = -1;
	protected int posy = -1;
	protected int height;
	protected int width = -1;

	/**
	 * Singleton pattern: Only one instance is allowed
	 */
	private static ClientConfig singleton = null;
	
	/**
	 * Singleton pattern access method.
	 * @return the only instance of the ClientConfig class within the current JVM.
	 */
	public static ClientConfig getClientConfig() {
		
		// Lazy creation is not synchronized, so first access from several threads could build more
		// than one instance.
		if (singleton == null) {
			singleton = new ClientConfig();
		}
		return singleton;
	}	
		
	/**
	 * internal constructor
	 */
	private ClientConfig() {
		
		// -1 marks the height as unset, like posx, posy and width.
		height = -1;	
	}
		
    /**
     * @return the upload_type
     */
    public int getUpload_type() {
        return upload_type;
    }
    
    /**
     * Values other than 0 to 3 are ignored.
     * @param upload_type the upload_type to set
     */
    public void setUpload_type(int upload_type) {
    	// Accepts only 0 to 3; 0 pmr, 1 rcms, 2 project, 3 case, as in the isX methods.
    	if (upload_type == 0 || upload_type == 1 || upload_type == 3 || upload_type == 2) {
    		this.upload_type = upload_type;
    	}
    }
    
    public boolean isPmr() {
    	
    	if (this.upload_type == 0) {
    		return true;
    	} else {
    		return false;
    	}
    } 

    public boolean isCase() {
    	
    	if (this.upload_type == 3) {
    		return true;
    	} else {
    		return false;
    	}
    } 
	
    public boolean isRcms() {
    	
    	if (this.upload_type == 1) {
    		return true;
    	} else {
    		return false;
    	}
    } 

    public boolean isProject() {
    	
    	if (this.upload_type == 2) {
    		return true;
    	} else {
    		return false;
    	}
    } 
    
	public void setPmr() {
		this.upload_type = 0;
	} 

	public void setCase() {
		this.upload_type = 3;
	}
	
	public void setRcms() {
		this.upload_type = 1;
	} 	

	public void setProject() {
		this.upload_type = 2;
	}
	    
    /**
     * @return the notify
     */
    public String getNotify() {
        return notify;
    }

    /**
     * @param notify the notify to set
     */
    public void setNotify(String notify) {
        this.notify = StringUtils.trim(notify);
    }
    
    /**
     * @return encrypted boolean value
     * default is false
     */
    public boolean isEncrypted() {
    	
    	return encrypted;
    }
    
    /**
     * Sets the encryption boolean value.    
     */
    public void setEncrypted(boolean encrypted) {
    	    	
    	this.encrypted = encrypted;
    }

    /**
     * @return compressed boolean value
     * default is true
     */
    public boolean isCompressed() {
    	return compressed;
    }
    
    public void setCompressed(boolean compressed) {
    	this.compressed = compressed;
    }
    
    /**
     * @return the logfile
     */
    public String getLogfile() {
        return logfile;
    }
    
    /**
     * @param logfile setting the logfile.  You need to call this method at least once before the logfile is effective.
     */
    public void setLogfile(String logfile) {
    	if (logfile != null) {
    		// Reverses the "\_" escape written by toString, e.g. "my\_log.txt" becomes "my
    		// log.txt".
    		logfile = logfile.replaceAll("\\\\_", " "); // <- post processing logfile
    	}
        this.logfile = logfile;
       	activateLogging();
    }
    
    public int getPosx() {
    	
    	return posx;
    }

    public void setPosx(int posx) {
    	    	
    	this.posx = posx;
    }

    public int getPosy() {
    	    	
    	return posy;
    }
    
    public void setPosy(int posy) {
    	    	
    	this.posy = posy;
    }
    
    public int getHeight() {
    	    	
    	return height;
    }
    
    public void setHeight(int height) {
    	
    	this.height = height;
    }
 
    public int getWidth() {
    	
    	return width;
    }

    public void setWidth(int width) {
    	
    	this.width = width;
    }
    
    /**
     * @return the loglevel
     */
    public int getLogLevel() {
        return loglevel;
    }
    
    public void setLogNormal() {
    	setLogLevel(1);
    }

    public void setLogNone() {
    	setLogLevel(0);
    }
         
    public void setLogLevel(int level) {
        loglevel = level;
    	activateLogging();
    }
    
	/**
	 * Rebuilds logging from loglevel and logfile; appenders are always cleared first, so LOG_NONE
	 * or a null logfile leaves no appender at all.
	 */
	private void activateLogging() {
		
		Logger.clearAppenders();
		logfileValid = true;
    	if ((loglevel != LOG_NONE) && (logfile != null)) {
    		Logger.setLevel((loglevel == LOG_DEBUG) ? Level.DEBUG : Level.INFO);
        	try {
        		Logger.addAppender(new FileAppender(logfile));
        	} catch (IOException fault) {
     		   	// Logging stays off after a failed open; callers learn of it only through
     		   	// isLogfileValid().
     		   	logfileValid = false;
			}
    	}
	}
	
	public boolean isLogfileValid() {
		return logfileValid;
	}

    public boolean isLogDebug() {
    	if (loglevel == LOG_DEBUG) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public void setLogDebug() {
    	setLogLevel(LOG_DEBUG);
    }

    /**
     * @return the lang
     */
    public String getLang() {
        return lang;
    }
    
    /**
     * @param lang the lang to set
     */
    public void setLang(String lang) {
        this.lang = lang;
    }
    
    /**
     * @return the message bundle
     */
    public MessageBundle getMessageBundle() {
    	return messageBundle;
    }
    
    /**
	 * @param messageBundle
	 */
	public void setMessageBundle(MessageBundle messageBundle) {
		this.messageBundle = messageBundle;
	}
	
    /**
     * @return the directory, or null if it is not set or not an existing directory
     */
    public File getDirectory() {
    	
    	File dir;
    	
    	if (directory != null) {
    		dir = new File(directory);
    		// Returns null both when no path is set and when the path is not an existing
    		// directory.
    		if (dir != null && dir.isDirectory()) {
				return dir;
    		} else {
    			return null;
    		}
    	} else {
    		return null;
    	}
    }

    /**
     * Sets the directory from the absolute path of the given file.
     * @param dir null values must be handled on front-end.
     */
    public void setDirectory(File dir) {
    	
    	// Throws NullPointerException for a null argument.
    	this.directory = dir.getAbsolutePath();
    }
    
    public void setDirectory(String directory) {
    	this.directory = directory;
    }

	public String getReportedCurrentVersion() {
		// Never returns null, so callers need no null check.
		if (reportedCurrentVersion == null) {
			return "";
		} else {
			return reportedCurrentVersion;
		}
	}

	public void setReportedCurrentVersion(String reportedCurrentVersion) {
		this.reportedCurrentVersion = reportedCurrentVersion;
	}

	/**
     * Writes all configured command line switches line by line into a string
     * @return string representation of all switches
     */
    @Override
    public String toString() {
    	
        final StringWriter sw = new StringWriter();
        final PrintWriter p = new PrintWriter(sw);
        
	    if (this.upload_type == 0) {
	        p.println("-pmr");
	    } else if (this.upload_type == 3) {
	    	p.println("-case");
	    } else if (this.upload_type == 1) {
	    	p.println("-rcms");
	    } else if (this.upload_type == 2) {
	    	p.println("-project");
	    }
	    
	    if (this.compressed) {
	    	p.println("-compress");
	    } else {
	    	p.println("-no-compress");
	    }
	
	    if (this.encrypted) {
	    	p.println("-encrypt");
	    } else {
	    	p.println("-no-encrypt");
	    }

	    if ( this.notify != null &&  ! this.notify.equals("")) {
            // Spaces become "\_" so the value stays one switch on a command line; setLogfile and
            // fromComandLineParser turn "\_" back into spaces.
            p.println("-email=" + this.notify.trim().replaceAll(" ", "\\\\_")); // <- pre processing notify	    
	    }
    
       	if ( this.logfile != null &&  ! this.logfile.equals("")) {
            p.println("-logfile=" + this.logfile.trim().replaceAll(" ", "\\\\_")); // <- pre processing logfile
        }
      
        if (this.loglevel != 0) {
        	p.println("-loglevel=" + this.loglevel);
        }

       	if ( this.lang != null &&  ! this.lang.equals("")) {
            p.println("-lang=" + this.lang);
        }

       	if ( this.directory != null) {
            p.println("-currentdirectory=" + this.directory);
      	}
        
		// Written even when empty, giving "-reportedVersion=" with no value.
		if (reportedCurrentVersion != null) {
			p.println("-reportedVersion=" + reportedCurrentVersion);
		}
        
    	// Width and height are written only when positive, positions only when zero or more; -1
    	// means unset.
    	if (this.width > 0) {
    		p.println("-width=" + this.width);
    	}
    	if (this.height > 0) {
    		p.println("-height=" + this.height);
    	}
    
    	if (this.posx >= 0) {
    		p.println("-posx=" + this.posx);
    	}
    	if (this.posy >= 0) {
    		p.println("-posy=" + this.posy);
    	}
    	
        return sw.toString();
    }



	/**
     * method that maps the CLI parser which parameters are available.
     * @param clp An object used to extract parameters from the command line.
     */
    public static void configureCommandLineParser(CommandLineParser clp) {
    	
        clp.flagSwitch("pmr");
        clp.flagSwitch("rcms");
        clp.flagSwitch("project");
        clp.flagSwitch("case");
        clp.stringSwitch("email");
        clp.booleanSwitch("compress");
        clp.booleanSwitch("encrypt");
        clp.stringSwitch("reportedVersion");
        clp.stringSwitch("logfile");
        clp.integerSwitch("loglevel");
        clp.stringSwitch("lang");
        clp.stringSwitch("currentdirectory");
     
    	// GUI configuration:
        clp.integerSwitch("posx");
        clp.integerSwitch("posy");
        clp.integerSwitch("height");
        clp.integerSwitch("width");
    }

    /**
     * Reads the parsed arguments of a CommandLineParser object into this config class.
     * @param clp
     */
	public void fromComandLineParser(CommandLineParser clp) {
			
		// When several type switches are given, the last check wins: case over project over rcms
		// over pmr.
		if (clp.isSet("pmr")) {
			setPmr();
		}

		if (clp.isSet("rcms")) {
			setRcms();
		}
		
		if (clp.isSet("project")) {
			setProject();
		}
		
		if (clp.isSet("case")) {
			setCase();
		}

		setCompressed(clp.isSet("compress", true));
		
		setEncrypted(clp.isSet("encrypt", false));
		
		setNotify(clp.getValue("email"));
		
		// Log level is set before the logfile, so activateLogging runs twice and only the second
		// call, with both values known, opens the file.
		setLogLevel(clp.getValue("loglevel", LOG_NONE));

		setLogfile(clp.getValue("logfile"));
		
		setDirectory(clp.getValue("currentdirectory"));

		setReportedCurrentVersion(clp.getValue("reportedVersion", ""));

		setLang(clp.getValue("lang"));
		
		// GUI configuration:
		setPosx(clp.getValue("posx", -1));
		
		setPosy(clp.getValue("posy", -1));
		
		setWidth(clp.getValue("width", -1));
		
		setHeight(clp.getValue("height", -1));
		
        if (notify != null) {
        	// Undoes the "\_" escaping done in toString, but only after setNotify has already
        	// trimmed the raw value.
        	notify = notify.replaceAll("\\\\_", " "); // <- post processing notify
        }
	}
			
}
