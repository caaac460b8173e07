/*
 * Turns one row of column names and values into a tagged text document. Each non-null value
 * becomes a "(name" line, then one line per line of the value with a leading space, then a ")name"
 * line. The whole row sits between the open and close tag lines. CR, LF and CRLF each count as one
 * line break.
 */
package com.seldatix.dbwatcher.tool;

import com.seldatix.dbwatcher.util.CharArrayBuffer;
import com.seldatix.dbwatcher.util.StringBuilder;

public class DqDocWriter {
	private final static char LF = 10; // '\n';
	private final static char CR = 13; // '\r';
	private static final char[] OPEN_TAG = "(DQ_DOC\n".toCharArray();
	private static final char[] CLOSE_TAG = ")DQ_DOC\n".toCharArray();
	private static final char FIELD_OPEN_TAG = '(';
	private static final char FIELD_CLOSE_TAG = ')';
	private static final char LINE_RETURN = '\n';

	public final static void bufferInsertDoc(StringBuilder buffer, int cols,
			String[] colNames, String[] colValues) {
		// Uses a fresh CharArrayBuffer; the other overload lets a caller reuse one buffer across
		// rows.
		bufferInsertDoc(buffer, cols, colNames, colValues, new CharArrayBuffer());
	}

	public static void bufferInsertDoc(StringBuilder buffer, int cols,
			String[] colNames, String[] colValues, CharArrayBuffer cab) {
		int i, pos, index;
		
		buffer.append(OPEN_TAG);
		for (i = 0; i < cols; i++) {
			if (colValues[i] == null)
				continue;
			buffer.append(FIELD_OPEN_TAG).append(colNames[i]).append(LINE_RETURN);

			index = 0;
			// Write each line to buffer.
			int end = colValues[i].length();
			// Only the first end characters of chars are read, so the scan depends on the value's
			// length, not on the array's.
			char[] chars = cab.fillWith(colValues[i]);
			for (pos = 0; pos < end; pos++) {
				// LF (10) and CR (13) are both at most CR, so this cheap test skips every other
				// character.
				if (chars[pos] <= CR) {
					if (chars[pos] == LF) {
						// An LF right after a CR is the second half of CRLF, and the CR already
						// ended that line. For example "a\r\nb" gives " a" and " b", not an extra
						// empty line.
						if (pos != 0 && chars[pos - 1] == CR) {
							index = pos + 1;
							continue;
						}
						// A blank line inside the value is still written, as a single space.
						buffer.append(' ').append(chars, index, pos - index).append(LINE_RETURN);
						index = pos + 1;
						continue;
					} else if (chars[pos] == CR) {
						buffer.append(' ').append(chars, index, pos - index).append(LINE_RETURN);
						index = pos + 1;
						continue;
					}
				}
			}
			// Writes text left after the last break; a value that ends in a break adds nothing
			// more, and an empty value writes only the two name tags.
			if (index != pos)
				buffer.append(' ').append(chars, index, pos - index).append(LINE_RETURN);

			buffer.append(FIELD_CLOSE_TAG).append(colNames[i]).append(LINE_RETURN);
		}
		buffer.append(CLOSE_TAG);
	}
}
