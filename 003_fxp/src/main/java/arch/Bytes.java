package arch;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.util.Arrays;

import util.SubArray;

public class Bytes
{

    private static final int BYTES_PER_LINE = 32;
    private static final String SEP = System.getProperty("line.separator");
    /**
     * @param numbers - Byte array to hash with MD5
     * @return the MD5 digest, or null if it could not be computed
     */
    public static byte[] md5(byte numbers[])
    {
        if (numbers == null)
            return null;

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(numbers);
            return md.digest();
        }
        catch (Exception e)
        {
            // Do nothing
        }
        return null;

    }

    public static byte[] subset(byte[] bytes, int index1, int index2)
    {
        byte[] subset = new byte[index2 - index1];
        System.arraycopy(bytes, index1, subset, 0, index2 - index1);
        return subset;
    }

    public static byte[] subset(byte[] bytes, int index)
    {
        return subset(bytes, index, bytes.length);
    }
    
    /**
     * Formats each byte as two upper-case hex digits joined by colons, e.g. {0x0A, 0xFF} gives
     * "0A:FF"; null gives "".
     */
    public static String toFingerprint(byte[] fingerprint)
    {
       if (fingerprint == null)
           return "";

       StringBuilder sb = new StringBuilder();
       int l = fingerprint.length;

       // Loop through the fingerprint
       for (int i = 0; i < l; i++)
       {
           // Append the value
           sb.append(String.format("%02X", ((int)fingerprint[i])&0xff));

           // Append the colon
           if (i < l - 1)
               sb.append(':');
       }

       return sb.toString();
    }
    
    /**
     * Outputs and array of bytes as hex values.
     * Output is "[prefix][hex1] [hex2] ... [hexN] ([hexN+1] [hexN+2] ...
     * hexM)\n[prefix]..." with BTPL hex values per line.
     * 
     * @param bytes
     * @param offset
     * @param length
     * @param prefix
     * @return array of bytes as hex values
     */
    public static String toHexString(byte[] bytes, int offset, int length,
            String prefix)
    {
        if (prefix == null)
            prefix = "";

        StringBuilder sb = new StringBuilder(length * 3);
        int nLength = offset + length;
        int nLineLen = 0;
        for (int x = offset; x < nLength; x++)
        {
            // Begin a new line
            if (nLineLen == 0)
                sb.append(prefix);
            nLineLen++;

            // Get the byte
            int b = bytes[x] & 0xff;
            // Pads single-digit values so every byte takes two hex characters.
            if (b < 16)
                sb.append('0');
            sb.append(Integer.toHexString(b));

            // End the line?
            if (nLineLen % BYTES_PER_LINE == 0 && nLineLen < length)
            {
                sb.append(SEP);
                sb.append(prefix);
            }
            else
            {
                sb.append(' ');
            }
        }
        
        // Upper-cases the whole output, including the prefix.
        return sb.toString().toUpperCase();
    }

    /**
     * Outputs and array of bytes as hex values.
     * Output is "[prefix][hex1] [hex2] ... [hexN] ([hexN+1] [hexN+2] ...
     * hexM)\n[prefix]..." with BTPL hex values per line.
     * 
     * @param bytes
     * @param offset
     * @param length
     * @return array of bytes as hex values
     */
    public static String toHexString(byte[] bytes, int offset, int length)
    {
        return toHexString(bytes, offset, length, "");
    }

    /**
     * Outputs and array of bytes as hex values.
     * Output is "[prefix][hex1] [hex2] ... [hexN] ([hexN+1] [hexN+2] ...
     * hexM)\n[prefix]..." with BTPL hex values per line.
     * 
     * @param bytes
     * @return array of bytes as hex values
     */
    public static String toHexString(byte[] bytes)
    {
        return toHexString(bytes, 0, bytes.length);
    }

    /**
     * Outputs an array of bytes as hex values.
     * Output is "[prefix][hex1] [hex2] ... [hexN] ([hexN+1] [hexN+2] ...
     * hexM)\n[prefix]..." with BTPL hex values per line.
     * 
     * @param bytes
     * @param prefix
     * @return array of bytes as hex values
     */
    public static final String toHexString(byte[] bytes, String prefix)
    {
        if (bytes == null)
            return "";

        return toHexString(bytes, 0, bytes.length, prefix);
    }

    /**
     * Outputs an array of bytes as hex values.
     * Output is "[prefix][hex1] [hex2] ... [hexN] ([hexN+1] [hexN+2] ...
     * hexM)\n[prefix]..." with BTPL hex values per line.
     * 
     * @param bytes
     * @param prefix
     * @param maxData
     * @return array of bytes as hex values
     */
    public static final String toHexString(byte[] bytes, String prefix,
            int maxData)
    {
        // Handle null
        if (bytes == null)
            return "";

        // Determine the length of bytes to process
        int iBytesLen = bytes.length;
        int iLen = iBytesLen;
        if (maxData > 0)
        {
            if (maxData < iBytesLen)
                iLen = maxData;
        }

        return toHexString(bytes, 0, iLen, prefix);
    }
    
    /**
     * Outputs an array of bytes as hex values.
     * Output is "[prefix][hex1] [hex2] ... [hexN] ([hexN+1] [hexN+2] ...
     * hexM)\n[prefix]..." with BTPL hex values per line.
     * 
     * @param bytes
     * @param offset
     * @param length
     * @param maxData
     * @return array of bytes as hex values
     */
    public static String toHexString(byte[] bytes, int offset, int length,
            int maxData)
    {
        String hexString;
        // Only the first maxData bytes are shown, headed by "(shown/total)", e.g. 4 of 10 bytes
        // gives "(4/10) " then four hex values and " ...".
        if (maxData < length)
        {
            StringBuilder sb = new StringBuilder(maxData * 3 + 28);
            sb.append('(');
            sb.append(maxData);
            sb.append('/');
            sb.append(length);
            sb.append(") ");
            sb.append(toHexString(bytes, offset, maxData));
            sb.append(" ...");
            hexString = sb.toString();
        }
        else
        {
            hexString = toHexString(bytes, offset, length);
        }

        return hexString;
    }

    /**
     * Outputs an array of bytes as hex values, limited to maxData bytes.
     * @param bytes
     * @param maxData
     * @return array of bytes as hex values
     */
    public static String toHexString(byte[] bytes,int maxData)
    {
        return toHexString(bytes, 0, bytes.length, maxData);
    }

    /**
     * Outputs the bytes of a sub array as hex values.
     * @param array
     * @return array of bytes as hex values
     */
    public static String toHexString(SubArray array)
    {
        return toHexString(array.ba, array.start, array.length);
    }

    /**
     * Outputs the bytes of a sub array as hex values, limited to maxData bytes.
     * @param array
     * @param maxData
     * @return array of bytes as hex values
     */
    public static String toHexString(SubArray array, int maxData)
    {
        return toHexString(array.ba, array.start, array.length, maxData);
    }

    /**
     * Outputs and array of bytes as characters.
     * Non-printable characters are shown as '?', with BYTES_PER_LINE
     * characters per line.
     * 
     * @param bytes
     * @param offset
     * @param length
     * 
     * @return String - formatted character string
     */
    public static String toCharString(byte[] bytes, int offset, int length)
    {
        StringBuilder sb = new StringBuilder(length * 3);
        int nLength = offset + length;
        int nLineLen = 0;
        // Each byte takes three characters: the byte itself and two spaces.
        char[] c = new char[] {' ',' ',' '};

        for (int x = offset; x < nLength; x++)
        {
            // Set the length
            nLineLen++;

            // Get the character
            byte b = bytes[x];
            
            // Allow printable
            if (b < 32 || b > 126 || b == '\'')
                c[0] = '?';
            else
                c[0] = (char) b;

            // Append the character
            sb.append(c);
            
            // End the line?
            if ((nLineLen % BYTES_PER_LINE == 0) && nLineLen < length)
            {
                sb.append(SEP);
                sb.append("\t");
            }
        }

        return sb.toString();
    }

    public static String toCharString(byte[] bytes)
    {
        return toCharString(bytes, 0, bytes.length);
    }

    /**
     * Outputs and array of bytes as char values, limited to maxData bytes.
     * 
     * @param maxData
     * @param bytes
     * @param length
     * @param offset
     * 
     * @return String - formatted character string
     */
    public static String toCharString(byte[] bytes, int offset, int length,
            int maxData)
    {
        String charString;
        if (maxData < length)
        {
            StringBuilder sb = new StringBuilder(maxData * 3 + 28);
            sb.append('(');
            sb.append(maxData);
            sb.append('/');
            sb.append(length);
            sb.append(") ");
            sb.append(toCharString(bytes, offset, maxData));
            sb.append(" ...");
            charString = sb.toString();
        }
        else
        {
            charString = toCharString(bytes, offset, length);
        }

        return charString;
    }

    /**
     * Outputs an array of bytes as characters, limited to maxData bytes.
     * @param bytes
     * @param maxData
     * @return formatted character string
     */
    public static String toCharString(byte[] bytes, int maxData)
    {
        return toCharString(bytes, 0, bytes.length, maxData);
    }

    /**
     * Outputs the bytes of a sub array as characters.
     * 
     * @param array
     * @return formatted character string
     */
    public static String toCharString(SubArray array)
    {
        return toCharString(array.ba, array.start, array.length);
    }

    /**
     * Outputs the bytes of a sub array as characters, limited to maxData bytes.
     * 
     * @param maxData
     * @param array
     * @return formatted character string
     */
    public static String toCharString(SubArray array, int maxData)
    {
        return toCharString(array.ba, array.start, array.length, maxData);
    }

    /**
     * @param bytes
     * @return the character string and the hex string separated by ':'
     */
    public static String toCharAndHexString(byte[] bytes)
    {
        return (toCharString(bytes) + ':' + toHexString(bytes));
    }

    /**
     * Encodes the characters as UTF-8, replacing bad input, and returns a copy trimmed to the
     * encoded length; the encoder's own buffer is zeroed so the bytes leave only the returned
     * copy.
     */
    public static byte[] bytes(char[] chars)
    {
        if (chars != null)
        {
            // Set up
            Charset charset = Charset.forName("UTF-8");
            CharsetEncoder encoder = charset.newEncoder();
            
            // Set action
            encoder.onMalformedInput(CodingErrorAction.REPLACE);
            encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            encoder.reset();

            // Encode (with possible error)
            ByteBuffer out = null;
            CharBuffer in = CharBuffer.wrap(chars);
            try 
            {
                out = encoder.encode(in);
            } 
            catch (CharacterCodingException e) 
            {
                e.printStackTrace();
            }
            
            // Return the UTF-8 encoded bytes
            if (out != null)
            {
                // Get the array
                byte[] array = out.array();
                
                // Convert to byte array
                byte[] data = new byte[out.limit()];
                System.arraycopy(array, 0, data, 0, data.length);
                
                // Clear array
                Arrays.fill(array, (byte)0);
                
                return data;
            }
        }
        
        // Not defined
        return null;
    }
}
