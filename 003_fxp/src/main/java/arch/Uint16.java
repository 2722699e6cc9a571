package arch;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Uint16 extends Number implements SSHData {
	private static final long serialVersionUID = 1L;

	public static int intValue(byte[] value) {
	    return (int) Uint16.longValue(value);
	}
	
	public static int intValue(InputStream is) throws IOException {
	    return (int) Uint16.longValue(is);
	}
	
    /**
     * Big-endian: {0x01, 0x02} gives 258. Only the first two bytes are read.
     */
    public static long longValue(byte[] value) {
        return ((long) (value[0] & 0x000000FF) << 8)
                | ((long) (value[1] & 0x000000FF));
    }

    /**
     * Assumes an unsigned 16-bit integer. {@see Uint32::longValue(is)}.
     * 
     * @param is
     *        An {@code InputStream} from which bytes are read (using
     *        {@code DataInputStream.readFully(byte[])}.)
     */
    public static long longValue(InputStream is) throws IOException {
        final byte[] buf = new byte[2];
        // Reads exactly two bytes into the buffer, or throws at end of stream.
        new DataInputStream(is).readFully(buf);
        return Uint16.longValue(buf);
    }
    
    /**
     * @param value
     *        A {@code long} containing the unsigned, unformatted, value.
     * @return 2 bytes, in network byte order, containing the unsigned 16 bit integer.
     */
    public static byte[] toByteArray(long value) {
        final byte[] value_ba = new byte[2];
        long remainder = value;
        // Fills the array from the low byte upward. Only the low 16 bits survive, so 0x12345
        // encodes as {0x23, 0x45}.
        for (int i = 2 - 1; i >= 0; --i) {
            value_ba[i] = (byte) (remainder & 0x000000FF);
            remainder >>= 8;
        }
        return value_ba;
    }
    
    /**
     * Write the byte formatted, network byte order, unsigned value to the passed OutputStream.
     * 
     * @param os
     * @param value
     *        A {@code long} containing the value.
     * @throws IOException
     */
    public static void writeTo(OutputStream os, long value) throws IOException {
        os.write(Uint16.toByteArray(value));
    }
	
    private long value;

    public Uint16() {
        this.value = 0;
    }

    public Uint16(byte[] value) {
        this.value = longValue(value);
    }

    public Uint16(InputStream is) throws IOException {
        this.value = longValue(is);
    }

    /**
     * A negative input wraps, so -1 is stored as 65535.
     */
    public Uint16(int value) {
        // Truncate to the 2 bytes of a uint16
        this.value = value & 0x0000FFFFL;
    }

    public Uint16(long value) {
        // Truncate to the 2 bytes of a uint16
        this.value = value & 0x0000FFFFL;
    }

    @Override
    public double doubleValue() {
        return (double) this.value;
    }

    @Override
    public float floatValue() {
        return (float) this.value;
    }

    public int getRealSize() {
        return 2;
    }
    
    @Override
    public int intValue() {
        return (int) this.value;
    }

    @Override
    public long longValue() {
        return this.value;
    }

    /**
     * Returns the old value. The stored value wraps from 65535 to 0.
     */
    public Uint16 postIncrement() {
        final Uint16 _n = new Uint16(this.value);
        this.value++;
        this.value = (this.value & 0x0000FFFF);  // truncate to 2 bytes
        return _n;
    }
    
    public byte[] toByteArray() {
        return Uint16.toByteArray(this.value);
    }

    @Override
    public String toString() {
        return Long.toString(this.value);
    }

    public void writeTo(OutputStream os) throws IOException {
        Uint16.writeTo(os, this.value);
    }
}
