package fxp;

import arch.UTF8String;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The packet class is used to represent an SSH FTP MkDir packet that is to be sent.
 */
public class MkDirPkt extends GeneralOutPkt
{
	/** The name of the directory to create. */
	private UTF8String directoryName;
	/** The attributes of the directory to create. */
	private Attrs attrs;

	/**
	 * Constructs a MkDir packet with the given directory name and attributes.
	 * @param directoryName		The name of the directory to create.
	 * @param attrs				The attributes of the directory to create.
	 */
	public MkDirPkt(Version version, UTF8String directoryName, Attrs attrs)
	{
		// Both arguments are stored as given; a null name or attrs fails on write or size.
		super(version, PacketType.MKDIR);
		this.directoryName = directoryName;
		this.attrs = attrs;
	}

	@Override
	protected String toStringData(String indent)
	{
		String string = super.toStringData(indent);
		string += indent + "Directory Name: " + directoryName.toString();
		string += attrs.toStringData(indent);
		return string;
	}

	@Override
	public void writeTo(OutputStream output) throws IOException
	{
		super.writeTo(output);
		// Field order is the wire order: header, name, then attributes.
		directoryName.writeTo(output);
		attrs.writeTo(output);
	}

	@Override
	public int getRealSize()
	{
		return super.getRealSize() + directoryName.getRealSize() + attrs.getRealSize();
	}
}
