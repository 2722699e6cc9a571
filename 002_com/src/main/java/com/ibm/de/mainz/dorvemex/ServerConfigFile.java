package com.ibm.de.mainz.dorvemex;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPInputStream;
import com.enterprisedt.util.debug.Logger;
import com.ibm.de.mainz.dorvemex.messages.FtpConnectError;
import com.ibm.de.mainz.dorvemex.messages.ReadConfigError;
import com.ibm.de.mainz.dorvemex.messages.ReadConfigFile;
import com.ibm.de.mainz.exceptions.FtpServerException;
import com.ibm.de.mainz.util.ObservableSimple;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Key=value server settings loaded from the FTP server; observers are told of each stage and each
 * failure.
 */
public class ServerConfigFile extends ObservableSimple {

	private Properties data;
	private FTPClient ftp;
	private String loadError;
	private Logger log;

	/**
	 * Diese Klasse stellt eine Keys=Value Datei dar in der Eigenschaften des Servers gespeichert sind.
	 * 
	 */
	public ServerConfigFile() {
		data = new Properties();
		log = Logger.getLogger(getClass());
	}
	
	/**
	 * Loads file from Ftp server.
	 * In case of error the error message could queried by {@link #getLoadError()}
	 * 
	 * @return <b>true</b> wenn der Transfer erfolgreich war. <b>false</b> bei allen Fehlern.
	 */
	public boolean getFile() {
		boolean ok=false;
		try {

			// Both the log line and the ReadConfigFile message show the server name, so observers
			// learn which server is being read.
			String server = FtpServer.getFtpServer().getServer();
			log.info("Read config file "+AppData.getConfigfile_path()+" from server "+server);
			
			notifyObservers(new ReadConfigFile(server));
			ftp=FtpServer.getFtpServer().getFtpClient();
			// The stream is read as UTF-8; Properties.load with a Reader keeps characters outside
			// Latin-1.
			InputStreamReader in=new InputStreamReader(new FTPInputStream(ftp,AppData.getConfigfile_path()),"UTF-8");

			data.load(in);
			// This block locks on the class object, the same lock abort() takes, so a cancel
			// cannot run while the client is being closed and returned.
			synchronized (getClass()) {
                // closing the reader also closes the underlying FTP input stream
                in.close();
				log.debug("config file data:\n"+data.toString());
				ok=true;
				// The client goes back to the pool only on success; on every error path it is just
				// dropped by the finally block.
				FtpServer.getFtpServer().returnFtpClient(ftp);
				ftp=null;
			}
		} catch (FtpServerException e) {
		    log.error("Can not connect to server", e);
			notifyObservers(new FtpConnectError(e.getCauseMessage()));	
			loadError = e.getCauseMessage();
		} catch (UnsupportedEncodingException e) {
			log.error("Unexpected problem", e);
			loadError=e.getMessage();
		} catch (IOException e) {
			log.error("IO Problem reading config", e);
			notifyObservers(new ReadConfigError(e.getMessage()));
			loadError=e.getMessage();
		} catch (FTPException e) {
			log.error("can not read config file on server", e);
			notifyObservers(new ReadConfigError(e.getMessage()));
			loadError=e.getMessage();
		} catch (Exception e) {
            log.error("unexpected problem", e);
			notifyObservers(new ReadConfigError(e.getMessage()));
			loadError=e.getMessage();
		} finally {
			// After this, abort() finds ftp null; the exception that causes is swallowed there.
			ftp=null;
		}
		return ok;
	}
	
	/**
	 * Bricht den laufenden Transfer ab, zum Beispiel wenn er zu lange dauert.
	 * Fehler beim Abbrechen werden ignoriert.
	 */
	public void abort() {
		// Any failure here is ignored, including the case where no transfer is running and ftp is
		// null.
		synchronized (getClass()) {
			try {
				ftp.cancelTransfer();
			} catch (Exception e) {
				//NOP
			}
		}
	}

	/**
	 * Liest einen String Parameter von Property aus.
	 * 
	 * @param key
	 * @param defaultvalue
	 * @return der Parameterwert
	 */
	public String getValue(String key, String defaultvalue) {
		return data.getProperty(key, defaultvalue);
	}

	/**
	 * Liest einen Integer Parameter aus Property aus.
	 * 
	 * @param key
	 * @param defaultvalue
	 * @return der Parameterwert
	 */
	public int getValue(String key, int defaultvalue) {
		try {
			String value=data.getProperty(key, null);
			if (value == null) return defaultvalue;
			// Text that is not a valid number makes this fall back to the default instead of
			// throwing; the same holds for the long, double and float versions.
			return new Integer(value).intValue();
		} catch (Exception e) {
			return defaultvalue;
		}
	}

	/**
	 * Liest einen Long Parameter aus Property aus.
	 * 
	 * @param key
	 * @param defaultvalue
	 * @return der Parameterwert
	 */
	public long getValue(String key, long defaultvalue) {
		try {
			String value=data.getProperty(key, null);
			if (value == null) return defaultvalue;
			return new Long(value).longValue();
		} catch (Exception e) {
			return defaultvalue;
		}
	}

	/**
	 * Liest einen Double Parameter aus Property aus.
	 * 
	 * @param key
	 * @param defaultvalue
	 * @return der Parameterwert
	 */
	public double getValue(String key, double defaultvalue) {
		try {
			String value=data.getProperty(key, null);
			if (value == null) return defaultvalue;
			return new Double(value).doubleValue();
		} catch (Exception e) {
			return defaultvalue;
		}
	}

	/**
	 * Liest einen Float Parameter aus Property aus.
	 * 
	 * @param key
	 * @param defaultvalue
	 * @return der Parameterwert
	 */
	public float getValue(String key, float defaultvalue) {
		try {
			String value=data.getProperty(key, null);
			if (value == null) return defaultvalue;
			return new Float(value).floatValue();
		} catch (Exception e) {
			return defaultvalue;
		}
	}

	/**
	 * Liest einen String Parameter von Property aus.
	 * 
	 * @param key
	 * @return der Parameterwert
	 */
	public String getValue(String key) {
		return data.getProperty(key);
	}

	/**
	 * Prueft, ob der gewaehlte Parameter true ist
	 * 
	 * @param key
	 * @return true, wenn der Wert gesetzt und true ist. false bei allen anderen Faellen
	 */
	public boolean isSet(String key) {
		try {
			String value=data.getProperty(key, null);
			if (value == null) return false;
			// Only the text "true" in any letter case gives true; every other value gives false.
			return new Boolean(value).booleanValue();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Liefert alle enthaltenen Schluessel
	 * 
	 * @return die Schluessel Enumeration
	 */
	public Enumeration<?> getKeys() {
		return data.propertyNames();
	}
	
	@Override
	public String toString() {
		return data.toString();
	}

	/**
	 * Liefert Fehlermeldung wenn beim Laden ein Fehler auftrat.
	 * Wenn beim Laden kein Fehler auftrat ist der String leer.
	 * @return Fehlermeldung
	 */
	public String getLoadError() {
		// Never returns null: an empty string means no load error was recorded.
		if (loadError == null) return "";
		return loadError;
	}



}
