package com.ibm.de.mainz.util;

/**
 * Hilfsklasse für die Verwaltung der derzeit unterstützten Sprachen.
 */
public class SupportedLanguages {
	
	/**
	 * Liste der unterstützten Sprachen. 
	 * Die Liste enthält Paare von Sprachkürzeln und Namen.
	 */
	private static String[][] Languages = { { "en", "English" }, 
		{ "de", "Deutsch" }, 
		{"fr", "Fran\u00e7ais" },
		{"ja", "\u65e5\u672c\u8a9e"}
	};
	
	/**
	 * Gibt die Namen der unterstützten Sprachen zurück.
	 * @return Sprachnamen
	 */
	public String[] getLanguageNames() {
		// Order matches the Languages table, so index i here pairs with index i in getLanguages().
		String[] names = new String[Languages.length];
		for (int i = 0; i < names.length; i++) 
			names[i] = Languages[i][1];
		return names;
	}
	
	/**
	 * Gibt die Kürzel der unterstützten Sprachen zurück.
	 * @return Sprachkürzel
	 */
	public String[] getLanguages() {
		String[] lang = new String[Languages.length];
		for (int i = 0; i < lang.length; i++) 
			lang[i] = Languages[i][0];
		return lang;
	}
	
	/**
	 * Gibt die Beschreibung für das angegebene Sprachkürzel zurück.<br>
	 * Wenn null für Sprache angegeben wird, wird null als Name zurück gegeben.
	 * @param lang Sprachkürzel
	 * @return Name der Sprache
	 */
	public String getLanguageName(String lang) {
		// A null code yields null, and so does an unknown code; callers cannot tell the two apart.
		if (lang == null) return null;
		for (String[] couple : Languages) 
			if (couple[0].equals(lang)) return couple[1];
		return null;
	}
	
	/**
	 * Reverse lookup from display name to code; it needs an exact, case-sensitive match of the
	 * name and returns null for null or unknown names.
	 */
	public String getLanguage(String name) {
		if (name == null) return null;
		for (String[] couple : Languages) 
			if (couple[1].equals(name)) return couple[0];
		return null;
	}
}
