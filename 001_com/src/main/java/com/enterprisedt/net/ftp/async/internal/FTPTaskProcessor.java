package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPReply;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.async.AsyncCallback;
import com.enterprisedt.net.ftp.async.AsyncResult;
import com.enterprisedt.net.ftp.async.ConnectResult;
import com.enterprisedt.net.ftp.async.DisconnectResult;
import com.enterprisedt.net.ftp.async.ErrorListener;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class to manage FTP task threads and their connections
 */
public class FTPTaskProcessor {

    /** For logging output */
    protected static Logger log = Logger.getLogger("FTPTaskProcessor");

    /** Time after which an unused connection is considered stale */
    protected int staleTime = 15; // seconds

    /** Maximum idle time before disconnection */
    protected int maxIdleTime = 60 * 10; // 10 minutes   

    /** Number of worker threads we are configured to run */
    private int threadCount = 0;
    
    /** the threads we run */
    private TaskThread[] threads = null; 
    
    /** Last FTP reply we received */
    private FTPReply lastReply;
    
    /** Default connection context, set in the constructor */
    protected SecureConnectionContext masterContext = null;
    
    /** 
     * Specific credentials for a thread - registered by a task.
     * Maps from a thread name to a secure connection context
     */
    protected Hashtable threadContexts = new Hashtable();
    
    /** Our task queue */
    protected Vector taskQueue = null;    
    
    /** Error listeners */
    private Vector errorListeners = new Vector();
    
    /** Server disconnect callback */
    protected AsyncCallback.Disconnect disconnectCallback;
    
    /** Flags whether we have been shutdown */
    protected boolean shutdown = true; 

    /** The connection pool */
    protected FTPConnectionPool pool;   
    
    /** Keep alive */
    protected KeepAliveThread keepAlive = null;

    /**
     * Constructor
     * 
     * @param numThreads Number of worker threads to create
     * @param pool Connection pool
     * @param masterContext user's credentials connection details
     */
    public FTPTaskProcessor(int numThreads, 
                            FTPConnectionPool pool,
                            SecureConnectionContext masterContext) {
        
        // The processor starts in the shutdown state; no threads exist and addTask throws until
        // start() is called, even though the queue exists from here on.
        threadCount = numThreads;           
        this.pool = pool;
        this.masterContext = masterContext;
        taskQueue = new Vector();
    } 
    
    /**
     * Start the worker threads
     */
    public void start() {
        // Cleared before the threads are created so that their loops, which test this flag first,
        // do not exit at once. Calling start() twice replaces the array and leaves the earlier
        // threads unreachable by shutdown().
        shutdown = false;
        threads = new TaskThread[threadCount];
        for (int i = 0; i < threadCount; i++) {
            // The names must be unique, because threadContexts, inTaskThread() and shutdown() all
            // identify a worker by its thread name.
            threads[i] = new TaskThread("FTPThread_edt_" + i);  
            threads[i].start();
        }
    }    
    
    /**
     * Start the keep alive thread if it is not already running.
     */
    void startKeepAlive() {
        // Only one keep-alive thread runs at a time. shutdown() sets this back to null so a later
        // call can start a new one.
        if (keepAlive == null) {
            // work out sleeptime based on timeout to reduce likelihood
            // of connection losses
            log.info("Starting FTPKeepAlive thread");
            // A timeout of 0 or less keeps the default 30 second sleep. A positive timeout below
            // 60000 halves it; for example, 40000 gives 20000 ms.
            keepAlive = new KeepAliveThread("FTPKeepAlive", masterContext.getTimeout());
            keepAlive.start();
        }
    }

    /**
     * Get the last FTPReply received from the server.
     * 
     * @return FTPReply the last FTPReply
     */
    public FTPReply getLastReply()
    {
        return lastReply;
    }
    
    /**
     * Accessor method to get the number of threads.
     *
     * @return int Number of threads in pool
     */
    public int getThreadCount() 
    {
        return threadCount;
    }
    
    /**
     * Get the connection pool
     * 
     * @return FTPConnectionPool the pool
     */
    FTPConnectionPool getPool()
    {
        return pool;
    }
    
    /**
     * Get the connection context to use unless the user sets the context
     * explicitly. This is the context for the client user's credentials.
     * 
     * @return SecureConnectionContext the context for the client user
     */
    public SecureConnectionContext getMasterContext()
    {
    	return masterContext;
    }

    /**
     * Set disconnect callback - this allows the multi-threaded FTPClient
     * to notify the user if the connection to the server has been lost.
     * 
     * @param callback disconnect callback
     */
    public void setDisconnectCallback(AsyncCallback.Disconnect callback)
    {
        disconnectCallback = callback;
    }
    
    /**
     * Get the disconnect callback - this will be null unless explicitly set
     * 
     * @return AsyncCallback.Disconnect disconnect callback
     */
    public AsyncCallback.Disconnect getDisconnectCallback()
    {
        return disconnectCallback;
    }    
    
    /**
     * Flag if shutdown called.
     * 
     * @return boolean true if shutdown has been called
     */
    public boolean isShutdown() {
        return shutdown;
    }
    
    /**
     * Clear all tasks pending execution
     */
    public void clearTasks() {
        // Holds the same lock the workers wait on, so no worker can take a task halfway through
        // the clear.
        synchronized (taskQueue) {
            taskQueue.removeAllElements();
        }        
    }
    
    /**
     * Shutdown. Note that if the tasks are long running and we're not just
     * interrupting they will run to completion.
     * 
     * @param interrupt Whether to interrupt the threads (which do not actually 
     * call the stop method, so are not forced to stop).
     */
    public void shutdown(boolean interrupt) {
    	
    	// if already done, just ignore
        if (shutdown) {
            log.warn("Task processor already shutdown");
            return;
        }
            
        log.debug("shutdown(" + interrupt + ") called");
        
        // Set before the queue is cleared and the threads are joined; the workers poll this flag
        // every 500 ms and exit once they see it.
        shutdown = true; 
        
        // clear the tasks so that the threads can finish quickly
        clearTasks();
        
        // clear the map of thread user credentials
        threadContexts.clear();
        
        if (keepAlive != null) {
            // interrupt keep alive thread 
            log.debug("Interrupting keepalive thread");
            // The keep-alive loop swallows the interrupt and only ends when it next tests the
            // shutdown flag, so this join can last up to one sleep period.
            keepAlive.interrupt();               
            try {
                    keepAlive.join();
            } catch (InterruptedException e) {
                log.warn("join() interrupted in shutdown", e);
            }
            // Reset so that startKeepAlive() can create a new thread later.
            keepAlive = null;
        }
        
        // inerrupt other threads
        if (interrupt) {
            
            for (int i=0; i < threads.length; i++) {
                // Skips the current thread so that a task which calls shutdown on its own worker
                // does not interrupt itself and then wait on itself forever.
                if (!threads[i].getName().equals(Thread.currentThread().getName())) {
                    log.debug("Interrupting " + threads[i].getName());
                    threads[i].interrupt();
                }
            }
        }  
        
        // wait for the non-current processing threads to complete
        for (int i=0; i < threads.length; i++) {
            try {
                if (!threads[i].getName().equals(Thread.currentThread().getName())) {
                    log.debug("Waiting for " + threads[i].getName() + " to terminate"); 
                    // Blocks until the worker finishes its current task. Without an interrupt, a
                    // long-running task holds up shutdown until it completes.
                    threads[i].join();
                    log.debug(threads[i].getName() + " has terminated");
                }
            } catch (InterruptedException e) {
                log.warn("join() interrupted in shutdown", e);
            }
        }
        
        log.debug("FTPThreadPool shutdown");
    }
    
    /**
     * Adds a single task for execution
     * 
     * @param t The task to add
     */
    public void addTask(Task t) {
    
        // Refuses the task both before start() and after shutdown(), because shutdown is true in
        // both cases.
        if (shutdown) {    
            String s = "FTPThreadPool shutdown - cannot add task " + t.getId();
            log.error(s);
            throw new RuntimeException(s);
        }
        
        // apply default credentials context
        applyContext(t, masterContext);
        
        // add to queue and wake the waiting threads
        synchronized(taskQueue) {
            // notifyAll wakes every waiting worker; the ones that find the queue already empty go
            // back to waiting.
            taskQueue.addElement(t);
            taskQueue.notifyAll();
        }
        
        log.debug("Added task " + t.getId() + " to the queue for processing");
    }
    
    /**
     * Applies the context to the task. Uses either the thread context or the master
     * context if a thread context is unavailable. Uses a clone so that this can be changed
     * by the client later without affecting the task.
     * 
     * @param task Task instance to set the context on
     * @param context SecureConnectionContext default connection details
     */
    private void applyContext(Task task, SecureConnectionContext context) {
    	// The context parameter is not used. The clone is taken from the calling worker's
    	// registered context if there is one, and otherwise from masterContext.
    	SecureConnectionContext applicableContext = getApplicableContext();
    	
    	// clone it in case client decide to change it later in the processing of this task 
    	synchronized(applicableContext) {
    		// Cloning while holding the context's lock gives the task a consistent snapshot, so
    		// later client changes do not leak into a task that is already queued.
    		task.setContext((SecureConnectionContext)applicableContext.clone());
    	}
    }    
    
    /**
     * Determines if current thread in one of the worker threads
     * 
     * @return boolean true if in a task thread
     */
    public boolean inTaskThread() {
        boolean flag = false;
        String s;
        
        s = Thread.currentThread().getName();
        // Returns true only while a worker is running a task, since the entry is put just before
        // the task starts and removed in the finally block. An idle worker therefore reports
        // false.
        if (threadContexts.get(s) != null)
            flag = true;
        
        return flag;
    }
    
    /**
     * Gets the connection context registered for the current task thread.
     * If there isn't one (we're not in a task thread), then use the master context.
     * 
     * @return the applicable connection context to use
     */
    public SecureConnectionContext getApplicableContext() {
        SecureConnectionContext context = null;
        String threadName = Thread.currentThread().getName();
        // Looked up by thread name, so a task that queues further tasks from inside a worker
        // passes its own credentials on to them.
        if ((context = (SecureConnectionContext)threadContexts.get(threadName)) == null) {
        	log.debug("Using the master context");
        	context = masterContext;
        } 
        else {
        	log.debug("Using the current thread context");
        }
             
        return context;
    }
    
    /**
     * Register an error listener. 
     * 
     * @param listener Implementation of the ErrorListener
     */
    public void addErrorListener(ErrorListener listener) {
        errorListeners.addElement(listener);
    }
        
    /**
     * Notify the error listeners of an exception thrown in a callback.
     * 
     * @param result the current result (if available) or null
     * @param _t the exception that was thrown
     */
    void notifyError(AsyncResult result, Throwable _t) {
        
        // A null message is concatenated as the text "null"; a null _t throws here before any
        // listener is called.
        log.warn("Exception thrown in callback: " + _t.getMessage(), _t);

        // notify any listeners
        for (int i = 0; i < errorListeners.size(); i++) {
        		// A listener that throws is logged and skipped, so the remaining listeners are
        		// still notified.
        		ErrorListener listener = (ErrorListener)errorListeners.elementAt(i);
                try {
                    listener.onError(result, _t);
                } catch (Throwable x) {
                    // put this "unexpected" exception in the log, then
                    // ignore it
                    log.warn("Exception thrown in error handler ignored", x);
                }
        }
    }
    
    /**
     * Create a connection and connect it to the server using the master context.
     * 
     * @return FTPConnection a connection to the ftp server
     * @throws ConnectionException if connection cannot be made
     */
    protected FTPConnection createConnection()
    	throws ConnectionException {
    	Task task = null;
    	FTPConnection conn = null;
    	
    	try {
    		// Any failure in the pool is converted to ConnectionException and the original cause
    		// is only logged. At this point no connect task has run yet.
    		conn = pool.createConnection();
    	}
    	catch (Exception ex) {
    		String s = "Failed to create a connection";
    		log.error(s, ex);
    		throw new ConnectionException(s);
    	}
    	
    	ConnectResult result = new ConnectResult();
    	task = createConnectTask(result);
    	applyContext(task, masterContext);
        // Runs synchronously on the calling thread rather than through the queue, because the
        // caller needs the connected result straight away.
        task.run(conn);
        // On failure the pool connection is neither cleared nor freed here.
        if (!result.isSuccessful()) {
        	// wouldn't expect task.run to throw an exception, as the result will enclose it
        	throw new ConnectionException("Failed to obtain a connection");
        }
        log.debug("Connection created");
    	return conn;
    }    
    
    /**
     * Create a connection task for the given protocol
     */
    protected ConnectTask createConnectTask(ConnectResult result) throws ConnectionException {
        Protocol protocol = masterContext.getProtocol();
        // Chooses the task type from the master context's protocol only, regardless of any
        // per-thread context. An unrecognised protocol fails the connect.
        if (protocol.equals(Protocol.FTP)) 
            return new ConnectFTPTask(this, result, new ReconnectCallback());
        else if (protocol.equals(Protocol.SFTP)) 
            return new ConnectSFTPTask(this, result, new ReconnectCallback());
        else if (protocol.equals(Protocol.FTPS_EXPLICIT)) 
            return new ConnectFTPSETask(this, result, new ReconnectCallback());
        else if (protocol.equals(Protocol.FTPS_IMPLICIT)) 
            return new ConnectFTPSITask(this, result, new ReconnectCallback());
        else
            throw new ConnectionException("Unknown protocol: " + protocol.toString());
    }
    
    /**
     * Setter, package access. Server reply set in TaskThread.
     */
    static FTPReply setLastReply(FTPTaskProcessor obj, FTPReply reply)
    {
        // Written from the worker threads without synchronisation, so callers see the reply from
        // whichever task finished last.
        obj.lastReply = reply;
        return reply;
    }    
    
	/**
	 * Callback used when connecting new connections for the pool. It
	 * completes the connect result.
	 */
	protected class ReconnectCallback implements AsyncCallback.Connect
	{


	    public void onConnect(ConnectResult cr) throws FTPException, IOException
	    {
	        log.debug("Reconnection succeeded");
	        // Completion is notified before endAsync so that waiters on the result are released
	        // before it is ended.
	        cr.notifyComplete();
	        cr.endAsync();
	    }

	}

    /**
     * Runnable class to loop around calling a keep-alive 
     *
     */
    class KeepAliveThread extends Thread {
        
        /**
         * Milliseconds. It is shortened only when a positive timeout is less than twice this
         * value.
         */
        private int sleepTime = 30 * 1000;
        
        KeepAliveThread(String name, int timeout) {
            super(name);
            // use half the timeout if the default sleep time is
            // too long for it
            if (this.sleepTime*2 > timeout && timeout > 0)
                sleepTime = timeout/2;
            
            log.debug("KeepAlive sleeptime=" + sleepTime);
        }
        
        /**
         * Flags disconnection and removes all connections
         */
        private void disconnect(int reason) {
            
            // The false argument is passed straight to the pool, which disconnects every pooled
            // connection.
            pool.disconnect(false);
                        
            // call the disconnect callback
            if (disconnectCallback != null) {
                try {
                    DisconnectResult result = new DisconnectResult(false);
                    // fake completion, so that the notification is unconditional
                    result.setAsIfCompleted();
                    // The reason is 1 when the idle time exceeded maxIdleTime and 2 when a
                    // replacement connection could not be created.
                    result.setReason(reason);
                    disconnectCallback.onDisconnect(result);
                }
                catch (Exception e) {
                    log.error("Error calling disconnect callback: " + e.getMessage(), e);
                }
            }
        }
        
        /**
         * Loops around executing keep alive and sleeps periodically
         */
        public void run() {

            // Each pass through the loop checks out at most one free connection, so the pool is
            // checked one connection per sleep period.
            FTPConnection conn = null;
            
            // allow for stale amount of time to get past task in progress
            while (!shutdown && pool.isConnected()) {
                
                // first, check if we have timed out due to long idle
                if (pool.getLastUsedTime() + maxIdleTime * 1000 < System.currentTimeMillis()) {
                    // For example, with maxIdleTime 600 the pool is disconnected once 600000 ms
                    // have passed since the pool was last used. This check uses the pool's time,
                    // not any single connection's.
                    log.warn("Idle time has exceeded the maximum (" + maxIdleTime + 
                            " s) - disconnecting");
                    disconnect(1);
                    break;
                }                  
                
                // individually test connections
                try {                    
                	conn = null;
                	// Reset first so that a failed fetch leaves conn null and the connection from
                	// the previous pass is not reused.
                	conn = pool.getFreeConnection();
                }
                catch (ConnectionException ex) {
                	log.warn("Failed to get connection from pool", ex);
                }
                
                // check for shutdown a long time can be taken to get a connection
                if (shutdown) {
                    log.debug("Shutting down " + getName());
                    break;
                }

                // see if the connection has been used recently enough 
                if (conn!= null) {
                	// The most recent of the last use and the last wake-up is taken, so recent
                	// activity of either kind keeps the connection from being treated as stale.
                	long maxTime = Math.max(conn.getLastUsedTime(), conn.getLastWokenTime());
                	// With staleTime 15, a connection whose latest activity is more than 15000 ms
                	// ago gets its isConnected() check.
                	if ((maxTime + staleTime*1000) < System.currentTimeMillis()) {
                		
	                		log.debug("Calling keepAlive() on stale connection " + conn.toString() + 
	                    		" (maxtime=" + maxTime + ")");
		                	// test if connection still there
	                        if (!conn.isConnected()) {
		                    	// A replacement is created only while the pool is below its
		                    	// initial size. Otherwise the pool shrinks until demand creates
		                    	// more connections.
		                    	pool.clearConnection(conn);
	                        	
		                    	// check if we are below our minimum number - if not, create
	                        	// another to replace the one just destroyed
	                        	if (pool.getCurrentPoolSize() < pool.getInitialPoolSize()) {
			                    	log.debug("Creating new connection to replace trashed connection");
	                        		try {
	                        			conn = createConnection();
	                        		}
	                        		catch (Exception ex) {
	                        			log.error("Failed to create new connection - disconnecting", ex);
	                                    // Disconnecting the whole pool here stops the loop from
	                                    // retrying every period after the server has become
	                                    // unreachable.
	                                    disconnect(2);
	                        			break;
	                        		}
	                        	}
		                    	else {
		                    		log.debug("Pool size sufficient - not replacing trashed connection (yet)");
		                    	}
	                        }
                	}

	               	// Either the checked connection or its replacement goes back to the pool.
	               	// Without this it would stay checked out and be lost to the workers.
	               	if (conn != null)
	               		pool.freeConnection(conn);
                }
                
                try {
                    log.debug("Keep alive thread: sleeping for " + sleepTime + " ms");
                    // An interrupt from shutdown() only cuts the sleep short; the loop condition
                    // then sees the shutdown flag and exits.
                    sleep(sleepTime);
                }
                catch (InterruptedException e)
                {
                    // ignore
                }
            }   // end of undisconnected loop
                
            log.debug("Exiting FTPKeepAlive thread");
        }   // end of run method
        
    }   // end of KeepAliveThread subclass
        
    /**
     * Implemented as a thread
     *
     */
    class TaskThread extends Thread
    {
        /**
         * Constructor
         * @param name Name of the thread
         */
        TaskThread(String name) {
            super(name);        
        }
        
        /**
         * Run method loops around checking if there are any tasks
         * available and processing them. If none available, it waits
         * until one is added to the queue. This method loops until shutdown.
         */
        public void run() {
            
            Task task = null;
            boolean fail = false;
            boolean disconnectTask = false;
            FTPConnection conn = null;
            
            while(true) {
                
                fail = false;
                conn = null; 
            
                if (shutdown) {
                    log.info("FTPThread[" + getName() + "] exiting");            
                    return;
                }
                
                // get a task if there is one
                synchronized(taskQueue) {
                    while (taskQueue.isEmpty() && !shutdown) 
                        try {
                            // The 500 ms wait limit lets a worker notice shutdown even if no
                            // notify arrives.
                            taskQueue.wait(500);
                        }
                        catch (InterruptedException e) {
                            log.debug("Interrupted " + getName());                    
                        }
                        
                    // drop out if shutdown called (exits at the top of the loop)
                    if (shutdown) {
                        log.debug("Shutting down " + getName());
                        // Goes back to the top of the loop, where the shutdown test returns. The
                        // task variable still holds the previous task at this point.
                        continue;
                    }
                    
                    // Tasks are taken in FIFO order, and the wait loop guarantees the queue is not
                    // empty here.
                    task = (Task)taskQueue.elementAt(0);
                    taskQueue.removeElementAt(0);
                }
                
                
                try {
                    log.info("Processing task " + task.toString());
                    
                    // if this task was discarded, don't bother running it
                    if (task.getState().equals(TaskState.DISCARDED_STATE)) 
                        log.debug("Task " + task.toString() + " is discarded - not running");
                    else {
                                      
                        // store the user credentials
                        threadContexts.put(getName(), task.getContext());
                        
                        // Reset for each task so that a disconnect flag from an earlier task does
                        // not carry over.
                        disconnectTask = false;
                        try {
                            // if task type is negotiate a new connection get it out of the pool
                            if (task.getTaskType().equals(TaskType.a)) {
                            	// A new connection is created rather than taken from the pool.
                            	conn = pool.createConnection();
                            }
                            // if this is a disconnect task don't get a connection or 
                            // try to notify a disconnect listener as it will spin forever...
                            else if (task.getTaskType().equals(TaskType.b)) {
                            	// A disconnect task runs with conn null and uses no pool
                            	// connection.
                            	disconnectTask = true;
                            }
                            else {
                                conn = pool.getConnection();
                                
                                // double check that the connection is still active - if found to
                                // be inactive, clear it and get a new one
                                if (conn != null && !conn.isConnected()) {
                                	log.debug("Invalid connection retrieved - clearing");
                                    // Once cleared, the stale connection is no longer passed back
                                    // to the pool in the finally block.
                                    pool.clearConnection(conn);
                                    conn = null;
                                }
                                
                                // if no connection available, create one
                                if (conn == null) {
                                	log.debug("Creating new connection");
                                	conn = createConnection();
                                }
                                
                                // check user credentials are compatible with those
                                // in active session
                                task.getContext().checkCompatible(conn.getContext());
                            }
                        }
                        catch (Throwable t) {
                            task.setFailed(t);
                            // The failure is recorded on the task and the exception rethrown, so
                            // the outer handler clears the connection and notifies the error
                            // listeners.
                            throw t;
                        }
                        try {
                            task.run(conn);
                        }
                        finally {
                            // notify task's callback of completion
                            if (task.getTaskCallback() != null)
                                task.getTaskCallback().onComplete(task);
                            
                            // update last reply for all connections but SFTP
                            if (conn != null && !conn.getContext().getProtocol().equals(Protocol.SFTP))
                                setLastReply(FTPTaskProcessor.this, 
                                        ((FTPClient)conn.getClient()).getLastReply());
                        }
                        
                        
                        log.info("Processed task " + task.toString());
                                                
                        // if this is a disconnect task, notify disconnect callback
                        if (disconnectTask && disconnectCallback != null) {
                            
                            // make sure we're not attempting to notify with the current task's callback
                            if (((DisconnectTask)task).getCallback() != disconnectCallback) {
                                log.debug("Notifying disconnect callback");
                                // set the task context on the result, so client can use it
                                task.getResult().setLocalContext(task.getContext());
                                disconnectCallback.onDisconnect((DisconnectResult)task.getResult());
                                // prevent storage of context in result
                                task.getResult().setLocalContext(null);
                            }
                            else 
                                log.debug("Disconnect callback == task callback: not renotifying");    
                        }
                    }
                }
                catch (InternalTransferException e) {
                    log.error("FTPThread[" + getName() + "] - task " + 
                            task.toString() + " failed",  e);
                    // This exception type is only logged; unlike the Throwable branch below, the
                    // error listeners are not told about it.
                    fail = true;
                }
                catch (Throwable t) {
                    log.error("FTPThread[" + getName() + "] - task " + 
                            task.toString() + " failed",  t);
                    fail = true;
                    notifyError(task.getResult(), t);
                }
                finally {
                    
                    // unregister the user credentials
                    threadContexts.remove(getName());
                    
                    if (conn != null) {
                        if (fail) {
                            // A connection from a failed task is thrown away rather than reused,
                            // because its state is unknown.
                            pool.clearConnection(conn);
                            log.info("Cleared connection for task " + task.getId());
                        }
                        else {
                            pool.freeConnection(conn);
                        	// Marked fresh after being freed, which resets its stale timer for the
                        	// keep-alive check.
                        	pool.markConnectionAsFresh(conn);
                            log.info("Freed connection for task " + task.getId()); 
                        }
                    }                    
                    
                    log.info("Task " + task.getId() + " complete (FTPThread[" + 
                            getName() + "])"); 
                }
            }
        }
    }
}
