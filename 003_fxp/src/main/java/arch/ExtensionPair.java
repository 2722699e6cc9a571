/*
 * Holds an SSH extension as two UTF-8 strings, with the name kept by the UTF8String superclass and
 * the data in a field. The stream constructor reads the name first and then the data, and the real
 * size adds both encoded sizes.
 */
package arch;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("serial")
public class ExtensionPair extends UTF8String
{
    public ExtensionPair(byte[] extensionName, byte[] extensionData)
    {
        super(extensionName);
        this.extensionData = new UTF8String(extensionData);
    }
    
    public ExtensionPair(InputStream is) throws IOException
    {
        super(is);
        extensionData = new UTF8String(is);
    }
    
    public ExtensionPair(String extensionName, String extensionData)
    {
        super(extensionName);
        this.extensionData = new UTF8String(extensionData); 
    }
    
    public String toString()
    {
        String s = new String();
        s += "Extension-Pair\n";
        s += "\tName: " + super.toString();
        s += "\n\tData: " + extensionData.toString();
        s += "\n";
        return s;
    }
    
    public int getRealSize()
    {
        return super.getRealSize() + extensionData.getRealSize();
    }
    

    private UTF8String extensionData;
}
