/*
 * Keeps a 32-byte status record of eight 32-bit integers in a file, encoded big- or little-endian
 * by the chosen converter. The constructor loads the existing record, or starts a new one when the
 * file gives fewer than 32 bytes. It then resets the per-run fields and writes the file only in
 * the new case. add() counts collected items and rewrites the file on every 100th count, and
 * close() writes it once more. After construction only the collected count is re-encoded into the
 * byte image, so the other slots are written as init left them.
 */
package com.seldatix.dbwatcher.tool;

import com.seldatix.dbwatcher.util.BEConverter;
import com.seldatix.dbwatcher.util.ErrorHandler;
import com.seldatix.dbwatcher.util.IntBytesConverter;
import com.seldatix.dbwatcher.util.LEConverter;
import com.seldatix.dbwatcher.util.StringBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class DqIndexStatus {
	public static final String DEFAULT_FILE_NAME = "indexd.status";

	/**
	 * With 100, add() writes the file at counts 100, 200 and so on; 250 calls write twice, and
	 * close() then records 250.
	 */
	private static final int UPDATE_BULK_FACTOR = 100;
	
	private static final int COLUMNS = 8;
	/**
	 * Eight ints of four bytes each give 32 bytes.
	 */
	private static final int SIZE_IN_BYTE = (COLUMNS * 4);
	
	/**
	 * Slot indexes into numStatus; a slot's byte offset is its index shifted left by two, for
	 * example END_TIME 7 starts at byte 28.
	 */
	private static final int STATUS = 0;
	private static final int NUM_TOTAL = 1;
	private static final int NUM_COLLECTED = 2;
	private static final int NUM_INDEXED = 3;
	private static final int NUM_DELETED = 4;
	private static final int NUM_ADDED = 5;
	private static final int START_TIME = 6;
	private static final int END_TIME = 7;
	
	/**
	 * numStatus holds the decoded values and byteStatus is their on-disk image; the two are kept
	 * in step by intStatToByteStat() and writeStats().
	 */
	private final int[] numStatus;
	private final byte[] byteStatus;
	private final String fileName;
	private IntBytesConverter converter = null;

	public DqIndexStatus(String fileName, boolean isBigEndian)
            throws IOException {
		
		this.numStatus = new int[COLUMNS];
		this.byteStatus = new byte[SIZE_IN_BYTE];
		this.fileName = fileName;

		if (isBigEndian)
			converter = new BEConverter();
		else
			converter = new LEConverter();
		init();
    }

	public void add() throws IOException {
		numStatus[NUM_COLLECTED] = numStatus[NUM_COLLECTED] + 1;
		if ((numStatus[NUM_COLLECTED] % UPDATE_BULK_FACTOR) == 0)
			writeStats();
	}

	public void close() throws IOException {
		writeStats();
	}

	public int current() {
		return numStatus[NUM_COLLECTED];
	}

	/**
	 * Renders all eight slots in order, for example "[2, 0, 5, 0, 0, 0, 1700, 0]".
	 */
	public String toString() {
		StringBuilder result = new StringBuilder();
		
		result.append('[');
		result.append(String.valueOf(numStatus[0]));
		for (int i = 1; i < numStatus.length; i++)
			result.append(',').append(' ').append(String.valueOf(numStatus[i]));
		result.append(']');

		return result.toString();
	}
	
	private void init() throws IOException {
		int size = read();
		
		// For a missing or short file, total and end time start at zero and the start time is the
		// current time in whole seconds since the epoch, narrowed to int. For a full file these
		// three keep the values read.
		if (size < SIZE_IN_BYTE) {
			numStatus[NUM_TOTAL] = 0;
			numStatus[START_TIME] = (int)(new Date().getTime() / 1000L);
			numStatus[END_TIME] = 0;
		}
		// Status and the four counters are reset on every construction, whatever the file held.
		numStatus[STATUS] = 2;
		numStatus[NUM_COLLECTED] = 0;
		numStatus[NUM_INDEXED] = 0;
		numStatus[NUM_DELETED] = 0;
		numStatus[NUM_ADDED] = 0;

		// The byte image gets all eight slots here. An existing file is left unchanged on disk
		// until the first writeStats() writes the whole image.
		intStatToByteStat();
		if (size < SIZE_IN_BYTE)
			write();
	}
	
	private void intStatToByteStat() {
		for (int i = 0; i < COLUMNS; i++) {
			System.arraycopy(converter.getBytes(numStatus[i]), 0, byteStatus, i << 2, 4);
		}
	}

	/**
	 * Returns the byte count from one read call: 32 after decoding all slots, or less when the
	 * file is missing or short, in which case numStatus is left as it was.
	 */
	private int read() {
		int length = 0;
		FileInputStream inputStream = null;
		
		try {
			inputStream = new FileInputStream(fileName);
			length = inputStream.read(byteStatus, 0, SIZE_IN_BYTE);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			ErrorHandler.getInstance().warn(e);
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				ErrorHandler.getInstance().warn(e);
			}
		}
		
		if (length < SIZE_IN_BYTE)
			return length;
		
		for (int i = 0; i < COLUMNS; i++) {
			numStatus[i] = converter.getInt(byteStatus, i << 2);
		}

		return SIZE_IN_BYTE;
	}

	private void write() throws IOException {
		FileOutputStream out = null;
		
		try {
			File file = new File(fileName);
			
			File parent = file.getParentFile();
			// Creates missing parent directories so a status path in a new directory can be
			// written.
			if (parent != null && !parent.exists())
				parent.mkdirs();

			// The output stream truncates the file, and all 32 bytes are written each time.
			out = new FileOutputStream(file);
			out.write(byteStatus, 0, SIZE_IN_BYTE);
		} finally {
			if (out != null)
				out.close();
		}
	}

	private void writeStats() throws IOException {
		// Re-encodes only the collected count, which occupies bytes 8 to 11.
		System.arraycopy(converter.getBytes(numStatus[NUM_COLLECTED]), 0, byteStatus, NUM_COLLECTED << 2, 4);
		write();
	}
}
