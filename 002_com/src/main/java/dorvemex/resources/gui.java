package dorvemex.resources;

import com.ibm.de.mainz.util.Utf8PropertyResourceBundle;

import java.io.IOException;

/**
 * Provides the configuration settings for the english graphical language
 */
public class gui extends Utf8PropertyResourceBundle {

	public gui() throws IOException {
	}

	@Override
	public String getResourceFileName() {
		// Graphical strings come from a separate resource folder than the command-line ones, even
		// though the file names match.
		return "gui_resources/dorvemex.properties";
	}
}
