package fxp;

import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;

/**
 * The POSIX mode of a file (type and permission bits), a uint32 on the wire.
 */
public class Permissions extends Uint32
{
	private static final long serialVersionUID = 1L;

	public Permissions(InputStream input) throws IOException
	{
		super(input);
	}

	public String toStringData(String indent)
	{
		// Octal, so the mode reads the usual way: 33188 prints as 100644.
		return indent + "Permissions: " + Long.toOctalString(value);
	}
}
