package bririnia;

import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.ibm.de.mainz.dorvemex.gui.MainWindow;

/**
 * For GuiTest: starts bririnia.gui with the given switches, prints what the main window shows, then presses Exit.
 */
public class GuiExit {
	public static void main(String[] args) throws Exception {
		// The main window is read on the event thread once gui.main has returned.
		gui.main(args);
		SwingUtilities.invokeAndWait(() -> {
			MainWindow main = MainWindow.getMainWindow();
			System.out.println("title=" + main.getTitle() + " rcms=" + ((AbstractButton) get(main, "jR_Typ_RCMS")).isSelected()
					+ " email=" + ((JTextField) get(main, "jT_Notify")).getText() + " upload=" + ((AbstractButton) get(main, "jB_upload")).isEnabled());
			// Queued, so the click runs after this task has printed; Exit ends the JVM.
			SwingUtilities.invokeLater(((AbstractButton) get(main, "jB_exit"))::doClick);
		});
	}

	/**
	 * Reads a private field by name; a missing field fails the run.
	 */
	static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
