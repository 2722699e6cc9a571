package bririnia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.de.mainz.dorvemex.AppData;
import com.ibm.de.mainz.dorvemex.gui.MainWindow;
import com.ibm.de.mainz.dorvemex.gui.dialogs.AboutDialog;
import com.ibm.de.mainz.dorvemex.gui.dialogs.NetworkSettings;
import com.ibm.de.mainz.dorvemex.gui.dialogs.ProgramSettings;
import com.ibm.de.mainz.dorvemex.gui.dialogs.ShowTextFile;
import com.ibm.de.mainz.dorvemex.gui.dialogs.Upload;
import com.ibm.de.mainz.dorvemex.gui.helper.ClientConfig;

import uploadserver.UploadServer;

/**
 * bririnia.gui's main in this JVM (it needs a display: xvfb-run in CI) against the upload server stand-in on 127.0.0.1;
 * the buttons are pressed as the user would, one window after the other. Exit, which ends the JVM, runs in a child JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuiTest {
	@TempDir
	static Path tmp;
	static List<FtpServer> servers = new ArrayList<>();
	static String address;
	static File upload;
	static File big, small;
	static List<String> opened = java.util.Collections.synchronizedList(new ArrayList<>());
	static MainWindow main;

	@BeforeAll
	static void startServerAndGui() throws Exception {
		// Skipped without a display; every test here needs the window.
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		upload = new File(server("server"), "upload");
		address = "127.0.0.1:" + UploadServer.getPort(servers.get(0));
		big = tmp.resolve("big.bin").toFile();
		byte[] data = new byte[1_300_000];
		new Random(7).nextBytes(data);
		Files.write(big.toPath(), data);
		small = tmp.resolve("small.txt").toFile();
		Files.writeString(small.toPath(), "one small text file\n".repeat(500));

		// Records each window as it opens, so the first test sees the config dialog that opened
		// and closed during start.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED)
				opened.add(e.getSource().getClass().getSimpleName());
		}, AWTEvent.WINDOW_EVENT_MASK);
		// The GUI's config file goes to the temp folder, not the real home.
		System.setProperty("user.home", tmp.toString());
		// On its own thread with at most 60 s wait, so a dialog left open cannot hang the set-up.
		Thread start = new Thread(() -> gui.main(new String[] { "-server=" + address, "-lang=en" }));
		start.start();
		start.join(60000);
		main = MainWindow.getMainWindow();
	}

	@AfterAll
	static void stop() {
		servers.forEach(FtpServer::stop);
	}

	/** Starts a stand-in on a copy of its folder, with lines of the server config replaced (key, value, ...); returns the copy. */
	static File server(String name, String... configLines) throws Exception {
		Path root = tmp.resolve(name);
		Path from = Path.of("../stubs/upload-server/server");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : files.collect(Collectors.toList()))
				Files.copy(p, root.resolve(from.relativize(p).toString()));
		}
		Path config = root.resolve("config/server.properties");
		// Key and value pairs; an odd count fails on the missing value.
		for (int i = 0; i < configLines.length; i += 2)
			Files.writeString(config, Files.readString(config).replaceAll("(?m)^" + configLines[i] + "=.*$", configLines[i] + "=" + configLines[i + 1]));
		// Kept so stop() stops it; index 0 is the main server.
		servers.add(UploadServer.start(root.toFile(), "127.0.0.1", 0));
		return root.toFile();
	}

	// --- driving Swing: every look at a component runs on the event thread; clicks are queued, as a modal dialog blocks

	static <T> T edt(Callable<T> c) throws Exception {
		// The FutureTask carries the result or exception out of invokeAndWait; get rethrows it as
		// ExecutionException.
		FutureTask<T> task = new FutureTask<>(c);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	static void click(AbstractButton button) {
		// A click that opens a modal dialog does not return until the dialog closes, so the test
		// thread must not wait for it.
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Waits until the callable gives something other than null or false (a help page loads on its own thread meanwhile). */
	static <T> T waitFor(Callable<T> c) throws Exception {
		// 30 s, polled every 50 ms; an exception from the callable counts as not yet.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			try {
				T t = edt(c);
				if (t != null && !Boolean.FALSE.equals(t))
					return t;
			} catch (java.util.concurrent.ExecutionException e) {
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out; showing: " + edt(() -> Stream.of(Window.getWindows()).filter(Window::isShowing)
				.map(w -> w.getClass().getSimpleName()).collect(Collectors.toList())));
	}

	static <W extends Window> W window(Class<W> type) throws Exception {
		// Only showing windows: hidden ones from earlier tests stay in Window.getWindows().
		return waitFor(() -> Stream.of(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).map(type::cast)
				.findFirst().orElse(null));
	}

	/**
	 * Depth first; the first match wins.
	 */
	static <C extends Component> C find(Container in, Class<C> type) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container) {
				C found = find((Container) c, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Answers the message or confirm dialog that is showing; returns its title and text. */
	static String answer(int option) throws Exception {
		// Only a dialog with a JOptionPane inside, so other open dialogs are passed over.
		JDialog dialog = waitFor(() -> Stream.of(Window.getWindows())
				.filter(w -> w instanceof JDialog && w.isShowing() && find((Container) w, JOptionPane.class) != null)
				.map(JDialog.class::cast).findFirst().orElse(null));
		return edt(() -> {
			JOptionPane pane = find(dialog, JOptionPane.class);
			String text = dialog.getTitle() + ": " + pane.getMessage();
			// Setting the value closes the option pane's dialog and returns option to the code
			// that showed it.
			pane.setValue(option);
			return text;
		});
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	static void addFiles(File... files) throws Exception {
		click(get(main, "jB_AddFile"));
		// The instanceof also covers fc still being null.
		javax.swing.JFileChooser chooser = waitFor(() -> get(main, "fc") instanceof javax.swing.JFileChooser
				&& ((Component) get(main, "fc")).isShowing() ? get(main, "fc") : null);
		edt(() -> {
			chooser.setSelectedFiles(files);
			chooser.approveSelection();
			return null;
		});
		waitFor(() -> !chooser.isShowing());
	}

	/** On the event thread: whether the Upload button and menu item are enabled. */
	static boolean uploadEnabled() throws Exception {
		// Button and menu item must agree.
		return ((AbstractButton) get(main, "jB_upload")).isEnabled() && ((AbstractButton) get(main, "jM_Upload")).isEnabled();
	}

	static void typeAndId(String type, String id, String email) throws Exception {
		edt(() -> {
			((AbstractButton) get(main, type)).doClick();
			((JTextField) get(main, "jT_ID")).setText(id);
			((JTextField) get(main, "jT_Notify")).setText(email);
			return null;
		});
	}

	/** Presses Upload, waits for the end of the transfer and closes the Upload dialog; returns its status text. */
	static String uploadAndClose() throws Exception {
		click(get(main, "jB_upload"));
		Upload dialog = window(Upload.class);
		// Close shows at the end of the transfer, so the status is final.
		waitFor(() -> ((AbstractButton) get(dialog, "jB_Close")).isVisible());
		String status = edt(() -> ((JLabel) get(dialog, "jL_D_Status")).getText() + " " + ((JProgressBar) get(dialog, "jProgressBar")).getValue());
		click(get(dialog, "jB_Close"));
		waitFor(() -> !dialog.isShowing());
		return status;
	}

	static List<String> uploaded(File folder, String suffix) {
		return Stream.of(folder.list()).filter(n -> n.endsWith(suffix)).collect(Collectors.toList());
	}

	@Test
	@Order(1)
	void startLoadsTheServerConfigAndEnablesUploadOnceFilesAreGiven() throws Exception {
		// The config dialog had opened and closed during start; only the listener saw it.
		assertTrue(opened.contains("ServerConfigDialog"), opened.toString());
		assertTrue(edt(() -> main.isShowing() && "bririnia upload client".equals(main.getTitle())));
		assertFalse(edt(() -> Stream.of(Window.getWindows()).anyMatch(w -> w.isShowing() && w != main)), "the server config dialog has closed");
		assertFalse(edt(GuiTest::uploadEnabled));
		addFiles(big, small);
		assertTrue(edt(GuiTest::uploadEnabled));
		click(get(main, "jB_ClearList"));
		// Waited for, as the Clear click is queued.
		waitFor(() -> !uploadEnabled());
		addFiles(big, small);
		assertTrue(edt(GuiTest::uploadEnabled));
	}

	@Test
	@Order(2)
	void anInvalidIdOrEmailGivesItsMessage() throws Exception {
		typeAndId("jR_Typ_PMR", "123", "");
		click(get(main, "jB_upload"));
		// The values are checked before any upload; the empty folder is asserted below.
		assertEquals("Upload: Please correct:\n\nInvalid PMR number: use the form 12345,678,901.\n", answer(JOptionPane.OK_OPTION));
		typeAndId("jR_Typ_Project", "x1", "nobody");
		click(get(main, "jB_upload"));
		assertEquals("Upload: Please correct:\n\nUnknown project.\nInvalid e-mail address.\n", answer(JOptionPane.OK_OPTION));
		assertTrue(uploaded(upload, "-0").isEmpty());
	}

	@Test
	@Order(3)
	void uploadSendsTheFilesAsOneTransfer() throws Exception {
		typeAndId("jR_Typ_Case", "1234", "me@example.com");
		assertEquals("Transfer complete 100", uploadAndClose());
		// After the upload the field shows the normalised id.
		assertEquals("TS000001234", edt(() -> ((JTextField) get(main, "jT_ID")).getText()), "the case id as normalised");
		List<String> info = uploaded(upload, "-S000-0");
		assertEquals(1, info.size());
		assertTrue(info.get(0).startsWith("CASE-TS000001234-"), info.get(0));
		String s000 = Files.readString(new File(upload, info.get(0)).toPath());
		assertTrue(s000.contains("programtype 1\n") && s000.contains("email me@example.com\n")
				&& s000.contains("< file big.bin>\n  size 1300000\n") && s000.contains("< file small.txt>\n"), s000);
		String report = Files.readString(new File(upload, info.get(0).replace("-S000-0", "-S001-0")).toPath());
		assertTrue(report.contains("filecount 5\ntransferstatus OK\n"), report);
		// Five files end in -0: S000, S001 and three slices.
		assertEquals(3, uploaded(upload, "-0").size() - 2, "big.bin in two slices, small.txt in one");
	}

	@Test
	@Order(4)
	void programSettingsChangeTheNextUploadAndCancelRestores() throws Exception {
		File log = tmp.resolve("gui.log").toFile();
		click(get(main, "jM_Settings"));
		ProgramSettings settings = window(ProgramSettings.class);
		assertEquals(4, (int) edt(() -> ((JSlider) get(settings, "jS_Threads")).getValue()), "the server's default");
		edt(() -> {
			((JSlider) get(settings, "jS_Threads")).setValue(2);
			((JSlider) get(settings, "jS_Blocksize")).setValue(16);
			((AbstractButton) get(settings, "jR_Log_Debug")).setSelected(true);
			((JTextField) get(settings, "jT_Logfile")).setText(log.getPath());
			((JComboBox<?>) get(settings, "jC_Language")).setSelectedItem("Deutsch");
			return null;
		});
		click(get(settings, "jB_Ok"));
		waitFor(() -> !settings.isShowing());
		assertEquals(2, AppData.getAppData().getThreads());
		// 16 KB: 16 × 1024 = 16384 bytes.
		assertEquals(16384, AppData.getAppData().getTransferBlockSize());
		assertEquals("de", ClientConfig.getClientConfig().getLang());

		click(get(main, "jM_Settings"));
		ProgramSettings again = window(ProgramSettings.class);
		edt(() -> {
			((JSlider) get(again, "jS_Threads")).setValue(7);
			((AbstractButton) get(again, "jR_Log_None")).setSelected(true);
			return null;
		});
		click(get(again, "jB_Cancel"));
		waitFor(() -> !again.isShowing());
		// Cancel keeps the saved 2 threads, not 7.
		assertEquals(2, AppData.getAppData().getThreads());

		typeAndId("jR_Typ_RCMS", "ABCDEFG.123", "");
		assertEquals("Transfer complete 100", uploadAndClose());
		String text = Files.readString(log.toPath());
		// The debug log in the file set above shows the thread count used.
		assertTrue(text.contains("DEBUG") && text.contains("threads=2 "), text);
		// Logging off again, so later tests do not write this log.
		ClientConfig.getClientConfig().setLogNone();
	}

	@Test
	@Order(5)
	void networkSettingsValidateResetTestAndCancelRestores() throws Exception {
		click(get(main, "jM_NetworkOptions"));
		NetworkSettings network = window(NetworkSettings.class);
		JComboBox<?> types = get(network, "jC_FtpProxyType");
		assertEquals(List.of("No FTP proxy", "USER user@server", "SITE server (after the proxy login)", "OPEN server (after the proxy login)"),
				edt(() -> List.of(types.getItemAt(0), types.getItemAt(1), types.getItemAt(2), types.getItemAt(3))));
		edt(() -> {
			((javax.swing.JFormattedTextField) get(network, "jT_Timeout")).setValue(30);
			((AbstractButton) get(network, "jR_Socks5")).doClick();
			types.setSelectedIndex(2);
			return null;
		});
		click(get(network, "jB_Ok"));
		// SOCKS5 without a server, and FTP proxy type 2 without proxy, user and password.
		assertEquals("Network settings: Please correct:\n\nThe SOCKS server is missing.\nThe FTP proxy is missing.\n"
				+ "The FTP proxy user is missing.\nThe FTP proxy password is missing.\n", answer(JOptionPane.OK_OPTION));

		click(get(network, "jB_Reset"));
		assertEquals("Reset network settings: Reset all network settings to their defaults?", answer(JOptionPane.OK_OPTION));
		assertEquals("127.0.0.1:2121", edt(() -> ((JComboBox<?>) get(network, "jC_Server")).getSelectedItem()));
		assertEquals(0, (int) edt(() -> types.getSelectedIndex()));
		// Cancel after Reset keeps the saved settings, checked below.
		click(get(network, "jB_Cancel"));
		waitFor(() -> !network.isShowing());
		com.ibm.de.mainz.dorvemex.FtpServer ftp = com.ibm.de.mainz.dorvemex.FtpServer.getFtpServer();
		assertEquals(address, ftp.getServer());
		assertEquals(60, ftp.getTimeout());
		assertEquals(0, ftp.getConnectionType());
		assertEquals(0, ftp.getFtp_proxy_type());

		click(get(main, "jM_NetworkOptions"));
		NetworkSettings test = window(NetworkSettings.class);
		click(get(test, "jB_TestConn"));
		assertEquals("Test connection: The connection to the server works.", answer(JOptionPane.OK_OPTION));
		click(get(test, "jB_Cancel"));
		waitFor(() -> !test.isShowing());
	}

	@Test
	@Order(6)
	void anotherServerIsUsedByTheNextUploadUnlessUnreachableOrTooNew() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = s.getLocalPort();
		}
		NetworkSettings network = setServer("127.0.0.1:" + closed);
		// After a failed load the dialog stays open and Upload stays off.
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Server configuration: The server configuration can not be loaded:\n"));
		assertTrue(edt(network::isShowing));
		assertFalse(edt(GuiTest::uploadEnabled));
		click(get(network, "jB_Cancel"));

		// Both versions are above 1.28; the message shows them with two decimals.
		server("old", "current_version", "9.6", "minimum_version", "9.5");
		setServer("127.0.0.1:" + UploadServer.getPort(servers.get(servers.size() - 1)));
		assertEquals("Program too old: This program (version 1.28) is too old: the current version is 9.60, the minimum version is 9.50.\n"
				+ "No upload is possible.", answer(JOptionPane.OK_OPTION));
		// Waits for the network dialog to close as well.
		waitFor(() -> !Stream.of(Window.getWindows()).anyMatch(w -> w.isShowing() && w != main));
		assertFalse(edt(GuiTest::uploadEnabled));

		File other = new File(server("other"), "upload");
		setServer("127.0.0.1:" + UploadServer.getPort(servers.get(servers.size() - 1)));
		waitFor(GuiTest::uploadEnabled);
		typeAndId("jR_Typ_PMR", "12345,678,901", "");
		// The first server's folder must not change: the upload goes only to the other server.
		int before = upload.list().length;
		assertEquals("Transfer complete 100", uploadAndClose());
		assertEquals(1, uploaded(other, "-S001-0").size());
		assertEquals(before, upload.list().length);
	}

	static NetworkSettings setServer(String server) throws Exception {
		click(get(main, "jM_NetworkOptions"));
		NetworkSettings network = window(NetworkSettings.class);
		edt(() -> {
			((JComboBox<?>) get(network, "jC_Server")).setSelectedItem(server);
			return null;
		});
		click(get(network, "jB_Ok"));
		return network;
	}

	@Test
	@Order(7)
	void helpPagesAndAboutOpen() throws Exception {
		click(get(main, "jM_Using"));
		ShowTextFile help = window(ShowTextFile.class);
		JEditorPane page = get(help, "jE_Text");
		waitFor(() -> page.getText().contains("Using bririnia"));
		click(get(main, "jM_KeyMapping"));
		waitFor(() -> page.getText().contains("Ctrl+U") && "Help: keys".equals(help.getTitle()));
		click(get(main, "jM_HelpConfigFiles"));
		waitFor(() -> page.getText().contains("bririnia.conf"));
		click(get(help, "jB_Close"));
		waitFor(() -> !help.isShowing());

		click(get(main, "jM_Settings"));
		ProgramSettings settings = window(ProgramSettings.class);
		click(get(settings, "jB_Help"));
		// helpWindow is set when Help is pressed; waited for until not null.
		ShowTextFile settingsHelp = waitFor(() -> get(settings, "helpWindow"));
		waitFor(() -> settingsHelp.isShowing() && ((JEditorPane) get(settingsHelp, "jE_Text")).getText().contains("Program settings"));
		click(get(settings, "jB_Cancel"));
		waitFor(() -> !settings.isShowing() && !settingsHelp.isShowing());

		click(get(main, "jM_NetworkOptions"));
		NetworkSettings network = window(NetworkSettings.class);
		click(get(network, "jB_Help"));
		ShowTextFile networkHelp = waitFor(() -> get(network, "helpWindow"));
		waitFor(() -> ((JEditorPane) get(networkHelp, "jE_Text")).getText().contains("Test connection"));
		edt(() -> {
			((JTabbedPane) get(network, "jTabPane")).setSelectedIndex(1);
			return null;
		});
		click(get(network, "jB_Help"));
		waitFor(() -> ((JEditorPane) get(networkHelp, "jE_Text")).getText().contains("OPEN server"));
		click(get(network, "jB_Cancel"));
		waitFor(() -> !network.isShowing());

		click(get(main, "jM_About"));
		AboutDialog about = window(AboutDialog.class);
		assertTrue(edt(() -> ((JLabel) get(about, "jL_Text")).getText().contains("Version 1.28")));
		assertTrue(edt(() -> ((JLabel) get(about, "jL_Icon")).getIcon() != null), "images/ibmlogo.gif");
		click(get(about, "jB_Close"));
		waitFor(() -> !about.isShowing());
	}

	/** Starts bririnia.gui in a child JVM that presses Exit once the window shows (GuiExit). */
	static String startAndExit(Path home, String... args) throws Exception {
		// The child gets its own home, where Exit writes bririnia.conf.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				"-Duser.language=en", "-cp", System.getProperty("java.class.path"), "bririnia.GuiExit"));
		command.addAll(List.of(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// Exit must end the JVM with 0.
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	@Test
	@Order(8)
	void exitWritesTheConfigFileAndTheNextStartReadsIt() throws Exception {
		Path home = Files.createDirectories(tmp.resolve("home"));
		// Exit writes the switches of this start to bririnia.conf.
		startAndExit(home, "-server=" + address, "-rcms", "-email=me@example.com", "-lang=de", "-threads=3", "-timeout=40");
		String conf = Files.readString(home.resolve("bririnia.conf"));
		for (String line : List.of("-rcms", "-email=me@example.com", "-lang=de", "-server=" + address, "-timeout=40", "-threads=3"))
			assertTrue(conf.contains(line + "\n"), conf);
		// Started without switches: German title, RCMS and e-mail come from the file; Upload is
		// off without files.
		String out = startAndExit(home);
		assertTrue(out.contains("title=bririnia Upload-Client rcms=true email=me@example.com upload=false"), out);
	}
}
