package fxp;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SSH FTP Handle Packet class is used to represent an SSH FTP Handle packet that has been received.
 */
public class HandlePkt extends GeneralInPkt
{
	/** The handle. */
	private Handle handle;
	
	/**
	 * The handle field is filled during construction through readFrom, not by this body.
	 */
	protected HandlePkt(Version version, InputStream input) throws IOException
	{
		super(version, input);
	}
	
	/**
	 * Returns the handle.
	 * @return					The handle.
	 */
	public Handle getHandle()
	{
		return handle;
	}

	@Override
	public int getRealSize()
	{
		return super.getRealSize() + handle.getRealSize();
	}

	@Override
	protected void readFrom(InputStream input) throws IOException
	{
		// Request ID precedes the handle on the wire.
		super.readFrom(input);
		handle = new Handle(input);
	}
}
