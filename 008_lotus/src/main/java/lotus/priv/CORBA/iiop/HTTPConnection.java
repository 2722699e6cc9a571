/*
 * Carries GIOP messages over HTTP instead of a direct socket. On the client side, send builds a
 * URL from a tunnel address held in the profile plus host, port and oneway query parameters, posts
 * the marshalled request, keeps the response body in inputStream, and createInputStream wraps it
 * in an IIOPInputStream over this connection. On the server side, the second constructor takes
 * already-open streams; processInput hands requests and locate requests to the ORB and writes
 * reply headers into out, which sendReply then copies to outputStream. processInput raises
 * requestCount on entry, and every early return lowers it again.
 */
package lotus.priv.CORBA.iiop;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;

import lotus.priv.CORBA.portable.OperationDescriptor;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;

/**
 * Connects a client to a tunnel protocol 
 */
public final class HTTPConnection extends Connection
{
    protected String remote_host;
    protected int remote_port;
    /**
     * Set only by the client constructor; send reads the tunnel address from it, so send needs a
     * connection built that way.
     */
    protected Profile iop;
    protected int requestCount = 0;
    /**
     * On the client each send replaces this with the new HTTP response body, which getInputStream
     * then returns.
     */
    InputStream inputStream;
    OutputStream outputStream;


    /**
     * Constructs a new HTTP Connection object.
     */
    public HTTPConnection (ORB orb, String remote_host, int remote_port, ConnectionTable table, Profile p)
    {
	this.orb = orb;
	this.remote_host = remote_host;
	this.remote_port = remote_port;
	this.connectionTable = table;
	iop = p;

	if (debug) dprint("New HTTPConnection for " + remote_host + " at " + remote_port);
    }

    /**
     * Constructs a new HTTP Connection object for the server side
     */
    public HTTPConnection (ORB orb, String remote_host, int remote_port, InputStream is, OutputStream os)
    {
	this.orb = orb;
	this.remote_host = remote_host;
	this.remote_port = remote_port;
	this.inputStream = is;
	this.outputStream = os;

	if (debug) dprint("New HTTPConnection for " + remote_host + " at " + remote_port);
    }


    /**
     * Returns the ORB that created this CORBA HTTP object.
     */
    public ORB getOrb() {
	return orb;
    }


    public InputStream getInputStream()
    {
	return inputStream;
    }


    /**
     * Invokes a method on a CORBA HTTP connection
     */
    public IIOPInputStream invoke(IIOPOutputStream out, OperationDescriptor op)
	throws SystemException
    {
	// One-way operations get null back, since no reply is read.
	return send(out, op.isOneWay());
    }

    public IIOPInputStream send(IIOPOutputStream out, boolean oneway)
    {
	if (debug) dprint("HTTPConnection:send: send/receive http tunnel");

	try {
	    // tagged component holding the tunnel servlet URL
	    String tunnelURL = new String(iop.getTaggedComponent(1229081859),0);
	    
	    String url = tunnelURL + "?" + "httprequest=true"
		+ "&host="        + remote_host
		+ "&port="        + remote_port
		+ "&oneway="      + oneway;

	    URLConnection connection = new URL(url).openConnection();
	    connection.setDoOutput(true);
	    connection.setDoInput(true);
	    connection.setRequestProperty("Content-Type", "jbroker/binary");
	
	    // The request body must be fully written before getInputStream is called, because that
	    // call sends the request and waits for the response.
	    outputStream = connection.getOutputStream();
	    PrintStream ps = new PrintStream(outputStream);

	    out.writeTo(outputStream);

	    // A line terminator follows the message bytes and is flushed through to the connection.
	    ps.println("");
	    ps.flush();

	    // The response stream is taken before the output is closed.
	    inputStream = connection.getInputStream();

	    // this closes the outputstream
	    outputStream.close();

	    if (oneway) {
		return null;
	    }
	    else return createInputStream();

	} catch (Exception e) {
	    // Any failure, such as a malformed URL or an I/O error, becomes COMM_FAILURE minor 3 with
	    // COMPLETED_NO; the cause is attached only when ORB.g_initCause is set.
	    COMM_FAILURE ex = new COMM_FAILURE(3, CompletionStatus.COMPLETED_NO);
	    if (ORB.g_initCause) ex.initCause(e);
	    throw ex;
	}
    }



    public void sendReply(IIOPOutputStream out)
	throws Exception
    {
	try {
	    // Writes to the stream given to the server-side constructor.
	    out.writeTo(outputStream);

	    outputStream.flush();
	} catch (Exception e) {
	}

    }



    public IIOPInputStream createInputStream()
	throws Exception
    {
	IIOPInputStream in = new IIOPInputStream (orb, this);
	Message message = null;
	boolean moreFragments = false;

	// Both factories build the stream over this connection and call prefill before returning it.
	in.prefill();
	return in;
    }

    public IIOPInputStream createServerInputStream()
	throws Exception
    {
	IIOPInputStream in = new IIOPInputStream (orb, this);
	in.prefill();
	return in;
    }


    public int		getRequestCount()
    {
	return requestCount;
    }

    /**
     * Synchronized so that concurrent increments and decrements are not lost.
     */
    public synchronized void requestBegins()
    {
	requestCount++;
    }

    public synchronized void requestEnds()
    {
	requestCount--;
    }

    public void stampTime()
    {
	if (connectionTable != null)
	    connectionTable.stampTime(this);
    }


    public void print()
    {
	System.out.println("  Connection for " 
                           + remote_host + " @ "
                           + remote_port);
	System.out.println("    Time stamp = " + timeStamp);
    }


    public void delete()
    {
    }

    void delete(int msecs)
    {
    }

    /**
     * Reports not busy no matter what requestCount holds.
     */
    public boolean isBusy()
    {
	return false;
    }

    public void cleanUp(String message)
	throws Exception
    {
    }


    public void processInput(IIOPInputStream in, IIOPOutputStream out)
	throws SystemException
    {
	Message message = in.getMessage();
	requestBegins();

	int messageType = message.getType();
	switch (messageType) {
	case Message.MSG_Request: {
	    try {
		orb.dispatch(in, out);

		// A request that expects no response gets no reply, so the count drops and nothing more is
		// written; otherwise control breaks out with the reply left in out.
		if (!((RequestMessage)message).isResponseExpected()) {
		    requestEnds();
		    return;
		}
	    } catch (ForwardException e) {
		// A forward is answered with a LOCATION_FORWARD reply header followed by the IOR of the
		// new target.
		ReplyMessage reply = new ReplyMessage(null, message.getRequestId(),
							    ReplyMessage.LOCATION_FORWARD);
		reply.write(out);
		out.setMessage(reply);
		e.getIOR().write(out);
	    } catch (SystemException e) {
 		e.printStackTrace();
		try {
		    // If the exception reply itself cannot be written, the count is lowered and processing
		    // stops.
		    out.sendSystemException(e,  message.getRequestId());
		} catch (Exception ex) {
		    requestEnds();
		    return;
		}
	    } catch (Exception e) {
		e.printStackTrace();
		// Exceptions other than system ones reach the client as INTERNAL.
		INTERNAL ex = new INTERNAL();
		try {
		    out.sendSystemException(ex,  message.getRequestId());
		} catch (Exception ex2) {
		    requestEnds();
		    return;
		}
	    }

	    break;
	}

	case Message.MSG_LocateRequest: {
	    LocateRequestMessage request = (LocateRequestMessage)message;
	    int requestId = message.getRequestId();
	    try {
		// A normal return from locate means OBJECT_HERE; a forward adds the new IOR; any other
		// failure answers UNKNOWN_OBJECT.
		orb.locate(in, out);
		LocateReplyMessage reply = new LocateReplyMessage(requestId,
								  LocateReplyMessage.OBJECT_HERE);
		reply.write(out);
		out.setMessage(reply);
	    } catch (ForwardException e) {
		LocateReplyMessage reply = new LocateReplyMessage(requestId,
								  LocateReplyMessage.OBJECT_FORWARD);
		reply.write(out);
		out.setMessage(reply);

		e.getIOR().write(out);
	    } catch (Exception e) {
		LocateReplyMessage reply = new LocateReplyMessage(requestId,
								  LocateReplyMessage.UNKNOWN_OBJECT);
		out.setMessage(reply);
		reply.write(out);
	    }

	    break;
	}

	case Message.MSG_Reply:
	case Message.MSG_LocateReply: {
	    // Replies are not handled here, and this message is printed even when debug is off.
	    dprint("HTTPConnection:processInput: received GIOPReply or GIOPLocateReply, Not supported");
	    requestEnds();
	    return;
	}

	case Message.MSG_CancelRequest:
	    if (debug) dprint("Connection:processInput: got cancel");
	    requestEnds();
	    return;

	case Message.MSG_CloseConnection: {
	    if (debug) dprint("Connection.processInput: got CloseConn, purging");
		
	    requestEnds();
	    return;
	}

	// Unknown message types are dropped after lowering the count.
	default: {
	    if (debug) dprint("Connection: bad message type " + String.valueOf(messageType));
	    requestEnds();
	    return;
	}
	} /* messageType */
    }
}
