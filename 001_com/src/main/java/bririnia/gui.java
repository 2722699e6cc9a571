package bririnia;

import com.ibm.de.mainz.dorvemex.AppData;
import com.ibm.de.mainz.dorvemex.FtpServer;
import com.ibm.de.mainz.dorvemex.Version;
import com.ibm.de.mainz.dorvemex.gui.MainWindow;
import com.ibm.de.mainz.dorvemex.gui.helper.ClientConfig;
import com.ibm.de.mainz.dorvemex.gui.helper.GuiMsg;
import com.ibm.de.mainz.util.CommandLineParser;

import java.io.File;
import java.util.Locale;

public class gui {

	public static final float version = Version.getVersion();
	
	private CommandLineParser clp;
	private ClientConfig config;
	private File configFile;	
	private MainWindow mainWindow;
	
	
	public static void main(String[] args) {
		new gui(args).start();
	}
	
	public gui(String[] args)  {
		clp = buildParser();
		clp.parse(args);
		// This also fills config; it must run before config.getLang() below.
		parseConfigFile(clp, clp.getValue("config")); // config-Datei parsen
		
		// -- Locales definieren
		String language = config.getLang();
		GuiMsg.setLanguage(language);
		
		// Default Locale setzen
		Locale locale = Locale.getDefault();
		if (language != null) locale = new Locale(language.toLowerCase());
		// The locale is never null here; with no language the current default is simply set again.
		if (locale != null) Locale.setDefault(locale);
	}

	
	private void parseConfigFile(CommandLineParser clp, String configPath) {
		// Config-Datei suchen
		String userdir = System.getProperty("user.home");
		// An explicit path takes precedence; otherwise bririnia.conf in the home directory is used
		// if user.home is set.
		if (configPath != null) configFile = new File(configPath);             // Anwender wünscht spezifischen Pfad
		else if (userdir!=null) configFile = new File(userdir, "bririnia.conf");  // sonst nutzen wir die Default config-Datei
				
		// Datei parsen, wenn gefunden
		if (configFile!=null) {
			try {
				CommandLineParser clp_f = new CommandLineParser(clp);
				clp_f.parseFile(configFile.getAbsolutePath());
				clp_f.join(clp); 
				initDorvemexObjects(clp_f);
			} catch (Exception e) {
				initDorvemexObjects(clp);
			}
		} else initDorvemexObjects(clp);
	}

	private void start() {
		mainWindow = MainWindow.getMainWindow();
		mainWindow.setConfig(config); // Config an das Hauptwindow uebergeben
		mainWindow.setConfigFile(configFile); // Path of the config-file
		mainWindow.setCommandLineParser(clp); // CommandLineParser an das Hauptwindow uebergeben
		mainWindow.initialize();
	}
	
	private CommandLineParser buildParser() {
		CommandLineParser clp = new CommandLineParser();
		ClientConfig.configureCommandLineParser(clp);
		FtpServer.configureCommandLineParser(clp);
		AppData.configureCommandLineParser(clp);
		clp.stringSwitch("charset");
		clp.flagSwitch("cmd");
		clp.stringSwitch("config");
		clp.flagSwitch("max");
		clp.flagSwitch("caching_proxy_fix");
		return clp;
	}
	
	private void initDorvemexObjects(CommandLineParser clp) {
		// ClientConfig-Objekt
		config = ClientConfig.getClientConfig();
		config.fromComandLineParser(clp);
		
		// FtpServer-Objekt
		FtpServer ftp = FtpServer.getFtpServer();
		ftp.fromCommandLineParser(clp);
		
		// AppData-Objekt		
		AppData appdata = AppData.getAppData();
		
		// 1 marks the GUI here; cmd uses 2.
		appdata.setProgramtype(1); // Programmtyp setzen (GUI/commandline)
		appdata.setProgramversion(gui.version);
		appdata.fromCommandLineParser(clp);	
	}
	
	public static float getVersion() {
		return gui.version;
	}
}
