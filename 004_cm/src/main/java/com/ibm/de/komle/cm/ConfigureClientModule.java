/*
 * Configures the client module from the command line. The parsed parameter map seeds a plaintext
 * provider, a secrets provider and a crypto card context. With a GUI, it looks for existing secret
 * files, fills an incomplete context from the first one that reads without error, and opens the
 * config dialog on these objects. Without a GUI, it checks the context and the mandatory plaintext
 * and secret fields, loads them into Konfiguration, checks the whole setup and writes both config
 * files. Any failure on that path ends the process with a numbered exit code.
 */
package com.ibm.de.komle.cm;

import com.ibm.de.komle.cm.conf.CmPropertyProviderImpl;
import com.ibm.de.komle.cm.conf.CmSecretsProvider;
import com.ibm.de.komle.cm.conf.CmSecretsProviderImpl;
import com.ibm.de.komle.cm.conf.Konfiguration;
import com.ibm.de.komle.cm.conf.crypto.CryptoCardContext;
import com.ibm.de.komle.cm.gui.ConfigDialog;
import com.ibm.de.komle.cm.logger.FehlerLogger;
import com.ibm.de.komle.cm.util.PropertyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConfigureClientModule {

	/**
	 * Main method of the client module configurator. Reads the configuration if
	 * there is one and lets the user change it in a GUI, or saves the
	 * configuration given via command line.
	 * 
	 * @param args
	 *            command line parameters
	 * @throws Exception
	 *             declared for errors while configuring
	 */
	public static void main(String[] args) throws Exception {
		HashMap<String, String> callParams = null;

		try {
			callParams = PropertyUtil.convertCmdLineParameter(args);
		} catch (Exception e) {
			exitWithError("received invalid/unknown parameter!", 2);
		}
		
		// initialize 
		CmPropertyProviderImpl plainProps = new CmPropertyProviderImpl(callParams);
		CmSecretsProviderImpl secProps = new CmSecretsProviderImpl(callParams);
		CryptoCardContext cryptoCtx = new CryptoCardContext(callParams);
		// The secrets file parameter is set to an empty string here, whatever the command line
		// gave, before either path runs.
		secProps.setParameterValue(CmSecretsProvider.SecretsParameter.SECRETS_FILE, "");
		
		if (plainProps.startGui()) {
			List<String> existingSecretFileNames = new ArrayList<String>();
			List<String> existingSecretFileIccsns = new ArrayList<String>();
			try {
				FehlerLogger.writeFehlerLogInfo(null, "searching existent secret files");
				// If the file search throws, both lists stay empty. If only the ICCSN lookup
				// throws, the names stay filled but the ICCSN list stays empty. In both cases the
				// dialog still starts.
				existingSecretFileNames = PropertyUtil.getExistingSecretFileNames();
				existingSecretFileIccsns = PropertyUtil.getIccsnFromSecretsFileList(existingSecretFileNames);
				
			} catch (Exception e) {
				FehlerLogger.writeFehlerLog(null, "failed to find secret file: " + e.getMessage());
			}
			
			if(!cryptoCtx.isContextComplete()) {
				// try to load secrets file
				for(String secFileName : existingSecretFileNames) {
					try {
						// Files are tried in list order. A file that throws is logged and skipped.
						// The break after the first successful merge means later files are never
						// read.
						CryptoCardContext ctx = secProps.readSecretsFile(secFileName);
						cryptoCtx.overrideEmptyValues(ctx);
						break;
					} catch (Exception e) {
						FehlerLogger.writeFehlerLogInfo(null, "failed to import context from '" + secFileName + "': " + e.getMessage());
					}
				}
			}

			try {
				FehlerLogger.writeFehlerLogInfo(null, "try to start config GUI");
				ConfigDialog gui = new ConfigDialog(plainProps, secProps, existingSecretFileIccsns, cryptoCtx);
				gui.show();
				FehlerLogger.writeFehlerLogInfo(null, "GUI has been closed.");
			} catch(Exception e) {
				FehlerLogger.writeFehlerLog(null, "error in GUI : " + e.getMessage());
			}
		} else {
			// no gui - config via cmd line
			if(!cryptoCtx.isContextComplete()) {
				// exitWithError ends the process, so the checks after this one run only on a
				// complete context.
				exitWithError("context error while saving secrets: context incomplete", 7);
			}

			// now check if all mandatory things are there
			if(!plainProps.allMandatoryFieldsFilled()) {
				exitWithError("Not all mandatory plaintext parameters have been set!", 3);
			}
			Konfiguration.setPlaintextParameter(plainProps);
			
			// now check if all mandatory things are there
			if(!secProps.allMandatoryFieldsFilledForConfigEncryption()) {
				exitWithError("Not all mandatory secrets parameters have been set!", 3);
			}
			Konfiguration.setSecretsParameter(secProps);

			Konfiguration.checkKonfiguration();
			
			try {
				plainProps.saveConfigToFile();
				// The plaintext file is written first, so it stays on disk even when saving the
				// secrets fails.
				secProps.saveConfigToFile(cryptoCtx);
			} catch(Exception e) {
				// Exit codes follow the exception message: an invalid ID or no usable card handle
				// gives 7, "no cards provided" gives 1, and anything else gives 6. For example,
				// "Ungültige Clientsystem-ID" exits with 7.
				if(e.getMessage().equals("Ungültige Mandanten-ID") || e.getMessage().equals("Ungültige Clientsystem-ID") || e.getMessage().equals("Ungültige Arbeitsplatz-ID") || e.getMessage().startsWith("couldn't find any usable card handle for")) {
					exitWithError("context error while saving secrets: " + e.getMessage(), 7);
				} else if(e.getMessage().equals("no cards provided")) {					
					exitWithError("error while saving configuration: " + e.getMessage(), 1);
				} else {
					exitWithError("error while saving configuration: " + e.getMessage(), 6);
				}
			}
		} 
		
		FehlerLogger.writeFehlerLogInfo(null, "CM config definition done.");
	}

	private static void exitWithError(String text, int returnCode) {
		// Both fatal entries are tagged with the current thread's id as a string, then System.exit
		// stops the JVM.
		FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId(), text);
		FehlerLogger.writeFehlerLogFatal("" + Thread.currentThread().getId(), "Exiting=" + returnCode);
		System.exit(returnCode);
	}
}
