package fxp;

/**
 * The desired access of an SFTP version 6 open.
 */
public class ACEMask extends Flags<ACEMaskFlag>
{
	private static final long serialVersionUID = 1L;

	@Override
	public String toStringData(String indent)
	{
		// Lists set flags in declaration order; set bits without an ACEMaskFlag constant are left
		// out.
		String string = indent + "Desired Access:";
		for (ACEMaskFlag flag : ACEMaskFlag.values())
			if (contains(flag))
				string += " " + flag;
		return string;
	}
}
