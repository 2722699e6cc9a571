package fxp;

import arch.Uint32;

/**
 * The status codes of SSH_FXP_STATUS (SFTP draft 13, section 9.1; 0 to 8 are version 3's).
 */
public enum StatusCode
{
	/**
	 * Declaration order is the wire value; moving or inserting a constant changes what every code
	 * decodes to.
	 */
	OK,
	EOF,
	NO_SUCH_FILE,
	PERMISSION_DENIED,
	FAILURE,
	BAD_MESSAGE,
	NO_CONNECTION,
	CONNECTION_LOST,
	OP_UNSUPPORTED,
	INVALID_HANDLE,
	NO_SUCH_PATH,
	FILE_ALREADY_EXISTS,
	WRITE_PROTECT,
	NO_MEDIA,
	NO_SPACE_ON_FILESYSTEM,
	QUOTA_EXCEEDED,
	UNKNOWN_PRINCIPAL,
	LOCK_CONFLICT,
	DIR_NOT_EMPTY,
	NOT_A_DIRECTORY,
	INVALID_FILENAME,
	LINK_LOOP,
	CANNOT_DELETE,
	INVALID_PARAMETER,
	FILE_IS_A_DIRECTORY,
	BYTE_RANGE_LOCK_CONFLICT,
	BYTE_RANGE_LOCK_REFUSED,
	DELETE_PENDING,
	FILE_CORRUPT,
	OWNER_INVALID,
	GROUP_INVALID,
	NO_MATCHING_BYTE_RANGE_LOCK;

	/**
	 * The constants stand in wire order from 0; an unknown code gives null.
	 */
	public static StatusCode valueOf(Uint32 code)
	{
		StatusCode[] codes = values();
		// Compared as a long before the int cast, so a large uint32 cannot wrap negative;
		// 4294967295 gives null.
		return code.longValue() < codes.length ? codes[(int) code.longValue()] : null;
	}
}
