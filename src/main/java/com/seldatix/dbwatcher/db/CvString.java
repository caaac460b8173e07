/*
 * Reads a column with getString, optionally passes it through a charset round trip, and replaces
 * control characters using a reused CharArrayBuffer.
 */
package com.seldatix.dbwatcher.db;

import com.seldatix.dbwatcher.util.CharArrayBuffer;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class CvString extends AbstractColumnValue {

	private final int index;
	private final boolean replace;
	private final CharArrayBuffer array;
	private final String encoding;

	public CvString(int index, boolean replace, String encoding) {
		this.index = index;
		this.replace = replace;
		this.array = new CharArrayBuffer();
		this.encoding = encoding;
	}

	@Override
	public String getString(ResultSet rs) throws SQLException, UnsupportedEncodingException {
		String raw = rs.getString(index);
		setNull(raw == null);
		if (raw == null) {
			return isNullable() ? null : "";
		}
		
		String str = raw;
		if (encoding != null) {
			// The text is encoded with the configured charset and decoded with the platform
			// default charset, so the result changes whenever the two charsets differ.
			str = new String(str.getBytes(encoding));
		}

		if (replace) {
			int len = str.length();
			// Only the first len chars of this array hold the current value.
			char[] cs = array.fillWith(str);
			replaceSpecial(cs, len);
			return new String(cs, 0, len);
		}
		return str;
	}

	// Replaces control characters with a space, keeping tab, LF, FF, CR and space.
	private static void replaceSpecial(final char[] cs, final int len) {
		for (int i = len; --i >= 0;) {
			if (cs[i] <= ' ') {
				// Each kept char sets its own bit in a long mask, and cs[i] is at most 32 here, so
				// the shift fits. For 0x01, bit 1 is not in the mask, so that char becomes a
				// space.
				if (((1L << '\t' | 1L << '\n' | 1L << '\f' | 1L << '\r' | 1L << ' ') & (1L << cs[i])) == 0) {
					cs[i] = ' ';
				}
			}
		}
	}
}
