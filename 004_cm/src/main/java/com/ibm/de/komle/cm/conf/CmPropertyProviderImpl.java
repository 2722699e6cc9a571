package com.ibm.de.komle.cm.conf;

import com.ibm.de.komle.cm.logger.FehlerLogger;
import com.ibm.de.komle.cm.util.PropertyUtil;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class CmPropertyProviderImpl implements CmPropertyProvider {

	private Properties configProperties;
	
	private boolean startGui;
	
	/**
	 * 
	 * @param callParameter parameter of command line
	 */
	public CmPropertyProviderImpl(HashMap<String, String> callParameter) {
		// Start from the default first; only a command line value can change it, because a
		// START_GUI entry in the config file goes into configProperties and never reaches this
		// field.
		this.startGui = Boolean.parseBoolean(Parameter.START_GUI.getDefaultValue());
		// Order matters: defaults, then config file, then command line, so each later source
		// overrides the earlier ones.
		readDefaultPropertyValues();
		// A config file location given on the command line is needed before the file is read.
		String configFile = callParameter.get(Parameter.CONFIG_FILE.getConfigName());
		if (configFile != null) {
			setParameterValue(Parameter.CONFIG_FILE, configFile);
		}
		overrideWithConfigFileParameter();
		overrideWithCallParameter(callParameter);
	}
	
	private void readDefaultPropertyValues() {
		Properties defaultParams = new Properties();
		for (Parameter p : Parameter.values()) {
			// Empty defaults are left out; getParameterValue still returns the empty default for
			// them.
			if (!p.getDefaultValue().isEmpty()) {
				defaultParams.put(p.getConfigName(), p.getDefaultValue());
			}
		}
		this.configProperties = defaultParams;
	}

	/**
	 * Reads parameter from config file and updates params in configProperties with config file params.
	 */
	private void overrideWithConfigFileParameter() {
		// The config file location comes from the defaults or the command line here, because the
		// file itself has not been read yet.
		String configFileName = getParameterValue(Parameter.CONFIG_FILE);
		Properties configFileParams = PropertyUtil.readPropertyFile(configFileName);
	
		if(!configFileParams.isEmpty()) {
			FehlerLogger.writeFehlerLogInfo(null, "successfully read config properties from '" + configFileName + "'");
			
			for(String key : configFileParams.stringPropertyNames()) {
				// Unknown keys are logged and dropped, so a typo in the file never creates a new
				// parameter.
				Parameter p = getParameterByConfigName(key);
				if (p != null) {
					setParameterValue(p, configFileParams.getProperty(key));
				} else {
					FehlerLogger.writeFehlerLog(null, "invalid/unknown parameter from config file: '" + key + "'");
				}
			}
		} else {
			FehlerLogger.writeFehlerLogInfo(null, "no config file parameter read");
		}
	}
	
	/**
	 * Unknown command line keys are skipped without logging, unlike unknown keys in the config
	 * file.
	 */
	private void overrideWithCallParameter(HashMap<String, String> cmdParameter){
		if(!cmdParameter.isEmpty()) {

			for(String paramKey : cmdParameter.keySet()) {
				String paramValue = cmdParameter.get(paramKey);
				
				if (paramKey.equals(Parameter.START_GUI.getConfigName())) {
					startGui = Boolean.parseBoolean(paramValue);
				} else {
					Parameter p = getParameterByConfigName(paramKey);
					if (p != null) {
						setParameterValue(p, paramValue);
					}
				}
			}
		} else {
			FehlerLogger.writeFehlerLogInfo(null, "no command line parameter given");
		}
	}
	
	@Override
	public Parameter getParameterByConfigName(String configName) {
		
		for (Parameter p : Parameter.values()) {
			if (p.getConfigName().equals(configName)) {
				return p;
			}
		}
		
		return null;
	}

	@Override
	public String getParameterValue(Parameter param) {
		// A key missing from configProperties falls back to the enum default, so this never
		// returns null for a known parameter.
		return configProperties.getProperty(param.getConfigName(), param.getDefaultValue());
	}

	@Override
	public void setParameterValue(Parameter param, String value) {
		configProperties.put(param.getConfigName(), value);
	}

	@Override
	public Properties getProperties() {
		// Returns the live object, so changes made by callers go straight into this provider.
		return configProperties;
	}

	@Override
	public boolean startGui() {
		return startGui;
	}

	/**
	 * Saves non-default config parameters to config file.
	 * @throws Exception when file cannot be saved.
	 */	
	@Override
	public void saveConfigToFile() throws Exception {
		// Writes to whatever file CONFIG_FILE names now, which may differ from the default if the
		// command line changed it.
		String configFileName = getParameterValue(Parameter.CONFIG_FILE);
		
		// Opening the stream truncates the file right away, so if the later store fails the old
		// content is already gone.
		try (
			FileOutputStream fileOutStream = new FileOutputStream(configFileName);
		) {
			Properties toBeStored = new Properties();
			for (String key : configProperties.stringPropertyNames()) {
				String value = configProperties.getProperty(key);
				Parameter p = getParameterByConfigName(key);
				if (p != null) {
					String defaultValue = p.getDefaultValue();
					// Only values that may be saved, are not empty and differ from their default
					// are written. For example, PORT_SMTP=8465 is left out, while 8466 is stored.
					if (p.mayBeSavedInFile() && !value.isEmpty() && !value.equals(defaultValue)) {
						toBeStored.put(key, value);
					} 
				}
			}
			toBeStored.store(fileOutStream, null);
			FehlerLogger.writeFehlerLogInfo(null, "successfully saved config to '" + configFileName + "'");
		} catch (Exception e) {
			FehlerLogger.writeFehlerLog(null, "failed to save config to '" + configFileName + "': " + e.getMessage());
			// Rethrown after logging so the caller learns that the save failed.
			throw e;
		}
	}
	
	/**
	 * 
	 * @return true, if all relevant fields for startup are filled (not empty)
	 */
	public boolean allMandatoryFieldsFilled() {
		// Checks the Konnektor fields first, then the other fields needed to start.
		if (!allMandatoryKonnektorFieldsFilled()) {
			return false;
		}
		
		ArrayList<Parameter> mandatoryFields = new ArrayList<>();
		mandatoryFields.add(Parameter.LDAP_URL);
		mandatoryFields.add(Parameter.SMTP_KEYFILE_CLIENT);
		mandatoryFields.add(Parameter.SMTP_KEYFILE_SERVER);
		mandatoryFields.add(Parameter.POP3_KEYFILE_CLIENT);
		mandatoryFields.add(Parameter.POP3_KEYFILE_SERVER);
		mandatoryFields.add(Parameter.NTP_SERVER_ADDRESS);
		
		for (Parameter p : mandatoryFields) {
			if (getParameterValue(p).isEmpty()) {
				return false;
			}			
		}
		
		return true;
	}
	
	/**
	 * @return true, if all mandatory Konnektor fields are filled not empty, false otherweise.
	 */
	public boolean allMandatoryKonnektorFieldsFilled() {
		
		if (getParameterValue(Parameter.KONNEKTOR_URI).isEmpty()) {
			// Konnektor URI is always mandatory
			return false;
		}
		
		// if client authentication is activated, key file and key pin are needed for connecting to Konnektor
		if (isClientAuthActivated()) {
			if (getParameterValue(Parameter.KONNEKTOR_KEYFILE).isEmpty()
					|| getParameterValue(Parameter.KONNEKTOR_KEYPIN).isEmpty()) {
				return false;
			}
		}
		
		// if Konnektor authentication is basic, username and userpin are needed
		if (getParameterValue(Parameter.TLS_AUTH_KONNEKTOR).equals("basic")) {
			if (getParameterValue(Parameter.KONNEKTOR_USERNAME).isEmpty()
					|| getParameterValue(Parameter.KONNEKTOR_USERPIN).isEmpty()) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Returns true if Konnektor client authentication via TLS is configured.
	 */
	private boolean isClientAuthActivated() {
		String authType = getParameterValue(Parameter.TLS_AUTH_KONNEKTOR);
		// Any value other than "none", including an empty one, counts as client authentication.
		return ! "none".equals(authType);
	}
	
}
