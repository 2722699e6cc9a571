// Stand-in for the SSH stack's record of a directory copy.
package com.enterprisedt.net.j2ssh;

import com.enterprisedt.net.j2ssh.sftp.SftpFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the files that a directory copy found new, updated, unchanged or deleted, local
 * (File) or remote (SftpFile), and the sub-directories it copied.
 */
public class DirectoryOperation {
    private final List newFiles = new ArrayList();
    private final List updatedFiles = new ArrayList();
    private final List unchangedFiles = new ArrayList();
    private final List deletedFiles = new ArrayList();
    private final List directories = new ArrayList();

    public void addNewFile(File f) { newFiles.add(f); }
    public void addNewFile(SftpFile f) { newFiles.add(f); }
    public void addUpdatedFile(File f) { updatedFiles.add(f); }
    public void addUpdatedFile(SftpFile f) { updatedFiles.add(f); }
    public void addUnchangedFile(File f) { unchangedFiles.add(f); }
    public void addUnchangedFile(SftpFile f) { unchangedFiles.add(f); }
    public void addDeletedFile(File f) { deletedFiles.add(f); }
    public void addDeletedFile(SftpFile f) { deletedFiles.add(f); }

    public void addDirectoryOperation(DirectoryOperation op, File dir) {
        newFiles.addAll(op.newFiles);
        updatedFiles.addAll(op.updatedFiles);
        unchangedFiles.addAll(op.unchangedFiles);
        deletedFiles.addAll(op.deletedFiles);
        directories.addAll(op.directories);
        directories.add(dir);
    }

    /** True if a file of this name was copied, local or remote (deleted files aside). */
    public boolean containsFile(File f) { return contains(f.getName()); }

    public boolean containsFile(SftpFile f) { return contains(f.getFilename()); }

    private boolean contains(String name) {
        List[] lists = {newFiles, updatedFiles, unchangedFiles, directories};
        for (int i = 0; i < lists.length; i++)
            for (Object o : lists[i]) {
                String n = (o instanceof File) ? ((File) o).getName() : ((SftpFile) o).getFilename();
                if (n.equals(name))
                    return true;
            }
        return false;
    }
}
