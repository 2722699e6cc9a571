/*
 * Declares one nested callback interface per asynchronous operation, and each method receives that
 * operation's result object, whose getters or endAsync() give the outcome. All but DownloadStream
 * declare a single method. A caller implements only the interfaces for the operations it starts
 * and passes the implementation with the request.
 */
package com.enterprisedt.net.ftp.async;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FileTransferInputStream;

import java.io.IOException;

/**
 * The callbacks of the asynchronous operations: each is called once its operation has finished,
 * with the operation's result. An exception thrown by a callback goes to the error listeners.
 */
public interface AsyncCallback {

    public interface ChangeDirectory {

        /**
         * The result's getRemoteDirectory() holds the directory actually changed into, which can
         * differ from the one first asked for.
         */
        public void onChangeDirectory(ChangeDirectoryResult result) throws FTPException, IOException;
    }

    public interface Connect {

        public void onConnect(ConnectResult result) throws FTPException, IOException;
    }

    public interface CreateDirectory {

        public void onCreateDirectory(CreateDirectoryResult result) throws FTPException, IOException;
    }

    public interface DeleteDirectory {

        public void onDeleteDirectory(DeleteDirectoryResult result) throws FTPException, IOException;
    }

    public interface DeleteFile {

        public void onDeleteFile(DeleteFileResult result) throws FTPException, IOException;
    }

    public interface DeleteMultipleFiles {

        public void onDeleteMultipleFiles(DeleteMultipleFilesResult result) throws FTPException, IOException;
    }

    public interface DirectoryList {

        /**
         * DirectoryList, DirectoryListCallback and DirectoryNameList share the method name
         * onDirectoryListed with different result types, so one class can implement all three as
         * overloads.
         */
        public void onDirectoryListed(DirectoryListResult result) throws FTPException, IOException;
    }

    public interface DirectoryListCallback {

        public void onDirectoryListed(DirectoryListCallbackResult result) throws FTPException, IOException;
    }

    public interface DirectoryNameList {

        public void onDirectoryListed(DirectoryNameListResult result) throws FTPException, IOException;
    }

    public interface Disconnect {

        /**
         * On the result, getReason() is 0 when the disconnect was asked for, and
         * isAlreadyDisconnected() tells whether the client was not connected.
         */
        public void onDisconnect(DisconnectResult result) throws FTPException, IOException;
    }

    public interface DownloadByteArray {

        /**
         * The downloaded bytes come from result.endAsync(), which rethrows the download's failure
         * instead of returning them.
         */
        public void onDownloadByteArray(DownloadByteArrayResult result) throws FTPException, IOException;
    }

    public interface DownloadFile {

        public void onDownloadFile(DownloadFileResult result) throws FTPException, IOException;
    }

    public interface DownloadMultiple {

        public void onDownloadMultiple(DownloadMultipleResult result) throws FTPException, IOException;
    }

    public interface DownloadStream {

        /**
         * Called once the download has finished, after onDownloadingStream below has handed over
         * the open stream.
         */
        public void onDownloadStream(DownloadStreamResult result) throws FTPException, IOException;

        /** Called once the stream is open, before it is read */
        public void onDownloadingStream(FileTransferInputStream stream, DownloadStreamResult result) throws FTPException, IOException;
    }

    public interface ExecuteCommand {

        public void onCommandExecuted(ExecuteCommandResult result) throws FTPException, IOException;
    }

    public interface Exists {

        /**
         * The answer is on result.exists(); endAsync() here only waits and rethrows a failure.
         */
        public void onExists(ExistsResult result) throws FTPException, IOException;
    }

    public interface GetModifiedTime {

        /**
         * GetModifiedTime and SetModifiedTime both receive a ModifiedTimeResult, whose
         * getModifiedTime() holds the time read or set.
         */
        public void onGetModifiedTime(ModifiedTimeResult result) throws FTPException, IOException;
    }

    public interface GetSystemType {

        public void onGetSystemType(GetSystemTypeResult result) throws FTPException, IOException;
    }

    public interface Rename {

        public void onRename(RenameResult result) throws FTPException, IOException;
    }

    public interface SetModifiedTime {

        public void onSetModifiedTime(ModifiedTimeResult result) throws FTPException, IOException;
    }

    public interface SetPermissions {

        public void onSetPermissions(PermissionsResult result) throws FTPException, IOException;
    }

    public interface Size {

        public void onSize(SizeResult result) throws FTPException, IOException;
    }

    public interface UploadByteArray {

        public void onUploadByteArray(UploadByteArrayResult result) throws FTPException, IOException;
    }

    public interface UploadFile {

        public void onUploadFile(UploadFileResult result) throws FTPException, IOException;
    }

    public interface UploadMultiple {

        public void onUploadMultiple(UploadMultipleResult result) throws FTPException, IOException;
    }

    public interface UploadStream {

        public void onUploadStream(UploadStreamResult result) throws FTPException, IOException;
    }
}
