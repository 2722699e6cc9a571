/*
 * Encodes and decodes an SFTP file attribute block whose field layout depends on both the protocol
 * version and a flag set. Reading, writing, sizing and printing all follow the same rule: a field
 * is present only when its flag is set in validAttrFlags, and versions at or above
 * Version.getCurrent() add a file type after the flags and use the wider time fields. The
 * constructor that takes a stream and writeTo handle fields in the same order, so that order must
 * stay identical in both or round trips will misalign. Callers build outgoing attributes with
 * setAttr, which sets a flag and stores its values together.
 */
package fxp;

import arch.BinaryString;
import arch.ExtensionPair;
import arch.Int64;
import arch.SSHData;
import arch.UTF8String;
import arch.Uint32;
import arch.Uint64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents file and folder attributes in SFTP.
 * 
 */

public class Attrs implements SSHData {

	/**
	 * Chosen once at construction, this decides whether the file type and the wide time fields
	 * exist, and how ACCESSTIME is laid out.
	 */
	private Version version;

	/**
	 * Flags are only ever added, by parsing or by setAttr, so every field guarded by a flag must
	 * hold a value before writeTo or getRealSize runs.
	 */
	private AttrFlags validAttrFlags;

	/**
	 * Stays null for versions below Version.getCurrent(), because none of the methods read, write
	 * or size it there.
	 */
	private FileType type;
	private Uint64 size;
	private Uint32 uid;
	private Uint32 gid;
	private Uint64 allocationSize;
	private UTF8String owner;
	private UTF8String group;
	private Permissions permissions;

	/**
	 * Used only for versions below Version.getCurrent(), where the single ACCESSTIME flag carries
	 * both the access and the modify time.
	 */
	private Uint32 accessTimeV3;
	private Uint32 modifyTimeV3;

	/**
	 * Each wide time is paired with a nanoseconds field that is present only while SUBSECOND_TIMES
	 * is set.
	 */
	private Int64 accessTime;
	private Uint64 accessTimeNseconds;

	private Int64 createTime;
	private Uint64 createTimeNseconds;

	private Int64 modifyTime;
	private Uint64 modifyTimeNseconds;

	private Int64 cTime;
	private Uint64 cTimeNseconds;

	private BinaryString acl;

	/**
	 * Read, written and set as a pair under the single BITS flag.
	 */
	private Uint32 attribBits;
	private Uint32 attribBitsValid;

	/**
	 * Stored as one raw byte rather than a length-prefixed type, which is why getRealSize counts
	 * it as exactly 1.
	 */
	private byte textHint;
	private UTF8String mimeType;
	private Uint32 linkCount;
	private BinaryString untranslatedName;

	/**
	 * Holds the number of entries in extensions; the loops that write, size and print the
	 * extensions use it as their bound.
	 */
	private Uint32 extendedCount;
	private ExtensionPair[] extensions;

	/**
	 * This mirrors the SUBSECOND_TIMES flag. The parse and write paths and setAttr refresh it from
	 * the flags.
	 */
	private boolean subsecondTimes = false;

	/**
	 * Public constructor.
	 * 
	 * @param version SFTP version.
	 */
	public Attrs(Version version) {
		this.version = version;
		validAttrFlags = new AttrFlags();
		// Newer versions need a type on the wire, so REGULAR is used until setAttr(FileType)
		// replaces it.
		if (version.compareTo(Version.getCurrent()) >= 0) {
			type = FileType.REGULAR;
		}
	}

	/**
	 * Public constructor to retrieve attributes from an input stream.
	 * 
	 * @param version SFTP version.
	 * @param stream  Stream from which to retrieve attributes.
	 */
	public Attrs(Version version, InputStream stream) throws IOException {

		this.version = version;

		// The flags are read first because every later read depends on them.
		validAttrFlags = new AttrFlags(stream);

		// For newer versions the type comes straight after the flags and before any flagged field.
		if (version.compareTo(Version.getCurrent()) >= 0) {
			type = FileType.readFrom(stream);
		}

		// This has to be worked out before the time fields, since each of them reads its
		// nanoseconds only when the flag is set.
		subsecondTimes = validAttrFlags.contains(AttrFlag.SUBSECOND_TIMES);

		if (validAttrFlags.contains(AttrFlag.SIZE)) {
			size = new Uint64(stream);
		}

		if (validAttrFlags.contains(AttrFlag.UIDGID)) {
			uid = new Uint32(stream);
			gid = new Uint32(stream);
		}

		if (validAttrFlags.contains(AttrFlag.ALLOCATION_SIZE)) {
			allocationSize = new Uint64(stream);
		}

		if (validAttrFlags.contains(AttrFlag.OWNERGROUP)) {
			owner = new UTF8String(stream);
			group = new UTF8String(stream);
		}

		if (validAttrFlags.contains(AttrFlag.PERMISSIONS)) {
			permissions = new Permissions(stream);
		}

		if (validAttrFlags.contains(AttrFlag.ACCESSTIME)) {
			if (version.compareTo(Version.getCurrent()) >= 0) {
				accessTime = new Int64(stream);
				if (subsecondTimes) {
					accessTimeNseconds = new Uint64(stream);
				}
			} else {
				// In the older layout, both times arrive under ACCESSTIME even if MODIFYTIME is
				// not set.
				accessTimeV3 = new Uint32(stream);
				modifyTimeV3 = new Uint32(stream);
			}
		}

		if (validAttrFlags.contains(AttrFlag.CREATETIME)) {
			createTime = new Int64(stream);
			if (subsecondTimes) {
				createTimeNseconds = new Uint64(stream);
			}
		}

		if (validAttrFlags.contains(AttrFlag.MODIFYTIME)) {
			modifyTime = new Int64(stream);
			if (subsecondTimes) {
				modifyTimeNseconds = new Uint64(stream);
			}
		}

		if (validAttrFlags.contains(AttrFlag.CTIME)) {
			cTime = new Int64(stream);
			if (subsecondTimes) {
				cTimeNseconds = new Uint64(stream);
			}
		}

		if (validAttrFlags.contains(AttrFlag.ACL)) {
			acl = new BinaryString(stream);
		}

		if (validAttrFlags.contains(AttrFlag.BITS)) {
			attribBits = new Uint32(stream);
			attribBitsValid = new Uint32(stream);
		}

		if (validAttrFlags.contains(AttrFlag.TEXT_HINT)) {
			// read() returns an int, and the cast keeps only its low 8 bits.
			textHint = (byte) stream.read();
		}

		if (validAttrFlags.contains(AttrFlag.MIME_TYPE)) {
			mimeType = new UTF8String(stream);
		}

		if (validAttrFlags.contains(AttrFlag.LINK_COUNT)) {
			linkCount = new Uint32(stream);
		}

		if (validAttrFlags.contains(AttrFlag.UNTRANSLATED_NAME)) {
			untranslatedName = new BinaryString(stream);
		}

		if (validAttrFlags.contains(AttrFlag.EXTENDED)) {
			// The count comes first on the wire, followed by that many pairs; a count of zero
			// leaves an empty array rather than null.
			extendedCount = new Uint32(stream);
			List<ExtensionPair> pairs = new ArrayList<>();
			for (int i = 0; i < extendedCount.intValue(); i++) {
				pairs.add(new ExtensionPair(stream));
			}
			extensions = pairs.toArray(new ExtensionPair[0]);
		}
	}

	/**
	 * Returns file/folder attributes.
	 * 
	 * @param indent Indentation to be used.
	 */
	public String toStringData(String indent) {
		// The output lists every flag as true or false, then the values of the set flags, all
		// joined with no separators except indent.
		String string = indent + "Attrs:";

		string += version.toStringData(indent);
		for (AttrFlag flag : AttrFlag.values()) {
			string += indent + "Attr: " + flag.toString() + ": " + (validAttrFlags.contains(flag));
		}

		if (version.compareTo(Version.getCurrent()) >= 0) {
			string += indent + "Type: " + type.toString();
		}

		// Values are printed in the declaration order of AttrFlag, which can differ from the order
		// they have on the wire.
		for (AttrFlag flag : AttrFlag.values()) {
			if (validAttrFlags.contains(flag.longValue())) {
				switch (flag) {
				case SIZE:
					string += indent + "Size: " + size.toString();
					break;
				case UIDGID:
					string += indent + "UID: " + uid.toString();
					string += indent + "GID: " + gid.toString();
					break;
				case PERMISSIONS:
					string += permissions.toStringData(indent);
					break;
				case ACCESSTIME:
					if (version.compareTo(Version.getCurrent()) >= 0) {
						string += indent + "Access Time: " + accessTime.toString();
						if (subsecondTimes) {
							string += indent + "Access Time subseconds: " + accessTimeNseconds.toString();
						}
					} else {
						string += indent + "Access Time: " + accessTimeV3.toString();
						string += indent + "Modify Time: " + modifyTimeV3.toString();
					}
					break;
				case CREATETIME:
					string += indent + "Create Time: " + createTime.toString();
					if (subsecondTimes) {
						string += indent + "Create Time subseconds: " + createTimeNseconds.toString();
					}
					break;
				case MODIFYTIME:
					string += indent + "Modify Time: " + modifyTime.toString();
					if (subsecondTimes) {
						string += indent + "Modify Time subseconds: " + modifyTimeNseconds.toString();
					}
					break;
				case ACL:
					string += indent + "ACL: " + acl.toString();
					break;
				case OWNERGROUP:
					string += indent + "Owner: " + owner.toString();
					string += indent + "Group: " + group.toString();
					break;
				// SUBSECOND_TIMES has no value of its own, so only the cached boolean is shown.
				case SUBSECOND_TIMES:
					string += indent + "Subsecond Times: " + subsecondTimes;
					break;
				case BITS:
					string += indent + "Attribute Bits: " + attribBits.toString();
					string += indent + "Attribute Bits Valid: " + attribBitsValid.toString();
					break;
				case ALLOCATION_SIZE:
					string += indent + "Allocation Size: " + allocationSize.toString();
					break;
				case TEXT_HINT:
					string += indent + "Text Hint: " + Byte.toString(textHint);
					break;
				case MIME_TYPE:
					string += indent + "MIME Type: " + mimeType.toString();
					break;
				case LINK_COUNT:
					string += indent + "Link Count: " + linkCount.toString();
					break;
				case UNTRANSLATED_NAME:
					string += indent + "Untranslated Name: " + untranslatedName.toString();
					break;
				case CTIME:
					string += indent + "Change Time: " + cTime.toString();
					if (subsecondTimes) {
						string += indent + "Change Time subseconds: " + cTimeNseconds.toString();
					}
					break;
				case EXTENDED:
					string += indent + "Extended Attributes: ";
					string += indent + "Extended Attribute Count: " + extendedCount.toString();
					for (int i = 0; i < extendedCount.intValue(); i++) {
						string += indent + "Extended Attribute: " + extensions[i].toString();
					}
					break;
				default:
					string += indent + "Unsupported Attribute Flag: " + flag;
					break;
				}
			}
		}

		return string;
	}

	/**
	 * Writes stream of attribute values to an output stream.
	 * 
	 * @param stream Results of populated attributes in stream form.
	 */
	public void writeTo(OutputStream stream) throws IOException {

		// The flags go out first, matching the parse order, so that the reader knows which fields
		// follow.
		validAttrFlags.writeTo(stream);

		if (version.compareTo(Version.getCurrent()) >= 0) {
			type.writeTo(stream);
		}

		// This is refreshed here so that the nanosecond writes below agree with the flags even if
		// they changed after construction.
		subsecondTimes = validAttrFlags.contains(AttrFlag.SUBSECOND_TIMES);

		if (validAttrFlags.contains(AttrFlag.SIZE)) {
			size.writeTo(stream);
		}

		if (validAttrFlags.contains(AttrFlag.UIDGID)) {
			uid.writeTo(stream);
			gid.writeTo(stream);
		}

		if (validAttrFlags.contains(AttrFlag.ALLOCATION_SIZE)) {
			allocationSize.writeTo(stream);
		}

		if (validAttrFlags.contains(AttrFlag.OWNERGROUP)) {
			owner.writeTo(stream);
			group.writeTo(stream);
		}

		if (validAttrFlags.contains(AttrFlag.PERMISSIONS)) {
			permissions.writeTo(stream);
		}

		if (validAttrFlags.contains(AttrFlag.ACCESSTIME)) {
			if (version.compareTo(Version.getCurrent()) >= 0) {
				accessTime.writeTo(stream);
				if (subsecondTimes) {
					accessTimeNseconds.writeTo(stream);
				}
			} else {
				accessTimeV3.writeTo(stream);
				modifyTimeV3.writeTo(stream);
			}
		}

		if (validAttrFlags.contains(AttrFlag.CREATETIME)) {
			createTime.writeTo(stream);
			if (subsecondTimes) {
				createTimeNseconds.writeTo(stream);
			}
		}

		if (validAttrFlags.contains(AttrFlag.MODIFYTIME)) {
			modifyTime.writeTo(stream);
			if (subsecondTimes) {
				modifyTimeNseconds.writeTo(stream);
			}
		}

		if (validAttrFlags.contains(AttrFlag.CTIME)) {
			cTime.writeTo(stream);
			if (subsecondTimes) {
				cTimeNseconds.writeTo(stream);
			}
		}

		if (validAttrFlags.contains(AttrFlag.ACL)) {
			acl.writeTo(stream);
		}

		if (validAttrFlags.contains(AttrFlag.BITS)) {
			attribBits.writeTo(stream);
			attribBitsValid.writeTo(stream);
		}

		if (validAttrFlags.contains(AttrFlag.TEXT_HINT)) {
			// OutputStream.write(int) writes the low 8 bits, which is the single byte stored in
			// textHint.
			stream.write(textHint);
		}

		if (validAttrFlags.contains(AttrFlag.MIME_TYPE)) {
			mimeType.writeTo(stream);
		}

		if (validAttrFlags.contains(AttrFlag.LINK_COUNT)) {
			linkCount.writeTo(stream);
		}

		if (validAttrFlags.contains(AttrFlag.UNTRANSLATED_NAME)) {
			untranslatedName.writeTo(stream);
		}

		if (validAttrFlags.contains(AttrFlag.EXTENDED)) {
			// extendedCount, not extensions.length, sets how many pairs are written; setAttr keeps
			// the two in step.
			extendedCount.writeTo(stream);
			for (int i = 0; i < extendedCount.intValue(); i++) {
				extensions[i].writeTo(stream);
			}
		}
	}

	/**
	 * Gets the encoded size of the attributes object.
	 * 
	 * @return size of the encoded attributes in bytes.
	 */
	public int getRealSize() {
		// The total is a plain sum, so walking AttrFlag.values() here gives the same result as the
		// wire order. For example, with only SIZE set on a newer version, it is the flags size
		// plus the type size plus the size field.
		int size = validAttrFlags.getRealSize();

		if (version.compareTo(Version.getCurrent()) >= 0) {
			size += type.getRealSize();
		}

		for (AttrFlag flag : AttrFlag.values()) {
			if (validAttrFlags.contains(flag.longValue())) {
				switch (flag) {
				case SIZE:
					size += this.size.getRealSize();
					break;
				case UIDGID:
					size += uid.getRealSize();
					size += gid.getRealSize();
					break;
				case PERMISSIONS:
					size += permissions.getRealSize();
					break;
				case ACCESSTIME:
					if (version.compareTo(Version.getCurrent()) >= 0) {
						size += accessTime.getRealSize();
						// The boolean is refreshed by the constructor, setAttr and writeTo, so
						// it matches the flags here.
						if (subsecondTimes) {
							size += accessTimeNseconds.getRealSize();
						}
					} else {
						size += accessTimeV3.getRealSize();
						size += modifyTimeV3.getRealSize();
					}
					break;
				case CREATETIME:
					size += createTime.getRealSize();
					if (subsecondTimes) {
						size += createTimeNseconds.getRealSize();
					}
					break;
				case MODIFYTIME:
					size += modifyTime.getRealSize();
					if (subsecondTimes) {
						size += modifyTimeNseconds.getRealSize();
					}
					break;
				case ACL:
					size += acl.getRealSize();
					break;
				case OWNERGROUP:
					size += owner.getRealSize();
					size += group.getRealSize();
					break;
				case BITS:
					size += attribBits.getRealSize();
					size += attribBitsValid.getRealSize();
					break;
				case ALLOCATION_SIZE:
					size += allocationSize.getRealSize();
					break;
				case TEXT_HINT:
					// This matches the single byte written for the text hint.
					size += 1;
					break;
				case MIME_TYPE:
					size += mimeType.getRealSize();
					break;
				case LINK_COUNT:
					size += linkCount.getRealSize();
					break;
				case UNTRANSLATED_NAME:
					size += untranslatedName.getRealSize();
					break;
				case CTIME:
					size += cTime.getRealSize();
					if (subsecondTimes) {
						size += cTimeNseconds.getRealSize();
					}
					break;
				case EXTENDED:
					size += extendedCount.getRealSize();
					for (int i = 0; i < extendedCount.intValue(); i++) {
						size += extensions[i].getRealSize();
					}
					break;
				// SUBSECOND_TIMES lands here and adds nothing, since it only turns on the
				// nanosecond fields counted under each time flag.
				default:
					break;
				}
			}
		}

		return size;
	}

	/**
	 * Set attributes.
	 * 
	 * @param flag Attribute bit that we wish to place in our AttrFlags object.
	 */
	public void setAttr(AttrFlag flag) {
		// Suits flags that have no value, such as SUBSECOND_TIMES; for flags with a value, it
		// stores null in those fields.
		setAttr(flag, null, null);
	}

	/**
	 * Set attributes.
	 * 
	 * @param flag  Attribute bit that we wish to place in our AttrFlags object.
	 * @param value Value to be served as the argument to the attribute bit flag.
	 */
	public void setAttr(AttrFlag flag, Object value) {
		setAttr(flag, value, null);
	}

	/**
	 * Set attributes.
	 * 
	 * @param flag   Attribute bit that we wish to place in our AttrFlags object.
	 * @param value1 Value to be served as the first argument to the an attribute
	 *               bit flag with parameters.
	 * @param value2 Value to be served as the second argument to the an attribute
	 *               bit flag with parameters.
	 */
	public void setAttr(AttrFlag flag, Object value1, Object value2) {
		// The flag is set before the values are stored, and subsecondTimes is refreshed at once so
		// that getRealSize sees the new state even before any write.
		validAttrFlags.setFlag(flag);
		subsecondTimes = validAttrFlags.contains(AttrFlag.SUBSECOND_TIMES);

		switch (flag) {
		case SIZE:
			size = (Uint64) value1;
			break;
		case UIDGID:
			uid = (Uint32) value1;
			gid = (Uint32) value2;
			break;
		case PERMISSIONS:
			permissions = (Permissions) value1;
			break;
		case ACCESSTIME:
			// The meaning of value2 depends on the version: nanoseconds for the access time on
			// newer versions, and the modify time on older ones.
			if (version.compareTo(Version.getCurrent()) >= 0) {
				accessTime = (Int64) value1;
				accessTimeNseconds = (Uint64) value2;
			} else {
				accessTimeV3 = (Uint32) value1;
				modifyTimeV3 = (Uint32) value2;
			}
			break;
		case CREATETIME:
			createTime = (Int64) value1;
			createTimeNseconds = (Uint64) value2;
			break;
		case MODIFYTIME:
			modifyTime = (Int64) value1;
			modifyTimeNseconds = (Uint64) value2;
			break;
		case ACL:
			acl = (BinaryString) value1;
			break;
		case OWNERGROUP:
			owner = (UTF8String) value1;
			group = (UTF8String) value2;
			break;
		case BITS:
			attribBits = (Uint32) value1;
			attribBitsValid = (Uint32) value2;
			break;
		case ALLOCATION_SIZE:
			allocationSize = (Uint64) value1;
			break;
		case TEXT_HINT:
			// The argument must be a boxed Byte; an Integer here causes a ClassCastException.
			textHint = (Byte) value1;
			break;
		case MIME_TYPE:
			mimeType = (UTF8String) value1;
			break;
		case LINK_COUNT:
			linkCount = (Uint32) value1;
			break;
		case UNTRANSLATED_NAME:
			untranslatedName = (BinaryString) value1;
			break;
		case CTIME:
			cTime = (Int64) value1;
			cTimeNseconds = (Uint64) value2;
			break;
		case EXTENDED:
			// The count is taken from the array length, so passing three pairs makes extendedCount
			// 3 and all three get written.
			extensions = (ExtensionPair[]) value1;
			extendedCount = new Uint32(extensions.length);
			break;
		default:
			break;
		}
	}

	/**
	 * Set file type.
	 * 
	 * @param type Type of file to be set.
	 */
	public void setAttr(FileType type) {
		// Only the type is changed, with no flag set, since the type is governed by the version
		// and not by validAttrFlags.
		this.type = type;
	}

	/**
	 * Get file size.
	 * 
	 * @return file size, or null if the size attribute is not set.
	 */
	public Uint64 getSize() {
		// Returns null whenever SIZE is unset, which lets callers tell a missing size apart from a
		// size of zero.
		if (validAttrFlags.contains(AttrFlag.SIZE)) {
			return size;
		} else {
			return null;
		}
	}
}
