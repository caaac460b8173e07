/*
 * Writes text to a numbered series of files and moves to the next file once the current one
 * reaches maxBytes. The four-digit sequence goes before the extension, so logs/out.txt becomes
 * logs/out.0000.txt, then logs/out.0001.txt. The main write path checks the size on disk only
 * every so many writes, estimating that interval from the file's growth, so a file can end up past
 * maxBytes. close adds the last file's size and builds the summary that getLog returns.
 */
package com.seldatix.dbwatcher.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

public final class DwFileWriter extends DwPrintStream {

	private static final int _32K_ = 32768;
	protected static final int DEFAULT_BUFFER_CAPACITY = _32K_;

	private static final DecimalFormat FORMATTER = new DecimalFormat("0000");

	private final File parentFile;
	private final String prefix;
	private final String extension;
	private final String encoding;
	private final long maxBytes;
	private final int bufferSize;

	private int sequence;
	private BufferedWriter out;
	private File currentFile;
	private final CharArrayBuffer workspace;
	/**
	 * Summary text rebuilt by logClose on each close.
	 */
	private final StringBuilder log;
	/**
	 * Sum of the on-disk sizes of the files closed so far.
	 */
	private long totalSize = 0;
	/**
	 * Writes into the current file since it was opened; write() resets it to 0 when it moves to
	 * the next file.
	 */
	private int count = 0;
	/**
	 * Writes left before write checks the size again.
	 */
	private int skip = 0;
	/**
	 * Base interval between size checks; doubled on each early check of the first file, and
	 * lowered to expect / 3 by the estimate.
	 */
	private int skipBound = 1;

	public DwFileWriter(File f, String encoding, long maxBytes) throws IOException {
		this(f, encoding, maxBytes, DEFAULT_BUFFER_CAPACITY);
	}

	public DwFileWriter(File f, String encoding, long maxBytes, int bufferSize) throws IOException {
		File parentFile = f.getParentFile();
		if (parentFile != null && !parentFile.exists())
			parentFile.mkdirs();
		this.parentFile = parentFile;
		String fileName = f.getName();
		int dotIndex = fileName.lastIndexOf('.');
		int endIndex = dotIndex == -1 ? fileName.length() : dotIndex;
		prefix = fileName.substring(0, endIndex);
		extension = fileName.substring(endIndex);
		this.encoding = encoding;
		this.maxBytes = maxBytes;
		this.sequence = -1;
		this.bufferSize = bufferSize;
		// out is still null here, so this first call skips close and logClose, which need log, and
		// opens sequence 0.
		openNextFile();
		workspace = new CharArrayBuffer();
		log = new StringBuilder();
	}

	public DwFileWriter(String f, String encoding, long maxBytes) throws IOException {
		this(new File(f), encoding, maxBytes);
	}

	public void close() throws IOException {
		out.close();
		totalSize += currentFile.length();
		logClose();
	}

	public void flush() throws IOException {
		out.flush();
	}

	public String getLog() {
		return log.toString();
	}

	public void write(char[] c) throws IOException {
		write(c, 0, c.length);
	}

	public void write(char[] c, int len) throws IOException {
		write(c, 0, len);
	}

	public void write(char[] c, int off, int len) throws IOException {
		// Beware that file size is not increased immediately after writing
		if (skip-- <= 0) {
			// Flushing first makes the on-disk length include buffered text before it is compared.
			flush();
			long currentSize = currentFile.length();
			// Past maxBytes, move to the next file. While the file is under an eighth of maxBytes
			// and under 1048576 bytes, or has taken at most 50 writes, wait skipBound writes,
			// doubling it on the first file. Otherwise use the estimate.
			if (currentSize >= maxBytes) {
				openNextFile();
				count = 0;
				skip = skipBound;
			} else if (currentSize < (maxBytes >> 3) && currentSize < 1048576 || count <= 50)
				skip = sequence == 0 ? (skipBound = skipBound << 1) : skipBound;
			else {
				// Normal calculation
				double rate = (double) currentSize / maxBytes; // [0, 1)
				// expect estimates how many more writes of the current average size still fit.
				// Example: maxBytes 1000 and 250 bytes after 100 writes give rate 0.25 and expect
				// ceil(0.75*100/0.25) = 300, so the next check comes after 100 writes.
				int expect = (int) Math.ceil((1 - rate) * count / rate);

				// The case count is abruptly increased
				if (skipBound < expect)
					skipBound = expect / 3;

				skip = expect / 3;

			}
		}
		out.write(c, off, len);
		count++;
	}

	public void write(String str) throws IOException {
		char[] c = workspace.fillWith(str);
		// The workspace array may be longer than str, so only str.length() chars are written.
		write(c, 0, str.length());
	}

	/**
	 * Checks the size before every write and without flushing, so text still in the buffer is not
	 * counted.
	 */
	public void write2(char[] c, int off, int len) throws IOException {
		if (currentFile.length() >= maxBytes)
			openNextFile();
		out.write(c, off, len);
	}

	protected boolean checkSize() throws IOException {
		// Beware that file size is not increased immediately after writing
		if (currentFile.length() >= maxBytes) {
			openNextFile();
			return false;
		}
		return true;
	}

	private void logClose() {
		log.setLength(0);
		log.append("Total ");
		log.append(sequence + 1);
		if (sequence + 1 > 1)
			log.append(" files");
		else
			log.append(" file");
		// Rounds up to whole units of 1024*1024 bytes: 1572864 bytes leaves a remainder after 1,
		// so the summary says 2MB.
		long totalMb = totalSize / (1024 * 1024);
		if (totalSize % (1024 * 1024) != 0)
			totalMb++;
		log.append(", ");
		log.append(totalMb);
		log.append("MB used");
	}

	private void logOpen() {
		/* nop */
	}

	/**
	 * close() also adds the previous file's size, once its writer is closed, and rebuilds the log
	 * summary.
	 */
	private void openNextFile() throws IOException {
		if (out != null) {
			close();
		}
		// The sequence is incremented first and padded to four digits, so 3 becomes 0003.
		currentFile = new File(parentFile, prefix + "." + FORMATTER.format(++sequence) + extension);
		// With no encoding given, the platform's default charset is used.
		if (encoding == null)
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentFile)), bufferSize);
		else {
			FileOutputStream stream = new FileOutputStream(currentFile);
			try {
				out = new BufferedWriter(new OutputStreamWriter(stream, encoding), bufferSize);
			} catch (UnsupportedEncodingException e) {
				// Closes the stream just opened before rethrowing, so no handle stays open; the
				// created file remains.
				stream.close();
				throw e;
			}
		}
		logOpen();
	}

}
