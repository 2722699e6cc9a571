package fxp;

import arch.Uint32;

/**
 * The flags of an SFTP version 6 rename (none set by default).
 */
public class RenameFlags extends Uint32
{
	private static final long serialVersionUID = 1L;

	public String toStringData(String indent)
	{
		// Prints the raw number, as this class defines no flag names.
		return indent + "Rename Flags: " + toString();
	}
}
