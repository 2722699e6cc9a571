package fxp;

/**
 * The attribute flags of the SFTP drafts (UIDGID is version 3's, ACCESSTIME is version 3's
 * ACMODTIME).
 */
public enum AttrFlag implements Flag
{
	SIZE				(0x00000001L),
	UIDGID				(0x00000002L),
	PERMISSIONS			(0x00000004L),
	ACCESSTIME			(0x00000008L),
	CREATETIME			(0x00000010L),
	MODIFYTIME			(0x00000020L),
	ACL					(0x00000040L),
	OWNERGROUP			(0x00000080L),
	SUBSECOND_TIMES		(0x00000100L),
	BITS				(0x00000200L),
	ALLOCATION_SIZE		(0x00000400L),
	TEXT_HINT			(0x00000800L),
	MIME_TYPE			(0x00001000L),
	LINK_COUNT			(0x00002000L),
	UNTRANSLATED_NAME	(0x00004000L),
	CTIME				(0x00008000L),
	/**
	 * The top bit of a uint32: as a long literal it stays positive, where an int literal would be
	 * negative.
	 */
	EXTENDED			(0x80000000L);

	private final long value;

	AttrFlag(long value)
	{
		this.value = value;
	}

	public long longValue()
	{
		return value;
	}
}
