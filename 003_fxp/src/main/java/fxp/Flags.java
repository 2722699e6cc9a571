package fxp;

import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SSH FTP Flags class is used to represent the flags of a request to perform an action.
 */
public abstract class Flags<type> extends Uint32
{
	/** The version of this class. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructs a flags object by reading from the given input stream.
	 * @param input				The input stream to read the flags from.
	 * @throws	IOException		Thrown upon an I/O failure.
	 */
	protected Flags(InputStream input) throws IOException
	{
		super(input);
	}

	/**
	 * Constructs a flags object.
	 */
	public Flags()
	{
		super(0);
	}
	
	/**
	 * Sets the value of the flag.
	 * @param flag				The flag to set the value of.
	 */
	public void setFlag(type flag)
	{
		// Sets bits in place; flags already set are kept, so setting twice is harmless.
		super.setBits(((Flag)flag).longValue());
	}
	
	/**
	 * Returns whether or not this flags object contains the given flag.
	 * @param flag				The flag to determine whether or not this flags object has.
	 * @return					Whether or not this flags object contains the given flag.
	 */
	public boolean contains(type flag)
	{
		return super.contains(((Flag)flag).longValue());
	}
	
	/**
	 * Returns a string representation of the flags.
	 * @param indent			The indent to use (the level of the flags in the packet being printed).
	 * @return					A string representation of the flags.
	 */
	public abstract String toStringData(String indent);
}
