package fxp;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SFTP general packet class is used to represent a received SFTP packet with a request ID.
 */
public abstract class GeneralInPkt extends InputPkt
{
	/** The request ID of the packet. */
	protected RequestID requestID;

	/**
	 * Constructs a general packet from the given input stream.
	 * @param input			The input stream that contains the data in which the packet will be read from.
	 * @throws	IOException	Thrown upon an I/O failure.
	 */
	protected GeneralInPkt(Version version, InputStream input) throws IOException
	{
		// The superclass is expected to call readFrom, which sets requestID; until then it is
		// null.
		super(version, input);
	}
	
	/**
	 * Returns the minimum size of a packet.
	 * @return				The minimum size of a packet.
	 */
	public static int getMinimumSize()
	{
		// Type size plus a 4 byte request ID.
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
	
	protected void readFrom(InputStream input) throws IOException
	{
		requestID = new RequestID(RequestID.longValue(input));
	}

	@Override
	protected String toStringData(String indent)
	{
		String string = super.toStringData(indent);
		string += requestID.toStringData(indent);
		return string;
	}
}
