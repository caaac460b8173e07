/*
 * Adapts a PrintStream to DwPrintStream, printing each write as its own line.
 */
package com.seldatix.dbwatcher.util;

import java.io.IOException;
import java.io.PrintStream;

public class DwSystemOut extends DwPrintStream {

	private final PrintStream out;

	public DwSystemOut(PrintStream out) {
		this.out = out;
	}

	public void close() throws IOException {
		// System.out itself is left open so other code can keep printing to it.
		if (out != System.out)
			out.close();
	}

	public void flush() throws IOException {
		out.flush();
	}

	public String getLog() {
		return ""; // Nothing to show
	}

	public void write(char[] c) throws IOException {
		write(c, c.length);
	}

	public void write(char[] c, int len) throws IOException {
		// println adds a line separator, so each call ends its own line; only the first len chars
		// are printed.
		out.println(new String(c, 0, len));
	}

	public void write(String str) throws IOException {
		char[] c = str.toCharArray();
		write(c);
	}
}
