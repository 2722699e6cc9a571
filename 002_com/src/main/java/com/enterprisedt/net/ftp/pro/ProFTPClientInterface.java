/*
 * Client operations the async tasks run on a connection's client, covering setup, transfers,
 * remote file metadata, multiple-file operations and progress monitoring. The upload, size, time
 * and permission tasks call these inside runOperation, so any exception is recorded in the task's
 * result.
 */
package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.FTPClientInterface;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPProgressMonitorEx;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.FileFilter;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * What the secure clients (FTPS and SFTP) offer beyond FTPClientInterface: connecting,
 * transfers, deletes, renames, multiple-file operations and their pacing, monitoring.
 */
public interface ProFTPClientInterface extends FTPClientInterface {

    void setRemoteHost(String remoteHost) throws IOException, FTPException;

    void setRemotePort(int remotePort) throws FTPException;

    void setTimeout(int timeout) throws IOException, FTPException;

    void setType(FTPTransferType type) throws IOException, FTPException;

    void connect() throws IOException, FTPException;

    boolean connected();

    void keepAlive() throws IOException, FTPException;

    String executeCommand(String command) throws IOException, FTPException;

    boolean exists(String remoteFile) throws IOException, FTPException;

    /**
     * Returns the name the server stored the file under; UploadFileTask keeps it in its result.
     */
    String put(String localPath, String remoteFile, boolean append) throws IOException, FTPException;

    void get(String localPath, String remoteFile) throws IOException, FTPException;

    byte[] get(String remoteFile) throws IOException, FTPException;

    /**
     * Affects the next put: UploadFileTask calls it just before put for WriteMode.RESUME.
     */
    void resume() throws FTPException;

    void delete(String remoteFile) throws IOException, FTPException;

    void rename(String from, String to) throws IOException, FTPException;

    void rmdir(String dir) throws IOException, FTPException;

    void rmdir(String dir, boolean recursive) throws IOException, FTPException, ParseException;

    void mdelete(FileFilter filter) throws IOException, FTPException, ParseException;

    void mdelete(String remoteDir, FileFilter filter, boolean recurse) throws IOException, FTPException, ParseException;

    void mget(String remoteDir, String localDir, FileFilter filter, boolean recurse)
            throws IOException, FTPException, ParseException;

    void setCountBeforeSleep(int count);

    void setSleepEnabled(boolean sleepEnabled);

    void setSleepTime(int sleepTime);

    /**
     * UploadStreamTask passes this interval to the stream it opens, after setupProgressMonitoring
     * has set it from the result.
     */
    long getMonitorInterval();

    void setMonitorInterval(long interval);

    /**
     * setupProgressMonitoring registers a SingleTransferTask here, which then relays transfer
     * start, completion and byte counts.
     */
    void setProgressMonitorEx(FTPProgressMonitorEx monitor);

    void quit() throws IOException, FTPException;

    void quitImmediately() throws IOException, FTPException;

    void mkdir(String dir) throws IOException, FTPException;

    long size(String remoteFile) throws IOException, FTPException;

    Date modtime(String remoteFile) throws IOException, FTPException;

    void setModTime(String remoteFile, Date modifiedTime) throws IOException, FTPException;

    String system() throws IOException, FTPException;

    /**
     * Same append flag as the file overload; UploadByteArrayTask passes true only for
     * WriteMode.APPEND and ignores the returned name.
     */
    String put(byte[] bytes, String remoteFile, boolean append) throws IOException, FTPException;

    /**
     * UploadMultipleTask passes a null filter when neither a filter nor a wildcard was set.
     */
    void mput(String localDir, String remoteDir, FileFilter filter, boolean recurse)
            throws IOException, FTPException, ParseException;
}
