package fxp;

import arch.Bool;
import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;

/**
 * The packet class is used to represent an SSH FTP NAME packet that has been received.
 */
public class NamePkt extends GeneralInPkt
{
	/** The list of name entries. */
	private NameEntry[] list;
	
	/** The number of name entries. */
	private int count;

	/** Whether or not this name packet is the end of
	 * the list of files in the current directory. */
	private Bool eol;
	
	/**
	 * Constructs a Name packet by reading from the given input stream.
	 * @param input			The input stream to read the packet from.
	 * @throws	IOException	Thrown upon an I/O failure.
	 */
	public NamePkt(Version version, InputStream input) throws IOException
	{
		super(version, input);
	}

	@Override
	public int getRealSize()
	{
		int size = super.getRealSize();
		// The 4 byte entry count.
		size += 4;
		for (int loopCount = 0; loopCount < list.length; loopCount++)
			if (list[loopCount] != null)
				size += list[loopCount].getRealSize();
		if (eol != null)
			size += eol.getRealSize();
		return size;
	}

	@Override
	protected void readFrom(InputStream input) throws IOException
	{
		super.readFrom(input);
		// Bounds the count by what remains, so a bogus count cannot force a huge array.
		long entryCount = Uint32.longValue(input);
		// every entry holds at least a four byte file name length
		if (entryCount < 0 || entryCount > input.available() / 4)
			throw new IOException("NamePkt.readFrom, invalid name count: " + entryCount);
		count = (int)entryCount;
		list = new NameEntry[count];
		// Current and newer versions have no long name per entry and may end with an end-of-list
		// flag.
		if (version.compareTo(Version.getCurrent()) >= 0)
		{
			for (int index = 0; index < count; index++)
				list[index] = new NameEntry(new UTF8String(input), null, new Attrs(version, input));
			// The flag is optional; it is read only when bytes remain, otherwise eol stays null.
			if (input.available() > 0)
				eol = new Bool(input);
		}
		else
		{
			// Older versions send a long name after each file name.
			for (int index = 0; index < count; index++)
				list[index] = new NameEntry(new UTF8String(input), new UTF8String(input), new Attrs(version, input));
		}
	}
	
	/**
	 * Returns a string representation of the packet data.
	 * @param indent			The indent to use (the level of the packet being printed).
	 * @return					A string representation of the packet data.
	 */
	protected String toStringData(String indent)
	{
		String string = super.toStringData(indent);
		string += indent + "Count: " + count;
		for (NameEntry entry : list)
			string += entry.toStringData(indent);
		return string;
	}

	/**
	 * Returns the list of name entries.
	 * @return					The list of name entries.
	 */
	public NameEntry[] getNameList()
	{
		return list;
	}

	/**
	 * Returns the File Name (if there is only one in the list).
	 * @return					The File Name (if there is only one in the list).
	 */
	public UTF8String getFileName()
	{
		// Throws ArrayIndexOutOfBoundsException on an empty list.
		return list[0].getFileName();
	}

	/**
	 * Returns an object representing whether or not this name packet is the end of
	 * the list of files in the current directory.
	 * @return					An object representing whether or not this name packet is the end of
	 * the list of files in the current directory.
	 */
	public Bool getEOL()
	{
		return eol;
	}
}
