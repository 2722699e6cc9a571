package fxp;

import arch.UTF8String;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The SSH FTP Open Packet class is used to represent an SSH FTP Open packet that is to be sent.
 */
public class OpenPkt extends GeneralOutPkt
{
	/** The name of the file to open. */
	private UTF8String filename;
	/** The desired access -- used by the current version, null otherwise. */
	private ACEMask desiredAccess = null;
	/** The open flags -- used by the current version, null otherwise. */
	private OFlags oFlags;
	/** The pflags -- old, deprecated by OFlags, null otherwise. */
	private PFlags pFlags;
	/** The attributes. */
	private Attrs attrs;

	/**
	 * Constructs an Open packet with the given file name, desired access, open flags and attrs.
	 * @param version				The version of the packet to create.
	 * @param filename				The name of the file to open.
	 * @param desiredAccess			The desired access.
	 * @param oFlags				The open flags.
	 * @param attrs					The attributes.
	 */
	public OpenPkt(Version version, UTF8String filename, ACEMask desiredAccess, OFlags oFlags, Attrs attrs)
	{
		super(version, PacketType.OPEN);
		this.filename = filename;
		this.desiredAccess = desiredAccess;
		this.oFlags = oFlags;
		this.attrs = attrs;
		
		// if the version being used is older than the current one, convert from
		// the new flags to the old pflags
		if (version.compareTo(Version.getCurrent()) < 0)
		{			
			pFlags = new PFlags();
			
			// Either read-data or read-attributes access maps to READ.
			if (desiredAccess.contains(ACEMaskFlag.READ_DATA) ||
				desiredAccess.contains(ACEMaskFlag.READ_ATTRIBUTES))
				pFlags.setFlag(PFlag.READ);
			if (desiredAccess.contains(ACEMaskFlag.WRITE_DATA) ||
				desiredAccess.contains(ACEMaskFlag.WRITE_ATTRIBUTES))
				pFlags.setFlag(PFlag.WRITE);
			// APPEND needs write access, append-data access and an append open flag all at once.
			if (pFlags.contains(PFlag.WRITE) &&
				desiredAccess.contains(ACEMaskFlag.APPEND_DATA) &&
				(oFlags.contains(OFlag.APPEND_DATA) ||
				 oFlags.contains(OFlag.APPEND_DATA_ATOMIC)))
				pFlags.setFlag(PFlag.APPEND);
			if (oFlags.contains(OFlag.OPEN_OR_CREATE))
				pFlags.setFlag(PFlag.CREAT);
			if (oFlags.contains(OFlag.TRUNCATE_EXISTING))
				pFlags.setFlag(PFlag.TRUNC);
			// CREATE_TRUNCATE needs both bits; e.g. the pair maps back to CREATE_TRUNCATE in the
			// other constructor.
			if (oFlags.contains(OFlag.CREATE_TRUNCATE))
			{
				pFlags.setFlag(PFlag.CREAT);
				pFlags.setFlag(PFlag.TRUNC);
			}
			if (oFlags.contains(OFlag.CREATE_NEW))
			{
				pFlags.setFlag(PFlag.CREAT);
				pFlags.setFlag(PFlag.EXCL);
			}
		}
	}

	/**
	 * Constructs an Open packet with the given file name and pflags and attrs.
	 * @param version				The version of the packet to create.
	 * @param filename				The name of the file to open.
	 * @param pFlags				The pflags.
	 * @param attrs					The attributes.
	 */
	public OpenPkt(Version version, UTF8String filename, PFlags pFlags, Attrs attrs)
	{
		super(version, PacketType.OPEN);
		this.filename = filename;
		this.pFlags = pFlags;
		this.attrs = attrs;

		// if the version being used is the current one or newer, convert from
		// the old pflags to the new flags
		if (version.compareTo(Version.getCurrent()) >= 0)
		{
			oFlags = new OFlags();
			desiredAccess = new ACEMask();
			
			if (pFlags.contains(PFlag.READ))
			{
				desiredAccess.setFlag(ACEMaskFlag.READ_DATA);
				desiredAccess.setFlag(ACEMaskFlag.READ_ATTRIBUTES);
			}
			if (pFlags.contains(PFlag.WRITE))
			{
				desiredAccess.setFlag(ACEMaskFlag.WRITE_DATA);
				desiredAccess.setFlag(ACEMaskFlag.WRITE_ATTRIBUTES);
			}
			// APPEND also implies write access, since appending writes data.
			if (pFlags.contains(PFlag.APPEND))
			{
				desiredAccess.setFlag(ACEMaskFlag.WRITE_DATA);
				desiredAccess.setFlag(ACEMaskFlag.WRITE_ATTRIBUTES);
				desiredAccess.setFlag(ACEMaskFlag.APPEND_DATA);
				oFlags.setFlag(OFlag.APPEND_DATA);
				oFlags.setFlag(OFlag.APPEND_DATA_ATOMIC);
			}
			// TRUNC takes priority over EXCL when both come with CREAT.
			if (pFlags.contains(PFlag.CREAT))
			{
				// if pflags has CREAT, and TRUNC, use OFlag CREATE TRUNCATE
				if (pFlags.contains(PFlag.TRUNC))
					oFlags.setFlag(OFlag.CREATE_TRUNCATE);
				// otherwise, if pflags has CREAT and EXCL, use OFlag CREATE NEW
				else if (pFlags.contains(PFlag.EXCL))
					oFlags.setFlag(OFlag.CREATE_NEW);
				// otherwise use OFlag OPEN_OR_CREATE
				else
					oFlags.setFlag(OFlag.OPEN_OR_CREATE);
			}
			// if pflags has TRUNC but not CREAT, use OFlag TRUNCATE_EXISTING
			else if (pFlags.contains(PFlag.TRUNC))
				oFlags.setFlag(OFlag.TRUNCATE_EXISTING);
			// otherwise the file must exist
			else
				oFlags.setFlag(OFlag.OPEN_EXISTING);
		}
	}

	@Override
	protected String toStringData(String indent)
	{
		String string = super.toStringData(indent);
		string += indent + "FileName: " + filename.toString();
		// The version test here must match writeTo and getRealSize, or the size will not fit the
		// bytes written.
		if (version.compareTo(Version.getCurrent()) >= 0)
		{
			string += desiredAccess.toStringData(indent);
			string += oFlags.toStringData(indent);
		}
		else
			string += pFlags.toStringData(indent);
		string += attrs.toStringData(indent);
		return string;
	}

	@Override
	public void writeTo(OutputStream output) throws IOException
	{
		super.writeTo(output);
		filename.writeTo(output);
		if (version.compareTo(Version.getCurrent()) >= 0)
		{
			desiredAccess.writeTo(output);
			oFlags.writeTo(output);
		}
		else
			pFlags.writeTo(output);
		attrs.writeTo(output);
	}

	@Override
	public int getRealSize()
	{
		int size = super.getRealSize() + filename.getRealSize();
		if (version.compareTo(Version.getCurrent()) >= 0)
			size += desiredAccess.getRealSize() + oFlags.getRealSize();
		else
			size += pFlags.getRealSize();
		size += attrs.getRealSize();
		return size;
	}
}
