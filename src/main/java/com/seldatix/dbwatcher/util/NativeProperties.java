package com.seldatix.dbwatcher.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Properties read in the platform's default charset. A value keeps its trailing white space, and
 * keys and values pass through a load converter.
 */
public class NativeProperties extends Properties {
	private static final long serialVersionUID = 4312862417364527714L;

	private Converter loadConverter = new DwConverter();
	private boolean trimLine = false;
	private String userLineIndicator = "";

	/**
	 * The escape conversion of DwConverter.
	 */
	public static String loadConvert(String src) {
		return new DwConverter().convert(src);
	}

	/**
	 * Per line: leading white space is skipped, and blank lines and lines starting with '#' or '!'
	 * are skipped. The key runs up to the first '=' or ':' and is trimmed; the value is the rest
	 * without its leading white space. A line ending in an odd number of backslashes goes on on
	 * the next line, the last backslash and the line break becoming the user line indicator.
	 */
	public synchronized void load(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = reader.readLine()) != null) {
			line = skipWhiteSpace(line);
			if (line.length() == 0 || line.charAt(0) == '#' || line.charAt(0) == '!')
				continue;
			while (isContinued(line)) {
				line = line.substring(0, line.length() - 1);
				String next = reader.readLine();
				if (next == null)
					break;
				line = line + userLineIndicator + (trimLine ? skipWhiteSpace(next) : next);
			}
			int separator = line.length();
			int equal = line.indexOf('=');
			int colon = line.indexOf(':');
			if (equal != -1)
				separator = equal;
			if (colon != -1 && colon < separator)
				separator = colon;
			String key = line.substring(0, separator).trim();
			String value = separator < line.length() ? skipWhiteSpace(line.substring(separator + 1)) : "";
			put(loadConverter.convert(key, true), loadConverter.convert(value, false));
		}
	}

	public void setLoadConverter(Converter loadConverter) {
		this.loadConverter = loadConverter;
	}

	/**
	 * A null value removes the key.
	 */
	public synchronized Object setProperty(String key, String value) {
		if (value == null)
			return remove(key);
		return super.setProperty(key, value);
	}

	public void setTrimLine(boolean trimLine) {
		this.trimLine = trimLine;
	}

	public void setUserLineIndicator(String userLineIndicator) {
		this.userLineIndicator = userLineIndicator;
	}

	private static boolean isContinued(String line) {
		int backslashes = 0;
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--)
			backslashes++;
		return (backslashes & 1) == 1;
	}

	private static String skipWhiteSpace(String line) {
		int i = 0;
		while (i < line.length() && Character.isWhitespace(line.charAt(i)))
			i++;
		return line.substring(i);
	}
}
