package com.ibm.de.komle.cm.conf;

import com.ibm.de.komle.cm.conf.crypto.CryptoCardContext;

import java.util.Properties;

/**
 * Contract for secret values, which are kept in a secrets file that is read and written through a
 * CryptoCardContext.
 */
public interface CmSecretsProvider {
	
	/**
	 * Known secret keys. Each has its file name, a default (all defaults here are empty) and a
	 * flag saying whether it may be saved to the secrets file.
	 */
	public enum SecretsParameter {
		
		SMTP_KEYPIN_SERVER("SMTP_KEYPIN_SERVER", "", true),
		POP3_KEYPIN_SERVER("POP3_KEYPIN_SERVER", "", true),
		SMTP_KEYPIN_CLIENT("SMTP_KEYPIN_CLIENT", "", true),
		POP3_KEYPIN_CLIENT("POP3_KEYPIN_CLIENT", "", true),
		SMTP_TRUSTPIN_CLIENT("SMTP_TRUSTPIN_CLIENT", "", true),
		POP3_TRUSTPIN_CLIENT("POP3_TRUSTPIN_CLIENT", "", true),
		MANDANT_ID("MANDANT_ID", "", true),
		CLIENTSYSTEM_ID("CLIENTSYSTEM_ID", "", true),
		WORKPLACE_ID("WORKPLACE_ID", "", true),
		USER_ID("USER_ID", "", true),
		/**
		 * Not saved as an ordinary value; the save contract states that ICCSN information is
		 * written separately.
		 */
		ICCSN("ICCSN", "", false),
		/**
		 * Not saved to the file, since it is the path of the secrets file itself.
		 */
		SECRETS_FILE("SECRETS_FILE", "", false);
		
		private String configName;

		private String defaultValue;
		
		// if false, the parameter will not be saved in the secrets file
		private boolean mayBeSavedInFile;
		
		SecretsParameter(String configName, String defaultValue, boolean mayBeSavedInFile) {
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
	SecretsParameter getSecretsParameterByConfigName(String configName);
	
	/**
	 * Return the parameter value. If the parameter was not found in config or command parameters, returns the default value.
	 */
	String getParameterValue(SecretsParameter param);

	/**
	 * Sets a parameter value.
	 */
	void setParameterValue(SecretsParameter param, String value);

	/**
	 * Returns a java Properties object with all the configuration parameters and their values.
	 */
	Properties getProperties();
	
	/**
	 * Initializes a CryptoCardContext, which is used for decryption and optionally encryption of the secrets file
	 * and returns it.
	 * Reads secrets parameter from the secrets file and updates params in configProperties of the
	 * CryptoCardContext object.
	 * 
	 * @param secretsFilepath is the path of the secrets file to be read
	 * @return a CryptoCardContext object (not null)
	 * @throws Exception if secrets file was found but could not be successfully read
	 */
	CryptoCardContext readSecretsFile(String secretsFilepath) throws Exception;

	/**
	 * Saves non-default config parameters to the secrets file.
	 * Also saves mandator, iccsn, etc. informations.
	 * @param cryptoCardContext crypto card context
	 * @throws Exception when file cannot be saved.
	 */	
	public void saveConfigToFile(CryptoCardContext cryptoCardContext) throws Exception;

	/**
	 * Decryption on situation where key pin is needed. This method must not be invoked if encryption is disabled in secrets file.
	 * @param cryptoCardContext this context will be enriched with corresponding decryption informations.
	 */
	void decrypt(CryptoCardContext cryptoCardContext) throws Exception ;
	
}
