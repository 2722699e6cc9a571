package fxp;

/**
 * One flag of a Flags set: the bits it stands for on the wire.
 */
public interface Flag
{
	/**
	 * A long, so bit 31 stays positive, e.g. 0x80000000L.
	 */
	public long longValue();
}
