package com.ibm.de.komle.cm.conf;

import java.util.Properties;

/**
 * Contract for configuration values, each looked up by its enum constant or by the name it has in
 * the config file.
 */
public interface CmPropertyProvider {

	/**
	 * Known configuration keys. Each has its name in the config file, a default value (empty means
	 * no default) and a flag saying whether it may be written back to the config file.
	 */
	public enum Parameter {
		
		PORT_SMTP("PORT_SMTP", "8465", true),
		PORT_POP3("PORT_POP3", "8995", true),
		PORT_MGMT("PORT_MGMT", "9999", true),
		KONNEKTOR_URI("KONNEKTOR_URI", "", true),
		KONNEKTOR_TIMEOUT("KONNEKTOR_TIMEOUT", "60", true),
		/**
		 * The implementation treats "none" as no client authentication and "basic" as also
		 * requiring username and userpin; any other value, including "cert", requires the key file
		 * and key pin.
		 */
		TLS_AUTH_KONNEKTOR("TLS_AUTH_KONNEKTOR", "cert", true),
		KONNEKTOR_KEYFILE("KONNEKTOR_KEYFILE", "", true),
		/**
		 * Not saved to the config file, so this pin must be supplied again on each start.
		 */
		KONNEKTOR_KEYPIN("KONNEKTOR_KEYPIN", "", false),
		KONNEKTOR_USERNAME("KONNEKTOR_USERNAME", "", true),
		KONNEKTOR_USERPIN("KONNEKTOR_USERPIN", "", false),
		KONNEKTOR_CERTIFICATE("KONNEKTOR_CERTIFICATE", "", true),
		SMTP_TIMEOUT_SERVER("SMTP_TIMEOUT_SERVER", "300", true),
		SMTP_TIMEOUT_CLIENT("SMTP_TIMEOUT_CLIENT", "300", true),
		POP3_TIMEOUT_SERVER("POP3_TIMEOUT_SERVER", "300", true),
		POP3_TIMEOUT_CLIENT("POP3_TIMEOUT_CLIENT", "300", true),
		TTL_ENC_CERT("TTL_ENC_CERT", "1440", true),
		TTL_EMAIL_ICCSN("TTL_EMAIL_ICCSN", "30", true),
		PROT_PERF("PROT_PERF", "true", true),
		LDAP_URL("LDAP_URL", "", true),
		SMTP_LOGIN_TYPE("SMTP_LOGIN_TYPE", "LOGIN", true),
		SMTP_KEYFILE_CLIENT("SMTP_KEYFILE_CLIENT", "", true),
		SMTP_KEYFILE_SERVER("SMTP_KEYFILE_SERVER", "", true),
		SMTP_TRUSTFILE_CLIENT("SMTP_TRUSTFILE_CLIENT", "", true),
		POP3_LOGIN_TYPE("POP3_LOGIN_TYPE", "USER/PASS", true),
		POP3_KEYFILE_CLIENT("POP3_KEYFILE_CLIENT", "", true),
		POP3_KEYFILE_SERVER("POP3_KEYFILE_SERVER", "", true),
		POP3_TRUSTFILE_CLIENT("POP3_TRUSTFILE_CLIENT", "", true),
		NTP_SERVER_ADDRESS("NTP_SERVER_ADDRESS", "", true),
		NTP_PERIOD("NTP_PERIOD", "60", true),
		/**
		 * Not saved to the file; the implementation also keeps this one apart from the other
		 * values when it comes from the command line.
		 */
		START_GUI("START_GUI", "false", false),
		/**
		 * Not saved to the file, since it names the file being written and would only point to
		 * itself.
		 */
		CONFIG_FILE("CONFIG_FILE", "conf/cm-config.properties", false),
		KONNEKTOR_IS_KONFORM("KONNEKTOR_IS_KONFORM", "true", false),
		FQDN_CHECK_ENABLED("FQDN_CHECK_ENABLED", "true", false);
		
		private String configName;

		private String defaultValue;
		
		// if false, the parameter will not be saved in the config file
		private boolean mayBeSavedInFile;
		
		Parameter(String configName, String defaultValue, boolean mayBeSavedInFile) {
			this.configName = configName;
			this.defaultValue = defaultValue;
			this.mayBeSavedInFile = mayBeSavedInFile;
		}
		
		public String getConfigName() {
			return configName;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public boolean mayBeSavedInFile() {
			return mayBeSavedInFile;
		}
	}
	
	/**
	 * Gets the parameter with the given name to parameter value.
	 * @param configName name of the parameter in the config file
	 * @return parameter object
	 */
	Parameter getParameterByConfigName(String configName);
	
	/**
	 * Return the parameter value. If the parameter was not found in config or command parameters, returns the default value.
	 */
	String getParameterValue(Parameter param);

	/**
	 * Sets a parameter value.
	 */
	void setParameterValue(Parameter param, String value);

	/**
	 * Returns a java Properties object with all the configuration parameters and their values.
	 */
	Properties getProperties();
	
	/**
	 * Returns true, if a GUI for interactive configuration shall be started, false otherwise.
	 */
	boolean startGui();

	/**
	 * Saves config parameter to config file.
	 * @throws Exception
	 */
	void saveConfigToFile() throws Exception;

}
