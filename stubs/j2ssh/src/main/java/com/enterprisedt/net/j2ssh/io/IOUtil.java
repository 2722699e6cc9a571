// Stand-in for the SSH stack's file helpers.
package com.enterprisedt.net.j2ssh.io;

import java.io.File;

public class IOUtil {
    /** Deletes a local directory and all that it holds. */
    public static void recurseDeleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null)
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory())
                    recurseDeleteDirectory(files[i]);
                else
                    files[i].delete();
            }
        dir.delete();
    }
}
