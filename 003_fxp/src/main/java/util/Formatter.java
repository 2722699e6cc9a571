package util;

import arch.Bytes;
import arch.Uint32;

import java.util.Arrays;

/**
 * Formats descriptions, values and hex dumps with indentation.
 */
public class Formatter {
    
    /**
     * Descriptions pad out to column 24 so values line up; the array length also caps every
     * indent, and an indent past 25 makes append throw IndexOutOfBoundsException.
     */
    private static final char SPACES[] = new char[25];        // maximum description width + 1
    private StringBuilder builder = new StringBuilder();
    private int indent = 0;
    
    static {
        Arrays.fill(SPACES, ' ');
    }
    
    /**
     * Add the description text at the position, and adjust to the padding column. 
     * If the description text is wider than the padding column, at least 1 space
     * will separate the description text and the text that follows. 
     */
    private void addDescription(String description) {
        if (description == null) {
            description = "";
        }
        if (indent > 0) {
            builder.append(SPACES, 0, indent);
        }
        builder.append(description);
        // Padding counts the indent too, so a description at indent 4 that is 10 chars wide gets
        // 25 - 10 - 4 = 11 spaces and the value starts at column 25.
        int len = SPACES.length - description.length() - indent;
        if (len > 0) {
            builder.append(SPACES, 0, len);
        } else {
            // When the description fills or overruns the column, a single space keeps it apart
            // from the value, so the value is no longer aligned.
            builder.append(' ');    // ensure at least one space
        }
    }

    /**
     * Helper method to format a description followed by a hex dump of the data.
     * Nothing is appended if the data is null.
     */
    public void addDescriptionAndData(String description, byte[] data) {
        if (data == null) {
            return;
        }
        // Dumps the whole array, so the truncation note below never appears.
        addDescriptionAndData(description, data, data.length);
    }        

    /**
     * Helper method to format a description followed by a hex dump of the data.
     * 
     * @param length    data to dump
     */
    public void addDescriptionAndData(String description, byte[] data, int length) {
        addDescriptionOnly(description);
        // The hex lines sit two spaces deeper than the description, which limits the indent here
        // to 23.
        String prespaces = new String(SPACES, 0, indent + 2);
        builder.append(Bytes.toHexString(data, prespaces, length));
        builder.append('\n');
        // The note shows only for a strictly shorter positive length; a length of zero or the full
        // length adds nothing.
        if ((length > 0) && (length < data.length)) {
            nextIndent();
            addLine(String.format("[truncated to %d of %d bytes]", length, data.length));
            previousIndent();
        }
        // A blank line separates each dump from whatever follows it.
        builder.append('\n');
    }    

    /**
     * Add the description, with description and value on same line. 
     */
    public void addDescriptionAndValue(String description, Object value) {
        addDescription(description);
        if (value == null) {
            builder.append("[null]");
        } else if (value.toString().length() == 0) {
            builder.append("[empty]");
        } else {
            builder.append(value.toString());
        }
        builder.append('\n');
    }    

    /**
     * Add the description only, for further follow up lines.
     */
    public void addDescriptionOnly(String description) {
        if (description == null) {
            description = "";
        }
        if (indent > 0) {
            builder.append(SPACES, 0, indent);
        }
        builder.append(description);
        builder.append('\n');
    }
    
    /**
     * Add text adjusted for the current indentation. 
     * If line is null; nothing is appended.
     */
    public void addLine(String string) {
        if (string == null) {
            return;
        }
        if (indent > 0) {
            builder.append(SPACES, 0, indent);
        }
        builder.append(string);
        builder.append('\n');
    }
    
    /**
     * Increase the indent by 2.
     */
    public Formatter nextIndent() {
        indent += 2;
        return this;
    }

    /**
     * Decrease the indent by 2.
     */
    public Formatter previousIndent() {
        // Clamped at zero, so extra calls never make the indent negative.
        indent -= 2;
        if (indent < 0) {
            indent = 0;
        }
        return this;
    }

    /**
     * Clear the string builder and reset the indent.
     */
    public Formatter reset() {
        builder.setLength(0);
        this.indent = 0;
        return this;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // trim() drops the trailing newlines and also any leading indent on the first line.
        return builder.toString().trim();
    }

    // Specific definitions
    // ==========================================================================
    
    public void addRecipientChannel(Uint32 recipientChannel) {
        addDescriptionAndValue("Recipient Channel:", recipientChannel);
    }

}
