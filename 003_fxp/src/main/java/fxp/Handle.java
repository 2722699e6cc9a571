package fxp;

import arch.BinaryString;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SSH FTP File Handle class is used to represent an SSH FTP File handle.
 */
public class Handle extends BinaryString
{
	/**
	 * A 256 byte all-zero handle; the constructor is private, so other handles come only from the
	 * stream.
	 */
	public static final Handle NULL = new Handle(new byte[256]);
	
	/**
	 * Constructs an SSH FTP File Handle by reading from the given input stream.
	 * @param input				The input stream to read the handle from.
	 * @throws	IOException		Thrown upon an I/O failure.
	 */
	public Handle(InputStream input) throws IOException
	{
		super(input);
	}
	
	/**
	 * Constructs an SSH FTP File Handle from the given bytes.
	 * @param bytes				The bytes of the handle.
	 */
	private Handle(byte[] bytes)
	{
		super(bytes);
	}
	
	@Override
	public int getRealSize()
	{
		return super.getRealSize();
	}
}
