package com.enterprisedt.cryptix.provider.rsa;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * RSA public key, the exponent and the modulus, read from a stream holding each as a
 * multi-precision integer: a 2-byte big-endian bit count, then the bytes of the value.
 */
public class RawRSAPublicKey {

    private final BigInteger exponent;
    private final BigInteger modulus;

    public RawRSAPublicKey(InputStream in) throws IOException {
        // The exponent comes first in the stream, then the modulus; swapping these reads would
        // swap the fields.
        this.exponent = readMPI(in);
        this.modulus = readMPI(in);
    }

    private static BigInteger readMPI(InputStream in) throws IOException {
        int hi = in.read(), lo = in.read();
        if (hi < 0 || lo < 0)
            throw new IOException("Truncated RSA key");
        // The bit count is rounded up to whole bytes: 1023 or 1024 bits read 128 bytes, 1025 bits
        // read 129.
        byte[] value = new byte[(((hi << 8) | lo) + 7) / 8];
        if (in.readNBytes(value, 0, value.length) != value.length)
            throw new IOException("Truncated RSA key");
        // Signum 1 keeps a value whose top bit is set positive.
        return new BigInteger(1, value);
    }

    public BigInteger getExponent() {
        return exponent;
    }

    public BigInteger getModulus() {
        return modulus;
    }
}
