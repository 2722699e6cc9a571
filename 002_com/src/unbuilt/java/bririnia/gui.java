package bririnia;

import com.ibm.de.mainz.dorvemex.AppData;
import com.ibm.de.mainz.dorvemex.FtpServer;
import com.ibm.de.mainz.dorvemex.gui.MainWindow;
import com.ibm.de.mainz.dorvemex.gui.helper.ClientConfig;
import com.ibm.de.mainz.dorvemex.gui.helper.GuiMsg;
import com.ibm.de.mainz.util.CommandLineParser;

import java.io.File;
import java.util.Locale;

/**
 * This class is responsible for initialization of the graphical user interface.
 */
public class gui {

	public static final float version = 0.95f;

	private CommandLineParser clp;
	private ClientConfig config;
	private File configFile;

	private MainWindow mainWindow;

	/**
	 * Main class.
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		new gui(args).start();
	}

	/**
	 * constructor
	 */
	public gui(String[] args) {
		clp = buildParser();
		clp.parse(args);

		// load settings from config file
		parseConfigFile(clp, clp.getValue("config"));

		// set language
		String language = config.getLang();
		GuiMsg.setLanguage(language);

		Locale locale = Locale.getDefault();
		// The language code is lower-cased for the Locale; with no language set, the current
		// default locale is kept.
		if(language != null)
			locale = new Locale(language.toLowerCase());
		if(locale != null)
			Locale.setDefault(locale);
	}


	/**
	 * Uses command line parameters and the config file to create a command
	 * line parser and initialize the dorvemex objects.
	 *
	 * @param clp
	 *            CommandLineParser with command line switches
	 * @param configPath
	 *            the name of the configuration file
	 */
	private void parseConfigFile(CommandLineParser clp, String configPath) {

		// look for config file in home dir
		String userdir = System.getProperty("user.home");

		// An explicit config path takes priority; otherwise the program looks for bririnia.conf in
		// the user's home folder.
		if (configPath != null)
			configFile = new File(configPath);
		else if (userdir != null)
			configFile = new File(userdir, "bririnia.conf");

		// read config file, errors are ignored
		if (configFile != null) {
			try {
				// A missing or invalid config file is ignored silently, so the GUI still starts
				// with command-line values only.
				clp.parseFile(configFile.getAbsolutePath());
			} catch (Exception e) {
			}
		}

		// Runs even when no config file was read, so config is always set before the constructor
		// reads the language.
		initDorvemexObjects(clp);
	}

	/**
	 * Start the swing gui after all command line parameters have been parsed.
	 */
	private void start() {

		// the globale mainWindow
		mainWindow = MainWindow.getMainWindow();

		// initialize the mainWindow with the new values
		mainWindow.setConfig(config);
		mainWindow.setConfigFile(configFile);
		mainWindow.setCommandLineParser(clp);
		// The config, config file and parser must be set before initialize, which uses them.
		mainWindow.initialize();
	}

	/**
	 * Construct the command line parser.
	 *
	 * @return the configured CommandLineParser
	 */
	private CommandLineParser buildParser() {
		CommandLineParser clp = new CommandLineParser();
		ClientConfig.configureCommandLineParser(clp);
		FtpServer.configureCommandLineParser(clp);
		AppData.configureCommandLineParser(clp);

		// CHARSET
		clp.stringSwitch("charset");

		// COMMAND LINE INSTEAD OF GRAPHICAL USER INTERFACE
		clp.flagSwitch("cmd");
		
		// CONFIG FILE
		clp.stringSwitch("config");

		return clp;
	}

	/**
	 * Initializes the ClientConfig, FtpServer and AppData object
	 * with the command line parameters
	 *
	 * @param clp
	 */
	private void initDorvemexObjects(CommandLineParser clp) {
		
		config = ClientConfig.getClientConfig();
		config.fromComandLineParser(clp);

		FtpServer ftp = FtpServer.getFtpServer();
		ftp.fromCommandLineParser(clp);

		AppData appdata = AppData.getAppData();
		// Program type 1 marks the GUI; the command-line client sets 2.
		appdata.setProgramtype(1);
		appdata.setProgramversion(version);
		// Settings are applied after the type and version are set.
		appdata.fromCommandLineParser(clp);
	}


	public static float getVersion() 	{
		return version;
	}
}
