package dorvemex.resources;

import com.ibm.de.mainz.util.Utf8PropertyResourceBundle;

import java.io.IOException;

/**
 * Provides the configuration settings for the english language
 */
public class cmd extends Utf8PropertyResourceBundle {

	public cmd() throws IOException {
	}
	
	@Override
	public String getResourceFileName() {
		// The English command-line bundle reads the same file as cmd_en, so the base bundle and
		// the explicit English locale resolve to identical strings.
		return "resources/dorvemex.properties";
	}

}
