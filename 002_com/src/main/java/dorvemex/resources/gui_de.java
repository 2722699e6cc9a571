package dorvemex.resources;

import com.ibm.de.mainz.util.Utf8PropertyResourceBundle;

import java.io.IOException;

/**
 * Provides the configuration settings for the german graphical language
 */
public class gui_de extends Utf8PropertyResourceBundle {
	
	public gui_de() throws IOException {
	}
	/**
	 * returns the filename of the localized resource file
	 */
	@Override
	public String getResourceFileName() {
		// German graphical strings; the path differs from the command-line German file only by its
		// folder.
		return "gui_resources/dorvemex_de.properties";
	}
}
