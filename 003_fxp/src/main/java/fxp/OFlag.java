package fxp;

/**
 * Open flags of SFTP version 6 (draft 13, section 8.1.1.3). The first five are the choices of
 * the access disposition field (the low three bits), the others are single bits.
 */
public enum OFlag implements Flag
{
	/**
	 * CREATE_NEW is 0: the disposition whose three low bits are all clear.
	 */
	CREATE_NEW			(0x00000000L),
	CREATE_TRUNCATE		(0x00000001L),
	OPEN_EXISTING		(0x00000002L),
	OPEN_OR_CREATE		(0x00000003L),
	TRUNCATE_EXISTING	(0x00000004L),
	APPEND_DATA			(0x00000008L),
	APPEND_DATA_ATOMIC	(0x00000010L);

	/** The bits of the access disposition field. */
	static final long ACCESS_DISPOSITION = 0x00000007L;

	private final long value;

	OFlag(long value)
	{
		this.value = value;
	}

	public long longValue()
	{
		return value;
	}

	boolean isDisposition()
	{
		// True for 0 to 7, the five dispositions; APPEND_DATA (8) and up are single bits.
		return value <= ACCESS_DISPOSITION;
	}
}
