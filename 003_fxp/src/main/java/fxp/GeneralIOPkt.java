package fxp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SSH FTP general input/output packet class is used to represent an SSH FTP packet that can be either sent or received.
 */
public abstract class GeneralIOPkt extends IOPkt
{
	/** The request ID of the packet. */
	protected RequestID requestID;
	
	/**
	 * Constructs an SFTP general packet of the given packet type.
	 * @param packetType	The packet type to set the packet to.
	 */
	protected GeneralIOPkt(Version version, PacketType packetType)
	{
		super(version, packetType);
		requestID = new RequestID();
	}

	/**
	 * Constructs a general packet from the given byte array.
	 * @param inputData		The data that the packet will be read from.
	 * @throws	IOException	Thrown upon an I/O failure.
	 */
	protected GeneralIOPkt(Version version, byte[] inputData) throws IOException
	{
		// The byte array route reads the type and then calls readFrom, which fills requestID.
		super(version, inputData);
	}

	@Override
	public int getRealSize()
	{
		return super.getRealSize() + requestID.getRealSize();
	}
	
	@Override
	public void writeTo(OutputStream output) throws IOException
	{
		super.writeTo(output);
		requestID.writeTo(output);
	}

	@Override
	protected void readFrom(InputStream input) throws IOException
	{
		// Replaces the request ID made by the type constructor with the one read from the stream.
		requestID = new RequestID(RequestID.longValue(input));
	}
	
	/**
	 * Returns the request ID of the packet.
	 * @return				The request ID of the packet.
	 */
	public long getRequestID()
	{
		return requestID.longValue();
	}
}
