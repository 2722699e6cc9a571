package fxp;

/**
 * Open flags (pflags) of SFTP versions 3 to 5.
 */
public enum PFlag implements Flag
{
	READ	(0x00000001L),
	WRITE	(0x00000002L),
	APPEND	(0x00000004L),
	CREAT	(0x00000008L),
	TRUNC	(0x00000010L),
	/**
	 * Each constant is a single bit, so any combination can be set together.
	 */
	EXCL	(0x00000020L);

	private final long value;

	PFlag(long value)
	{
		this.value = value;
	}

	public long longValue()
	{
		return value;
	}
}
