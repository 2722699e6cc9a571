package dorvemex.resources;

import com.ibm.de.mainz.util.Utf8PropertyResourceBundle;

import java.io.IOException;

/**
 * Provides the default configuration settings for the graphical language
 */
public class gui_en extends Utf8PropertyResourceBundle {

	public gui_en() throws IOException {
	}
	/**
	 * returns the filename of the localized resource file
	 */
	@Override
	public String getResourceFileName() {
		// Same path as the base gui bundle, so the explicit English locale and the fallback yield
		// the same strings.
		return "gui_resources/dorvemex.properties";
	}

}
