package fxp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The SSFtp general output packet class is used to represent an SSH FTP output that is to be sent.
 */
public abstract class OutputPkt extends Packet
{
	/**
	 * Constructs a general packet of the given packet type.
	 * @param packetType	The packet type to set the packet to.
	 */
	protected OutputPkt(Version version, PacketType packetType)
	{
		// Adds nothing to Packet; subclasses supply request IDs and bodies.
		super(version, packetType);
	}

	@Override
	protected String toStringData(String indent)
	{
		String string = super.toStringData(indent);
		return string;
	}

	@Override
	public void writeTo(OutputStream output) throws IOException
	{
		super.writeTo(output);
	}
}
