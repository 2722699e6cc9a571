/*
 * Drives the configuration dialog end to end inside this JVM by running ConfigureClientModule.main
 * with START_GUI=true on the single daemon "ui" thread, then finding the first visible top-level
 * shell of ConfigDialog.display. Every widget read or write goes through ui, which posts the work
 * to the display with asyncExec and waits up to 30 seconds for its result. await polls a supplier
 * every 50 ms until it returns non-null, failing after 30 seconds. Button presses are posted and
 * not waited for, because a button that opens a modal dialog does not return until that dialog
 * closes. Fields are located as the first Text or Combo that follows the Label with the given
 * text, searching depth first. The tests run in a fixed order: the first uses a port with nothing
 * listening, and the second uses a local Konnektor server that offers two cards. That second test
 * saves one card's files under conf, restarts the dialog and checks that the saved values come
 * back.
 */
package stub.konnektor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.de.komle.cm.ConfigureClientModule;
import com.ibm.de.komle.cm.conf.CmPropertyProviderImpl;
import com.ibm.de.komle.cm.conf.Konfiguration;
import com.ibm.de.komle.cm.gui.ConfigDialog;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Opens the dialog through ConfigureClientModule's main (START_GUI=true) in this JVM and works it
 * through SWT's Display, as a user would. Needs a display (CI runs the build under xvfb-run).
 * The program keeps one Konnektor per JVM: the unreachable one comes first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigDialogTest {

	/** SWT keeps one display per JVM, bound to the thread that made it: every main runs here. */
	private static final ExecutorService UI = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "ui");
		t.setDaemon(true);
		return t;
	});

	private Future<?> main;
	private Shell dialog;

	@BeforeEach
	void needsDisplay() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		// from a jar the dialog loads its font from the working directory, as where it is installed
		Path font = Paths.get("font/roboto_font_google/Roboto-Regular.ttf");
		Files.createDirectories(font.getParent());
		try (InputStream in = ConfigDialog.class.getResourceAsStream("/com/ibm/de/komle/cm/" + font)) {
			Files.copy(in, font, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	@Order(1)
	void wrongUrlAndUnreachableKonnektorAreReportedAndClosingWithChangesAsks() throws Exception {
		start();
		assertEquals(List.of("Konnektor"), ui(this::tabs));
		assertFalse(ui(() -> button(dialog, "Speichern").isEnabled()));

		set("Konnektor_URL", "https://127.0.0.1:x/connector.sds");
		click(dialog, "Verschlüsselung einstellen");
		closeWarning("Konnektor URL hat nicht das richtige Format.");
		click(dialog, "Schließen");
		click(awaitShell("Möchten Sie wirklich beenden?"), "Nein");
		assertFalse(ui(dialog::isDisposed), "Nein keeps the dialog");
		ConfigDialog.display.asyncExec(dialog::close); // the window's close button
		click(awaitShell("Möchten Sie wirklich beenden?"), "Nein");
		assertFalse(ui(dialog::isDisposed), "Nein keeps the window");

		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		set("Konnektor_URL", "https://127.0.0.1:" + port + "/connector.sds");
		set("Mandant_ID", "m");
		set("Clientsystem_ID", "c");
		set("Workplace_ID", "w");
		set("TLS_Authentisierung_Konnektor", "none");
		click(dialog, "Verschlüsselung einstellen");
		closeWarning("Fehler in der Kommunikation mit dem Konnektor.");
		assertEquals(List.of("Konnektor"), ui(this::tabs));

		// the Konnektor values went into the configuration with the card query; a later change asks
		set("User_ID", "u");
		click(dialog, "Schließen");
		click(awaitShell("Möchten Sie wirklich beenden?"), "Ja");
		main.get(30, TimeUnit.SECONDS);
	}

	@Test
	@Order(2)
	void cardsFromTheKonnektorOpenTheOtherTabsAndSaveWritesTheFiles() throws Exception {
		Path work = Files.createTempDirectory(Paths.get(""), "gui");
		KonnektorStandIn konnektor = new KonnektorStandIn(0, work.resolve("konnektor").toFile());
		String iccsn = konnektor.getKeys().cards().get(1).iccsn;
		Path conf = Paths.get("conf");
		Files.createDirectories(conf);
		Files.createDirectories(Paths.get("logs"));
		try {
			start();
			set("Konnektor_URL", "https://127.0.0.1:" + konnektor.getPort() + "/connector.sds");
			set("Mandant_ID", "m");
			set("Clientsystem_ID", "c");
			set("Workplace_ID", "w");
			set("TLS_Authentisierung_Konnektor", "none");
			click(dialog, "Verschlüsselung einstellen");
			Shell choice = awaitShell("Karten zur Konfigurationsverschlüsslung auswählen");
			assertEquals(List.of(konnektor.getKeys().cards().get(0).iccsn, iccsn), ui(() -> {
				List<String> listed = new ArrayList<>();
				for (TableItem item : find(choice, Table.class).get(0).getItems()) {
					listed.add(item.getText(4));
					item.setChecked(item.getText(4).equals(iccsn));
				}
				return listed;
			}));
			click(choice, "Schließen");
			await(() -> ui(this::tabs).size() > 1 ? true : null);
			assertEquals(List.of("Konnektor", "SMTP", "POP3", "LDAP", "Erweitert"), ui(this::tabs));

			String p12 = new File(work.toFile(), "konnektor/server.p12").getAbsolutePath();
			for (String field : new String[] { "SMTP_Keyfile_Client", "SMTP_Keyfile_Server", "POP3_Keyfile_Client", "POP3_Keyfile_Server" }) {
				set(field, p12);
			}
			for (String field : new String[] { "SMTP_Keypin_Client", "SMTP_Keypin_Server", "POP3_Keypin_Client" }) {
				set(field, CardKeys.PIN);
			}
			set("LDAP_URL", "ldaps://127.0.0.1:1636");
			set("POP3_Login_Type", "SASL-PLAIN");
			click(dialog, "Speichern");
			closeWarning("Es sind nicht alle Pflicht-Felder ausgefüllt!");
			assertFalse(Files.exists(conf.resolve(iccsn + ".sec")));

			set("POP3_Keypin_Server", CardKeys.PIN);
			click(dialog, "Speichern");
			Path sec = conf.resolve(iccsn + ".sec");
			Properties secrets = await(() -> Files.exists(sec) ? load(sec) : null);
			assertEquals("m", secrets.getProperty("MANDANT_ID"));
			assertTrue(secrets.getProperty("POP3_KEYPIN_SERVER").startsWith("ENC("), secrets.toString());
			Properties config = load(conf.resolve("cm-config.properties"));
			assertEquals("ldaps://127.0.0.1:1636", config.getProperty("LDAP_URL"));
			assertEquals("127.0.0.1", config.getProperty("NTP_SERVER_ADDRESS"), "the Konnektor's host");
			Konfiguration.setPlaintextParameter(new CmPropertyProviderImpl(new HashMap<>()));
			assertEquals(Konfiguration.LOGIN_PLAIN, Konfiguration.getPOP3LoginType(), "POP3 login as ClientModule reads it");

			confirmMessageBox(); // "Das Speichern war erfolgreich."
			click(dialog, "Schließen");
			main.get(30, TimeUnit.SECONDS);

			// the next start offers what was saved: the secrets file's card is chosen and its PINs decrypted
			start();
			assertEquals("ldaps://127.0.0.1:1636", ui(() -> ((Text) field(dialog, "LDAP_URL")).getText()));
			assertEquals("m", ui(() -> ((Text) field(dialog, "Mandant_ID")).getText()));
			click(dialog, "Verschlüsselung einstellen");
			Shell again = awaitShell("Karten zur Konfigurationsverschlüsslung auswählen");
			assertEquals(List.of(false, true), ui(() -> {
				List<Boolean> checked = new ArrayList<>();
				for (TableItem item : find(again, Table.class).get(0).getItems()) {
					checked.add(item.getChecked());
				}
				return checked;
			}));
			click(again, "Schließen");
			await(() -> ui(this::tabs).size() > 1 ? true : null);
			assertEquals(CardKeys.PIN, ui(() -> ((Text) field(dialog, "POP3_Keypin_Server")).getText()));
			click(dialog, "Schließen");
			main.get(30, TimeUnit.SECONDS);
		} finally {
			konnektor.stop();
			Files.deleteIfExists(conf.resolve(iccsn + ".sec"));
			Files.deleteIfExists(conf.resolve("cm-config.properties"));
		}
	}

	private static Properties load(Path file) {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			p.load(in);
		} catch (Exception e) {
			return null;
		}
		return p;
	}

	/**
	 * Answers SWT's MessageBox, a native dialog and no shell that the test can reach, with the Enter key
	 * once the display holds it as its modal dialog.
	 */
	private static void confirmMessageBox() throws Exception {
		Method modal = Display.class.getDeclaredMethod("getModalDialog");
		modal.setAccessible(true);
		Supplier<Boolean> open = () -> {
			try {
				return modal.invoke(ConfigDialog.display) instanceof MessageBox ? true : null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		};
		await(open);
		Robot robot = new Robot();
		long end = System.currentTimeMillis() + 30000;
		while (open.get() != null) {
			assertTrue(System.currentTimeMillis() < end, "the message box stays");
			Thread.sleep(300);
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
		}
	}

	/** Runs the program's main on the UI thread and waits for its dialog. */
	private void start(String... args) throws Exception {
		List<String> all = new ArrayList<>(List.of("START_GUI=true"));
		all.addAll(List.of(args));
		main = UI.submit(() -> {
			ConfigureClientModule.main(all.toArray(new String[0]));
			return null;
		});
		dialog = await(() -> ConfigDialog.display == null || ConfigDialog.display.isDisposed() ? null
				: ui(() -> {
					for (Shell s : ConfigDialog.display.getShells()) {
						if (s.isVisible() && s.getParent() == null) {
							return s;
						}
					}
					return null;
				}));
	}

	private <T> T ui(Supplier<T> s) {
		CompletableFuture<T> r = new CompletableFuture<>();
		ConfigDialog.display.asyncExec(() -> {
			try {
				r.complete(s.get());
			} catch (Throwable t) {
				r.completeExceptionally(t);
			}
		});
		try {
			return r.get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError("the dialog does not answer", e);
		}
	}

	private static <T> T await(Supplier<T> s) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		T t;
		while ((t = s.get()) == null) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
		return t;
	}

	/** A dialog opened above the main one whose text contains the given message. */
	private Shell awaitShell(String message) throws InterruptedException {
		return await(() -> ui(() -> {
			for (Shell s : dialog.getShells()) {
				if (s.isVisible() && texts(s).contains(message)) {
					return s;
				}
			}
			return null;
		}));
	}

	private void closeWarning(String message) throws InterruptedException {
		click(awaitShell(message), "Schließen");
	}

	/** Presses a button later: a button that opens a modal dialog returns only when it closes. */
	private void click(Shell shell, String text) {
		Button b = ui(() -> button(shell, text));
		ConfigDialog.display.asyncExec(() -> b.notifyListeners(SWT.Selection, new Event()));
	}

	/** Enters a value in the field after the label, as typing (or choosing) does. */
	private void set(String label, String value) {
		ui(() -> {
			Control c = field(dialog, label);
			if (c instanceof Combo) {
				((Combo) c).setText(value);
				c.notifyListeners(SWT.Selection, new Event());
			} else {
				((Text) c).setText(value);
			}
			return null;
		});
	}

	private List<String> tabs() {
		List<String> names = new ArrayList<>();
		for (TabItem item : find(dialog, TabFolder.class).get(0).getItems()) {
			names.add(item.getText());
		}
		return names;
	}

	private static Button button(Shell shell, String text) {
		for (Button b : find(shell, Button.class)) {
			if (b.getText().trim().equals(text)) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static Control field(Shell shell, String label) {
		boolean seen = false;
		for (Control c : find(shell, Control.class)) {
			if (c instanceof Label && ((Label) c).getText().equals(label)) {
				seen = true;
			} else if (seen && (c instanceof Text || c instanceof Combo)) {
				return c;
			}
		}
		throw new AssertionError("no field " + label);
	}

	private static String texts(Shell shell) {
		StringBuilder sb = new StringBuilder();
		for (Control c : find(shell, Control.class)) {
			if (c instanceof Label) {
				sb.append(((Label) c).getText()).append('\n');
			} else if (c instanceof CLabel) {
				sb.append(((CLabel) c).getText()).append('\n');
			}
		}
		return sb.toString();
	}

	/** The controls below a composite, depth first in the order they were made. */
	private static <T> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Composite) {
				found.addAll(find((Composite) c, type));
			}
		}
		return found;
	}
}
