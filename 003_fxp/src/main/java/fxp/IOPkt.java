package fxp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SSH FTP general packet class is used to represent an SSH FTP packet.
 */
public abstract class IOPkt extends OutputPkt
{
	/**
	 * Constructs a general packet from the given byte array.
	 * @param inputData		The data that the packet will be read from.
	 * @throws	IOException	Thrown upon an I/O failure.
	 */
	protected IOPkt(Version version, byte[] inputData) throws IOException
	{
		this(version, new ByteArrayInputStream(inputData));
	}
	
	/**
	 * Constructs a general packet from the given input stream.
	 * @param input			The input stream that the packet will be read from.
	 * @throws	IOException	Thrown upon an I/O failure.
	 */
	private IOPkt(Version version, InputStream input) throws IOException
	{
		// Reads the type byte before the body, so readFrom sees the stream positioned just after
		// it.
		this(version, PacketType.readFrom(input));
		// Calls an overridable method from a constructor, so subclass field initializers have not
		// yet run when it executes.
		readFrom(input);
	}

	/**
	 * Constructs a general packet of the given packet type.
	 * @param packetType	The packet type to set the packet to.
	 */
	protected IOPkt(Version version, PacketType packetType)
	{
		super(version, packetType);
	}

	protected abstract void readFrom(InputStream input) throws IOException;

	public void writeTo(OutputStream output) throws IOException
	{
		super.writeTo(output);
	}
}
