package fxp;

import arch.UTF8String;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The packet class is used to represent an SSH FTP OpenDir packet that is to be sent.
 */
public class OpenDirPkt extends GeneralOutPkt
{
	/** The name of the directory to be opened. */
	private UTF8String path;

	/**
	 * Constructs an OpenDir packet with the given directory name.
	 * @param path				The name of the directory to be opened.
	 */
	public OpenDirPkt(Version version, UTF8String path)
	{
		// The path is written as given after the request ID; a null path fails on write or size.
		super(version, PacketType.OPENDIR);
		this.path = path;
	}

	@Override
	protected String toStringData(String indent)
	{
		String string = super.toStringData(indent);
		string += indent + "Path: " + path.toString();
		return string;
	}

	@Override
	public void writeTo(OutputStream output) throws IOException
	{
		super.writeTo(output);
		// The path follows the header directly, with no flags or attributes.
		path.writeTo(output);
	}

	@Override
	public int getRealSize()
	{
		return super.getRealSize() + path.getRealSize();
	}
}
