package fxp;

import arch.Bytes;
import arch.Uint32;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import ssh.Connection;
import ssh.Subsystem;

import util.Trace;

/**
 * The SFTP connection is used to send and receive SFTP packets through an established SSH connection.
 */
public class FXPSubsystem extends Subsystem
{
	/** The name of the subsystem. */
	private static final String name = "sftp";
	/** The version of the packet handler. */
	private Version version;

	/**
	 * Constructs an SFTP subsystem using the given connection.
	 * @param connection			The connection to use for the packet handler.
	 * @throws	IOException			Thrown upon an I/O failure.
	 */
	public FXPSubsystem(Connection connection) throws IOException
	{
		// The subsystem is registered under the name "sftp"; the null third argument is passed
		// through as is.
		super(connection, name, null);
		version = new Version();
		// The init exchange must come first; its VERSION reply replaces the version every later
		// packet is built with.
		writeRead(new ClientInitPkt(version));
	}
	
	/**
	 * Sends a packet and returns the response packet.
	 * @param	outPkt				The packet to send.
	 * @return						The response packet.
	 * @throws	IOException			Thrown upon an I/O failure.
	 * @see	#writePkt(OutputPkt)
	 * @see	#readPkt()
	 */
	public InputPkt writeRead(OutputPkt outPkt) throws IOException
	{
		writePkt(outPkt);
		return readPkt();
	}
	
	/**
	 * Sends a packet.
	 * @param	pkt					The packet to send.
	 * @throws	IOException			Thrown upon an I/O failure.
	 */
	public void writePkt(OutputPkt pkt) throws IOException
	{
		if (Trace.isActive())
			Trace.logMultiLine(10, pkt.toString());
		super.write(pkt.toByteArray());
	}

	/**
	 * Reads from the SFTP Subsystem and returns the created packet.
	 * @return						The packet that was read.
	 * @throws	IOException			Thrown upon an I/O failure.
	 */
	public InputPkt readPkt() throws IOException
	{
		// Stays null for an unknown type, so the trace below dereferences null when tracing is on
		// and callers may get null otherwise.
		InputPkt pkt = null;
		// read a packet from the SSH connection
		byte[] in = super.read();
		// One SFTP packet may span several SSH data messages: read on until it is whole.
		while (in != null && (in.length < 4 || in.length < 4 + Uint32.longValue(in)))
		{
			byte[] more = super.read();
			in = (more == null) ? null : Arrays.copyOf(in, in.length + more.length);
			if (in != null)
				System.arraycopy(more, 0, in, in.length - more.length, more.length);
		}
		if (in == null)
			throw new IOException("InputPkt.readPkt, super.read() returned null.  Connection most likely was closed.");
		// wrap a stream around the data so readability is easier
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(in);
		// get the length of the packet
		Uint32 length = new Uint32(byteArrayInputStream);
		// get the packet type
		byteArrayInputStream.mark(0);
		PacketType type = PacketType.readFrom(byteArrayInputStream);
		byteArrayInputStream.reset();
		// construct a general packet based on the packet type
		switch (type)
		{
		case VERSION:
			VersionPkt versionPkt = new VersionPkt(version, byteArrayInputStream);
			// Adopts the version the server answered with, so later packets follow the negotiated
			// format.
			version = versionPkt.getVersion();
			pkt = versionPkt;
			break;
		case NAME:
			pkt = new NamePkt(version, byteArrayInputStream);
			break;
		case STATUS:
			pkt = new StatusPkt(version, byteArrayInputStream);
			break;
		case HANDLE:
			pkt = new HandlePkt(version, byteArrayInputStream);
			break;
		case DATA:
			pkt = new DataPkt(version, byteArrayInputStream);
			break;
		case ATTRS:
			pkt = new AttrsPkt(version, byteArrayInputStream);
			break;
		default:
			System.err.println("Unimplemented SSH FTP Packet Type: " + type);
			System.err.println("Packet Length: " + length);
			System.err.println("Channel Data: " + Bytes.toHexString(in, 50));
			System.err.println("Channel Data: " + Bytes.toCharString(in, 50));
		}
		if (Trace.isActive())
			Trace.logMultiLine(10, pkt.toString());
		return pkt;
	}

	/**
	 * Returns the version of the packet handler.
	 * @return						The version of the packet handler.
	 */
	public Version getVersion()
	{
		return version;
	}

	/**
	 * Returns the maximum write packet data size.
	 * @return						The maximum write packet data size.
	 */
	public long getMaxWritePktDataSize()
	{
		// Room left in one outgoing channel message after the fixed write packet header.
		return channel.getMaxOutDataSize() - WritePkt.getMinimumSize();
	}

	/**
	 * Returns the maximum data packet data size.
	 * @return						The maximum data packet data size.
	 */
	public long getMaxDataPktDataSize()
	{
		return channel.getMaxInDataSize() - DataPkt.getMinimumSize();
	}
	
	/**
	 * Returns the maximum data size.
	 * @return						The maximum data size.
	 */
	public static long getMaxDataSize()
	{
		// Fixed budget of 16384 bytes less the data packet header, used when no channel is at
		// hand.
		return 16384 - DataPkt.getMinimumSize();
	}
}
