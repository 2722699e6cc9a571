/*
 * Maps each packet type to its one-byte wire value and a protocol version number (3, or 6 for
 * LINK, BLOCK and UNBLOCK). It reads a type byte from a stream back into a constant and writes a
 * constant out as one byte. The lookup table is built once, when the class loads, from the
 * constants in declaration order, so valueOf is a plain array index.
 */
package fxp;

import arch.SSHData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public enum PacketType implements SSHData {

	INIT(1, 3),
	VERSION(2, 3),
	OPEN(3, 3),
	CLOSE(4, 3),
	READ(5, 3),
	WRITE(6, 3),
	LSTAT(7, 3),
	FSTAT(8, 3),
	SETSTAT(9, 3),
	FSETSTAT(10, 3),
	OPENDIR(11, 3),
	READDIR(12, 3),
	REMOVE(13, 3),
	MKDIR(14, 3),
	RMDIR(15, 3),
	REALPATH(16, 3),
	STAT(17, 3),
	RENAME(18, 3),
	READLINK(19, 3),
	SYMLINK(20, 3),
	LINK(21, 6),
	BLOCK(22, 6),
	UNBLOCK(23, 6),
	STATUS(101, 3),
	HANDLE(102, 3),
	DATA(103, 3),
	NAME(104, 3),
	ATTRS(105, 3),
	EXTENDED(200, 3),
	EXTENDED_REPLY(201, 3);

	private final static PacketType[] TYPEARRAY = loadToValueOfBytes();

	// Lookup table indexed by wire value; relies on the last constant having the highest value.
	private static PacketType[] loadToValueOfBytes() {
		PacketType[] types = PacketType.values();
		// With EXTENDED_REPLY (201) last, the table has 202 slots, and most of them stay null.
		PacketType[] byValue = new PacketType[types[types.length - 1].value + 1];
		for (PacketType type : types) {
			byValue[type.value] = type;
		}
		return byValue;
	}

	/**
	 * Returns null both outside 0..201 and for unused codes in between, such as 24 or 150.
	 */
	public static PacketType valueOf(int idx) {
		if (idx < 0 || idx >= TYPEARRAY.length)
			return null;
		return TYPEARRAY[idx];
	}

	private final int value;
	private Version protocolVersion;

	PacketType(int value, int protocolVersion) {
		this.value = value;
		this.protocolVersion = new Version(protocolVersion);
	}

	/**
	 * At end of stream read gives -1, which valueOf turns into null rather than an exception.
	 */
	public static PacketType readFrom(InputStream in) throws IOException {
		return valueOf(in.read());
	}

	/**
	 * Values above 127 wrap to negative bytes, so 201 becomes -55.
	 */
	public static byte toByteX(PacketType type) {
		return (byte) type.value;
	}

	public byte toByte() {
		return (byte) value;
	}

	public int getRealSize() {
		return 1;
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(value);
	}

	public Version getProtocolVersion() {
		return protocolVersion;
	}

	protected String toStringData(String indent) {
		return indent + "Packet Type: " + toString();
	}
}
