package fxp;

import arch.SSHData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The packet class is used to represent an SSH FTP packet.
 */
public abstract class Packet implements SSHData
{
	/** The type of the packet. */
	private PacketType packetType;
	/** The version of the packet. */
	protected Version version;
	
	public Packet(Version version, PacketType packetType)
	{
		this.version = version;
		this.packetType = packetType;
	}

	/**
	 * Return the packet type of this packet.
	 * @return					The packet type of this packet.
	 */
	public PacketType getPacketType()
	{
		return packetType;
	}
	
	/**
	 * Returns the minimum size of a packet.
	 * @return					The minimum size of a packet.
	 */
	public static int getMinimumSize()
	{
		// the Packet Type
		return PacketType.ATTRS.getRealSize();
	}

	/**
	 * Returns the byte array representation.
	 * @return					The byte array representation.
	 */
	public final byte[] toByteArray()
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Writes to memory only, so an IOException is not expected; any partial output would still
		// be returned.
		try							{writeTo(output);}
		catch (IOException e)		{/* ignore this exception */}
		return output.toByteArray();
	}
	
	/**
	 * Returns a string representation of the packet.
	 * @return					A string representation of the packet.
	 */
	public String toString()
	{
		String string = this.getClass().getSimpleName() + ':';
		// Starting indent has a newline, so each field goes on its own tab-indented line.
		string += toStringData("\n\t");
		string += '\n';
		return string;
	}
	
	/**
	 * Returns a string representation of the packet data.
	 * @param indent			The indent to use (the level of the packet being printed).
	 * @return					A string representation of the packet data.
	 */
	protected String toStringData(String indent)
	{
		String string = packetType.toStringData(indent);
		string += version.toStringData(indent);
		return string;
	}

	/**
	 * Returns the real size of this packet.
	 * @return					The real size of this packet.
	 */
	public int getRealSize()
	{
		return packetType.getRealSize();
	}

	/**
	 * Only the type byte is written here; subclasses append their fields after calling this.
	 */
	public void writeTo(OutputStream output) throws IOException
	{
		packetType.writeTo(output);
	}
}
