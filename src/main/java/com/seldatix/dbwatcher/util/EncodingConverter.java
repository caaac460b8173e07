/*
 * Command-line tool that rewrites a text file from one character encoding to another. main takes
 * two paths whose extensions name the encodings, or two paths plus both encoding names. It then
 * checks the input, the output, that the two differ, and that both encodings are supported.
 * convert streams the text across.
 */
package com.seldatix.dbwatcher.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class EncodingConverter {

	private static final int CAPACITY = 8192;
	private static final String USAGE_MSG = "Usage: java EncodingConverter <input file> <output file> [<input encoding> <output encoding>]\n"
			+ "To use without support input and output encodings,\n"
			+ "two files' extension should be the name of java supported encodings.";

	public static void convert(File fIn, File fOut, String eIn, String eOut) throws IOException {
		// The nested finally blocks close the writer, flushing it, and then the reader, even when
		// copying fails; the reader is also closed if the output cannot be opened.
		Reader r = new BufferedReader(new InputStreamReader(new FileInputStream(fIn), eIn));
		try {
			Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fOut), eOut));
			try {
				char[] c = new char[CAPACITY];
				int len = 0;
				while ((len = r.read(c, 0, c.length)) != -1)
					w.write(c, 0, len);
			} finally {
				w.close();
			}
		} finally {
			r.close();
		}
	}

	public static void main(String[] args) throws IOException {
		String eIn = null;
		String eOut = null;
		File fIn = null;
		File fOut = null;
		if (args.length == 2) {
			fIn = new File(args[0]);
			fOut = new File(args[1]);
			// Example: in.UTF-8 and out.UTF-16 give UTF-8 and UTF-16; a name without a dot gives
			// null and stops here.
			String eInName = getExtension(fIn);
			String eOutName = getExtension(fOut);
			if (eInName == null || eOutName == null)
				throw new IllegalArgumentException("Cannot extract encoding names from file names.");
			eIn = eInName;
			eOut = eOutName;
		} else if (args.length == 4) {
			fIn = new File(args[0]);
			fOut = new File(args[1]);
			eIn = args[2];
			eOut = args[3];
		} else {
			System.err.println(USAGE_MSG);
			return;
		}
		// checkOutputFile creates a missing output file, so it exists when checkFiles compares the
		// canonical paths.
		checkInputFile(fIn);
		checkOutputFile(fOut);
		checkFiles(fIn, fOut);
		checkEncoding(eIn, eOut);
		convert(fIn, fOut, eIn, eOut);
	}

	private static void checkEncoding(String in, String out) {
		// The encoded result is discarded; the calls only let an unknown encoding name throw,
		// which is turned into an IllegalArgumentException.
		try {
			"".getBytes(in);
			"".getBytes(out);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("An unsupported encoding: " + e.getMessage());
		}
	}

	private static void checkFiles(File fIn, File fOut) throws IOException {
		// The canonical files are compared, so "a.txt" and its absolute path are the same file.
		if (fIn.getCanonicalFile().equals(fOut.getCanonicalFile())) {
			throw new IllegalArgumentException("An input file and output file are same.");
		}
	}

	private static void checkInputFile(File in) {
		if (!in.exists() || !in.canRead() || !in.isFile())
			throw new IllegalArgumentException("An input file is not a readable file.");
	}

	private static void checkOutputFile(File out) throws IOException {
		// A missing output file is created empty; an existing one is kept and later overwritten by
		// convert.
		if (!out.exists()) {
			if (!out.createNewFile())
				throw new IllegalArgumentException("Cannot create an output file.");
		} else if (out.isDirectory())
			throw new IllegalArgumentException("An output file is already exist as a directory.");
		if (!out.canWrite())
			throw new IllegalArgumentException("An Output file is not a writable file.");
	}

	private static String getExtension(File f) {
		String name = f.getName();
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex == -1)
			return null;
		return name.substring(dotIndex + 1);
	}

}
