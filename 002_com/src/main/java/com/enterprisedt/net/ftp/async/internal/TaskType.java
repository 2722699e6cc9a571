package com.enterprisedt.net.ftp.async.internal;

/**
 * The kinds of task. The processor treats two specially: a connect task gets a new connection,
 * and a disconnect task none.
 */
public class TaskType {

    /** Connect */
    public static final TaskType a = new TaskType("Connect");

    /** Disconnect */
    public static final TaskType b = new TaskType("Disconnect");

    /** Download of a file */
    public static final TaskType d = new TaskType("Download");

    /** Directory listing */
    public static final TaskType f = new TaskType("DirectoryList");

    /** Deletion of a file or a directory */
    public static final TaskType i = new TaskType("Delete");

    /** Rename */
    public static final TaskType j = new TaskType("Rename");

    /** Deletion of several files */
    public static final TaskType p = new TaskType("DeleteMultiple");

    public static final TaskType DOWNLOAD_MULTIPLE = new TaskType("DownloadMultiple");

    public static final TaskType DOWNLOAD_STREAM = new TaskType("DownloadStream");

    public static final TaskType EXECUTE_COMMAND = new TaskType("ExecuteCommand");

    public static final TaskType EXISTS = new TaskType("Exists");

    /**
     * Both the file upload and the byte-array upload tasks use this type, so the type alone
     * doesn't tell them apart.
     */
    public static final TaskType UPLOAD = new TaskType("Upload");

    public static final TaskType UPLOAD_MULTIPLE = new TaskType("UploadMultiple");

    public static final TaskType UPLOAD_STREAM = new TaskType("UploadStream");

    public static final TaskType CHANGE_DIRECTORY = new TaskType("ChangeDirectory");

    public static final TaskType CREATE_DIRECTORY = new TaskType("CreateDirectory");

    public static final TaskType SIZE = new TaskType("Size");

    public static final TaskType MODIFIED_TIME = new TaskType("ModifiedTime");

    public static final TaskType PERMISSIONS = new TaskType("Permissions");

    public static final TaskType SYSTEM_TYPE = new TaskType("SystemType");

    /**
     * This name is what Task.toString shows after the id, e.g. "7:Size".
     */
    private String name;

    /**
     * The constructor is private, so only these constants exist. equals isn't overridden, so
     * comparing types compares identity.
     */
    private TaskType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
