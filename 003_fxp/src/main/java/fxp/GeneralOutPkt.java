package fxp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The general packet class is used to represent an SSH FTP packet that is to be sent.
 */
public abstract class GeneralOutPkt extends OutputPkt
{
	/** The request ID of the packet. */
	protected RequestID requestID = null;
	
	/**
	 * Constructs an SFTP general packet of the given packet type.
	 * @param packetType	The packet type to set the packet to.
	 */
	protected GeneralOutPkt(Version version, PacketType packetType)
	{
		// Outgoing general packets get a fresh request ID by default.
		this(version, packetType, true);
	}
	
	/**
	 * Constructs an SFTP general packet of the given packet type.
	 * @param packetType	The packet type to set the packet to.
	 * @param createRequestID	Whether or not to create a new request ID.
	 */
	protected GeneralOutPkt(Version version, PacketType packetType, boolean createRequestID)
	{
		super(version, packetType);
		
		// When false, requestID stays null and writeTo, getRealSize and toStringData throw until
		// reuse is called.
		if (createRequestID)
			requestID = new RequestID();
	}
	
	/**
	 * Prepares the packet to be sent again by advancing or creating its request ID.
	 */
	protected void reuse()
	{
		// Advances an existing ID so a resent packet is not confused with the earlier reply.
		if (requestID != null)
			requestID.setToNext();
		else
			requestID = new RequestID();
	}

	@Override
	protected String toStringData(String indent)
	{
		String string = super.toStringData(indent);
		string += requestID.toStringData(indent);
		string += version.toStringData(indent);
		return string;
	}
	
	@Override
	public void writeTo(OutputStream output) throws IOException
	{
		super.writeTo(output);
		requestID.writeTo(output);
	}
	
	/**
	 * Returns the minimum size of a packet.
	 * @return				The minimum size of a packet.
	 */
	public static int getMinimumSize()
	{
		int size = Packet.getMinimumSize();
		// the request ID
		size += 4;
		
		return size;
	}

	@Override
	public int getRealSize()
	{
		return super.getRealSize() + requestID.getRealSize();
	}

	public long getRequestID()
	{
		return requestID.longValue();
	}
}
