package fxp;

import arch.SSHData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SSH FTP File Type class is used to represent an enumerated File Type.
 */
public enum FileType implements SSHData
{
	/** The regular file type. */
    REGULAR					(1),
    /** The directory file type. */
    DIRECTORY				(2),
    /** The symbolic link file type. */
    SYMLINK					(3),
    /** The special file type. */
    SPECIAL					(4),
    /** The unknown file type. */
    UNKNOWN					(5),
    /** The socket file type. */
    SOCKET					(6),
    /** The character device file type. */
    CHAR_DEVICE				(7),
    /** The block device file type. */
    BLOCK_DEVICE			(8),
    /** The FIFO file type. */
    FIFO					(9);

	/** The byte form of the file type enumeration value. */
	private byte byteValue;
	
	/**
	 * Constructs a file type enumeration with the given byte value.
	 * @param value					The byte value of the file type.
	 */
	FileType(int value)
	{
		// Values are 1 to 9, so each fits a byte and serves as an index into typeMap.
		byteValue = (byte)value;
	}
	
	/**
	 * Returns the byte value of the file type enumeration value.
	 * @return						The byte value of the file type enumeration value.
	 */
	public int byteValue()
	{
		return byteValue;
	}
	
	/** A mapping of byte values to file type enumeration values. */
	private static FileType[] typeMap = null;
	
	/**
	 * Returns the file type for the given byte value.
	 * @param value				The byte value to return the file type for.
	 * @return					The file type for the given byte value.
	 */
	public static FileType valueOf(byte value)
	{
		// construct the type map
		if (typeMap == null)
		{
			// One extra slot because values start at 1; slot 0 stays null. A byte above 9 or
			// negative throws ArrayIndexOutOfBoundsException.
			typeMap = new FileType[FileType.values().length + 1];
			for (FileType fileType : values())
				typeMap[fileType.byteValue()] = fileType;
		}
		
		return typeMap[value];
	}

	/**
	 * Returns an FileType read from the given input stream.
	 * @param input				The input stream to read the file type from.
	 * @return					The file type read from the input stream.
	 * @throws	IOException		Thrown upon an I/O failure.
	 */
	public static FileType readFrom(InputStream input) throws IOException
	{
		// End of stream reads as -1, which casts to a negative byte and fails the lookup.
		return valueOf((byte)input.read());
	}

	@Override
	public void writeTo(OutputStream output) throws IOException
	{
		output.write(byteValue);
	}

	@Override
	public int getRealSize()
	{
		return 1;
	}
}
