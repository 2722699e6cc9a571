/*
 * Holds attribute flags, built empty or read from a stream, and prints the set ones in AttrFlag
 * declaration order, for example "Attr Flags: SIZE PERMISSIONS" after the indent.
 */
package fxp;

import java.io.IOException;
import java.io.InputStream;

/**
 * The set of attribute flags that says which attributes follow.
 */
public class AttrFlags extends Flags<AttrFlag>
{
	private static final long serialVersionUID = 1L;

	public AttrFlags()
	{
		super();
	}

	public AttrFlags(InputStream input) throws IOException
	{
		super(input);
	}

	@Override
	public String toStringData(String indent)
	{
		String string = indent + "Attr Flags:";
		for (AttrFlag flag : AttrFlag.values())
			if (contains(flag))
				string += " " + flag;
		return string;
	}
}
