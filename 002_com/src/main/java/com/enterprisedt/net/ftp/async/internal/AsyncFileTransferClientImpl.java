/*
 * Turns each asynchronous request into a result object plus a task, and hands the task to a task
 * processor that shares a connection pool and a secure context with this class. Each request
 * method stamps its result with the caller's tag and client and returns it as soon as the task is
 * queued. Most requests first check that the client's connected state is the one they need;
 * disconnect instead finishes at once when already disconnected. Connecting queues one connect
 * task per initial pool connection, all reporting through one internal callback. Single-item
 * transfers are also kept in a synchronized map so they can be cancelled together, and each
 * removes itself through onComplete.
 */
package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.AsyncFileTransferClient;
import com.enterprisedt.net.ftp.EventListener;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPReply;
import com.enterprisedt.net.ftp.FileStatistics;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.WriteMode;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.ChangeDirectoryResult;
import com.enterprisedt.net.ftp.async.ConnectResult;
import com.enterprisedt.net.ftp.async.CreateDirectoryResult;
import com.enterprisedt.net.ftp.async.DeleteDirectoryResult;
import com.enterprisedt.net.ftp.async.DeleteFileResult;
import com.enterprisedt.net.ftp.async.DeleteMultipleFilesResult;
import com.enterprisedt.net.ftp.async.DirectoryListResult;
import com.enterprisedt.net.ftp.async.DirectoryNameListResult;
import com.enterprisedt.net.ftp.async.DisconnectResult;
import com.enterprisedt.net.ftp.async.DownloadByteArrayResult;
import com.enterprisedt.net.ftp.async.DownloadFileResult;
import com.enterprisedt.net.ftp.async.DownloadMultipleResult;
import com.enterprisedt.net.ftp.async.DownloadStreamResult;
import com.enterprisedt.net.ftp.async.ErrorListener;
import com.enterprisedt.net.ftp.async.ExecuteCommandResult;
import com.enterprisedt.net.ftp.async.ExistsResult;
import com.enterprisedt.net.ftp.async.GetSystemTypeResult;
import com.enterprisedt.net.ftp.async.ModifiedTimeResult;
import com.enterprisedt.net.ftp.async.PermissionsResult;
import com.enterprisedt.net.ftp.async.RenameResult;
import com.enterprisedt.net.ftp.async.SizeResult;
import com.enterprisedt.net.ftp.async.UploadByteArrayResult;
import com.enterprisedt.net.ftp.async.UploadFileResult;
import com.enterprisedt.net.ftp.async.UploadMultipleResult;
import com.enterprisedt.net.ftp.async.UploadStreamResult;
import com.enterprisedt.util.debug.Logger;

import java.io.FileFilter;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Internal implementation of the asynchronous file transfer client.
 */
public class AsyncFileTransferClientImpl implements TaskCallback {

    /**
     * Debug logger; cancelAllTransfers is the only method that writes to it, reporting the number
     * of transfers and each cancelled task id.
     */
    private Logger logger =
        Logger.getLogger("AsyncFileTransferClientImpl");

    /** Processes the queued tasks of the client. */
    private FTPTaskProcessor taskProcessor;

    /** Class that maintains a pool of FTPConnections. */
    private FTPConnectionPool connectionPool;

    /** Connection settings and state. */
    private SecureConnectionContext context;

	/** Collection of active transfer tasks; each call locks the map, the lock the blocks below hold. */
	private Map activeTasks = Collections.synchronizedMap(new HashMap());

    /** Disconnect callback. */
    private AsyncCallback.Disconnect disconnectCallback;
    
    /** Passed on to disconnect tasks */
    private boolean persistentThreads = false;

    /**
     * Constructor.
     *
     * @param context full SSH/FTPS settings
     * @param initialPoolSize initial number of concurrent connections
     * @param maxPoolSize max number of concurrent connections
     */
    public AsyncFileTransferClientImpl(SecureConnectionContext context, 
    		int initialPoolSize, int maxPoolSize) {
        super();
        this.context = context;
        // The pool is built first because the processor is sized from the pool's maximum and is
        // handed the same pool; the processor gets the maximum plus one, so a maximum of 4 passes
        // 5.
        this.connectionPool = new FTPConnectionPool(context, initialPoolSize, maxPoolSize);
        this.taskProcessor = new FTPTaskProcessor(connectionPool.getMaxPoolSize() + 1,
                connectionPool, context);
    }

    /**
     * Constructor.
     *
     * @param context full SSH/FTPS settings
     */
    public AsyncFileTransferClientImpl(SecureConnectionContext context) {
        super();
        this.context = context;
        // The pool picks its own default sizes here; the processor is again sized from whatever
        // maximum the pool reports, plus one.
        this.connectionPool = new FTPConnectionPool(context);
        this.taskProcessor = new FTPTaskProcessor(connectionPool.getMaxPoolSize() + 1,
                connectionPool, context);
    }
    
    /**
     * Marks task threads as persistent and starts the task processor.
     */
    public void setPersistentThreads() {
        // Besides setting the flag this starts the processor. disconnectAsync reads the flag
        // whenever it builds a DisconnectTask, so only disconnect tasks created after this call
        // receive true.
        persistentThreads = true;
        taskProcessor.start();

    }

    /**
     * Determines whether the expected connected state matches the actual
     * connection state.  If not, an <code>FTPException</code> will be 
     * thrown.
     *
     * @param expectConnected states whether a connection is expected
     * @throws FTPException thrown on error
     */
    private void checkConnectionState(boolean expectConnected)
            throws FTPException {
        // Called with true by requests that need a live connection and with false only by
        // connectAsync, so a second connect fails before any connect task is queued.
        if(expectConnected && !isConnected()) {
            throw new FTPException("The file transfer client has not yet " +
                    "connected to the server.  The requested action cannot " +
                    "be performed until after a connection has been established.");
        } else if(!expectConnected && isConnected()){
            throw new FTPException("The file transfer client has already " +
                    "been connected to the server.  The requested action " +
                    "must be performed before a connection is established.");
        }
    }

    /**
     * Checks the supplied protocol against one required to perform some
     * operations, and raises an exception if necessary
     * 
     * @param protocol actual protocol used
     * @param required protocol required
     * 
     * @throws FTPException if protocol does not match
     */
    private void checkProtocolSupported(Protocol protocol, Protocol required) 
    throws FTPException {
        // Compares with equals, so only an exact match passes; setPermissionsAsync uses this to
        // allow permission changes only for SFTP, and any other protocol gets an exception naming
        // itself.
        if (!protocol.equals(required)) {
            throw new FTPException(protocol.toString() + 
                 " does not support this operation");
        }
    }
    
    /**
     * Determines whether this asynchronous tranfer client is currently
     * connected to the remote server yet or not.
     *
     * @return true if the file transfer client is connected to the remote host
     */
    public synchronized boolean isConnected() {
        // The answer comes from the shared context, not from the pool or the processor; this
        // method locks on this object, which is a separate lock from the one guarding activeTasks.
        return context.isConnected();
    }

    /**
     * Retrieves the <code>SecureConnectionContext</code> applicable to the
     * task processor.
     *
     * @return the task processor's <code>SecureConnectionContext</code>
     */
    public SecureConnectionContext getApplicableContext() {
        // Comes from the task processor rather than the context field held here; connectAsync
        // hands this processor-supplied context to every connect task and to the internal connect
        // callback.
        return taskProcessor.getApplicableContext();
    }
    
    /**
     * Sets the <code>EventListener</code> for the <code>FTPConnection</code> pool.
     *
     * @param listener an <code>EventListener</code> to be informed of transfer
     *        related events.
     */
    public void setEventListener(EventListener listener) {
    	// The listener is registered on the connection pool rather than on the task processor;
    	// task errors are reported separately through addErrorListener.
    	this.connectionPool.setListener(listener);
    }

    
    /**
     * Gets the currently maintained statistics.
     * 
     * @return statistics
     */
    public FileStatistics getStatistics()  {
    	// Statistics are held by the pool, so this returns whatever the pool has gathered.
    	return connectionPool.getStatistics();
    }
    
    /**
     * Retrieves the last reply received from the remote host.
     *
     * @return the last reply received from the remote host
     */
    public FTPReply getLastReply() {
        // Delegates to the processor, so the reply is not tied to any particular result object
        // returned by this class.
        return taskProcessor.getLastReply();
    }

    /**
     * Adds an error listener to the task processor.
     *
     * @param listener an <code>ErrorListener</code> to be notified of task
     *        related errors.
     */
    public void addErrorListener(ErrorListener listener) {
        this.taskProcessor.addErrorListener(listener);
    }

    /**
     * Shuts down the task processor and thread pools contained within this
     * file transfer client.
     *
     * @param immediate state whether an immediate shutdown is desired or
     *        whether tasks in the queue should be completed
     */
    public void shutdown(boolean immediate) {
        // The processor is stopped before the pool, so the task side is shut down before the
        // connections it draws on, and the same immediate flag governs both.
        this.taskProcessor.shutdown(immediate);
        this.connectionPool.shutdown(immediate);
    }

    /**
     * Returns one outer result for the whole connect, while each pooled connection gets its own
     * ConnectResult and task; throws if the client is already connected.
     */
    public ConnectResult connectAsync(AsyncFileTransferClient client, AsyncCallback.Connect callback, 
            Object tag) throws FTPException {        
        checkConnectionState(false);

        // Restart the task processor if it was shut down before adding
        // tasks to it.
        if(taskProcessor.isShutdown()) {
            // This makes connect usable again after a shutdown; the other request methods never
            // restart the processor themselves and rely on the start made here.
            this.taskProcessor.start();
        }

        // The outer result is what the caller receives; its tag and client are set before any
        // connect task exists.
        ConnectResult result = new ConnectResult();
        result.setTag(tag);
        result.setClient(client);
        // One connect task is made per connection of the initial pool, not the maximum; with an
        // initial size of 3 and a maximum of 10, three tasks are queued.
        int poolSize = connectionPool.getInitialPoolSize();

        // A single internal callback receives the processor, the pool size, the applicable
        // context, the caller's callback and the outer result, and every connect task reports to
        // it rather than to the caller's callback directly.
        InternalConnectCallback internalCallback = new InternalConnectCallback(
                taskProcessor, poolSize, taskProcessor.getApplicableContext(), 
                callback, result);

        // Each loop pass creates a fresh ConnectResult for its own task; this variable is just
        // reused, and none of these per-task results is returned.
        ConnectResult taskResult = null;
        for(int i = 0; i < poolSize; i++) {
            taskResult = new ConnectResult();
            ConnectTask task = createConnectTask(
                    taskProcessor.getApplicableContext(), taskResult, internalCallback);
            // The outer result keeps every connect task so callers can see the whole group; with
            // an initial pool size of 0 the loop runs no times and the result holds no tasks.
            result.addTask(task);
            taskProcessor.addTask(task);
        }

        return result;
    }

    /**
     * Creates a connect task for the protocol of the supplied context object.
     * 
     * @param context an <code>SecureConnectionContext</code> configured for the 
     *        server and account to connect to.
     * @param result the <code>ConnectResult</code> to hold the result of the
     *        asynchronous connect operation.
     * @param callback the <code>Connect</code> callback to notify when the
     *        task's asynchronous operation is complete.
     * @return a task configured for the requested context
     */
    private ConnectTask createConnectTask(SecureConnectionContext context, 
            ConnectResult result, AsyncCallback.Connect callback) {
        // The context parameter shadows the field of the same name; connectAsync passes the
        // processor's applicable context here, not the field.
        Protocol protocol = context.getProtocol();
        ConnectTask task = null;
        // The protocol is matched with equals against four values, each mapped to its own connect
        // task class: plain FTP, SFTP, explicit FTPS and implicit FTPS.
        if(protocol.equals(Protocol.FTP)) {
            task = new ConnectFTPTask(taskProcessor, result, callback);
        } else if(protocol.equals(Protocol.SFTP)) {
            task = new ConnectSFTPTask(taskProcessor, result, callback);
        } else if(protocol.equals(Protocol.FTPS_EXPLICIT)) {
            task = new ConnectFTPSETask(taskProcessor, result, callback);
        } else if(protocol.equals(Protocol.FTPS_IMPLICIT)) {
            task = new ConnectFTPSITask(taskProcessor, result, callback);
        }
        if (task != null) {
            // The context is attached after construction because none of the four task
            // constructors takes it.
            task.setContext(context);
            return task;
        }
        // Any other protocol ends in an unchecked RuntimeException rather than an FTPException, so
        // it propagates past connectAsync's declared throws clause.
        throw new RuntimeException("Unknown protocol: " + protocol.toString());
    }

    /**
     * The command text is carried only by the result object, which is the sole place the task can
     * read it from when it runs.
     */
    public ExecuteCommandResult executeCommandAsync(AsyncFileTransferClient client, 
            String command, AsyncCallback.ExecuteCommand callback, Object tag) throws FTPException {
        checkConnectionState(true);

        ExecuteCommandResult result = new ExecuteCommandResult(command);
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(
                new ExecuteCommandTask(taskProcessor, result, callback));

        return result;
    }

    /**
     * Query tasks like this one get no task callback and no entry in activeTasks, so
     * cancelAllTransfers does not reach them.
     */
    public GetSystemTypeResult getSystemTypeAsync(AsyncFileTransferClient client,
	    AsyncCallback.GetSystemType callback, Object tag) throws FTPException {
        checkConnectionState(true);
	
        GetSystemTypeResult result = new GetSystemTypeResult();
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(
                new GetSystemTypeTask(taskProcessor, result, callback));

        return result;
    }

    public DirectoryNameListResult directoryNameListAsync(
            AsyncFileTransferClient client, String filePath, boolean recursive,
            AsyncCallback.DirectoryNameList callback, Object tag) throws FTPException {
        checkConnectionState(true);

        // The path and the recursive flag are fixed on the result per request rather than taken
        // from the context.
        DirectoryNameListResult result = 
            new DirectoryNameListResult(filePath, recursive);
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(
                new DirectoryNameListTask(taskProcessor, result, callback));

        return result;
    }

    public DirectoryListResult directoryListAsync(AsyncFileTransferClient client, 
            String filePath, AsyncCallback.DirectoryList callback, Object tag) 
    throws FTPException {
        checkConnectionState(true);
        
        DirectoryListResult result = new DirectoryListResult(filePath);
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(new DirectoryListTask(taskProcessor, result, callback));

        return result;
    }

    /**
     * Byte array, file and stream downloads and uploads are the six transfers tracked for
     * cancellation, each following the same build, register and queue sequence as this method.
     */
    public DownloadByteArrayResult downloadByteArrayAsync(
            AsyncFileTransferClient client, String remoteFile, 
            AsyncCallback.DownloadByteArray callback, Object tag) throws FTPException {
        checkConnectionState(true);

        DownloadByteArrayResult result = new DownloadByteArrayResult(remoteFile);
        result.setTag(tag);
        result.setClient(client);
        // The notify interval is read from the context when the request is made and stored on the
        // result.
        result.setNotifyInterval(context.getTransferNotifyInterval()); 
        Task task = new DownloadByteArrayTask(taskProcessor, result, callback);
        // Registering this object as the task callback is what lets the finished task call
        // onComplete and drop its own entry from activeTasks.
        task.setTaskCallback(this);
        // The entry is added before the task is queued; were it added after, a task that finished
        // and reported first would remove nothing and leave a stale entry. Keys are Integer ids,
        // which compare by value, so onComplete can remove with a new Integer.
        activeTasks.put(new Integer(task.getId()), task);
        taskProcessor.addTask(task);

        return result;
    }

    public DownloadFileResult downloadFileAsync(AsyncFileTransferClient client,
            String remoteFile, String localFile, WriteMode mode, 
            AsyncCallback.DownloadFile callback, Object tag) throws FTPException {
        checkConnectionState(true);

        // Only APPEND is refused for file downloads; because the connection check runs first, an
        // unconnected client gets the connection error instead.
        if(mode.equals(WriteMode.APPEND)) {
            throw new FTPException("Append not supported for downloads");
        }

        DownloadFileResult result = new DownloadFileResult(remoteFile,
                localFile, mode);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(context.getTransferNotifyInterval()); 
        Task task = new DownloadFileTask(taskProcessor, result, callback);
        task.setTaskCallback(this);
        // Same register-then-queue order as the byte array download, so the completing task finds
        // its entry to remove.
        activeTasks.put(new Integer(task.getId()), task);
        taskProcessor.addTask(task);

        return result;
    }

    public DownloadStreamResult downloadStreamAsync(
            AsyncFileTransferClient client, String remoteFile, 
            AsyncCallback.DownloadStream callback, Object tag) throws FTPException {
        checkConnectionState(true);

        DownloadStreamResult result = new DownloadStreamResult(remoteFile);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(context.getTransferNotifyInterval()); 
        Task task = new DownloadStreamTask(taskProcessor, result, callback);
        task.setTaskCallback(this);
        // Stream downloads are tracked the same way, keyed by the task's id.
        activeTasks.put(new Integer(task.getId()), task);
        taskProcessor.addTask(task);

        return result;
    }

    /**
     * Unlike the byte array and stream uploads, this accepts every write mode, RESUME included.
     */
    public UploadFileResult uploadFileAsync(AsyncFileTransferClient client, 
            String localFile, String remoteFile, WriteMode mode, 
            AsyncCallback.UploadFile callback, Object tag) throws FTPException {
        checkConnectionState(true);

        UploadFileResult result = new UploadFileResult(localFile, 
                remoteFile, mode);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(context.getTransferNotifyInterval()); 
        Task task = new UploadFileTask(taskProcessor, result, callback);
        task.setTaskCallback(this);
        activeTasks.put(new Integer(task.getId()), task);
        taskProcessor.addTask(task);

        return result;        
    }

    public UploadByteArrayResult uploadByteArrayAsync(
            AsyncFileTransferClient client, byte[] data, String remoteFile, 
            WriteMode mode, AsyncCallback.UploadByteArray callback, Object tag)
            throws FTPException {
        checkConnectionState(true);

        // Byte array uploads refuse only RESUME, before any result or task is built; any other
        // mode is passed to the result.
        if(mode.equals(WriteMode.RESUME)) {
            throw new FTPException("Resume not supported for byte array uploads");
        }

        UploadByteArrayResult result = new UploadByteArrayResult(data, 
                remoteFile, mode);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(context.getTransferNotifyInterval()); 
        Task task = new UploadByteArrayTask(taskProcessor, result, callback);
        task.setTaskCallback(this);
        activeTasks.put(new Integer(task.getId()), task);
        taskProcessor.addTask(task);

        return result;
    }

    public UploadStreamResult uploadStreamAsync(AsyncFileTransferClient client,
            String remoteFile, WriteMode mode, AsyncCallback.UploadStream callback, Object tag) 
    throws FTPException {
        checkConnectionState(true);

        // Stream uploads follow the byte array rule: RESUME is rejected before anything is created
        // or queued.
        if(mode.equals(WriteMode.RESUME)) {
            throw new FTPException("Resume not supported for stream uploads");
        }

        UploadStreamResult result = new UploadStreamResult(remoteFile, 
                mode);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(context.getTransferNotifyInterval()); 
        Task task = new UploadStreamTask(taskProcessor, result, callback);
        task.setTaskCallback(this);
        // Registered like the other single transfers so cancelAllTransfers can reach it.
        activeTasks.put(new Integer(task.getId()), task);
        taskProcessor.addTask(task);

        return result;
    }

    public SizeResult getSizeAsync(AsyncFileTransferClient client, 
            String remoteFile, AsyncCallback.Size callback, Object tag) throws FTPException {
        checkConnectionState(true);

        SizeResult result = new SizeResult(remoteFile);
        result.setTag(tag);
        result.setClient(client);
        // Size lookups are queued without tracking, like the other queries.
        taskProcessor.addTask(new SizeTask(taskProcessor, result, callback));

        return result;
    }

    public ModifiedTimeResult getModifiedTimeAsync(AsyncFileTransferClient client,
            String remoteFile, AsyncCallback.GetModifiedTime callback, Object tag) 
    throws FTPException {
        checkConnectionState(true);

        ModifiedTimeResult result = new ModifiedTimeResult(remoteFile);
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(new GetModifiedTimeTask(taskProcessor, result, callback));

        return result;
    }
    
    public ModifiedTimeResult setModifiedTimeAsync(AsyncFileTransferClient client,
            String remoteFile, Date newModifiedTime, AsyncCallback.SetModifiedTime callback, 
            Object tag) throws FTPException {
        checkConnectionState(true);

        ModifiedTimeResult result = new ModifiedTimeResult(remoteFile);
        // The new time is placed on the result before queuing, since the result is the only object
        // through which the task can learn what to set.
        result.setModifiedTime(newModifiedTime);
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(new SetModifiedTimeTask(taskProcessor, result, 
            callback));

        return result;
    }
    
    public PermissionsResult setPermissionsAsync(AsyncFileTransferClient client,
            String remoteFile, int permissions, AsyncCallback.SetPermissions callback, 
            Object tag) throws FTPException {
        checkConnectionState(true);
        // The protocol is read from the context field, and this check runs after the connection
        // check, so an unconnected client gets the connection error first; only SFTP passes.
        checkProtocolSupported(context.getProtocol(), Protocol.SFTP);

        PermissionsResult result = new PermissionsResult(remoteFile);
        // The permission value rides on the result, as the modified time does for
        // setModifiedTimeAsync.
        result.setPermissions(permissions);
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(new SetPermissionsTask(taskProcessor, result, 
            callback));

        return result;
    }
    
    public ExistsResult existsAsync(AsyncFileTransferClient client,
            String fileName, AsyncCallback.Exists callback, Object tag) throws FTPException {
        checkConnectionState(true);

        ExistsResult result = new ExistsResult(fileName);
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(new ExistsTask(taskProcessor, result, callback));

        return result;
    }

    public DeleteFileResult deleteFileAsync(AsyncFileTransferClient client,
            String remotePath, AsyncCallback.DeleteFile callback, Object tag) 
    throws FTPException {
        checkConnectionState(true);

        DeleteFileResult result = new DeleteFileResult(remotePath);
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(new DeleteFileTask(taskProcessor, result, callback));

        return result;
    }

    /**
     * The four deleteMultipleFilesAsync overloads differ only in how the result is built, by
     * filter or wildcard and with or without a directory and recursion; all queue the same task
     * class.
     */
    public DeleteMultipleFilesResult deleteMultipleFilesAsync(
            AsyncFileTransferClient client, FileFilter filter, 
            AsyncCallback.DeleteMultipleFiles callback, Object tag) throws FTPException {
        checkConnectionState(true);

        DeleteMultipleFilesResult result = new DeleteMultipleFilesResult(filter);
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(
                new DeleteMultipleFilesTask(taskProcessor, result, callback));

        return result;
    }

    public DeleteMultipleFilesResult deleteMultipleFilesAsync(
            AsyncFileTransferClient client, String wildCard, 
            AsyncCallback.DeleteMultipleFiles callback, Object tag) throws FTPException {
        checkConnectionState(true);

        DeleteMultipleFilesResult result = 
            new DeleteMultipleFilesResult(wildCard);
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(
                new DeleteMultipleFilesTask(taskProcessor, result, callback));

        return result;
    }

    public DeleteMultipleFilesResult deleteMultipleFilesAsync(
            AsyncFileTransferClient client, String remoteDirPath, 
            String wildCard, boolean recurse, AsyncCallback.DeleteMultipleFiles callback,
            Object tag) throws FTPException {
        checkConnectionState(true);

        DeleteMultipleFilesResult result = 
            new DeleteMultipleFilesResult(remoteDirPath, wildCard, recurse);
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(
                new DeleteMultipleFilesTask(taskProcessor, result, callback));

        return result;
    }

    public DeleteMultipleFilesResult deleteMultipleFilesAsync(
            AsyncFileTransferClient client, String remoteDirPath, 
            FileFilter filter, boolean recurse, AsyncCallback.DeleteMultipleFiles callback,
            Object tag) throws FTPException {
        checkConnectionState(true);

        DeleteMultipleFilesResult result = 
            new DeleteMultipleFilesResult(remoteDirPath, filter, recurse);
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(
                new DeleteMultipleFilesTask(taskProcessor, result, callback));

        return result;
    }

    public RenameResult renameAsync(AsyncFileTransferClient client,
            String fromName, String toName, AsyncCallback.Rename callback, Object tag)
            throws FTPException {
        checkConnectionState(true);

        RenameResult result = new RenameResult(fromName, toName);
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(new RenameTask(taskProcessor, result, callback));

        return result;
    }

    public ChangeDirectoryResult changeDirectoryAsync(AsyncFileTransferClient client,
            String remoteDir, AsyncCallback.ChangeDirectory callback, Object tag) 
    throws FTPException {
        checkConnectionState(true);

        ChangeDirectoryResult result = new ChangeDirectoryResult(remoteDir);
        result.setTag(tag);
        result.setClient(client);
        // taskProcessor.inTaskThread() is evaluated now, on the thread making the request, and its
        // value is fixed in the task rather than re-read when the task runs.
        taskProcessor.addTask(new ChangeDirectoryTask(taskProcessor, result, 
                callback, taskProcessor.inTaskThread()));

        return result;
    }

    public ChangeDirectoryResult changeToParentDirectoryAsync(
            AsyncFileTransferClient client, AsyncCallback.ChangeDirectory callback, Object tag) 
    throws FTPException {
        checkConnectionState(true);

        // The parent directory is reached by passing the literal ".." path through the same task
        // class that changeDirectoryAsync uses.
        ChangeDirectoryResult result = new ChangeDirectoryResult("..");
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(new ChangeDirectoryTask(taskProcessor, result, 
                callback, taskProcessor.inTaskThread()));

        return result;
    }

    public CreateDirectoryResult createDirectoryAsync(
            AsyncFileTransferClient client, String remoteDir, 
            AsyncCallback.CreateDirectory callback, Object tag) throws FTPException {
        checkConnectionState(true);

        CreateDirectoryResult result = new CreateDirectoryResult(remoteDir);
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(new CreateDirectoryTask(taskProcessor, result, 
                callback));

        return result;
    }

    public DeleteDirectoryResult deleteDirectoryAsync(
            AsyncFileTransferClient client, String remoteDir, 
            AsyncCallback.DeleteDirectory callback, Object tag) throws FTPException {
        checkConnectionState(true);

        DeleteDirectoryResult result = new DeleteDirectoryResult(remoteDir);
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(new DeleteDirectoryTask(taskProcessor, result, 
                callback));

        return result;
    }

    public DeleteDirectoryResult deleteDirectoryAsync(
            AsyncFileTransferClient client, String remoteDir, boolean recurse,
            AsyncCallback.DeleteDirectory callback, Object tag) throws FTPException {
        checkConnectionState(true);

        // This overload adds the recurse flag to the result; the one above builds it from the
        // directory alone.
        DeleteDirectoryResult result = 
            new DeleteDirectoryResult(remoteDir, recurse);
        result.setTag(tag);
        result.setClient(client);
        taskProcessor.addTask(new DeleteDirectoryTask(taskProcessor, result, 
                callback));

        return result;
    }

    /**
     * Multiple uploads set a notify interval but get no task callback and no activeTasks entry, so
     * cancelAllTransfers does not cancel them.
     */
    public UploadMultipleResult uploadMultipleAsync(
            AsyncFileTransferClient client, String myWildcard, 
            FileFilter filefilter, AsyncCallback.UploadMultiple callback, Object tag) 
    throws FTPException {
        checkConnectionState(true);

        // This overload leaves the remote directory null and recursion off.
        UploadMultipleResult result = new UploadMultipleResult(myWildcard,
                null, filefilter, false);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(context.getTransferNotifyInterval()); 
        taskProcessor.addTask(new UploadMultipleTask(taskProcessor, result, 
                callback));

        return result;
    }

    public UploadMultipleResult uploadMultipleAsync(
            AsyncFileTransferClient client, String localDir, 
            String wildcard, AsyncCallback.UploadMultiple callback, Object tag) 
    throws FTPException {
        checkConnectionState(true);

        // Here the local directory and wildcard are given, while the remote directory stays null
        // and recursion off.
        UploadMultipleResult result = 
            new UploadMultipleResult(localDir, null, wildcard, false);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(context.getTransferNotifyInterval()); 
        taskProcessor.addTask(new UploadMultipleTask(taskProcessor, result, 
                callback));

        return result;
    }

    public UploadMultipleResult uploadMultipleAsync(
            AsyncFileTransferClient client, String localDir, 
            String remoteDir, String wildcard, boolean recurse, 
            AsyncCallback.UploadMultiple callback, Object tag) throws FTPException {
        checkConnectionState(true);

        UploadMultipleResult result = 
            new UploadMultipleResult(localDir, remoteDir, wildcard, recurse);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(context.getTransferNotifyInterval()); 
        taskProcessor.addTask(new UploadMultipleTask(taskProcessor, result, 
                callback));

        return result;
    }

    public UploadMultipleResult uploadMultipleAsync(
            AsyncFileTransferClient client, String localDir, 
            String remoteDir, FileFilter filter, boolean recurse, 
            AsyncCallback.UploadMultiple callback, Object tag) throws FTPException {
        checkConnectionState(true);

        UploadMultipleResult result = 
            new UploadMultipleResult(localDir, remoteDir, filter, recurse);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(context.getTransferNotifyInterval()); 
        taskProcessor.addTask(new UploadMultipleTask(taskProcessor, result, 
                callback));

        return result;
    }

    /**
     * Multiple downloads, like multiple uploads, are queued without registration in activeTasks.
     */
    public DownloadMultipleResult downloadMultipleAsync(
            AsyncFileTransferClient client, String remoteDir, 
            FileFilter filefilter, AsyncCallback.DownloadMultiple callback, Object tag) 
    throws FTPException {
        checkConnectionState(true);

        // This overload leaves the local directory null and recursion off.
        DownloadMultipleResult result = 
            new DownloadMultipleResult(remoteDir, null, filefilter, false);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(context.getTransferNotifyInterval()); 
        taskProcessor.addTask(new DownloadMultipleTask(taskProcessor, result, 
                callback));

        return result;
    }

    public DownloadMultipleResult downloadMultipleAsync(
            AsyncFileTransferClient client, String remoteDir, 
            String wildcard, AsyncCallback.DownloadMultiple callback, Object tag) 
    throws FTPException {
        checkConnectionState(true);

        DownloadMultipleResult result = 
            new DownloadMultipleResult(remoteDir, null, wildcard, false);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(context.getTransferNotifyInterval()); 
        taskProcessor.addTask(new DownloadMultipleTask(taskProcessor, result, 
                callback));

        return result;
    }

    public DownloadMultipleResult downloadMultipleAsync(
            AsyncFileTransferClient client, String remoteDir, 
            String localDir, String wildcard, boolean recurse, 
            AsyncCallback.DownloadMultiple callback, Object tag) throws FTPException {
        checkConnectionState(true);

        DownloadMultipleResult result = 
            new DownloadMultipleResult(remoteDir, localDir, wildcard, recurse);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(context.getTransferNotifyInterval()); 
        taskProcessor.addTask(new DownloadMultipleTask(taskProcessor, result, 
                callback));

        return result;
    }

    public DownloadMultipleResult downloadMultipleAsync(
            AsyncFileTransferClient client, String remoteDir, 
            String localDir, FileFilter filter, boolean recurse, 
            AsyncCallback.DownloadMultiple callback, Object tag) throws FTPException {
        checkConnectionState(true);

        DownloadMultipleResult result = 
            new DownloadMultipleResult(remoteDir, localDir, filter, recurse);
        result.setTag(tag);
        result.setClient(client);
        result.setNotifyInterval(context.getTransferNotifyInterval()); 
        taskProcessor.addTask(new DownloadMultipleTask(taskProcessor, result, 
                callback));

        return result;
    }

    /**
     * Sets the disconnect callback.
     * 
     * @param callback may be null
     */
    public void setDisconnectCallback(AsyncCallback.Disconnect callback) {
        // The callback is kept here and also handed to the processor; the getter returns the
        // reference kept here, not one read back from the processor.
        this.disconnectCallback = callback;
        this.taskProcessor.setDisconnectCallback(callback);        
    }
    
    /**
     * Gets the disconnect callback.
     * 
     * @return Disconnect, may be null
     */
    public AsyncCallback.Disconnect getDisconnectCallback() { 
        return disconnectCallback;
    }

    /**
     * Unlike the other requests this never throws for the connection state: when not connected it
     * completes the result at once instead of queuing a task.
     */
    public DisconnectResult disconnectAsync(AsyncFileTransferClient client,
    		boolean quiet, 
            AsyncCallback.Disconnect callback, Object tag) {

        DisconnectResult result = new DisconnectResult(quiet);
        result.setTag(tag);
        result.setClient(client);

        if(isConnected()) { 
            // persistentThreads is read at this moment, so the DisconnectTask receives whatever
            // value the flag holds when this request is made.
            taskProcessor.addTask(new DisconnectTask(taskProcessor, 
                persistentThreads, result, callback));
        } else {
            // No task exists in this branch, so the supplied callback is never invoked; the result
            // is marked complete, already disconnected and successful on the calling thread.
            result.notifyComplete();
            result.setAlreadyDisconnected(true);
            result.setSuccessful(true);
        }

        return result;
    }
    
    /**
     * Cancels all transfer tasks that are currently active.
     */
    public void cancelAllTransfers() {
    	
    	// Iterating the values view of a synchronized map requires holding the map's lock by hand;
    	// holding it also makes onComplete wait, so no entry is removed mid-iteration.
    	synchronized (activeTasks) {
    		logger.debug("Cancelling " + activeTasks.size() + " transfer(s)");
    		Collection transfers = activeTasks.values();
    		for (Iterator i = transfers.iterator(); i.hasNext(); ) {
    			Task task = (Task)i.next();
    			logger.debug("Cancelling transfer task (id=" + 
    					task.getId() + ")");
    			// Each task is only asked to cancel; whatever it does next, its entry is dropped
    			// by the clear below.
    			task.cancel();
    		}	
    		// After the clear, a cancelled task that later calls onComplete finds no entry and the
    		// remove does nothing; transfers requested afterwards are added as new entries.
    		activeTasks.clear();		
		}
    	
    }
    
    /**
	 * @see com.enterprisedt.net.ftp.async.internal.TaskCallback#onComplete(com.enterprisedt.net.ftp.async.internal.Task)
	 */
	public void onComplete(Task task) {
		// Takes the same lock as cancelAllTransfers, so a removal waits until a cancel sweep ends;
		// a new Integer built from the same id equals the stored key, so the right entry is
		// removed.
		synchronized (activeTasks) {
			// transfer is complete, remove from the active collection
			activeTasks.remove(new Integer(task.getId()));
		}
	}
}
