package fxp;

import java.io.IOException;
import java.io.InputStream;

/**
 * A received SFTP packet: the type byte, then the body that the subclass reads.
 */
public abstract class InputPkt extends Packet
{
	protected InputPkt(Version version, InputStream input) throws IOException
	{
		// The type byte is read here, before any field of the subclass is initialised.
		super(version, PacketType.readFrom(input));
		// Runs before the subclass constructor body, so a subclass field initialiser would
		// overwrite what this reads.
		readFrom(input);
	}

	protected abstract void readFrom(InputStream input) throws IOException;
}
