package com.enterprisedt.util.license;

import com.enterprisedt.cryptix.provider.rsa.RawRSAPublicKey;

import java.math.BigInteger;

/**
 * Raw (unpadded) RSA with a public key: the input, read as an unsigned big-endian number, is
 * raised to the exponent modulo the modulus; the result is returned without leading zero bytes.
 */
public class LicenseRawRSACipher {

    private RawRSAPublicKey key;

    public void initDecrypt(RawRSAPublicKey key) {
        // Must be called before crypt, which otherwise throws NullPointerException.
        this.key = key;
    }

    public byte[] crypt(byte[] input) {
        // Signum 1 reads the input as positive even when its first bit is set.
        byte[] out = new BigInteger(1, input).modPow(key.getExponent(), key.getModulus()).toByteArray();
        int start = 0;
        // Strips the sign byte that toByteArray may add but keeps at least one byte, so a zero
        // result is {0}.
        while (start < out.length - 1 && out[start] == 0)
            start++;
        byte[] result = new byte[out.length - start];
        System.arraycopy(out, start, result, 0, result.length);
        return result;
    }
}
