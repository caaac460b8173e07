/*
 * Common output type for writing text either to size-limited rotating files or to a PrintStream.
 * The static create methods choose the implementation: the file variants build a DwFileWriter,
 * using DwFileWriter.DEFAULT_BUFFER_CAPACITY when no buffer size is given. The PrintStream variant
 * wraps the stream in DwSystemOut.
 */
package com.seldatix.dbwatcher.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public abstract class DwPrintStream {
	public static DwFileWriter create(File file, String encoding, long maxSizeInByte) throws IOException {
		return create(file, encoding, maxSizeInByte, DwFileWriter.DEFAULT_BUFFER_CAPACITY);
	}

	public static DwFileWriter create(File file, String encoding, long maxSizeInByte, int bufferSize) throws IOException {
		return new DwFileWriter(file, encoding, maxSizeInByte, bufferSize);
	}

	public static DwSystemOut create(PrintStream out) {
		return new DwSystemOut(out);
	}

	public static DwFileWriter create(String file, String encoding, long maxSizeInByte) throws IOException {
		return create(new File(file), encoding, maxSizeInByte);
	}

	public abstract void close() throws IOException;

	public abstract void flush() throws IOException;

	public abstract String getLog();

	public abstract void write(char[] c) throws IOException;

	public abstract void write(char[] c, int len) throws IOException;

	public abstract void write(String str) throws IOException;
}
