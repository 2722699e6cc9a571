package com.ibm.de.komle.cm;

import com.ibm.de.komle.cm.conf.CmPropertyProvider;
import com.ibm.de.komle.cm.conf.CmPropertyProviderImpl;
import com.ibm.de.komle.cm.conf.CmSecretsProvider;
import com.ibm.de.komle.cm.conf.CmSecretsProviderImpl;
import com.ibm.de.komle.cm.conf.Konfiguration;
import com.ibm.de.komle.cm.conf.crypto.CryptoCardContext;
import com.ibm.de.komle.cm.gui.DialogKonnektorPassword;
import com.ibm.de.komle.cm.konnektor.Konnektor;
import com.ibm.de.komle.cm.logger.FehlerLogger;
import com.ibm.de.komle.cm.ntp.NTPTask;
import com.ibm.de.komle.cm.pop3.POP3Thread;
import com.ibm.de.komle.cm.smtp.SMTPThread;
import com.ibm.de.komle.cm.util.CmRestHandler;
import com.ibm.de.komle.cm.util.PropertyUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Startup entry for the client module. Every fatal path logs, then ends the JVM through
 * System.exit with a distinct code: 2 bad parameters, 3 incomplete config or secrets, 4 no
 * Konnektor, 5 a handler failed to start.
 */
public class ClientModule {

	private static String version = "10.0.2-7";
	private static String versionFile = "logs/cm.version";
	
	/**
	 * Main method of the client module. Reads the configuration and starts the
	 * SMTP, POP3 and REST handlers.
	 * 
	 * @param args
	 *            command line parameters
	 * @throws Exception
	 *             If writing the version info fails.
	 */
	public static void main(String[] args) throws Exception {
		// Stays null only if parsing threw, and in that case exitWithError has already ended the
		// process.
		HashMap<String, String> callParams = null;
		// the CMS parsing of received mails asks for the provider "BC"
		Security.addProvider(new BouncyCastleProvider());
		try {
			callParams = PropertyUtil.convertCmdLineParameter(args);
		} catch(Exception e) {
			exitWithError("received invalid/unknown parameter!", 2);
		}

		// add version info of CM
		writeVersionInfo();
		
		// fill everything that is given via cmd line
		CmPropertyProviderImpl propProvImpl = new CmPropertyProviderImpl(callParams);		
		// Plaintext parameters must be in Konfiguration before the password check below, since
		// that check reads the keystore and PIN state from Konfiguration.
		Konfiguration.setPlaintextParameter(propProvImpl);
		Konfiguration.checkKonfiguration();
		
		// if we have keystore but not the password -> ask user
		if (Konfiguration.isPasswordInputNeededForTlsKonnektorAuth()) {
			FehlerLogger.writeFehlerLogInfo(null, "Password for client auth on Konnektor is missing, asking for user input");
			propProvImpl = getPasswordFromUser(propProvImpl);
			// Set again so that Konfiguration sees the PINs just entered.
			Konfiguration.setPlaintextParameter(propProvImpl);
		}
		
		// now check if all mandatory things are there
		if(!propProvImpl.allMandatoryFieldsFilled()) {
			exitWithError("Not all mandatory plaintext parameters have been set!", 3);
		}
		
		 // load secrets
		CmSecretsProviderImpl secProps = new CmSecretsProviderImpl(callParams);
		
		// have a look if we have secrets loaded already (via cmd line)
		if(!secProps.allMandatoryFieldsFilledForCmStart()) {
			FehlerLogger.writeFehlerLogInfo(null, "Not all mandatory secret parameters have been set via command line - read config file");
			// check if there seems to be a config file that we should open if there's no iccsn in cmd line
			List<String> existingSecretFileNames = null;			
			String givenIccsn = secProps.getParameterValue(CmSecretsProvider.SecretsParameter.ICCSN);
			// An ICCSN given on the command line pins the lookup to exactly one file,
			// conf/<iccsn>.sec.
			if(!givenIccsn.isEmpty()) {
				existingSecretFileNames = Arrays.asList(
						"conf/" + givenIccsn + ".sec");
			} else {
				// search existing secret files; in case there are more than one use the first that needs decryption
				try {
					existingSecretFileNames = PropertyUtil.getExistingSecretFileNames();
				} catch(FileNotFoundException e) {
					exitWithError("import of secrets failed - file not found!", 3);
				}
			}
			
			// A file that fails to read is only logged and the next is tried. The loop stops at
			// the first file that needs decryption. Files that need none are read but do not stop
			// the loop, so a later file may still be read.
			for(String secFileName : existingSecretFileNames) {
				try {
					CryptoCardContext ctx = secProps.readSecretsFile(secFileName);
					if(secProps.isDecryptionNeeded()) {
						secProps.decrypt(ctx);
						break;
					}
				} catch(Exception e) {
					FehlerLogger.writeFehlerLogInfo(null, "failed to import from '" + secFileName + "': " + e.getMessage());
				}
			}
		}
				
		// now check if all mandatory things are there
		if(!secProps.allMandatoryFieldsFilledForCmStart()) {
			exitWithError("Not all mandatory secret parameters have been set!", 3);
		}

		// Checked a second time so that the secrets now loaded are validated before a Konnektor is
		// created.
		Konfiguration.checkKonfiguration();
		// The Konnektor is obtained before the secrets reach Konfiguration, so
		// Konnektor.getInstance cannot depend on them.
		Konnektor kon = getKonnektor();

		// transport the loaded secrets from the secret properties object to the general configuration
		Konfiguration.setSecretsParameter(secProps);

		// set up everything that CM needs to be startable
		setUpGeneralSettings();
		
		// start everything
		startHandlers(kon);
		
		FehlerLogger.writeFehlerLogInfo(null, "CM init process done.");
	}

	/**
	 * If a Konnektor password is missing we ask the user for it here
	 */
	private static CmPropertyProviderImpl getPasswordFromUser(CmPropertyProviderImpl props) {
			// if we get here by any chance now its time to ask the user!
			Scanner scanner = new Scanner(System.in);
			String userInfo = null;
			String userInfoPrefix = "Bitte geben Sie das Passwort für den Zugriff auf den Konnektor ein:\n";
			String credentialIdentifier = "<NULL>";
			
			if(Konfiguration.isKonnektorKeyPinMissing()) {
				if(Konfiguration.getKonnektorKeyFileName() != null) {
					File p12Container = new File(Konfiguration.getKonnektorKeyFileName());
					credentialIdentifier = p12Container.getName();
				}
				userInfo = userInfoPrefix + "(Zertifikatscontainer '" + credentialIdentifier + "')";
				
				// read data
				props = readAndSetPassword(props, userInfo, CmPropertyProvider.Parameter.KONNEKTOR_KEYPIN, scanner);
			}
			
			// Reset so the key-file name from the first prompt is not shown for the user PIN.
			credentialIdentifier = "<NULL>";
			if(Konfiguration.isKonnektorUserPinMissing()) {
				if(Konfiguration.getKonnektorUsername() != null) {
					credentialIdentifier = Konfiguration.getKonnektorUsername();
				}
				userInfo = userInfoPrefix + "(Benutzername '" + credentialIdentifier + "')";
				
				// read data
				props = readAndSetPassword(props, userInfo, CmPropertyProvider.Parameter.KONNEKTOR_USERPIN, scanner);
			}
			
			scanner.close();
		return props;
	}

	/**
	 * Exits with code 3 if the input is null or blank, so props is never given an empty PIN. The
	 * value is stored untrimmed.
	 */
	private static CmPropertyProviderImpl readAndSetPassword(CmPropertyProviderImpl props, String userInfo,
			CmPropertyProvider.Parameter parameterToSet, Scanner scanner) {
		
		String pwd = null;
		
		// do we have to start a gui ?
		if (props.startGui()) {
			// show dialog
			DialogKonnektorPassword cd = new DialogKonnektorPassword(userInfo);
			pwd = cd.show();
		} else {
			// read from console
			pwd = readFromUser(userInfo, scanner);
		}

		if (pwd == null || pwd.trim().isEmpty()) {
			exitWithError("No password was entered, CM config is incomplete!", 3);
		}
		props.setParameterValue(parameterToSet, pwd);
		return props;
	}

	private static String readFromUser(String infoText, Scanner scanner) {
		FehlerLogger.writeFehlerLogInfo(null, infoText);
		System.out.println(infoText);
		// If stdin is exhausted, an empty string comes back and the caller exits.
		String pwd = "";
		if(scanner.hasNextLine()) {
			pwd = scanner.nextLine();
		}
		FehlerLogger.writeFehlerLogInfo(null, "got user input");
		return pwd;
	}

	private static Konnektor getKonnektor() {
		Konnektor kon = null;
		try {
			kon = Konnektor.getInstance();
		} catch (Exception e) {
			exitWithError("Failed to get a Konnektor object: " + e.getMessage(), 4);
		}
		return kon;
	}

	private static void setUpGeneralSettings() {
		// start timer for automatic NTP check
		Timer timer = new Timer(true);
		// The daemon timer does not keep the JVM alive. The first NTP check runs after 750 ms,
		// then every getNTPPeriod() milliseconds.
		timer.scheduleAtFixedRate(new NTPTask(Konfiguration.getNTPAddress()), 750, Konfiguration.getNTPPeriod());
	}

	/**
	 * Starts the three handlers in separated threads: SMTP, POP3, REST
	 */
	private static void startHandlers(Konnektor kon) {
		// Start the SMTP receiving thread.
		try {
			SMTPThread smtp = new SMTPThread(kon);
			smtp.start();
		} catch (Exception e) {
			exitWithError("Failed to start SMTP handler: " + e.getMessage(), 5);			
		}
		
		// Start the POP3 receiving thread.
		try {
			POP3Thread pop3 = new POP3Thread(kon);
			pop3.start();
		} catch (Exception e) {
			exitWithError("Failed to start POP3 handler: " + e.getMessage(), 5);			
		}		

		// Start the REST handler receiving thread.
		try {
			CmRestHandler restHandler = new CmRestHandler();
			restHandler.start();
		} catch(Exception e) {
			exitWithError("Failed to start REST handler: " + e.getMessage(), 5);
		}
	}

	private static void writeVersionInfo() throws URISyntaxException, IOException, MalformedURLException {
		// Finds the build date from the timestamp of Konfiguration's own class file. For an
		// exploded class directory (file scheme) this is the file mtime. Otherwise the resource is
		// taken to be inside a jar, and the jar entry's time is used.
		String name = Konfiguration.class.getCanonicalName().replace('.', '/') + ".class";
		URI uri = Konfiguration.class.getClassLoader().getResource(name).toURI();
		Date buildDate = null;
		if (uri.getScheme().equals("file")) {
			File f = new File(uri);
			buildDate = new Date(f.lastModified());
		} else {
			buildDate = new Date(((JarURLConnection) uri.toURL().openConnection()).getJarEntry().getTime());
		}
		// Format example: 2024-01-31T13:05:00+0100, where Z gives the numeric zone offset.
		String buildDateString = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(buildDate);
		
		FehlerLogger.writeFehlerLogInfo(null, "Bezeichnung    : KIM Clientmodul");
		FehlerLogger.writeFehlerLogInfo(null, "Example Vendor GmbH - Beispielweg 1 - 00000 Musterstadt");
		FehlerLogger.writeFehlerLogInfo(null, "Version        : " + version);
		FehlerLogger.writeFehlerLogInfo(null, "Build date     : " + buildDateString);
		// The path is relative to the working directory, so logs/ must exist there. A write
		// failure is logged and startup continues.
		try(FileWriter fw = new FileWriter(versionFile)) {
			fw.write("version=" + version);
			fw.write("\n");
			fw.write("buildDate=" + buildDateString);
			fw.write("\n");
		} catch(Exception e) {
			FehlerLogger.writeFehlerLog(null, "Failed to write version file: " + e.getMessage());
		}
	}
	
	private static void exitWithError(String text, int returnCode) {
		FehlerLogger.writeFehlerLogFatal(null, text);
		FehlerLogger.writeFehlerLogFatal(null, "Exiting=" + returnCode);
		System.exit(returnCode);
	}
}
