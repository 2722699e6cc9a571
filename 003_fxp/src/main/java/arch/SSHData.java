/*
 * SSH wire values that report their encoded size and write themselves out.
 */
package arch;

import java.io.IOException;
import java.io.OutputStream;

public interface SSHData {
    public abstract int getRealSize();
    public abstract void writeTo(OutputStream os) throws IOException;
}
