package com.enterprisedt.net.ftp;

/**
 * File name extensions known to hold text (ASCII) or binary data, used to choose the
 * transfer type of a file.
 */
public class FileTypes {

    /**
     * Extensions are upper case and without the dot. matches upper-cases the name's extension
     * before comparing, so any case matches.
     */
    public static final FileTypes ASCII = new FileTypes(new String[] {
        "ANSI", "ASC", "ASP", "BAT", "C", "CFG", "CMD", "CONF", "CPP", "CSS", "CSV", "H", "HTM",
        "HTML", "INF", "INI", "JAVA", "JS", "JSP", "LOG", "PHP", "PL", "PROPERTIES", "PY", "SH",
        "SQL", "TXT", "XML", "XSL"});

    public static final FileTypes BINARY = new FileTypes(new String[] {
        "BIN", "BMP", "CLASS", "DLL", "DOC", "EXE", "GIF", "GZ", "ICO", "JAR", "JPEG", "JPG", "MP3",
        "PDF", "PNG", "RAR", "TAR", "TGZ", "TIF", "TIFF", "WAR", "XLS", "Z", "ZIP"});

    private final String[] extensions;

    private FileTypes(String[] extensions) {
        this.extensions = extensions;
    }

    /**
     * True if the file name's extension (any case) is one of this type's.
     */
    public boolean matches(String fileName) {
        // Only the text after the last dot counts: "a.tar.gz" gives "GZ". A name ending in a dot
        // gives an empty extension, which matches nothing.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0)
            return false;
        String ext = fileName.substring(dot + 1).toUpperCase();
        for (int i = 0; i < extensions.length; i++)
            if (extensions[i].equals(ext))
                return true;
        return false;
    }
}
