// Stand-in for the unavailable jeus.util.ByteUtil library class, written for this project.
package jeus.util;

public class ByteUtil {

	/** Reads a big-endian int from the first four bytes. */
	public static int convertToInt(byte[] bytes) {
		return convertToInt(bytes, 0);
	}

	/** Reads a big-endian int from the four bytes starting at offset. */
	public static int convertToInt(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xff) << 24)
				| ((bytes[offset + 1] & 0xff) << 16)
				| ((bytes[offset + 2] & 0xff) << 8)
				| (bytes[offset + 3] & 0xff);
	}
}
