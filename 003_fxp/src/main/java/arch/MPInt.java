package arch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import util.Formatter;

/**
 * An SSH mpint: a BigInteger whose wire form is a length-prefixed, big-endian two's-complement
 * byte string.
 */
public class MPInt extends BigInteger implements SSHData {
	private static final long serialVersionUID = 1L;
	private static final int DIGITSPERLINE = 100;

	public MPInt(byte value) {
		this((int) value);
	}

	public MPInt(int value) {
		this((long) value);
	}

	public MPInt(long value) {
		// Built from the raw two's-complement bytes rather than from toByteArray(), which this
		// class overrides to add a length prefix.
		super(BigInteger.valueOf(value).toByteArray());
	}

    /**
     * BigInteger rejects a zero-length magnitude array, so an empty body (the wire form of zero)
     * is mapped to ZERO's bytes.
     */
    private static byte[] safeByteArray(byte[] value) {
        return (value.length > 0) ? value : ZERO.toByteArray();
    }
	
    public MPInt(InputStream is) throws IOException {
		super(safeByteArray(new BinaryString(is).getByteArray()));
	}

	public MPInt(byte[] value) {
		super(safeByteArray(value));
	}

	public MPInt(String value, int flag) {
		super(value, flag);
	}

	public MPInt(BigInteger value) {
		super(value.toByteArray());
	}

	public MPInt(MPInt value) {
		// getByteArray() gives the unprefixed bytes; the overridden toByteArray() would add the
		// length prefix.
		super(value.getByteArray());
	}

    /**
     * Splits the decimal text into lines of DIGITSPERLINE characters, so 250 digits print as lines
     * of 100, 100 and 50.
     */
    public void format(Formatter f, String label) {
	    f.addDescriptionOnly(label);
	    f.nextIndent();
	    String str = toString();
	    int len = str.length();
	    for (int i = 0; i < len; i += DIGITSPERLINE) {
	        if (i + DIGITSPERLINE > len) {
	            f.addLine(str.substring(i));
	        } else { 
	            f.addLine(str.substring(i, i + DIGITSPERLINE));
	        }
	    }
	    f.previousIndent();
	}
	
	public byte[] getByteArray() {
		return super.toByteArray();
	}

	/**
	 * Counts the length prefix too, because toByteArray() is overridden to return the prefixed
	 * form.
	 */
	public int getRealSize() {
		return toByteArray().length;
	}

	/**
	 * @param value
	 *        A {@code long} containing the signed, unformatted, value.
	 * @return A length prefixed byte formatted string, in network byte order, containing the signed
	 *         value.
	 */
	public static byte[] toByteArray(long value) {
		byte[] byteArray;
		// Zero is sent as an empty body, so it goes out as a bare zero length.
		if (value != 0) byteArray = BigInteger.valueOf(value).toByteArray();
		else byteArray = new byte[0];
		return BinaryString.toByteArray(byteArray);
	}

	/**
	 * @return A length prefixed byte formatted string, in network byte order, containing the signed
	 *         value.
	 */
	@Override
	public byte[] toByteArray() {
		byte[] byteArray;
		// Zero encodes as an empty body, matching the static toByteArray(long).
		if (!super.equals(ZERO)) byteArray = super.toByteArray();
		else byteArray = new byte[0];
		return BinaryString.toByteArray(byteArray);
	}

    public String toMultiLine(final String indent) {
    	final String indentStr = (indent == null) ? "" : indent;
    	final String str = toString();
	    final int len = str.length();
	    // Short values come back on one line with no newline.
	    if (len <= DIGITSPERLINE) return indentStr + str;
	    final StringBuilder ml = new StringBuilder();
	    for (int i = 0; i < len; i += DIGITSPERLINE) {
	    	ml.append(indentStr);
	        if (i + DIGITSPERLINE > len) {
	            ml.append(str.substring(i));
	        } else { 
	        	ml.append(str.substring(i, i + DIGITSPERLINE));
	        }
	        // A newline goes only between chunks, never after the last one.
	        if ((i + DIGITSPERLINE) < len) ml.append("\n");
	    }
	    return ml.toString();
    }
    
	/**
	 * Write the byte formatted, network byte order, signed value to the passed OutputStream.
	 * 
	 * @param os
	 * @param value
	 *        A {@code long} containing the value.
	 * @throws IOException
	 */
	public static void writeTo(OutputStream os, long value) throws IOException {
		os.write(toByteArray(value));
	}

    /**
	 * Write the byte formatted, network byte order, signed value to the passed OutputStream.
	 * 
	 * @param os
	 * @throws IOException
	 */
	@Override
	public void writeTo(OutputStream os) throws IOException {
		os.write(this.toByteArray());
	}
}
