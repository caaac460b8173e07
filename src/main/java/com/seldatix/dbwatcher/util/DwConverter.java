/*
 * Unescapes backslash sequences in a string and drops a leading '@'.
 */
package com.seldatix.dbwatcher.util;

public class DwConverter implements Converter {
	String prefix;
	public DwConverter() {
	}

	public String convert(String src) {
		int srcLen = src.length();
		StringBuilder sb = new StringBuilder(srcLen);
		int i = 0;
		while (i < srcLen) {
			// i is already advanced, so i == 1 below means the first character. \t, \r, \n and \f
			// become control characters, and any other escaped character is kept as is. Example:
			// @a\tb yields a, a tab, b. A trailing lone backslash makes charAt throw.
			char c = src.charAt(i++);
			if (c == '\\') {
				c = src.charAt(i++);
				if (c == 't') {
					c = '\t';
				} else if (c == 'r') {
					c = '\r';
				} else if (c == 'n') {
					c = '\n';
				} else if (c == 'f') {
					c = '\f';
				}
				sb.append(c);
			} else if (c == '@' && i == 1) {
				continue;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public String convert(String src, boolean isCommandColumn) {
		return convert(src);
	}
}
