package dorvemex.resources;

import com.ibm.de.mainz.util.Utf8PropertyResourceBundle;

import java.io.IOException;

/**
 * Provides the configuration settings for the english language
 */
public class cmd_en extends Utf8PropertyResourceBundle {

	/**
	 * creates a new instance of cmd_en.
	 * Since this is the same as the default resource file this is just a dummy.
	 * 
	 * @throws IOException 
	 */
	public cmd_en() throws IOException {
	}

	/**
	 * returns the filename of the localized resource file
	 */
	@Override
	public String getResourceFileName() {
		// Same path as the base cmd bundle, so choosing English explicitly changes nothing
		// compared with the fallback.
		return "resources/dorvemex.properties";
	}

}
