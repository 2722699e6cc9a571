package fxp;

/**
 * Access mask bits of SFTP version 6 (draft 13, section 7.8).
 */
public enum ACEMaskFlag implements Flag
{
	READ_DATA			(0x00000001L),
	WRITE_DATA			(0x00000002L),
	APPEND_DATA			(0x00000004L),
	READ_ATTRIBUTES		(0x00000080L),
	WRITE_ATTRIBUTES	(0x00000100L);

	private final long value;

	/**
	 * Each constant is one bit of the uint32 mask, held in a long.
	 */
	ACEMaskFlag(long value)
	{
		this.value = value;
	}

	public long longValue()
	{
		return value;
	}
}
