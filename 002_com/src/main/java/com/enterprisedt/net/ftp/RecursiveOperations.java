package com.enterprisedt.net.ftp;

import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.ParseException;

/**
 * Operations on many files: deleting a directory tree, and deleting, uploading or downloading
 * the files that a filter accepts, optionally through sub-directories. Remote names are given to
 * the filter as files of that name. If sleeping is enabled, the client pauses for the sleep time
 * after each count of files, to spare the server.
 */
public class RecursiveOperations {

    private boolean sleepEnabled = false;

    private int countBeforeSleep = 100;

    private int sleepTime = 5000;

    /**
     * Files done since the last pause. It lives on this object, so it carries over from one
     * operation to the next.
     */
    private int count = 0;

    public boolean isSleepEnabled() {
        return sleepEnabled;
    }

    public void setSleepEnabled(boolean sleepEnabled) {
        this.sleepEnabled = sleepEnabled;
    }

    public int getCountBeforeSleep() {
        return countBeforeSleep;
    }

    public void setCountBeforeSleep(int countBeforeSleep) {
        this.countBeforeSleep = countBeforeSleep;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
    }

    private void fileDone() {
        // Counts only while sleeping is enabled. With the defaults it pauses 5000 ms after every
        // 100 files. A countBeforeSleep of 0 or less pauses after every file.
        if (sleepEnabled && ++count >= countBeforeSleep) {
            count = 0;
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller. The operation itself carries on.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static String join(String dir, String name) {
        // An empty dir or "." means the current directory, so the bare name is used. Both "a" and
        // "a/" with "b" give "a/b".
        if (dir.length() == 0 || dir.equals("."))
            return name;
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    private static boolean isDots(FTPFile f) {
        // Skipping these entries keeps the recursion from walking into the directory itself or its
        // parent.
        return f.getName().equals(".") || f.getName().equals("..");
    }

    /**
     * Deletes a remote directory with all that it holds.
     */
    public void delete(ProFTPClientInterface client, String dir)
        throws IOException, FTPException, ParseException {
        // Depth-first: everything inside is removed before rmdir, which needs an empty directory.
        // Only files count toward the pause.
        FTPFile[] files = client.dirDetails(dir);
        for (int i = 0; i < files.length; i++) {
            if (isDots(files[i]))
                continue;
            String path = join(dir, files[i].getName());
            if (files[i].isDir())
                delete(client, path);
            else {
                client.delete(path);
                fileDone();
            }
        }
        client.rmdir(dir);
    }

    public void deleteFiles(ProFTPClientInterface client, String remoteDir, FileFilter filter, boolean recurse)
        throws IOException, FTPException, ParseException {
        FTPFile[] files = client.dirDetails(remoteDir);
        for (int i = 0; i < files.length; i++) {
            if (isDots(files[i]))
                continue;
            String path = join(remoteDir, files[i].getName());
            if (files[i].isDir()) {
                if (recurse)
                    deleteFiles(client, path, filter, true);
            }
            else if (filter.accept(new File(files[i].getName()))) {
                client.delete(path);
                fileDone();
            }
        }
    }

    public void deleteFilesCurrentDir(ProFTPClientInterface client, FileFilter filter)
        throws IOException, FTPException, ParseException {
        // Non-recursive, on the current remote directory.
        deleteFiles(client, ".", filter, false);
    }

    /**
     * Uploads the accepted files of a local directory into a remote one, which is made if missing.
     */
    public void put(ProFTPClientInterface client, String localDir, String remoteDir, FileFilter filter, boolean recurse)
        throws IOException, FTPException {
        // listFiles returns null when the path is not a directory or cannot be read.
        File[] files = new File(localDir).listFiles();
        if (files == null)
            throw new FTPException(localDir + " is not a directory");
        String cwd = client.pwd();
        // Probes for the remote directory by entering it and going back. Any FTPException from
        // either chdir is taken as "missing" and leads to mkdir.
        try {
            client.chdir(remoteDir);
            client.chdir(cwd);
        }
        catch (FTPException e) {
            client.mkdir(remoteDir);
        }
        for (int i = 0; i < files.length; i++) {
            String path = join(remoteDir, files[i].getName());
            if (files[i].isDirectory()) {
                if (recurse)
                    put(client, files[i].getPath(), path, filter, true);
            }
            else if (filter.accept(files[i])) {
                client.put(files[i].getPath(), path, false);
                fileDone();
            }
        }
    }

    public void putFilesIntoCurrentDir(ProFTPClientInterface client, String localDir, FileFilter filter)
        throws IOException, FTPException {
        // "." makes join use bare names, so files land in the current remote directory.
        put(client, localDir, ".", filter, false);
    }

    /**
     * Downloads the accepted files of a remote directory into a local one, which is made if missing.
     */
    public void get(ProFTPClientInterface client, String remoteDir, String localDir, FileFilter filter, boolean recurse)
        throws IOException, FTPException, ParseException {
        File local = new File(localDir);
        // Makes the local directory and any missing parents; an existing one is left as is.
        local.mkdirs();
        FTPFile[] files = client.dirDetails(remoteDir);
        for (int i = 0; i < files.length; i++) {
            if (isDots(files[i]))
                continue;
            String name = files[i].getName();
            if (files[i].isDir()) {
                if (recurse)
                    get(client, join(remoteDir, name), new File(local, name).getPath(), filter, true);
            }
            else if (filter.accept(new File(name))) {
                // The local file takes the remote file's name inside localDir.
                client.get(new File(local, name).getPath(), join(remoteDir, name));
                fileDone();
            }
        }
    }

    /**
     * Downloads the accepted files of the current remote directory into a local one.
     */
    public void getFilesFromCurrentDir(ProFTPClientInterface client, String localDir, FileFilter filter)
        throws IOException, FTPException, ParseException {
        get(client, ".", localDir, filter, false);
    }
}
