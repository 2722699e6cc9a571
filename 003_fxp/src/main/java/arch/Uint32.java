package arch;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Uint32 extends Number implements SSHData {
	private static final long serialVersionUID = 1L;
	public static final int size = 4;

	public static long longValue(byte[] value) {
		return ((long) (value[0] & 0x000000FF) << 24) |
			   ((long) (value[1] & 0x000000FF) << 16) |
			   ((long) (value[2] & 0x000000FF) << 8) |
			   ((long) (value[3] & 0x000000FF));
	}

	/**
	 * Assumes an unsigned 32-bit integer. 2^32||2^31 are simply truncated, always producing a positive,
	 * at most eight-byte, result.
	 * 
	 * @param is
	 *        An {@code InputStream} from which bytes are read (using {@code DataInputStream.readFully(byte[])}.)
	 * @return The unsigned 32-bit integer read from the stream
	 * @throws IOException
	 */
	public static long longValue(InputStream is) throws IOException {
		final byte[] lastba = new byte[4];
		new DataInputStream(is).readFully(lastba);
		return  ((long) (lastba[0] & 0x000000FF) << 24) |
				((long) (lastba[1] & 0x000000FF) << 16) |
				((long) (lastba[2] & 0x000000FF) << 8) |	
			    ((long) (lastba[3] & 0x000000FF));
	}
	
	/**
	 * @param value
	 *        A {@code long} containing the unsigned, unformatted, value.
	 * @return 4 bytes, in network byte order, containing the unsigned 32 bit integer.
	 */
	public static byte[] toByteArray(long value) { 
		final byte[] value_ba = new byte[4];
		// The unsigned shift followed by the byte cast keeps bits 31..24, then 23..16, and so on,
		// so 0x01020304 gives {1, 2, 3, 4}.
		value_ba[0] = (byte) (value >>> 24);
		value_ba[1] = (byte) (value >>> 16);
		value_ba[2] = (byte) (value >>> 8);
		value_ba[3] = (byte) value;
		return value_ba;
	}
	
	/**
	 * Writes 4 bytes, in network byte order, containing the unsigned 32 bit integer into
	 * {@code dest} starting at {@code pos}.
	 * 
	 * @param value
	 *        A {@code long} containing the unsigned, unformatted, value.
	 */
	public static void toByteArray(long value, byte[] dest, int pos) {
		int i = pos;
		dest[i++] = (byte) (value >>> 24);
		dest[i++] = (byte) (value >>> 16);
		dest[i++] = (byte) (value >>> 8);
		dest[i] = (byte) value;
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
		os.write(Uint32.toByteArray(value), 0, 4);
	}
	
	public static final long MAX_VALUE = 0x00000000FFFFFFFFL;

	protected long value;
	/**
	 * Cached encoding of value. Every method that changes value must set this back to null.
	 */
	protected byte[] bytes = null;
	
	public Uint32() {
		this.value = 0;
	}

	public Uint32(byte[] value) {
		this.value = longValue(value);
	}
	
	public Uint32(Uint32 value) {
		this.value = value.value;
	}

	public Uint32(InputStream is) throws IOException {
		this.value = longValue(is);
	}

	/**
	 * Masking turns a negative int into its unsigned value, so -1 becomes 4294967295.
	 */
	public Uint32(int value) {
		// Truncate to required 4 bytes in uint32
		this.value =  value & 0x00000000FFFFFFFFL;
	}

	public Uint32(long value) {
		// Truncate to required 4 bytes in uint32
		this.value =  value & 0x00000000FFFFFFFFL;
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

	public Uint32 postIncrement() {
		final Uint32 _n = new Uint32(this.value);
		bytes = null;
		this.value++;
		this.value =  (this.value & 0x00000000FFFFFFFFL);  // truncate to 4 bytes
		return _n;
	}
	
	/**
	 * Unlike postIncrement, the result is not masked here, so 0xFFFFFFFF becomes 0x100000000.
	 */
	public long postIncrementValue() {
		bytes = null;
		final long L = this.value;
		this.value++;
		return L;
	}
	
	/**
	 * Unsafe copy operation; may return pointer to internal array.
	 * 
	 * @return bytes
	 */
	public byte[] toByteArray() {
		// Returns the cached array itself, so callers share it with this instance and with
		// writeTo.
		if (bytes == null) {
			bytes = new byte[4];
			bytes[0] = (byte) (this.value >>> 24);
			bytes[1] = (byte) (this.value >>> 16);
			bytes[2] = (byte) (this.value >>> 8);
			bytes[3] = (byte) this.value;
		}
		return bytes;
	}
	
	public void toByteArray(byte[] value, int pos) {
		int i = pos;
		value[i++] = (byte) (this.value >>> 24);
		value[i++] = (byte) (this.value >>> 16);
		value[i++] = (byte) (this.value >>> 8);
		value[i] = (byte) this.value;
	}

	@Override
	public String toString() {
		return Long.toString(this.value);
	}

	public void writeTo(OutputStream os) throws IOException {
		if (bytes == null) {
			bytes = new byte[4];
			bytes[0] = (byte) (this.value >>> 24);
			bytes[1] = (byte) (this.value >>> 16);
			bytes[2] = (byte) (this.value >>> 8);
			bytes[3] = (byte) this.value;
		}
		os.write(bytes, 0, 4);
	}

	public int compareTo(Uint32 other) {
		final long temp = other.value;
		// Both values are at most 0xFFFFFFFF and non-negative, so plain long comparison gives the
		// unsigned order.
		return (this.value == temp) ? 0 : (this.value > temp) ? 1 : -1;
	}
	
	public static boolean contains(Uint32 instance, long value) {
		return instance.contains(value);
	}
	
	public boolean contains(long value) {
		// This is true only when every bit of value is set: with 0b101 stored, 0b100 is contained
		// but 0b010 is not.
		return (this.value & value) == value;
	}
	
	/**
	 * The int is sign-extended when widened, so a negative argument also sets bits above bit 31.
	 */
	public void setBits(int value) {
		bytes = null;
		this.value |= value;
	}
	
	public void setBits(long value) {
		bytes = null;
		this.value |= value;
	}
	
	public int getRealSize() {
		return size;
	}
}
