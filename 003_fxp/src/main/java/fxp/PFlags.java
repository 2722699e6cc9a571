package fxp;

/**
 * The pflags of an SFTP open before version 6.
 */
public class PFlags extends Flags<PFlag>
{
	private static final long serialVersionUID = 1L;

	@Override
	public String toStringData(String indent)
	{
		// Set bits without a PFlag constant are left out of this text.
		String string = indent + "PFlags:";
		for (PFlag flag : PFlag.values())
			if (contains(flag))
				string += " " + flag;
		return string;
	}
}
