package arch;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Uint64 extends Number implements SSHData {
	private static final long serialVersionUID = 1L;
	public static final int size = 8;
	
	// Cache of the most recent static toByteArray conversion
	private static long lastLong = 0;
	private static Uint64 lastUint64 = new Uint64(0);
	private static byte[] lastBA = {0, 0, 0, 0, 0, 0, 0, 0};
	
	public static int intValue(byte[] value) {
	    return (int) Uint64.longValue(value);
	}
	
	public static int intValue(InputStream is) throws IOException {
	    return (int) Uint64.longValue(is);
	}
	
    public static long longValue(byte[] value) {
        // Big-endian, eight bytes, with value[0] as the most significant byte.
        return ((long) (value[0] & 0x000000FF) << 56)
                | ((long) (value[1] & 0x000000FF) << 48)
                | ((long) (value[2] & 0x000000FF) << 40)
                | ((long) (value[3] & 0x000000FF) << 32)
                | ((long) (value[4] & 0x000000FF) << 24)
                | ((long) (value[5] & 0x000000FF) << 16)
                | ((long) (value[6] & 0x000000FF) << 8)
                | ((long) (value[7] & 0x000000FF));
    }

    /**
     * Reads 8 bytes in network byte order. {@see Uint32::longValue(is)}.
     * 
     * @param is
     *        An {@code InputStream} from which bytes are read (using
     *        {@code DataInputStream.readFully(byte[])}.)
     */
    public static long longValue(InputStream is) throws IOException {
        final byte[] buf = new byte[8];
        // Reads until the eight-byte buffer is full.
        new DataInputStream(is).readFully(buf);
        return Uint64.longValue(buf);
    }
    
    /**
     * @param value
     *        A {@code long} containing the unsigned, unformatted, value.
     * @return 8 bytes, in network byte order, containing the unsigned 64 bit integer.
     */
    public static synchronized byte[] toByteArray(long value) {
    	// A repeated value returns the same cached array instance, so callers must not modify the
    	// result. Before any conversion, 0 maps to eight zero bytes.
    	if (value == lastLong) return lastBA;
        final byte[] value_ba = new byte[8];
        value_ba[0] = (byte) (value >>> 56);
        value_ba[1] = (byte) (value >>> 48);
        value_ba[2] = (byte) (value >>> 40);
        value_ba[3] = (byte) (value >>> 32);
        value_ba[4] = (byte) (value >>> 24);
        value_ba[5] = (byte) (value >>> 16);
        value_ba[6] = (byte) (value >>> 8);
        value_ba[7] = (byte) value;
        lastLong = value;
        // lastUint64 is updated together with lastLong and lastBA so that valueOf can return the
        // cached instance.
        lastUint64 = new Uint64(value);
        lastBA = value_ba;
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
        os.write(Uint64.toByteArray(value));
    }
    
    /**
     * Returns the cached instance only when value matches the last static conversion; any other
     * value gets a new object.
     */
    public static synchronized Uint64 valueOf(long value) {
        if (value != lastLong) {
            return new Uint64(value);
        }
        return lastUint64;
    }

    private long value;

    public Uint64() {
        this.value = 0;
    }

    public Uint64(byte[] value) {
        this.value = longValue(value);
    }

    public Uint64(InputStream is) throws IOException {
        this.value = longValue(is);
    }

    /**
     * The int is taken as unsigned 32 bits, so -1 becomes 4294967295.
     */
    public Uint64(int value) {
        // Treat the int as unsigned 4 bytes
        this.value = value & 0x00000000FFFFFFFFL;
    }

    /**
     * Clearing bit 63 keeps the stored value non-negative: -1 becomes Long.MAX_VALUE and
     * Long.MIN_VALUE becomes 0.
     */
    public Uint64(long value) {
        // Clear the sign bit
        this.value = value & 0x7FFFFFFFFFFFFFFFL;
    }

    @Override
    public double doubleValue() {
        return (double) this.value;
    }

    @Override
    public float floatValue() {
        return (float) this.value;
    }

    @Override
    public int intValue() {
        return (int) this.value;
    }

    @Override
    public long longValue() {
        return this.value;
    }

    public byte[] toByteArray() {
        return Uint64.toByteArray(this.value);
    }

    @Override
    public String toString() {
        return Long.toString(this.value);
    }

	/**
	 * Writes eight big-endian bytes into value starting at pos. The caller must leave room for pos
	 * through pos+7.
	 */
	public void toByteArray(byte[] value, int pos) {
		int i = pos;
        value[i++] = (byte) (this.value >>> 56);
        value[i++] = (byte) (this.value >>> 48);
        value[i++] = (byte) (this.value >>> 40);
        value[i++] = (byte) (this.value >>> 32);
        value[i++] = (byte) (this.value >>> 24);
        value[i++] = (byte) (this.value >>> 16);
        value[i++] = (byte) (this.value >>> 8);
        value[i] = (byte) this.value;
    }

    public void writeTo(OutputStream os) throws IOException {
        Uint64.writeTo(os, this.value);
    }

	@Override
	public int getRealSize() {
		return size;
	}
}
