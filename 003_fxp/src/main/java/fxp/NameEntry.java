package fxp;

import arch.SSHData;
import arch.UTF8String;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The name entry class is used to represent an SFtp Name Packet Entry.
 */
public class NameEntry implements SSHData
{
	private UTF8String fileName;
	private UTF8String longName;
	private Attrs attrs;
	
	public NameEntry(UTF8String fileName, UTF8String longName, Attrs attrs)
	{
		this.fileName = fileName;
		this.longName = longName;
		this.attrs = attrs;
	}

	/**
	 * Returns the File Name.
	 * @return				The File Name.
	 */
	public UTF8String getFileName()
	{
		return fileName;
	}

	/**
	 * Returns the long name.  If the entry has no long name, then the
	 * file name is returned instead.
	 * @return				The long name.
	 */
	public UTF8String getLongName()
	{
		// Current-version NAME packets carry no long name, so the file name stands in for it.
		return longName != null ? longName : fileName;
	}
	
	/**
	 * Returns the attributes.
	 * @return				The attributes.
	 */
	public Attrs getAttrs()
	{
		return attrs;
	}

	public String toStringData(String indent)
	{
		indent += '\t';
		// Strips the extra tab again so the heading sits one level above its fields.
		String header = indent.substring(0, indent.length() - 1) + "Name Entry: ";
		String string = header + indent + "File name: " + fileName;
		if (longName != null)
			string += indent + "Long name: " + longName;
		string += attrs.toStringData(indent);
		return string;
	}

	public int getRealSize()
	{
		int size = fileName.getRealSize();
		// A null long name is neither counted nor written, keeping size and output in step.
		if (longName != null)
			size += longName.getRealSize();
		size += attrs.getRealSize();
		return size;
	}

	public void writeTo(OutputStream output) throws IOException
	{
		fileName.writeTo(output);
		if (longName != null)
			longName.writeTo(output);
		attrs.writeTo(output);
	}
}
