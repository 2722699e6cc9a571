// Stand-in helper: this module is built before the FTP library, so the library's own types that its callers expect are reached by name.
package com.enterprisedt.net.j2ssh;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Makes the FTP library's FTPException and SftpClient, which the callers of this SSH stack catch
 * and receive, without a compile-time dependency on the library.
 */
public class LibraryTypes {

    /**
     * Throws the FTP library's FTPException carrying the SFTP status code as its reply code.
     * Declared to return an exception so that callers can write <code>throw ftpException(..)</code>.
     */
    public static RuntimeException ftpException(String message, int status) {
        Object e = construct("com.enterprisedt.net.ftp.FTPException",
                new Class[] {String.class, int.class}, message, Integer.valueOf(status));
        throw LibraryTypes.<RuntimeException>sneaky((Throwable) e);
    }

    static Object construct(String className, Class[] types, Object... args) {
        try {
            Constructor c = Class.forName(className).getDeclaredConstructor(types);
            c.setAccessible(true);
            return c.newInstance(args);
        }
        catch (InvocationTargetException ex) {
            throw LibraryTypes.<RuntimeException>sneaky(ex.getCause());
        }
        catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("FTP library class missing: " + className, ex);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
