/*
 * Parses and rebuilds a comma-separated list of names carried in a BinaryString. Both constructors
 * first count delimiters to size the names array and then split, so n commas give n+1 names, empty
 * ones included, and empty input leaves zero names. The size field keeps the length of the joined
 * text. toByteArray uses it to allocate a buffer, rejoins the names with commas and wraps the
 * result through BinaryString.toByteArray.
 */
package arch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import util.Formatter;

public class NameList implements SSHData {
    /**
     * Compared per byte, so the stream constructor splits the raw bytes before any decoding.
     */
    private static final byte DELIMITER = (byte) ',';

    /**
     * Count of names; stays 0 for an empty list, so names stays the zero-length array.
     */
    private int length = 0;
    private int size = 0;
    private String[] names = new String[0];

    /**
     * For example, the bytes "a,,b" give length 3 and the names "a", "" and "b".
     */
    public NameList(InputStream is) throws IOException {
        final BinaryString binString = new BinaryString(is);
        final byte[] nameArray = binString.getByteArray();
        size = nameArray.length;
        if (size > 0) {
            ++length;
            for (byte b: nameArray) {
                if (b == DELIMITER) ++length;
            }
            names = new String[length];
            int namei = 0;
            int begi = 0;
            int count = 0;
            int i;
            for (i = 0; i < size; ++i) {
                if (nameArray[i] != DELIMITER) {
                    ++count;
                    continue;
                }
                // Each delimiter closes the pending name, whose bytes are decoded with the
                // platform default charset.
                names[namei++] = new String(nameArray, begi, count);
                begi = i+1;
                count = 0;
            }
            // The text after the last delimiter is always stored, so a trailing comma adds an
            // empty final name.
            names[namei] = new String(nameArray, begi, count);
        }
    }

    public NameList(String str) {
        if (str.length() > 0) {
            ++length;
            for (int i = 0; i < str.length(); ++i) {
                if (str.charAt(i) == ',') ++length;
            }
            names = new String[length];
            int a = 0, b = 0;
            int i;
            // Cuts at the first length-1 commas; whatever follows the last comma becomes the final
            // name.
            for (i = 0; i < length-1; ++i){
                b = str.indexOf(',', a);
                names[i] = str.substring(a, b);
                a = b+1;
            }
            names[length-1] = str.substring(a);
            size = str.length();
        }
    }
    
    public void format(Formatter f, String label) {
        if (this.names == null || this.names.length == 0) {
            f.addDescriptionAndValue(label, "[empty]");
            return;
        }
        f.addDescriptionAndValue(label, String.format("%d names", this.names.length));
        f.nextIndent();
        for (String name: this.names) f.addLine(name);
        f.previousIndent();
    }

    public int getRealSize() {
        return toByteArray().length;
    }

    @Override
    public String toString() {
        String str = new String();
        str += "Name-List\n";
        str += "\tNumber of names: ";
        str += Integer.toString(length);
        if (length > 0) {
            for (String n: names) {
                str += "\n\tName: ";
                str += n;
            }
        }
        str += "\n";
        return str;
    }

    /**
     * Get a byte array formatted in the standard SSH style.
     * 
     * @return A byte[] containing the string formatted name list.
     */
    public byte[] toByteArray() {
        // The buffer is sized from size, and a delimiter is written only while room remains, so
        // none follows the last name.
        byte[] byteArray = new byte[size];
        int i = 0;
        for (String name: names) {
            byte[] namebytes;
            try {
                namebytes = name.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                namebytes = new byte[1];
            }
            System.arraycopy(namebytes, 0, byteArray, i, namebytes.length);
            i += namebytes.length;
            if (i < byteArray.length) byteArray[i++] = DELIMITER;
        }
        return BinaryString.toByteArray(byteArray);
    }
    
    @Override
    public void writeTo(OutputStream os) throws IOException {
        os.write(toByteArray());
    }

    public String[] getNames() {
		// Returns the internal array itself, so changes made by callers show up in this list.
		return names;
	}
}
