/*
 * Reads a text file one non-blank, trimmed line at a time and splits the current line into
 * comma-separated values. Call open() before nextLine(), and nextLine() before nextValue():
 * nextLine() replaces the shared line and resets the shared position that nextValue() moves
 * through.
 */
package com.seldatix.dbwatcher.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class AppendList {
	private final File file;
	private String line = null;
	private int position = 0;

	private BufferedReader reader;
	private boolean closed = false;

	public AppendList(File file) {
		this.file = file;
	}

	public void close() throws IOException {
		if (!closed) {
			if (reader != null) {
				reader.close();

				reader = null;
			}
			closed = true;
		}
	}

	/**
	 * Returns null once the file has no more non-blank lines.
	 */
	public String nextLine() throws IOException {
		hasNextLine();

		return line;
	}

	public String nextValue() {
		String value = null;

		// For the line "a,,b" the calls return "a", "", "b" and then null. An empty field before a
		// comma comes back as "", but an empty last field comes back as null.
		if (line.length() > position) {
			int commaPos = line.indexOf(',', position);

			if (commaPos == -1) {
				value = line.substring(position, line.length()).trim();

				if (value.length() == 0)
					value = null;
				position = line.length();
			} else {
				value = line.substring(position, commaPos).trim();
				position = commaPos + 1;
			}
		}
		return value;
	}

	public void open() throws FileNotFoundException {
		reader = new BufferedReader(new FileReader(file));
	}

	@Override
	protected void finalize() throws Throwable {
		close();

		super.finalize();
	}

	/**
	 * Resets the value cursor, then reads past lines that are empty after trimming. nextLine()
	 * ignores the boolean and tells end of file by line being null.
	 */
	private boolean hasNextLine() throws IOException {
		position = 0;
		line = reader.readLine();

		if (line == null)
			return false;
		line = line.trim();
		while (line.length() == 0) {
			line = reader.readLine();
			if (line == null)
				return false;
			line = line.trim();
		}
		return true;
	}
}
