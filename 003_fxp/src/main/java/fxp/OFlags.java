package fxp;

/**
 * The open flags of an SFTP version 6 open. The access disposition is one numbered choice, so
 * setting one replaces the other and contains compares the whole field.
 */
public class OFlags extends Flags<OFlag>
{
	private static final long serialVersionUID = 1L;

	@Override
	public void setFlag(OFlag flag)
	{
		if (flag.isDisposition())
		{
			// Reset here because value changes without going through super.setFlag.
			bytes = null;
			// Clears the old disposition first: OPEN_OR_CREATE (3) then OPEN_EXISTING (2) leaves
			// 2, not 3.
			value = (value & ~OFlag.ACCESS_DISPOSITION) | flag.longValue();
		}
		else
			super.setFlag(flag);
	}

	@Override
	public boolean contains(OFlag flag)
	{
		if (flag.isDisposition())
			return (value & OFlag.ACCESS_DISPOSITION) == flag.longValue();
		return super.contains(flag);
	}

	@Override
	public String toStringData(String indent)
	{
		String string = indent + "Open Flags:";
		for (OFlag flag : OFlag.values())
			if (contains(flag))
				string += " " + flag;
		return string;
	}
}
