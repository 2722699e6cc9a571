// Stand-in for the SSH stack's unsigned 32-bit value.
package com.enterprisedt.net.j2ssh.io;

public class UnsignedInteger32 {
    private final long value;

    public UnsignedInteger32(long value) {
        // This stub masks values out of range, so -1 becomes 4294967295; j2ssh throws
        // NumberFormatException instead.
        this.value = value & 0xFFFFFFFFL;
    }

    public UnsignedInteger32(int value) {
        this(value & 0xFFFFFFFFL);
    }

    public int intValue() { return (int) value; }

    public long longValue() { return value; }

    public boolean equals(Object o) {
        return o instanceof UnsignedInteger32 && ((UnsignedInteger32) o).value == value;
    }

    public int hashCode() { return Long.hashCode(value); }

    public String toString() { return Long.toString(value); }
}
