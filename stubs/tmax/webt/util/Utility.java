// Stand-in for the unavailable tmax.* library class tmax.webt.util.Utility, written for this project.
package tmax.webt.util;

/** Hex dumps for the logs. */
public class Utility {
	private static final String HEX = "0123456789ABCDEF";
	private static final String LS = System.getProperty("line.separator");

	public static String getDump(byte[] data) {
		return getDump(data, 0, (data == null) ? 0 : data.length);
	}

	/**
	 * 16 bytes a line: offset from the start of the dump, hex, then the printable characters.
	 * The range is clamped to the array; a null array gives "".
	 */
	public static String getDump(byte[] data, int offset, int length) {
		if (data == null)
			return "";
		int start = Math.max(0, Math.min(offset, data.length));
		int end = start + Math.max(0, Math.min(length, data.length - start));
		StringBuilder sb = new StringBuilder();
		for (int line = start; line < end; line += 16) {
			if (line > start)
				sb.append(LS);
			String pos = Integer.toHexString(line - start);
			for (int i = pos.length(); i < 8; i++)
				sb.append('0');
			sb.append(pos).append(": ");
			StringBuilder text = new StringBuilder();
			for (int i = line; i < line + 16; i++) {
				if (i < end) {
					int b = data[i] & 0xff;
					sb.append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xf)).append(' ');
					text.append((b >= 0x20 && b < 0x7f) ? (char) b : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(text);
		}
		return sb.toString();
	}
}
