package com.ibm.de.komle.cm.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.de.komle.cm.ConfigureClientModule;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Opens the dialog through ConfigureClientModule's main (START_GUI=true) in this JVM and works it
 * through SWT's Display, as a user would. Needs a display (CI runs the build under xvfb-run).
 */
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
	void needsDisplay() {
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
	}

	@Test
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
