package com.enterprisedt.net.ftp.async.internal;

import com.enterprisedt.net.ftp.EventListener;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FileStatistics;
import com.enterprisedt.net.ftp.Protocol;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.util.Vector;

/**
 * The connections of a client. A task takes a free connection and gives it back when done; while
 * all are busy, a new one is made up to the maximum, beyond which tasks wait. The pool keeps its
 * master context's connected state.
 */
public class FTPConnectionPool {

    private static Logger log = Logger.getLogger("FTPConnectionPool");

    /** The client's settings */
    private SecureConnectionContext context;

    /** Connections made at connect */
    private int initialPoolSize;

    /** Most connections at once */
    private int maxPoolSize;

    /** All connections of the pool */
    private Vector connections = new Vector();

    /** Connections not in use */
    private Vector freeConnections = new Vector();

    /** When a connection was last taken or given back */
    private long lastUsedTime = System.currentTimeMillis();

    /** Listener given to the connections */
    private EventListener listener;

    private FileStatistics statistics = new FileStatistics();

    public FTPConnectionPool(SecureConnectionContext context) {
        this(context, 1, 1);
    }

    public FTPConnectionPool(SecureConnectionContext context, int initialPoolSize, int maxPoolSize) {
        this.context = context;
        this.initialPoolSize = initialPoolSize;
        // The maximum is raised to at least the initial size. For example, initial 3 and max 2
        // gives a maximum of 3, so the connections made at connect always fit.
        this.maxPoolSize = Math.max(initialPoolSize, maxPoolSize);
    }

    /**
     * Makes a new connection, not yet connected, with a client of the context's protocol, and
     * counts it as in use.
     */
    public synchronized FTPConnection createConnection() throws FTPException {
        ProFTPClientInterface client;
        // Only SFTP gets an SSH client. Every other protocol gets the SSL client.
        if (context.getProtocol().equals(Protocol.SFTP))
            client = new SSHFTPClient();
        else
            client = new SSLFTPClient();
        // Each connection gets its own context clone, so the remote directory it tracks is its own
        // and does not move the master's.
        FTPConnection conn = new FTPConnection(client, (SecureConnectionContext)context.clone());
        conn.setListener(listener);
        // Added to connections but not to the free list, so it counts as in use until
        // freeConnection.
        connections.addElement(conn);
        lastUsedTime = System.currentTimeMillis();
        log.debug("Created " + conn);
        return conn;
    }

    /**
     * Takes a free connection, waiting while the pool is full and all are busy.
     *
     * @return a free connection, or null if there is none and a new one may be made
     */
    public synchronized FTPConnection getConnection() throws ConnectionException {
        // A loop and not an if: notifyAll wakes every waiter and another may take the freed
        // connection first. A wake from clearConnection opens a slot, which ends in null below.
        while (freeConnections.isEmpty()) {
            if (connections.size() < maxPoolSize)
                return null;
            try {
                wait();
            }
            catch (InterruptedException ex) {
                throw new ConnectionException("Interrupted waiting for a connection");
            }
        }
        lastUsedTime = System.currentTimeMillis();
        // The oldest free connection is taken first.
        return (FTPConnection)freeConnections.remove(0);
    }

    /**
     * Takes a free connection if there is one, without waiting.
     */
    public synchronized FTPConnection getFreeConnection() throws ConnectionException {
        // Never waits. Null here does not say whether a new connection may be made.
        return freeConnections.isEmpty() ? null : (FTPConnection)freeConnections.remove(0);
    }

    /**
     * Gives a connection back.
     */
    public synchronized void freeConnection(FTPConnection conn) {
        // Ignores connections no longer in the pool (already cleared) and ones already free, so
        // giving one back twice adds no duplicate.
        if (connections.contains(conn) && !freeConnections.contains(conn)) {
            freeConnections.addElement(conn);
            lastUsedTime = System.currentTimeMillis();
            notifyAll();
        }
    }

    /**
     * Drops a connection from the pool and closes it.
     */
    public synchronized void clearConnection(FTPConnection conn) {
        // Removed from both lists before closing, so no other thread can take it. The notify wakes
        // getConnection and disconnect waiters, since the count changed.
        connections.removeElement(conn);
        freeConnections.removeElement(conn);
        close(conn, true);
        notifyAll();
    }

    /**
     * Restarts the connection's stale timer.
     */
    public void markConnectionAsFresh(FTPConnection conn) {
        // Not synchronized: only the connection's own time changes, not the pool's.
        conn.setLastUsedTime(System.currentTimeMillis());
    }

    /**
     * Takes the free connections into a remote directory.
     */
    public synchronized void setFreeConnectionsDirectory(String remoteDir) throws IOException, FTPException {
        // Only free connections move. Busy ones keep the directory they are in.
        for (int i = 0; i < freeConnections.size(); i++)
            ((FTPConnection)freeConnections.elementAt(i)).setDirectory(remoteDir);
    }

    /**
     * The remote directory of a connection, or null if there is none.
     */
    public synchronized String getRemoteDirectory() {
        // The first connection stands for the whole pool.
        return connections.isEmpty() ? null : ((FTPConnection)connections.elementAt(0)).getContext().getRemoteDirectory();
    }

    /**
     * Closes all connections and marks the client disconnected.
     *
     * @param immediate close at once, else wait for the connections in use to be given back
     */
    public synchronized void disconnect(boolean immediate) {
        // When not immediate, waits until every connection is back. An interrupt ends the wait and
        // the connections are closed anyway.
        while (!immediate && freeConnections.size() < connections.size()) {
            try {
                wait();
            }
            catch (InterruptedException ex) {
                break;
            }
        }
        for (int i = 0; i < connections.size(); i++)
            close((FTPConnection)connections.elementAt(i), immediate);
        connections.removeAllElements();
        freeConnections.removeAllElements();
        // The master is marked disconnected even if closes failed, since close() only logs.
        context.setConnected(false);
        context.setRemoteDirectory(null);
        notifyAll();
    }

    private void close(FTPConnection conn, boolean immediate) {
        try {
            // A connection that never connected, such as after a failed connect, needs no quit.
            if (!conn.getClient().connected())
                return;
            if (immediate)
                conn.getClient().quitImmediately();
            else
                conn.getClient().quit();
        }
        catch (Exception ex) {
            // Logged, not thrown, so the remaining connections are still closed.
            log.warn("Failed to close " + conn + ": " + ex.getMessage());
        }
    }

    /**
     * Closes the connections if the client is still connected.
     */
    public void shutdown(boolean immediate) {
        if (isConnected())
            disconnect(immediate);
    }

    public boolean isConnected() {
        return context.isConnected();
    }

    public synchronized int getCurrentPoolSize() {
        return connections.size();
    }

    public int getInitialPoolSize() {
        return initialPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public synchronized long getLastUsedTime() {
        return lastUsedTime;
    }

    public FileStatistics getStatistics() {
        return statistics;
    }

    public EventListener getListener() {
        return listener;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }
}
