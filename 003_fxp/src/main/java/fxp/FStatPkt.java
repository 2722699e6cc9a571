package fxp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The packet class is used to represent an SSH FTP FStat packet that is to be sent.
 */
public class FStatPkt extends GeneralOutPkt
{
	/** The handle of the filesystem object to get the attributes of. */
	private Handle handle;
	/** The flags specifying the attributes that are desired. */
	private AttrFlags attrFlags = new AttrFlags();
	
	/**
	 * Constructs a FStat packet with the given file handle and default attribute flags.
	 * @param handle		The handle of the filesystem object to get the attributes of.
	 */
	public FStatPkt(Version version, Handle handle)
	{
		super(version, PacketType.FSTAT);
		this.handle = handle;
		// The current version takes an attribute-flags field on the wire; older versions send only
		// the handle, so this set is kept but never written.
		if (version.equals(Version.getCurrent()))
		{
			attrFlags.setFlag(AttrFlag.SIZE);
			attrFlags.setFlag(AttrFlag.OWNERGROUP);
			attrFlags.setFlag(AttrFlag.PERMISSIONS);
			attrFlags.setFlag(AttrFlag.ACCESSTIME);
			attrFlags.setFlag(AttrFlag.MODIFYTIME);
		}
		else
		{
			attrFlags.setFlag(AttrFlag.SIZE);
			attrFlags.setFlag(AttrFlag.UIDGID);
			attrFlags.setFlag(AttrFlag.PERMISSIONS);
			attrFlags.setFlag(AttrFlag.ACCESSTIME);
		}
	}
	
	/**
	 * Constructs a FStat packet with the given file handle and desired attribute flags.
	 * @param handle		The handle of the filesystem object to get the attributes of.
	 * @param attrFlags		The flags specifying the attributes that are desired.
	 */
	public FStatPkt(Version version, Handle handle, AttrFlags attrFlags)
	{
		super(version, PacketType.FSTAT);
		this.handle = handle;
		this.attrFlags = attrFlags;
	}

	/**
	 * Must match writeTo byte for byte: the flags count only when the version is current, as they
	 * are written only then.
	 */
	public int getRealSize()
	{
		int size = super.getRealSize() + handle.getRealSize();
		if (version.equals(Version.getCurrent()))
			size += attrFlags.getRealSize();
		return size;
	}
	
	public void writeTo(OutputStream output) throws IOException
	{
		super.writeTo(output);
		handle.writeTo(output);
		if (version.equals(Version.getCurrent()))
			attrFlags.writeTo(output);
	}
}
