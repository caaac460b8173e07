package com.seldatix.dbwatcher.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * One log file, appended to line by line. Callers that share it lock it around write.
 */
public class Logger {
	private File file;
	private BufferedWriter out;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Opens the file for appending, making its missing parent folders.
	 */
	public void open() throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
	}

	/**
	 * Writes the line and a line break, then flushes. A failure goes to the ErrorHandler.
	 */
	public void write(String line) {
		try {
			out.write(line);
			out.newLine();
			out.flush();
		} catch (IOException e) {
			ErrorHandler.getInstance().warn(e, "Writing a log to " + file + " was failed.");
		}
	}

	/**
	 * Safe to call when never opened or already closed.
	 */
	public void close() {
		if (out == null)
			return;
		try {
			out.close();
		} catch (IOException e) {
			ErrorHandler.getInstance().warn(e);
		} finally {
			out = null;
		}
	}
}
